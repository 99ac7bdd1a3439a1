/*
 * WebSocket client that forwards each received text message into an in-process Pipe. onMessage
 * writes the message bytes to the sink, and a reader takes them from getPipe().source(). main
 * shows the order this needs: connect, wait until OPEN, send, then read the source in a loop.
 */
package cn.talnezo.sdk.connections;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.util.Arrays;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ws extends WebSocketClient {

    private static Logger logger = LoggerFactory.getLogger(Ws.class);

    private String url;

    private Pipe pipe;


    public Pipe getPipe() {
        return pipe;
    }

    public Ws(String url) throws Exception {
        super(new URI(url));
        // The pipe is opened in the constructor, so it exists before connect can deliver messages.
        this.pipe=Pipe.open();
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        logger.info("握手成功");
    }

    @Override
    public void onMessage(String s) {
        logger.info("收到消息=========="+s);
        // Receiving "over" closes the connection, but that same message is still written to the
        // pipe below.
        if(s.equals("over")){
            this.close();
        }
        Pipe.SinkChannel sinkChannel = pipe.sink();
        //写入通道的工作要交给ByteBuffer完成
        ByteBuffer buf = ByteBuffer.allocate(s.getBytes().length);
        //buf设定为可接受数据的状态
        buf.clear();
        // 字符串转字节缓冲区
        buf.put(s.getBytes());
        // flip方法让缓冲区可以将新增加的数据当作一个单独的数据序列
        buf.flip();
        // A channel write may take only part of the buffer, so it repeats until nothing is left.
        // The pipe blocks when full, which stalls this callback if no one reads.
        while(buf.hasRemaining()){
            try {
                sinkChannel.write(buf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClose(int i, String s, boolean b) {
        logger.info("链接已关闭");
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
        logger.info("发生错误已关闭");
    }

    public static void main(String[] args) {
        Ws client = null;
        try {
            client = new Ws(args.length > 0 ? args[0] : "ws://203.0.113.10:8800");
            client.connect();
            // Spins without sleeping until the handshake completes.
            while (!client.getReadyState().equals(WebSocket.READYSTATE.OPEN)) {
                System.out.println("还没有打开");
            }
            System.out.println("建立websocket连接");
            client.send("asd");


            //主线程,创建源通道
            Pipe.SourceChannel sourceChannel = client.getPipe().source();
            //创建读取的缓冲区
            ByteBuffer buf = ByteBuffer.allocate(1024);
            while (true) {
                // Blocks until bytes arrive. The pipe keeps no message boundaries, so one read can
                // hold part of a message or several messages.
                int bytesRead = sourceChannel.read(buf);
                System.out.println("读回" + bytesRead + "个字节");
                // Prints all 1024 slots, not only the bytesRead bytes filled by this read.
                System.out.println(Arrays.toString(buf.array()));
                System.out.println(1);
                buf.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

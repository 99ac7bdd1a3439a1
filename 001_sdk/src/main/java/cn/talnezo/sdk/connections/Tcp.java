/*
 * Keeps a TCP connection to host:port alive from a background thread. The constructor starts that
 * thread and then blocks for 5 s. The thread reconnects whenever the socket is null, not connected
 * or closed, and otherwise sends a one-byte urgent heartbeat every 10 s. destroyTcpClient clears
 * keepalive and closes the socket, which makes the thread leave its loop.
 */
package cn.talnezo.sdk.connections;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tcp {

    /**
     * 基础属性
     */
    private String host;
    private int port;

    /**
     * volatile because the background thread replaces the socket while other threads read or close
     * it.
     */
    private volatile Socket socket;

    private volatile boolean keepalive;


    private static final Logger LOG = LoggerFactory.getLogger(Tcp.class);


    public Tcp(String host, int port) {
        this.host = host;
        this.port = port;
        initTcpClient();
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Demo run: it connects to a local port, keeps the link for 60 s and then stops it.
     */
    public static void main(String[] args) throws Exception{
        Tcp tcp = new Tcp("127.0.0.1", 9998);
        Thread.sleep(1000*60);
        tcp.destroyTcpClient();
        Thread.sleep(1000*10);

    }

    /**
     * A background thread keeps connecting and sending heartbeats until keepalive is false. The
     * caller then waits 5 s, which does not guarantee a connection.
     */
    private void initTcpClient() {
        keepalive = true;
        new Thread(()-> {
            while(keepalive) {
                // A socket closed by a failed heartbeat or by destroyTcpClient matches isClosed
                // and is rebuilt on the next pass.
                if (socket == null || !socket.isConnected() || socket.isClosed()) {
                    try {
                        LOG.info("Tcp开始连接");
//                        连接
                        if(socket!=null) {
                            socket.close();
                        }
                        socket = new Socket();
                        // Waits at most 30 s for the connect to complete.
                        socket.connect(new InetSocketAddress(host, port), 30000);
                    } catch (Exception e) {
                        LOG.info("Tcp连接异常");
                        e.printStackTrace();
                        // Dropping the reference means the next pass builds a fresh Socket after
                        // the 10 s pause.
                        socket = null;
                        System.out.println("连接异常,等待10s,重连");
                        try {
                            Thread.sleep(10 * 1000);
                        }catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }else{
                    LOG.info("Tcp连接成功");
//                    心跳
                    try {
                        LOG.info("发送Tcp心跳");
                        // An IOException from this out-of-band byte means the peer is gone, so the
                        // catch closes the socket to force a reconnect.
                        socket.sendUrgentData(1);
                        try {
                            Thread.sleep(1000 * 10);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        LOG.info("发送Tcp心跳异常");
                        try {
                            socket.close();
                        }catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }

        }).start();

        try {
            Thread.sleep(1000*5);
        } catch (Exception e) {
            LOG.error("等待tcp建立连接失败");
            e.printStackTrace();
        }
    }

    public void destroyTcpClient() throws Exception {

        // keepalive is checked only at the top of the loop, so the thread can finish a sleep of up
        // to 10 s before it exits.
        keepalive = false;

        if(socket!=null) {
            socket.close();
        }

    }

}

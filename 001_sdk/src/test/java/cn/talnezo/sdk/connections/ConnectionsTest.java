/*
 * Exercises the connection helpers against live local endpoints: an MQTT broker and an AMQP broker
 * on their default ports, plus a TCP server socket, a UDP socket and a WebSocket server that the
 * tests open themselves on ports chosen by the OS. Each test builds one helper, pushes a message
 * through it and waits with a bounded poll or socket timeout, so a missing peer fails the test
 * instead of hanging it. The MQTT and TCP tests also destroy their client and check that it stops
 * working afterwards.
 */
package cn.talnezo.sdk.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rabbitmq.client.Channel;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.Test;

class ConnectionsTest {

    @Test
    void mqttSendsReceivesAndIsDestroyed() throws Exception {
        // Filled on the MQTT callback thread; the test thread waits with a 10-second poll, which
        // returns null and fails the assertion if nothing arrives.
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Mqtt mqtt = new Mqtt("127.0.0.1", 1883, "test", "test");
        // The callback is registered before the send so that the published message already has a
        // subscriber to reach.
        mqtt.receive("test/mqtt", new MqttCallback() {
            public void connectionLost(Throwable cause) {
            }

            public void messageArrived(String topic, MqttMessage message) {
                // Joins topic and UTF-8 payload with one space, so topic test/mqtt with payload
                // hello gives "test/mqtt hello".
                received.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8));
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        mqtt.send("test/mqtt", 1, "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("test/mqtt hello", received.poll(10, TimeUnit.SECONDS));

        mqtt.destroyMqttClient();
        // After destroyMqttClient a further send must throw; any Exception subtype satisfies the
        // assertion.
        assertThrows(Exception.class, () -> mqtt.send("test/mqtt", 1, "gone".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void amqpConnectionCarriesMessages() throws Exception {
        Channel channel = new Amqp("127.0.0.1", 5672, "guest", "guest").getConnection().createChannel();
        // queueDeclare() with no arguments asks the broker for a server-named queue, so repeated
        // runs never share a queue.
        String queue = channel.queueDeclare().getQueue();
        // Publishing to the default exchange (empty name) routes by queue name, so the routing key
        // is the declared queue itself.
        channel.basicPublish("", queue, null, "hello".getBytes(StandardCharsets.UTF_8));
        // basicGet does not wait and returns null on an empty queue, which would make getBody()
        // throw, so the pause gives the broker time to enqueue.
        Thread.sleep(300);
        assertEquals("hello", new String(channel.basicGet(queue, true).getBody(), StandardCharsets.UTF_8));
    }

    @Test
    void tcpConnectsInBackgroundReconnectsAndIsDestroyed() throws Exception {
        // Port 0 lets the OS pick a free port, read back through getLocalPort().
        try (ServerSocket server = new ServerSocket(0)) {
            // Forty seconds bounds each accept, leaving room for the client to notice the closed
            // connection and dial again; on timeout accept throws and the test fails.
            server.setSoTimeout(40000);
            // No connect method is called here; the accept below succeeding shows the constructor
            // alone starts the connection.
            Tcp tcp = new Tcp("127.0.0.1", server.getLocalPort());
            Socket first = server.accept();
            // 服务端断开后, 心跳失败, 客户端重新连接
            first.close();
            Socket second = server.accept();
            assertNotNull(second);
            tcp.destroyTcpClient();
            // read() returning -1 is end of stream: after destroyTcpClient the client has closed
            // the reconnected socket rather than merely going idle.
            assertEquals(-1, second.getInputStream().read());
        }
    }

    @Test
    void udpSendsDatagram() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0)) {
            server.setSoTimeout(5000);
            new Udp("127.0.0.1", server.getLocalPort()).sendDate("ping".getBytes(StandardCharsets.UTF_8));
            // Sixteen bytes hold the four-byte payload; getLength() gives the bytes actually
            // received, so trailing zeros stay out of the string.
            DatagramPacket packet = new DatagramPacket(new byte[16], 16);
            server.receive(packet);
            assertEquals("ping", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void wsPipesReceivedTextAndMainUsesItsArgument() throws Exception {
        BlockingQueue<String> serverReceived = new LinkedBlockingQueue<>();
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                conn.send("welcome");
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            public void onMessage(WebSocket conn, String message) {
                serverReceived.add(message);
            }

            public void onError(WebSocket conn, Exception ex) {
            }

            public void onStart() {
            }
        };
        server.start();
        // The real port is only known once the server thread binds, so getPort() is re-read up to
        // 50 times at 100 ms, about five seconds.
        for (int i = 0; i < 50 && server.getPort() == 0; i++) {
            Thread.sleep(100);
        }
        String url = "ws://127.0.0.1:" + server.getPort();
        try {
            Ws ws = new Ws(url);
            // connectBlocking returns after the handshake, so the welcome frame is the first data
            // the client can receive.
            ws.connectBlocking();
            ByteBuffer buf = ByteBuffer.allocate(16);
            // Received text is exposed through a java.nio Pipe; reading the source end blocks
            // until data is written, and buf.position() then counts the bytes read, 7 for welcome.
            ws.getPipe().source().read(buf);
            assertEquals("welcome", new String(buf.array(), 0, buf.position(), StandardCharsets.UTF_8));
            ws.close();

            // main runs on a daemon thread so it cannot keep the JVM alive; the test expects main,
            // given the URL as its only argument, to send the text asd to the server.
            Thread main = new Thread(() -> Ws.main(new String[]{url}));
            main.setDaemon(true);
            main.start();
            assertEquals("asd", serverReceived.poll(10, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop();
        }
    }
}

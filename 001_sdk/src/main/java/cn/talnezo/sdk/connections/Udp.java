/*
 * Sends datagrams to a fixed host and port through one DatagramSocket opened at construction on a
 * port the system chooses. sendDate sends the whole array as a single packet.
 */
package cn.talnezo.sdk.connections;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Udp {

    /**
     * 基础属性
     */
    private String host;
    private int port;

    private DatagramSocket socket;


    private static final Logger LOG = LoggerFactory.getLogger(Udp.class);


    public Udp(String host, int port) throws Exception {
        this.host = host;
        this.port = port;
        socket = new DatagramSocket();
    }

    public DatagramSocket getSocket() {
        return socket;
    }

    public void sendDate(byte[] data) throws Exception {
        // The host is resolved on every call, so a name that changes address is looked up again
        // each time.
        InetAddress address = InetAddress.getByName(host);
        DatagramPacket packet = new DatagramPacket(data, data.length, address, port);
        socket.send(packet);
    }
}

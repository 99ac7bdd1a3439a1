/*
 * Wraps one Paho MqttClient. The constructor stores the broker address and credentials and
 * connects straight away, so construction either yields a connected client or throws. send
 * publishes and receive registers a callback and subscribes, both on that single client.
 * destroyMqttClient disconnects and closes it.
 */
package cn.talnezo.sdk.connections;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class Mqtt {

    /**
     * mqtt协议使用了tcp连接.ip与端口
     */
    private String host;
    private int port;


    /**
     * 连接mqtt的认证信息
     */
    private String username;
    private String password;


    private MqttClient mqttClient;




    public Mqtt(String host, int port, String username, String password) throws Exception {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        initMqttClient();
    }

    public MqttClient getMqttClient() {
        return mqttClient;
    }

    private void initMqttClient() throws Exception {
        if (mqttClient==null || !mqttClient.isConnected()) {
            String broker = "tcp://"+host+":"+port;
            MemoryPersistence persistence = new MemoryPersistence();
            // The client id is "sdk" plus the current millisecond, so instances created in
            // different milliseconds get different ids.
            MqttClient mqClient = new MqttClient(broker, "sdk"+System.currentTimeMillis(), persistence);
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setUserName(username);
            // A null password throws a NullPointerException here, before any connect.
            options.setPassword(password.toCharArray());
            options.setAutomaticReconnect(true);
            // Reconnect attempts are spaced at most 1000 ms apart, the connect timeout is 10 s and
            // keep-alive pings run every 20 s.
            options.setMaxReconnectDelay(1000);
            options.setConnectionTimeout(10);
            options.setKeepAliveInterval(20);
            mqClient.connect(options);
            // The field is set only after connect succeeds, so a failed connect leaves it as it
            // was.
            mqttClient = mqClient;
        }
    }

    public void destroyMqttClient() throws Exception {
        if (mqttClient!=null) {
            // Paho closes only a disconnected client, even when forced.
            if (mqttClient.isConnected()) {
                this.mqttClient.disconnect();
            }
            this.mqttClient.close(true);
        }
    }

    public void send(String topic, int qos, byte[] data) throws Exception {
        MqttMessage message = new MqttMessage(data);
        // MqttMessage accepts only QoS 0, 1 or 2 and throws IllegalArgumentException otherwise.
        message.setQos(qos);
        mqttClient.publish(topic, message);
    }

    public void receive(String topic, MqttCallback callback) throws Exception {
        // A client holds a single callback, so each call replaces the previous one, and the newest
        // callback handles messages for every subscribed topic.
        mqttClient.setCallback(callback);
        mqttClient.subscribe(topic);
    }

}

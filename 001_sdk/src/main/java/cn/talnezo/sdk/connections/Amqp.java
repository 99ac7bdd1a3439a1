/*
 * Opens one RabbitMQ connection from host, port and credentials in the constructor and hands it
 * out through getConnection; callers create their own channels on it.
 */
package cn.talnezo.sdk.connections;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

public class Amqp {

    /**
     * RabbitMQ 连接, 创建时即打开
     */
    private Connection connection;

    public Amqp(String host, int port, String username, String password) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setPort(port);
        factory.setUsername(username);
        factory.setPassword(password);
        // If the broker can't be reached, newConnection throws and the constructor fails, so no
        // Amqp exists without a connection.
        this.connection = factory.newConnection();
    }

    public Connection getConnection() {
        return connection;
    }
}

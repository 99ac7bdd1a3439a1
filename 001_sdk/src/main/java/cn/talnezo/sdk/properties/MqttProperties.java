/*
 * Holds the MQTT broker host, port and login that Spring Boot binds from properties under the
 * dg.mqtt prefix, through the setters below.
 */
package cn.talnezo.sdk.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * MQTT 连接信息
 */
@ConfigurationProperties(prefix = "dg.mqtt")
public class MqttProperties {
    private String host;
    /**
     * Because port is a primitive int, it stays 0 when dg.mqtt.port is not configured.
     */
    private int port;
    private String username;
    private String password;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}

/*
 * Binds the dg.traefik gateway host, port and access key pair; no field has a default, so unset
 * values stay null.
 */
package cn.talnezo.sdk.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 平台网关地址, 端口(字符串, 由App解析), 平台的 ak/sk
 */
@ConfigurationProperties(prefix = "dg.traefik")
public class TraefikProperties {
    private String host;
    /**
     * Bound as a String, unlike the int ports of MQTT and RabbitMQ, so it becomes a number only
     * where it is used; the tests set 31000.
     */
    private String port;
    private String ak;
    private String sk;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getAk() {
        return ak;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    public String getSk() {
        return sk;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }
}

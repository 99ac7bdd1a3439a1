/*
 * Sets up server mode. When dg.app.type is exactly "server", Spring binds the property groups,
 * passes AppProperties to the constructor and registers a single ServerApp built with no
 * arguments. Unlike driver mode, this class creates no MQTT or RabbitMQ connection beans.
 */
package cn.talnezo.sdk.config;

import cn.talnezo.sdk.ServerApp;
import cn.talnezo.sdk.properties.AppProperties;
import cn.talnezo.sdk.properties.DataProperties;
import cn.talnezo.sdk.properties.DriverProperties;
import cn.talnezo.sdk.properties.MqttProperties;
import cn.talnezo.sdk.properties.RabbitProperties;
import cn.talnezo.sdk.properties.ServiceProperties;
import cn.talnezo.sdk.properties.TraefikProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({AppProperties.class, DriverProperties.class, MqttProperties.class, RabbitProperties.class, TraefikProperties.class, ServiceProperties.class, DataProperties.class})
@ConditionalOnProperty(name="dg.app.type", havingValue = "server")
public class ServerConfiguration {
    private AppProperties appProperties;

    private static final Logger LOG = LoggerFactory.getLogger(ServerConfiguration.class);

    public ServerConfiguration(AppProperties appProperties) {
        this.appProperties = appProperties;
    }

    @Bean
    public ServerApp init() {
        LOG.info("服务类App启动");
        return new ServerApp();
    }


}

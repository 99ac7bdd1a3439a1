/*
 * Builds the driver-mode runtime. Spring binds the property groups and hands them to the
 * constructor, and the bean methods then turn the MQTT and RabbitMQ settings into connection
 * objects. Those connections are injected into whichever App variant is created. Spring has to
 * build the Mqtt bean, and for the rabbit variant also the Amqp bean, before it can call the App
 * factory method that takes them as parameters.
 */
package cn.talnezo.sdk.config;

import cn.talnezo.sdk.App;
import cn.talnezo.sdk.connections.Amqp;
import cn.talnezo.sdk.connections.Mqtt;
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

/**
 * Active only when dg.app.type is "driver". The Mqtt bean is made for both actions; the other
 * beans are further gated by EnableAppConditional with their action, so which App and whether an
 * Amqp exists depends on that setting.
 */
@Configuration
@EnableConfigurationProperties({AppProperties.class, DriverProperties.class, MqttProperties.class, RabbitProperties.class, TraefikProperties.class, ServiceProperties.class, DataProperties.class})
@ConditionalOnProperty(name="dg.app.type", havingValue = "driver")
public class DriverConfiguration {
    private AppProperties appProperties;
    private DriverProperties driverProperties;
    private MqttProperties mqttProperties;
    private RabbitProperties rabbitProperties;
    private TraefikProperties traefikProperties;
    private ServiceProperties serviceProperties;
    private DataProperties dataProperties;

    private static final Logger LOG = LoggerFactory.getLogger(DriverConfiguration.class);

    public DriverConfiguration(AppProperties appProperties, DriverProperties driverProperties,
                               MqttProperties mqttProperties, RabbitProperties rabbitProperties,
                               TraefikProperties traefikProperties, ServiceProperties serviceProperties,
                               DataProperties dataProperties) {
        this.appProperties = appProperties;
        this.driverProperties = driverProperties;
        // Read by mqttClient for host, port and credentials; rabbitProperties serves connection
        // the same way.
        this.mqttProperties = mqttProperties;
        this.rabbitProperties = rabbitProperties;
        this.traefikProperties = traefikProperties;
        this.serviceProperties = serviceProperties;
        this.dataProperties = dataProperties;
    }

    @Bean
    @EnableAppConditional(action="mqtt")
    public App appMqtt(Mqtt mqtt) {
        LOG.info("驱动类App启动.mqtt");
        return new App(mqtt);
    }

    @Bean
    @EnableAppConditional(action="rabbit")
    public App appMQ(Mqtt mqtt, Amqp amqpConn) {
        LOG.info("驱动类App启动.rabbit");
        return new App(mqtt, amqpConn);
    }

    // Made for both actions: the rabbit App takes it too, since the log methods always use MQTT.
    @Bean
    public Mqtt mqttClient() throws Exception {
        LOG.info("驱动类mqtt启动.");
        // A failed MQTT connect is printed and turned into a null return instead of an exception,
        // so the context does not fail at this bean.
        try {
            return new Mqtt(mqttProperties.getHost(), mqttProperties.getPort(), mqttProperties.getUsername(), mqttProperties.getPassword());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Bean
    @EnableAppConditional(action="rabbit")
    public Amqp connection() throws Exception {
        LOG.info("驱动类rabbit启动.");
        // There is no try here, so any exception from the Amqp constructor propagates out of this
        // bean method.
        return new Amqp(rabbitProperties.getHost(), rabbitProperties.getPort(), rabbitProperties.getUsername(), rabbitProperties.getPassword());
    }
}

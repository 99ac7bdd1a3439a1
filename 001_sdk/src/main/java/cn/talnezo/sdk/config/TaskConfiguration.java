/*
 * Sets up task mode. When dg.app.type is exactly "task", Spring binds the property groups, passes
 * AppProperties to the constructor and registers a single TaskApp built with no arguments. This
 * class creates no connection beans.
 */
package cn.talnezo.sdk.config;

import cn.talnezo.sdk.TaskApp;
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
@ConditionalOnProperty(name="dg.app.type", havingValue = "task")
public class TaskConfiguration {
    private AppProperties appProperties;

    private static final Logger LOG = LoggerFactory.getLogger(TaskConfiguration.class);

    public TaskConfiguration(AppProperties appProperties) {
        this.appProperties = appProperties;
    }

    @Bean
    public TaskApp init() {
        LOG.info("任务类App启动");
        return new TaskApp();
    }

}

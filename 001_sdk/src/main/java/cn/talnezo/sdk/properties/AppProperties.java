/*
 * Binds dg.app.type; the tests expect driver, server and task to yield App, ServerApp and TaskApp
 * beans.
 */
package cn.talnezo.sdk.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 程序类型: driver, server, task
 */
@ConfigurationProperties(prefix = "dg.app")
public class AppProperties {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

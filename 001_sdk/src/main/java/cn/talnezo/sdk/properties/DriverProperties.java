/*
 * Binds dg.driver.id and dg.driver.name; ShutdownTest gives each child process a unique name so
 * that the platform's output lines can be told apart.
 */
package cn.talnezo.sdk.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 驱动id与名称
 */
@ConfigurationProperties(prefix = "dg.driver")
public class DriverProperties {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

/*
 * Binds dg.service.id and name; the id defaults to empty, and the tests expect the service id of a
 * driver to begin with the service name followed by an underscore.
 */
package cn.talnezo.sdk.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 服务id(可为空, 为空时启动生成)与名称
 */
@ConfigurationProperties(prefix = "dg.service")
public class ServiceProperties {
    private String id = "";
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

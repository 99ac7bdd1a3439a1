/*
 * Binds dg.data.action and dg.data.distributed with defaults, so an unset action reads as mqtt,
 * the same default EnableAppCondition uses, and an unset distributed reads as an empty string.
 */
package cn.talnezo.sdk.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 数据发送方式 mqtt 或 rabbit; distributed 为空表示非分布式部署
 */
@ConfigurationProperties(prefix = "dg.data")
public class DataProperties {
    private String action = "mqtt";
    private String distributed = "";

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDistributed() {
        return distributed;
    }

    public void setDistributed(String distributed) {
        this.distributed = distributed;
    }
}

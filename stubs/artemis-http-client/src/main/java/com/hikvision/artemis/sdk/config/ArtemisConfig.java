package com.hikvision.artemis.sdk.config;

/**
 * 替身: 海康 artemis 客户端库的 ArtemisConfig, 只含程序用到的成员, 为本项目自写.
 * 实例保存一个 ISC 平台的地址(host:port)与 appKey/appSecret;
 * 静态字段仅供 HikSettingsConfig 赋值, 按配置的调用不读取它们.
 */
public class ArtemisConfig {
    public static String host;
    public static String appKey;
    public static String appSecret;

    private final String configHost;
    private final String configAppKey;
    private final String configAppSecret;

    public ArtemisConfig(String host, String appKey, String appSecret) {
        this.configHost = host;
        this.configAppKey = appKey;
        this.configAppSecret = appSecret;
    }

    public String getHost() {
        return configHost;
    }

    public String getAppKey() {
        return configAppKey;
    }

    public String getAppSecret() {
        return configAppSecret;
    }
}

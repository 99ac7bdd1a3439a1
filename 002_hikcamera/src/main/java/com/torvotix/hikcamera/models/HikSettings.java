/*
 * Lombok @Data supplies the getters, setters, equals, hashCode and toString for these four String
 * fields.
 */
package com.torvotix.hikcamera.models;

import lombok.Data;

/**
 * 设置服务返回的海康配置: ISC 地址与凭证, 以及本驱动的主机(事件回调地址)
 */
@Data
public class HikSettings {
    private String address;
    private String appKey;
    private String appSecret;
    private String host;
}

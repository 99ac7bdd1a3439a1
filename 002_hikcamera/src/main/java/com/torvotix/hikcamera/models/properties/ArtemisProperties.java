/*
 * Groups host, appKey and appSecret as private string fields.
 */
package com.torvotix.hikcamera.models.properties;

public class ArtemisProperties {
    private String host;
    private String appKey;
    private String appSecret;
}

/*
 * Holds one device's online-status record; Lombok @Data supplies getters, setters, equals,
 * hashCode and toString.
 */
package com.torvotix.hikcamera.models;

import java.util.Date;

import lombok.Data;

@Data
public class CameraOnlineStatus {
    private String deviceType;

    private String regionIndexCode;

    private Date collectTime;

    private String deviceIndexCode;

    private String port;

    private String ip;

    private String regionName;

    private String indexCode;

    /**
     * Primitive int, so it reads 0 when never set.
     */
    private int online;

    private String cn;

    private String treatyType;

    private String manufacturer;

}

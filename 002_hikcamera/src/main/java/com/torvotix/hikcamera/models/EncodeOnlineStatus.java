/*
 * Holds one online-status record with the same fields as the camera status type; Lombok @Data
 * supplies accessors and equality.
 */
package com.torvotix.hikcamera.models;

import java.util.Date;

import lombok.Data;

@Data
public class EncodeOnlineStatus {
    private String deviceType;

    private String regionIndexCode;

    private Date collectTime;

    private String deviceIndexCode;

    private String port;

    private String ip;

    private String regionName;

    private String indexCode;

    /**
     * Primitive int, so it defaults to 0 when unset.
     */
    private int online;

    private String cn;

    private String treatyType;

    private String manufacturer;




}

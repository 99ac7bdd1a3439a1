/*
 * Holds one event record; Lombok @Data generates getters, setters, equals, hashCode and toString.
 */
package com.torvotix.hikcamera.models;

import lombok.Data;

@Data
public class HikCameraEventVss {
    private String eventId;

    private long eventType;

    private long eventLvl;

    /**
     * Kept as a String, so no date parsing happens here.
     */
    private String happenTime;

    private String srcIndex;

    private  String  srcName;

    private  String  srcParentIndex;

    private  String  srcType;

    private  int status; //事件状态

    private  int timeout; //事件状态超时时间

}

/*
 * Holds model service settings; Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.torvotix.hikcamera.models;

import lombok.Data;

@Data
public class ModelConfigSettings {
    private String address;
    private String ak;
    private String sk;
    private float interval;
    private String defaultWarnLvl;
}

/*
 * Lombok generates accessors, equals and hashCode for the single id field.
 */
package com.torvotix.hikcamera.models;

import lombok.Data;

/**
 * 设备的数据点标签
 */
@Data
public class Tag {
    private String id;
}

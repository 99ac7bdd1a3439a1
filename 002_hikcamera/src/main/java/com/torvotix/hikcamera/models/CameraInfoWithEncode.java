/*
 * Lombok @Data generates getter, setter, equals and toString for this field.
 */
package com.torvotix.hikcamera.models;

import lombok.Data;

/**
 * 监控点及其编码设备
 */
@Data
public class CameraInfoWithEncode {
    private String encodeDevIndexCode;
}

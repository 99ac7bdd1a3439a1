/*
 * Pairs a model id with a Device; Lombok @Data supplies accessors.
 */
package com.torvotix.hikcamera.models;

import lombok.Data;

@Data
public class HikCameraNode {
    private String modelId;

    private Device device;
}

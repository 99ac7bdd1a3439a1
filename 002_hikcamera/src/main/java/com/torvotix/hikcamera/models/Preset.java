/*
 * Carries one preset point's name and index plus its camera index code.
 */
package com.torvotix.hikcamera.models;

import lombok.Data;

@Data
public class Preset {
    private String presetPointName;
    private int presetPointIndex;
    private String cameraIndexCode;
}

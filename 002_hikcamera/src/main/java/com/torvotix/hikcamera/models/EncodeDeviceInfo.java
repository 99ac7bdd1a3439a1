package com.torvotix.hikcamera.models;

import lombok.Data;

/**
 * 编码设备
 */
@Data
public class EncodeDeviceInfo {
}

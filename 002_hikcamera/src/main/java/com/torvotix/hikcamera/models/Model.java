/*
 * Lombok data holder grouping one model's settings with its list of devices.
 */
package com.torvotix.hikcamera.models;

import java.util.List;

import lombok.Data;

/**
 * 驱动配置中的一个模型: 配置与设备
 */
@Data
public class Model {
    private String id;
    private ModelConfigSettings settings;
    private List<Device> devices;
}

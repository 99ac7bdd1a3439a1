package com.torvotix.hikcamera.models;

import com.hikvision.artemis.sdk.config.ArtemisConfig;

import lombok.Data;

/**
 * 平台的一个设备(摄像头): uid 即 ISC 监控点编号; artemisConfig 由所属模型的配置生成, 不在 JSON 中
 */
@Data
public class Device {
    private String id;
    private String uid;
    private String modelId;
    private DeviceConfig deviceConfig;
    private ArtemisConfig artemisConfig;
}

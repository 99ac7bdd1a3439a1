/*
 * Lombok holder; the controller test blanks and restores defaultWarnLvl around events.
 */
package com.torvotix.hikcamera.models;

import lombok.Data;

/**
 * 设备配置: 所属模型与默认报警等级
 */
@Data
public class Settings {
    private String model;
    private String defaultWarnLvl;
}

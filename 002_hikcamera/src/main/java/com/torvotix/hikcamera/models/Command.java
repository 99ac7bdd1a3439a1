/*
 * Each op names a params key: param p with {p:4} gives preset 4.
 */
package com.torvotix.hikcamera.models;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * run 指令: 操作列表与参数(参数名 -> 数值)
 */
@Data
public class Command {
    private List<Op> ops;
    private Map<String, Object> params;
}

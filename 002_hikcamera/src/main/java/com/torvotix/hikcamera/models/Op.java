/*
 * Lombok holder; value and speed are primitive ints, so absent ones read 0.
 */
package com.torvotix.hikcamera.models;

import lombok.Data;

/**
 * 一个操作: 动作, 取值的参数名, 值(如预置点编号)与云台速度
 */
@Data
public class Op {
    private String action;
    private String param;
    private int value;
    private int speed;
}

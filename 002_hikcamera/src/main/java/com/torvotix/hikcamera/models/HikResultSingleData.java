package com.torvotix.hikcamera.models;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * ISC 接口回复: code("0" 为成功), msg 与 data
 */
@Data
public class HikResultSingleData {
    private String code;
    private String msg;
    private JSONObject data;
}

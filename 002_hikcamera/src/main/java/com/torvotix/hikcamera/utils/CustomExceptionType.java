/*
 * Two fixed codes, 500 and 999; the controller test expects 999 with its description when a
 * preview is requested for an unknown id.
 */
package com.torvotix.hikcamera.utils;

/**
 * 异常类型: 错误码与说明
 */
public enum CustomExceptionType {
    SYSTEM_ERROR(500, "系统内部异常"),
    OTHER_ERROR(999, "其他未知异常");

    private final int code;
    private final String desc;

    CustomExceptionType(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}

/*
 * Extends RuntimeException so callers need not declare it; Response.error copies getCode() and
 * getMessage() into the reply, for example 500 with the description for SYSTEM_ERROR.
 */
package com.torvotix.hikcamera.utils;

/**
 * 自定义异常: 错误码取自异常类型, 消息为给定的消息或类型的说明
 */
public class CustomException extends RuntimeException {
    private final int code;

    public CustomException(CustomExceptionType type) {
        this(type, type.getDesc());
    }

    public CustomException(CustomExceptionType type, String message) {
        super(message);
        this.code = type.getCode();
    }

    public int getCode() {
        return code;
    }
}

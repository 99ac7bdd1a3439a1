/*
 * Builds the uniform JSON reply: success sets code 200, message success and optional data, while
 * error copies code and message from a CustomException and leaves data null. The controller tests
 * read code and message from these replies.
 */
package com.torvotix.hikcamera.utils;

import lombok.Data;

/**
 * 接口统一回复: 成功为 code 200, 失败为异常的错误码与消息
 */
@Data
public class Response {
    private int code;
    private String message;
    private Object data;

    public static Response success() {
        return success(null);
    }

    public static Response success(Object data) {
        Response response = new Response();
        response.setCode(200);
        response.setMessage("success");
        response.setData(data);
        return response;
    }

    public static Response error(CustomException e) {
        Response response = new Response();
        response.setCode(e.getCode());
        response.setMessage(e.getMessage());
        return response;
    }
}

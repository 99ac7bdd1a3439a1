package cn.talnezo.sdk.services;

import feign.Response;
import feign.Util;
import feign.codec.ErrorDecoder;

/**
 * 平台接口返回错误时, 转为带状态码与回复内容的异常
 */
public class HttpErrorDecoder implements ErrorDecoder {

    @Override
    public Exception decode(String methodKey, Response response) {
        String body = "";
        try {
            if (response.body() != null) {
                body = Util.toString(response.body().asReader(Util.UTF_8));
            }
        } catch (Exception e) {
            body = e.getMessage();
        }
        return new HttpException(response.status(), body);
    }

    /**
     * 平台接口异常: 状态码与回复内容
     */
    public static class HttpException extends RuntimeException {
        private final int status;
        private final String body;

        public HttpException(int status, String body) {
            super("平台接口错误, 状态码: " + status + ", 内容: " + body);
            this.status = status;
            this.body = body;
        }

        public int getStatus() {
            return status;
        }

        public String getBody() {
            return body;
        }
    }
}

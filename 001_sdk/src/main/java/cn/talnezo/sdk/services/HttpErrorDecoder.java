/*
 * Hands every error response from a Feign client to FeignException.errorStatus, which picks the
 * exception subtype from the HTTP status and keeps the response body.
 */
package cn.talnezo.sdk.services;

import feign.FeignException;
import feign.Response;
import feign.codec.ErrorDecoder;

/**
 * 平台接口返回错误时, 转为带状态码(status())与回复内容(contentUTF8())的 FeignException
 */
public class HttpErrorDecoder implements ErrorDecoder {

    @Override
    public Exception decode(String methodKey, Response response) {
        return FeignException.errorStatus(methodKey, response);
    }
}

/*
 * Serialized as the reply to one request; the tests expect exactly one reply per requestId.
 */
package cn.talnezo.sdk;

/**
 * 对平台请求的回复, requestId 与请求相同
 */
public class WsResponse {
    private String requestId;
    private Result result;

    public WsResponse(String requestId, Result result) {
        this.requestId = requestId;
        this.result = result;
    }
}

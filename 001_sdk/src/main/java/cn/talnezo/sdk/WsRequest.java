/*
 * Filled by deserializing a platform message; data stays an untyped Object, so JSON numbers inside
 * it arrive as Double, as the debug test's 1 becoming 1.0 shows.
 */
package cn.talnezo.sdk;

/**
 * 平台经 WebSocket 发来的请求: {"requestId":"r1","action":"run","data":{...}}
 */
public class WsRequest {
    private String requestId;
    private String action;
    private Object data;

    public String getRequestId() {
        return requestId;
    }

    public String getAction() {
        return action;
    }

    public Object getData() {
        return data;
    }
}

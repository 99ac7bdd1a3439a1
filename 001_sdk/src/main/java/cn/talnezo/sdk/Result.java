/*
 * Serialized as {"status":...,"data":...}; the data may be a message object or a plain string.
 */
package cn.talnezo.sdk;

/**
 * 执行结果: 状态(200 成功, 400 失败)与数据
 */
public class Result {
    private int status;
    private Object data;

    public Result(int status, Object data) {
        this.status = status;
        this.data = data;
    }
}

/*
 * Used as Result data, giving replies such as {"status":200,"data":{"msg":...}}.
 */
package cn.talnezo.sdk;

/**
 * 结果消息: {"msg":"..."}
 */
public class ResultMsg {
    private String msg;

    public ResultMsg(String msg) {
        this.msg = msg;
    }
}

/*
 * Builds the JSON body of a log message: get wraps the uid and message with the current time in
 * milliseconds and serializes them with one shared Gson.
 */
package cn.talnezo.sdk;

import com.google.gson.Gson;

/**
 * 发送到 logs/<level>/<uid> 的日志消息: uid, 消息与时间(毫秒)
 */
public class Log {
    private static final Gson GSON = new Gson();

    private String uid;
    private Object msg;
    private long time;

    private Log(String uid, Object msg) {
        this.uid = uid;
        this.msg = msg;
        this.time = System.currentTimeMillis();
    }

    public static String get(String uid, Object msg) {
        return GSON.toJson(new Log(uid, msg));
    }
}

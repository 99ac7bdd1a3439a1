/*
 * Outgoing form of a data point: the same uid, model id, node id and time as a Point, but with
 * fields keyed by tag id and holding converted values. It has no getters, so it is read through
 * serialization.
 */
package cn.talnezo.sdk;

import java.util.Map;

/**
 * 发送到消息队列的数据点: fields 为 标签id -> 换算后的值
 */
public class PointTmp {
    private String uid;
    private String modelId;
    private String nodeId;
    private Map<String, Object> fields;
    private long time;

    public PointTmp(String uid, String modelId, String nodeId, Map<String, Object> fields, long time) {
        this.uid = uid;
        this.modelId = modelId;
        this.nodeId = nodeId;
        this.fields = fields;
        this.time = time;
    }
}

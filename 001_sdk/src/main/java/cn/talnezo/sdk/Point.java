/*
 * Input to writing a data point; the constructor stores the field list as given, without copying,
 * so later changes to the caller's list show through getFields. The tests expect WritePoints to
 * reject an empty uid, model id or node id, and a null or empty field list.
 */
package cn.talnezo.sdk;

import java.util.List;

/**
 * 数据点: 资产uid, 模型id, 节点id, 字段列表与时间(毫秒)
 */
public class Point {
    private String uid;
    private String modelId;
    private String nodeId;
    private List<Field> fields;
    private long time;

    public Point(String uid, String modelId, String nodeId, List<Field> fields, long time) {
        this.uid = uid;
        this.modelId = modelId;
        this.nodeId = nodeId;
        this.fields = fields;
        this.time = time;
    }

    public String getUid() {
        return uid;
    }

    public String getModelId() {
        return modelId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public List<Field> getFields() {
        return fields;
    }

    public long getTime() {
        return time;
    }
}

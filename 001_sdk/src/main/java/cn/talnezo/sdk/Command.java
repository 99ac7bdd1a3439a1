/*
 * Holds the node id and command object of a run request; it has no constructor or setters, so its
 * fields are filled by deserialization.
 */
package cn.talnezo.sdk;

/**
 * run 指令的数据: 节点id与指令内容
 */
public class Command {
    private String nodeId;
    private Object command;

    public String getNodeId() {
        return nodeId;
    }

    public Object getCommand() {
        return command;
    }
}

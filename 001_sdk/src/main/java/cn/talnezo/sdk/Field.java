package cn.talnezo.sdk;

/**
 * 数据点中的一个字段: 标签配置(含 id, 可含 tagValue, fixed, mod)与原始值
 */
public class Field {
    private Object tag;
    private Object value;

    public Field(Object tag, Object value) {
        this.tag = tag;
        this.value = value;
    }

    public Object getTag() {
        return tag;
    }

    public Object getValue() {
        return value;
    }
}

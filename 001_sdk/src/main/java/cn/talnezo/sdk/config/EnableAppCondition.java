/*
 * Decides at context startup whether a bean marked with EnableAppConditional is registered, by
 * comparing the annotation's action with the dg.data.action property.
 */
package cn.talnezo.sdk.config;

import java.util.Map;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * EnableAppConditional 的判断: dg.data.action(未设置时为 mqtt)与注解的 action 相同(忽略大小写)时生效.
 */
public class EnableAppCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Map<String, Object> attributes = metadata.getAnnotationAttributes(EnableAppConditional.class.getName());
        String action = context.getEnvironment().getProperty("dg.data.action", "mqtt");
        // Without the annotation's attributes the condition fails; with them, property MQTT
        // matches action mqtt, while rabbit does not match mqtt.
        return attributes != null && action.equalsIgnoreCase((String) attributes.get("action"));
    }
}

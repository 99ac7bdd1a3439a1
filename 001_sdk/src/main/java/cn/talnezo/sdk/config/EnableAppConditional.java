/*
 * Marks a type or bean method whose registration EnableAppCondition decides, using attributes kept
 * at runtime.
 */
package cn.talnezo.sdk.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Conditional(EnableAppCondition.class)
public @interface EnableAppConditional {

    String value() default "";

    // When action is omitted it reads as "mqtt".
    String action() default "mqtt";

    boolean isConsul() default true;

}

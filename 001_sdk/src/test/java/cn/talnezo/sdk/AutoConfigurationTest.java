/*
 * Builds Spring contexts to check which beans the SDK registers: dg.app.type decides which single
 * app class exists, and EnableAppConditional keeps a bean only when its action matches
 * dg.data.action.
 */
package cn.talnezo.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.talnezo.sdk.config.EnableAppConditional;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * dg.app.type 给出对应的 App; dg.data.action 选择 mqtt 或 rabbit 的 bean
 */
class AutoConfigurationTest {

    @Test
    void appTypeServerAndTaskGiveTheirApp() {
        // try-with-resources closes each context before the next one is built.
        try (ConfigurableApplicationContext server = TestProgram.context("server", "mqtt")) {
            // A server context holds exactly one ServerApp and neither an App nor a TaskApp; the
            // task case checks one TaskApp and no ServerApp.
            assertEquals(1, server.getBeansOfType(ServerApp.class).size());
            assertTrue(server.getBeansOfType(App.class).isEmpty());
            assertTrue(server.getBeansOfType(TaskApp.class).isEmpty());
        }
        try (ConfigurableApplicationContext task = TestProgram.context("task", "mqtt")) {
            assertEquals(1, task.getBeansOfType(TaskApp.class).size());
            assertTrue(task.getBeansOfType(ServerApp.class).isEmpty());
        }
    }

    /**
     * Two String beans guarded by different actions; for each action value tested, exactly one
     * should survive.
     */
    @Configuration
    static class Actions {
        @Bean
        @EnableAppConditional(action = "mqtt")
        String mqttBean() {
            return "mqtt";
        }

        @Bean
        @EnableAppConditional(action = "rabbit")
        String rabbitBean() {
            return "rabbit";
        }
    }

    @Test
    void enableAppConditionMatchesDataAction() {
        // Each run starts a fresh context holding only Actions, without auto-configuration, so
        // only the condition decides which beans appear.
        ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(Actions.class);
        // With no property set, the condition falls back to mqtt.
        runner.run(context -> assertEquals(java.util.Set.of("mqttBean"), context.getBeansOfType(String.class).keySet()));
        // Upper case MQTT still matches, because the comparison ignores case.
        runner.withPropertyValues("dg.data.action=MQTT")
                .run(context -> assertEquals(java.util.Set.of("mqttBean"), context.getBeansOfType(String.class).keySet()));
        runner.withPropertyValues("dg.data.action=rabbit")
                .run(context -> assertEquals(java.util.Set.of("rabbitBean"), context.getBeansOfType(String.class).keySet()));
    }
}

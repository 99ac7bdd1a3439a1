/*
 * Builds the Spring context of a program that uses the SDK as a library; the tests use it
 * in-process, and ShutdownTest runs it as the main class of child processes. context sets every dg
 * property to fixed local addresses and credentials, so only the app type and the data action
 * vary. main always uses mqtt and starts the app matching its first argument, with a driver,
 * server or task implementation that prints the marker lines ShutdownTest waits for.
 */
package cn.talnezo.sdk;

import java.util.List;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * 测试辅助: 一个以 SDK 为库的 Spring Boot 程序, 设置指向本机的替身与消息服务.
 * 作为子进程运行时(参数: driver, server 或 task)启动对应的 App 并打印启动与停止.
 */
@Configuration
@EnableAutoConfiguration
public class TestProgram {

    public static ConfigurableApplicationContext context(String type, String action) {
        // properties() supplies defaults that system properties override, which is how a child
        // started with -Ddg.driver.name gets its own name; the gateway is on port 31000, MQTT on
        // 1883 and AMQP on 5672.
        return new SpringApplicationBuilder(TestProgram.class).properties(
                "dg.app.type=" + type, "dg.data.action=" + action,
                "dg.driver.id=hikcamera", "dg.driver.name=sdk-test", "dg.service.name=sdk-test",
                "dg.traefik.host=127.0.0.1", "dg.traefik.port=31000",
                "dg.mqtt.host=127.0.0.1", "dg.mqtt.port=1883", "dg.mqtt.username=sdk", "dg.mqtt.password=sdk",
                "dg.rabbit.host=127.0.0.1", "dg.rabbit.port=5672", "dg.rabbit.username=guest", "dg.rabbit.password=guest"
        ).run();
    }

    public static void main(String[] args) throws Exception {
        ConfigurableApplicationContext context = context(args[0], "mqtt");
        switch (args[0]) {
            case "driver":
                // On start it prints the model count, which ShutdownTest expects to be 1, and on
                // stop a line that the shutdown test waits for.
                context.getBean(App.class).start(new DriverInf() {
                    public void start(App app, List<?> models) {
                        System.out.println("驱动启动 " + models.size());
                    }

                    public void reload(App app, List<?> models) {
                    }

                    public void run(App app, String nodeId, Object command) {
                    }

                    public Object debug(App app, Object data) {
                        return null;
                    }

                    public String schema(App app) {
                        return null;
                    }

                    public void stop(App app) {
                        System.out.println("驱动停止");
                    }
                });
                break;
            case "server":
                context.getBean(ServerApp.class).start(new ServerInf() {
                    public void start(ServerApp app) {
                        System.out.println("服务启动");
                    }

                    public void stop(ServerApp app) {
                        System.out.println("服务停止");
                    }
                });
                break;
            // Any argument other than driver or server starts a task.
            default:
                // 任务做完(1秒)后自行退出
                context.getBean(TaskApp.class).start(new TaskInf() {
                    public void start(TaskApp app) throws Exception {
                        System.out.println("任务启动");
                        Thread.sleep(1000);
                        // Ends the JVM from inside start; shutdown hooks still run, which lets
                        // stop print while the exit code stays 0.
                        System.exit(0);
                    }

                    public void stop(TaskApp app) {
                        System.out.println("任务停止");
                    }
                });
        }
    }
}

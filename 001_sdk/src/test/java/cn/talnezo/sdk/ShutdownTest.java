package cn.talnezo.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * 以子进程运行以 SDK 为库的程序: App, ServerApp, TaskApp 在 JVM 退出时停止它们的工作
 */
class ShutdownTest {

    static class Program {
        final Process process;
        final List<String> lines = new CopyOnWriteArrayList<>();

        Program(String type) throws Exception {
            process = new ProcessBuilder(StubPlatform.java(), "-cp", System.getProperty("java.class.path"),
                    TestProgram.class.getName(), type).redirectErrorStream(true).start();
            Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                    .lines().forEach(lines::add));
            reader.setDaemon(true);
            reader.start();
        }

        void await(String line) throws InterruptedException {
            for (int i = 0; i < 600 && !lines.contains(line); i++) {
                Thread.sleep(100);
            }
            assertTrue(lines.contains(line), line + " 未输出: " + lines);
        }
    }

    @Test
    void driverIsStoppedAndWebSocketClosedOnShutdown() throws Exception {
        StubPlatform.start();
        long closed = StubPlatform.count("驱动已断开");
        Program driver = new Program("driver");
        driver.await("驱动启动 1");
        driver.process.toHandle().destroy();
        driver.await("驱动停止");
        assertTrue(driver.process.waitFor(20, TimeUnit.SECONDS));
        Thread.sleep(500);
        assertEquals(closed + 1, StubPlatform.count("驱动已断开"));
    }

    @Test
    void serverRunsOnItsThreadAndStopsOnShutdown() throws Exception {
        Program server = new Program("server");
        server.await("服务启动");
        server.process.toHandle().destroy();
        server.await("服务停止");
    }

    @Test
    void taskThatExitsIsStoppedWithStatusZero() throws Exception {
        Program task = new Program("task");
        assertTrue(task.process.waitFor(60, TimeUnit.SECONDS));
        task.await("任务停止");
        assertEquals(0, task.process.exitValue());
    }
}

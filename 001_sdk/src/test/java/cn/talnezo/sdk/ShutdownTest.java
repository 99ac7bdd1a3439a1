/*
 * Runs TestProgram as separate JVM processes so that shutdown and reconnects can be watched from
 * outside. Each Program reads the child's combined output into a list, and the tests wait either
 * for the marker lines that TestProgram's driver, server and task print or for lines from
 * StubPlatform. Termination uses destroy, which requests normal termination so the child's
 * shutdown hooks run and its stop callbacks can print.
 */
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
 * 以子进程运行以 SDK 为库的程序: App 在平台离线后重连; App, ServerApp, TaskApp 在 JVM 退出时停止它们的工作
 */
class ShutdownTest {

    static class Program {
        final Process process;
        /**
         * Filled by the reader thread; a copy-on-write list lets await scan it while lines are
         * still being added.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();
        // 替身打印的连接参数中只属于本程序的部分
        final String query;

        Program(String type) throws Exception {
            // nanoTime makes the name unique per process, so output about earlier processes can't
            // match; the trailing & stops one name from matching as the prefix of a longer one.
            String name = type + "-" + System.nanoTime();
            query = "driverName=" + name + "&";
            // Uses the same java and classpath as the test JVM; redirectErrorStream merges stderr,
            // so errors land in lines too.
            process = new ProcessBuilder(StubPlatform.java(), "-Ddg.driver.name=" + name, "-cp", System.getProperty("java.class.path"),
                    TestProgram.class.getName(), type).redirectErrorStream(true).start();
            // A daemon thread, so it never keeps the test JVM alive.
            Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                    .lines().forEach(lines::add));
            reader.setDaemon(true);
            reader.start();
        }

        /**
         * Waits up to 60 s (600 × 100 ms) for an exact line, and the failure message lists
         * everything printed so far.
         */
        void await(String line) throws InterruptedException {
            for (int i = 0; i < 600 && !lines.contains(line); i++) {
                Thread.sleep(100);
            }
            assertTrue(lines.contains(line), line + " 未输出: " + lines);
        }
    }

    @Test
    void driverConnectsAgainAfterPlatformIsAwayLongerThanOneAttempt() throws Exception {
        StubPlatform.start();
        Program driver = new Program("driver");
        StubPlatform.awaitLine(driver.query);
        // 第1次重连在10秒后, 此时平台仍离线; 第2次在20秒后
        StubPlatform.stop();
        // 12 s spans the first attempt at 10 s but ends before the second one at 20 s, so passing
        // needs a retry after a failed attempt.
        Thread.sleep(12000);
        // start clears the recorded lines, so the awaited connect line must come from the new
        // process.
        StubPlatform.start();
        try {
            StubPlatform.awaitLine("驱动已连接 driverId=hikcamera&" + driver.query);
        } finally {
            driver.process.destroy();
        }
    }

    @Test
    void driverIsStoppedAndWebSocketClosedOnShutdown() throws Exception {
        StubPlatform.start();
        Program driver = new Program("driver");
        driver.await("驱动启动 1");
        // Requests normal termination so that the SDK's shutdown handling runs in the child.
        driver.process.toHandle().destroy();
        driver.await("驱动停止");
        assertTrue(driver.process.waitFor(20, TimeUnit.SECONDS));
        Thread.sleep(500);
        // Exactly one disconnect line: the WebSocket must be closed once, and the 500 ms wait lets
        // a duplicate show up.
        assertEquals(1, StubPlatform.count("驱动已断开 driverId=hikcamera&" + driver.query));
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
        // The task ends its own JVM with System.exit(0) after about a second.
        assertTrue(task.process.waitFor(60, TimeUnit.SECONDS));
        // Shutdown hooks also run on System.exit, so stop still prints and the exit code stays 0.
        task.await("任务停止");
        assertEquals(0, task.process.exitValue());
    }
}

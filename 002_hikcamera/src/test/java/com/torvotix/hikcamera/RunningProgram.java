/*
 * Starts the driver's Spring application inside the test JVM at most once and hands its
 * ApplicationContext to every test class. Spring finds this @Component and injects the context
 * through setApplicationContext; start() runs main on a daemon thread, waits for that injection
 * and for the driver to have an app, waits for the event subscription line, then installs a
 * SecurityManager that records exit requests from the services package instead of honoring them.
 * awaitExit reads those recorded statuses.
 */
package com.torvotix.hikcamera;

import cn.talnezo.sdk.StubPlatform;

import com.torvotix.hikcamera.services.DriverImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 测试辅助: 在测试 JVM 中像 README 那样运行 HikcameraApplication.main(替身平台, mosquitto, /app/config/schema.json),
 * 每个 JVM 一次. 程序调用的 System.exit 被记录而不退出测试 JVM.
 */
@Component
public class RunningProgram implements ApplicationContextAware {
    /**
     * Relative path, resolved against the working directory.
     */
    public static final Path SCHEMA = Paths.get("src/main/resources/schema.json");
    /**
     * Copy-on-write so the exit hook on program threads and awaitExit on the test thread can share
     * it without locks.
     */
    public static final List<Integer> EXITS = new CopyOnWriteArrayList<>();
    /**
     * volatile because Spring sets it on the program thread while start() polls it on the test
     * thread.
     */
    private static volatile ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    /**
     * synchronized so test classes starting at once launch the program only once; later calls just
     * return the stored context.
     */
    public static synchronized ApplicationContext start() throws Exception {
        if (context == null) {
            StubPlatform.start();
            Files.createDirectories(Paths.get("/app/config"));
            // The program reads its schema from /app/config, so the resource copy is placed there
            // before main starts.
            Files.copy(SCHEMA, Paths.get("/app/config/schema.json"), StandardCopyOption.REPLACE_EXISTING);
            Thread main = new Thread(() -> HikcameraApplication.main(new String[0]));
            main.setDaemon(true);
            main.start();
            // Polls every 100 ms up to 600 times, about one minute; if startup never completes the
            // loop simply ends.
            for (int i = 0; i < 600 && (context == null || context.getBean(DriverImpl.class).getApp() == null); i++) {
                Thread.sleep(100);
            }
            StubPlatform.awaitLine("事件订阅");
            trapExit();
        }
        return context;
    }

    private static void trapExit() {
        // Both checkPermission overrides allow everything, so only checkExit changes behavior.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // An exit is trapped only when some frame on the calling stack belongs to the
                // services package; other exits pass through unchanged.
                if (StackWalker.getInstance().walk(frames -> frames.anyMatch(f -> f.getClassName().startsWith("com.torvotix.hikcamera.services")))) {
                    EXITS.add(status);
                    // Throwing SecurityException keeps System.exit from ending the JVM; the
                    // calling code receives the exception instead.
                    throw new SecurityException("测试中记录程序退出: " + status);
                }
            }
        });
    }

    public static void awaitExit() throws InterruptedException {
        // Counts from the current size so only exits after this call count, waiting up to 100 ×
        // 100 ms, about ten seconds.
        int before = EXITS.size();
        for (int i = 0; i < 100 && EXITS.size() == before; i++) {
            Thread.sleep(100);
        }
        // Passes only if a new exit was recorded and the latest status is 0.
        if (EXITS.size() == before || EXITS.get(EXITS.size() - 1) != 0) {
            throw new AssertionError("程序没有以 0 退出: " + EXITS);
        }
    }
}

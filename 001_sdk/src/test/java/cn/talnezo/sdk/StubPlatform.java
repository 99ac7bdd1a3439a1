package cn.talnezo.sdk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * 测试辅助: 像 README 那样以子进程启动 stubs/platform 的替身(每个测试 JVM 一次),
 * 向其标准输入写命令, 读取其输出行.
 */
public final class StubPlatform {
    private static Process process;
    private static final List<String> LINES = new CopyOnWriteArrayList<>();

    public static synchronized void start() throws Exception {
        if (process != null) {
            return;
        }
        String jar = Paths.get("../stubs/platform/target/platform-stub.jar").toAbsolutePath().normalize().toString();
        process = new ProcessBuilder(java(), "-jar", jar).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            process.destroy();
            try {
                process.waitFor(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }));
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                .lines().forEach(LINES::add));
        reader.setDaemon(true);
        reader.start();
        awaitLine("平台替身已启动");
    }

    public static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    /**
     * 像在替身终端输入一行: 发给所有已连接的驱动
     */
    public static void send(String line) throws Exception {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    /**
     * 等待(最多30秒)第一条含 part 的输出行
     */
    public static String awaitLine(String part) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (String line : LINES) {
                if (line.contains(part)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("替身没有输出: " + part);
    }

    public static long count(String part) {
        return LINES.stream().filter(line -> line.contains(part)).count();
    }
}

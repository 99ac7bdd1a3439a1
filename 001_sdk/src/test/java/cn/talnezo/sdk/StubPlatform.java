/*
 * Manages one platform-stub child process per JVM and lets tests talk to it: start launches the
 * jar and records every output line, send types a line into its standard input, awaitLine, count
 * and reply search the recorded lines, and subscribe listens on the local MQTT broker. The process
 * field and LINES are static and shared by every test class in the JVM, so start is a no-op while
 * a process runs, and stop followed by start begins a fresh record of lines.
 */
package cn.talnezo.sdk;

import cn.talnezo.sdk.connections.Mqtt;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * 测试辅助: 像 README 那样以子进程启动 stubs/platform 的替身(每个测试 JVM 一次),
 * 向其标准输入写命令, 读取其输出行; 像平台那样订阅 MQTT.
 */
public final class StubPlatform {
    /**
     * Null until start and again after stop.
     */
    private static Process process;
    private static final List<String> LINES = new CopyOnWriteArrayList<>();

    public static synchronized void start() throws Exception {
        if (process != null) {
            return;
        }
        // Cleared before the new process prints anything, so lines from an earlier process can't
        // satisfy awaitLine.
        LINES.clear();
        // The path is resolved against the working directory, so the tests must run from the SDK
        // module with the stub jar already built.
        String jar = Paths.get("../stubs/platform/target/platform-stub.jar").toAbsolutePath().normalize().toString();
        Process started = new ProcessBuilder(java(), "-jar", jar).redirectErrorStream(true).start();
        process = started;
        // The hook captures started rather than the field, so it stops this exact process even
        // after stop or a later start has replaced the field; it waits up to 20 s for the child to
        // end.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            started.destroy();
            try {
                started.waitFor(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }));
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))
                .lines().forEach(LINES::add));
        reader.setDaemon(true);
        reader.start();
        // start returns only once the ready line appears, or throws AssertionError after 30 s.
        awaitLine("平台替身已启动");
    }

    /**
     * 平台离线: 停止替身, 之后 start 再启动一个(输出行从头记录)
     */
    public static synchronized void stop() throws Exception {
        process.destroy();
        process.waitFor(20, TimeUnit.SECONDS);
        // Clearing the field is what lets the next start launch a new process.
        process = null;
    }

    public static String java() {
        // The java binary of the running test JVM.
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    /**
     * 像在替身终端输入一行: 发给所有已连接的驱动
     */
    public static void send(String line) throws Exception {
        OutputStream in = process.getOutputStream();
        // The newline ends the line the child reads, and flush pushes it through the pipe's buffer
        // at once.
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    /**
     * 等待(最多30秒)第一条含 part 的输出行
     */
    public static String awaitLine(String part) throws InterruptedException {
        // Polls every 100 ms and rescans from the first line each time, so the earliest matching
        // line wins; callers therefore pass unique parts such as requestIds.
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
        // Counts every matching line since the last start.
        return LINES.stream().filter(line -> line.contains(part)).count();
    }

    /**
     * 驱动对 requestId 的回复中的 result
     */
    public static String reply(String requestId) throws Exception {
        String line = awaitLine("驱动回复 {\"requestId\":\"" + requestId + "\"");
        // The JSON starts at the first { in the line; result is re-serialized compactly, e.g.
        // {"status":200,"data":{"msg":...}}.
        return new Gson().fromJson(line.substring(line.indexOf('{')), JsonObject.class).get("result").toString();
    }

    /**
     * 订阅 topic; 数据点收到整个消息, 日志收到 "topic msg"
     */
    public static BlockingQueue<String> subscribe(String topic) throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Each call creates its own Mqtt client with fixed credentials; connection loss and
        // delivery events are ignored.
        new Mqtt("127.0.0.1", 1883, "test", "test").receive(topic, new MqttCallback() {
            public void connectionLost(Throwable cause) {
            }

            public void messageArrived(String t, MqttMessage message) {
                String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                // Log payloads are reduced to "topic msg", e.g. "logs/debug/log-mqtt d", so
                // assertLogs can sort and compare plain strings; data payloads are kept whole.
                if (t.startsWith("logs/")) {
                    payload = t + " " + new Gson().fromJson(payload, JsonObject.class).get("msg").getAsString();
                }
                received.add(payload);
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        return received;
    }
}

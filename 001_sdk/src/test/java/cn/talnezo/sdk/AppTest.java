/*
 * Runs one App in mqtt mode against the StubPlatform process and a local MQTT broker, and checks
 * it from outside: the start sequence, replies to platform commands, publishing of converted data
 * points and logs, and the value conversion rules. The context, the App and the recording driver
 * are created once in startApp and shared by all tests, so counts such as starts and reloads
 * accumulate across them; only one test triggers a reload, which keeps that count at 1. Commands
 * are typed into the StubPlatform's input and replies are read from its output lines, while
 * published messages arrive through MQTT subscriptions.
 */
package cn.talnezo.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.talnezo.sdk.connections.Amqp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * App 以 mqtt 方式运行: 启动, 平台指令, 写数据点, 日志, 以及它们依赖的规则
 */
class AppTest {
    static ConfigurableApplicationContext context;
    static App app;
    static final RecordingDriver DRIVER = new RecordingDriver();

    @BeforeAll
    static void startApp() throws Exception {
        // StubPlatform.start does nothing while its process is already running, so RabbitAppTest
        // in the same JVM reuses the same process.
        StubPlatform.start();
        context = TestProgram.context("driver", "mqtt");
        app = context.getBean(App.class);
        startInBackground(app, DRIVER);
    }

    /**
     * Runs app.start on a daemon thread so that it never keeps the JVM alive, then polls every 100
     * ms for up to 30 s until the driver records a start. On timeout it returns without failing,
     * leaving the later assertions to fail, and an exception from start is only printed.
     */
    static void startInBackground(App app, RecordingDriver driver) throws Exception {
        Thread thread = new Thread(() -> {
            try {
                app.start(driver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
        long end = System.currentTimeMillis() + 30000;
        while (driver.starts.get() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    @Test
    void startGetsConfigAndCallsDriverOnce() throws Exception {
        // In mqtt mode no Amqp bean exists; RabbitAppTest checks the opposite case.
        assertTrue(context.getBeansOfType(Amqp.class).isEmpty());
        assertEquals(1, DRIVER.starts.get());
        // Models reach the driver as generic maps; the first model's id equals the dg.driver.id
        // set in TestProgram.
        assertEquals("hikcamera", ((Map<?, ?>) DRIVER.models.get(0)).get("id"));
        // Checks again after a second, so a late second call to start would be caught.
        Thread.sleep(1000);
        assertEquals(1, DRIVER.starts.get());
    }

    @Test
    void eachPlatformCommandGetsExactlyOneReply() throws Exception {
        // Waits until the platform has logged this App's connection; the serviceId starts with the
        // service name and an underscore because dg.service.id is left empty.
        assertTrue(StubPlatform.awaitLine("driverName=sdk-test").contains("serviceId=sdk-test_"));
        // All six commands are sent before any reply is read; each has its own requestId so that
        // the reply lines can be told apart.
        StubPlatform.send("{\"requestId\":\"s2-reload\",\"action\":\"reload\"}");
        StubPlatform.send("{\"requestId\":\"s2-run\",\"action\":\"run\",\"data\":{\"nodeId\":\"n1\",\"command\":{\"ops\":[]}}}");
        // The driver throws for node bad; the expected reply carries that exception message as
        // plain string data with status 400.
        StubPlatform.send("{\"requestId\":\"s2-run-bad\",\"action\":\"run\",\"data\":{\"nodeId\":\"bad\"}}");
        // debug echoes its input, and Gson has read the 1 as a double, hence 1.0 in the reply.
        StubPlatform.send("{\"requestId\":\"s2-debug\",\"action\":\"debug\",\"data\":{\"x\":1}}");
        StubPlatform.send("{\"requestId\":\"s2-schema\",\"action\":\"schema\"}");
        StubPlatform.send("{\"requestId\":\"s2-nope\",\"action\":\"nope\"}");

        assertEquals("{\"status\":200,\"data\":{\"msg\":\"驱动重启成功\"}}", StubPlatform.reply("s2-reload"));
        assertEquals("{\"status\":200,\"data\":{\"msg\":\"执行指令成功\"}}", StubPlatform.reply("s2-run"));
        assertEquals("{\"status\":400,\"data\":\"无此节点: bad\"}", StubPlatform.reply("s2-run-bad"));
        assertEquals("{\"status\":200,\"data\":{\"x\":1.0}}", StubPlatform.reply("s2-debug"));
        assertEquals("{\"status\":200,\"data\":\"(schema)\"}", StubPlatform.reply("s2-schema"));
        assertEquals("{\"status\":400,\"data\":{\"msg\":\"未找到执行动作\"}}", StubPlatform.reply("s2-nope"));
        assertEquals(1, DRIVER.reloads.get());
        assertEquals("n1", DRIVER.ranNode);
        // The pause lets any duplicate reply arrive before counting; each requestId must appear in
        // exactly one reply line.
        Thread.sleep(500);
        for (String id : List.of("s2-reload", "s2-run", "s2-run-bad", "s2-debug", "s2-schema", "s2-nope")) {
            assertEquals(1, StubPlatform.count("驱动回复 {\"requestId\":\"" + id + "\""), id);
        }
    }

    @Test
    void writePointsPublishesConvertedValuesOnMqtt() throws Exception {
        // Subscribes before writing, so the point isn't published ahead of the subscription.
        BlockingQueue<String> received = StubPlatform.subscribe("data/pt-1");
        // Trace for t1: raw 12 lies in 4..20, so (12 − 4) / (20 − 4) × (100 − 0) + 0 = 50.0; t2
        // has no conversion settings and keeps its string "on".
        Map<String, Object> scaled = Map.of("id", "t1", "tagValue", Map.of("minRaw", 4, "maxRaw", 20, "minValue", 0, "maxValue", 100));
        app.WritePoints(new Point("pt-1", "m1", "n1", List.of(new Field(scaled, 12), new Field(Map.of("id", "t2"), "on")), 123L));

        // The body is the point with its fields turned into a map from tag id to value, in field
        // order; poll gives null if nothing arrives within 10 s.
        assertEquals("{\"uid\":\"pt-1\",\"modelId\":\"m1\",\"nodeId\":\"n1\",\"fields\":{\"t1\":50.0,\"t2\":\"on\"},\"time\":123}",
                received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void writePointsRefusesBadPoints() {
        // Each of the five points breaks one rule (an empty uid, model id or node id, a null field
        // list or an empty one), and all of them give the same message.
        List<Field> fields = List.of(new Field(Map.of("id", "t"), 1));
        for (Point bad : List.of(new Point("", "m", "n", fields, 1), new Point("u", "", "n", fields, 1),
                new Point("u", "m", "", fields, 1), new Point("u", "m", "n", null, 1),
                new Point("u", "m", "n", Collections.emptyList(), 1))) {
            assertEquals("数据格式不正确", assertThrows(Exception.class, () -> app.WritePoints(bad)).getMessage());
        }
        // Fields with a null tag, a tag without an id, or an empty id all count as unusable; when
        // none is left the message differs from the format check.
        List<Field> noTagIds = Arrays.asList(new Field(null, 1), new Field(Map.of("name", "x"), 1), new Field(Map.of("id", ""), 1));
        assertEquals("数据点为空", assertThrows(Exception.class,
                () -> app.WritePoints(new Point("u", "m", "n", noTagIds, 1))).getMessage());
    }

    @Test
    void logsPublishOnLevelTopics() throws Exception {
        assertLogs(app, "log-mqtt");
    }

    static void assertLogs(App app, String uid) throws Exception {
        // The + wildcard matches any single level, so one subscription receives all four levels
        // for this uid.
        BlockingQueue<String> received = StubPlatform.subscribe("logs/+/" + uid);
        app.LogMQDebug(uid, "d");
        app.LogMQInfo(uid, "i");
        app.LogMQWarn(uid, "w");
        app.LogMQError(uid, "e");
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            messages.add(received.poll(10, TimeUnit.SECONDS));
        }
        // Messages on different topics may arrive in any order, so they are sorted; the level in
        // the topic makes the order debug, error, info, warn.
        Collections.sort(messages);
        assertEquals("logs/debug/" + uid + " d", messages.get(0));
        assertEquals("logs/error/" + uid + " e", messages.get(1));
        assertEquals("logs/info/" + uid + " i", messages.get(2));
        assertEquals("logs/warn/" + uid + " w", messages.get(3));
    }

    @Test
    void convertValueClampsScalesRoundsAndMultiplies() {
        // With only minRaw and maxRaw the value is clamped to that range: 30 becomes 20.0 and 1.5
        // becomes 4.0.
        Map<String, Object> clamp = Map.of("tagValue", Map.of("minRaw", 4, "maxRaw", 20));
        assertEquals(20.0, app.ConvertValue(clamp, 30));
        assertEquals(4.0, app.ConvertValue(clamp, 1.5));

        // Trace: 12 maps to 50.0 as in the data point test; 30 is first clamped to 20 and then
        // maps to 100.0.
        Map<String, Object> scale = Map.of("tagValue", Map.of("minRaw", 4, "maxRaw", 20, "minValue", 0, "maxValue", 100));
        assertEquals(50.0, app.ConvertValue(scale, 12));
        assertEquals(100.0, app.ConvertValue(scale, 30));
        // When minRaw equals maxRaw the raw range is empty, and the expected result is the raw
        // value 5 as 5.0.
        assertEquals(5.0, app.ConvertValue(Map.of("tagValue", Map.of("minRaw", 5, "maxRaw", 5, "minValue", 0, "maxValue", 100)), 5L));

        // fixed sets the number of decimals, given as a number or a numeric string; the expected
        // results are 2.4 and −2.4 for ±2.341, and 0.1 stays 0.1.
        assertEquals(2.4, app.ConvertValue(Map.of("fixed", 1), 2.341));
        assertEquals(-2.4, app.ConvertValue(Map.of("fixed", "1"), -2.341));
        assertEquals(0.1, app.ConvertValue(Map.of("fixed", 1), 0.1));
        // mod multiplies the value: 7.2 equals 2.4 × 3, so the decimals are applied before the
        // multiplier (2.341 × 3 would give 7.023); the 1e-9 tolerance absorbs floating point
        // error, as in 123.45 × 0.1 = 12.345.
        assertEquals(7.2, (Double) app.ConvertValue(Map.of("fixed", 1, "mod", 3), 2.341), 1e-9);
        assertEquals(12.345, (Double) app.ConvertValue(Map.of("mod", 0.1), 123.45), 1e-9);

        // A value that isn't a number is returned unchanged, even when fixed is set.
        assertEquals("abc", app.ConvertValue(Map.of("fixed", 1), "abc"));
    }

    /**
     * The counters are atomic and the fields volatile because the App calls the driver on its own
     * threads while the tests read them.
     */
    static class RecordingDriver implements DriverInf {
        final AtomicInteger starts = new AtomicInteger();
        final AtomicInteger reloads = new AtomicInteger();
        volatile List<?> models;
        volatile String ranNode;

        public void start(App app, List<?> models) {
            this.models = models;
            starts.incrementAndGet();
        }

        public void reload(App app, List<?> models) {
            reloads.incrementAndGet();
        }

        /**
         * Throws for node bad so the test can check that a driver exception turns into a 400 reply
         * carrying its message.
         */
        public void run(App app, String nodeId, Object command) throws Exception {
            if ("bad".equals(nodeId)) {
                throw new Exception("无此节点: " + nodeId);
            }
            ranNode = nodeId;
        }

        public Object debug(App app, Object data) {
            return data;
        }

        public String schema(App app) {
            return "(schema)";
        }

        public void stop(App app) {
        }
    }
}

/*
 * Starts the driver program once through RunningProgram and checks it from outside: the settings
 * bean and camera maps loaded at startup, the lines StubPlatform logs for driver connection, model
 * update and event subscription, and the replies to run, schema, debug and reload commands that
 * StubPlatform sends over the driver's WebSocket. Each command carries a requestId, and the test
 * waits for the reply with that id. The reload test ends by expecting the program to request exit
 * with status 0, which RunningProgram records instead of ending the JVM.
 */
package com.torvotix.hikcamera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.talnezo.sdk.StubPlatform;

import com.google.gson.Gson;
import com.torvotix.hikcamera.models.HikSettings;
import com.torvotix.hikcamera.services.DriverImpl;

import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

/**
 * 程序启动与平台经 WebSocket 发来的指令
 */
class DriverTest {
    /**
     * start() returns the same context whichever test class ran it first, so both tests see one
     * running program.
     */
    static ApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        context = RunningProgram.start();
    }

    @Test
    void startsWithSettingsAndConfigAndSubscribesEvents() throws Exception {
        assertEquals("127.0.0.1:8443", context.getBean(HikSettings.class).getAddress());
        DriverImpl driver = context.getBean(DriverImpl.class);
        // Both maps are keyed by camera uid and must hold exactly the two configured cameras.
        assertEquals(Set.of("cam-001", "cam-002"), driver.getIotCameraMap().keySet());
        assertEquals(Set.of("cam-001", "cam-002"), driver.getNodeIdDeviceMap().keySet());
        assertEquals("hikcamera", driver.getIotCameraMap().get("cam-001").getModelId());
        // This map is keyed by model id, not by camera uid.
        assertEquals("127.0.0.1:8443", driver.getModelArtemisConfigMap().get("hikcamera").getHost());
        StubPlatform.awaitLine("驱动已连接 driverId=hikcamera&driverName=hikcamera");
        StubPlatform.awaitLine("更新 model {id=hikcamera");
        StubPlatform.awaitLine("事件订阅 http://127.0.0.1:8888/hikcamera/event 45 种事件");
    }

    @Test
    void runMovesTheCameraThenStopsIt() throws Exception {
        // Subscribing before the command is sent ensures the error log for cam-002 is captured.
        BlockingQueue<String> errors = StubPlatform.subscribe("logs/error/cam-002");
        // Two ops: cameraLeft at speed 30, then jump, which the test expects to be reported on
        // logs/error/cam-002 after the reply.
        StubPlatform.send("{\"requestId\":\"h3-run\",\"action\":\"run\",\"data\":{\"nodeId\":\"cam-002\",\"command\":"
                + "{\"ops\":[{\"action\":\"cameraLeft\",\"speed\":30},{\"action\":\"jump\"}],\"params\":{}}}}");
        // The reply is 200 even though one op fails; that failure shows only on the error topic.
        assertEquals("{\"status\":200,\"data\":{\"msg\":\"执行指令成功\"}}", StubPlatform.reply("h3-run"));
        StubPlatform.awaitLine("ISC /artemis/api/video/v1/ptzs/controlling {\"action\":0,\"cameraIndexCode\":\"cam-002\",\"command\":\"LEFT\",\"speed\":30}");
        // The expected stop is action 1 with command RIGHT and no speed field.
        StubPlatform.awaitLine("ISC /artemis/api/video/v1/ptzs/controlling {\"action\":1,\"cameraIndexCode\":\"cam-002\",\"command\":\"RIGHT\"}");
        assertTrue(errors.poll(10, TimeUnit.SECONDS).startsWith("logs/error/cam-002 指令错误"));

        // The op takes its value from params by its param name: param p with params {p:4} becomes
        // presetIndex 4, and speed 50 is sent although the op gives none.
        StubPlatform.send("{\"requestId\":\"h3-preset\",\"action\":\"run\",\"data\":{\"nodeId\":\"cam-002\",\"command\":"
                + "{\"ops\":[{\"action\":\"cameraPreset\",\"param\":\"p\"}],\"params\":{\"p\":4}}}}");
        StubPlatform.awaitLine("{\"action\":0,\"presetIndex\":4,\"cameraIndexCode\":\"cam-002\",\"command\":\"GOTO_PRESET\",\"speed\":50}");

        // An unknown node id answers 400 with the id in the message and runs no op.
        StubPlatform.send("{\"requestId\":\"h3-none\",\"action\":\"run\",\"data\":{\"nodeId\":\"cam-x\",\"command\":{\"ops\":[]}}}");
        assertEquals("{\"status\":400,\"data\":\"发送指令失败:无相应设备:cam-x\"}", StubPlatform.reply("h3-none"));
    }

    @Test
    void schemaDebugAndReload() throws Exception {
        StubPlatform.send("{\"requestId\":\"h4-schema\",\"action\":\"schema\"}");
        // The reply's data is the schema file text wrapped in parentheses; both sides are compared
        // as Gson string encodings so escaping matches.
        String schema = "(" + Files.readString(RunningProgram.SCHEMA) + ")";
        assertEquals(new Gson().toJson(schema), new Gson().fromJson(StubPlatform.reply("h4-schema"), com.google.gson.JsonObject.class).get("data").toString());

        StubPlatform.send("{\"requestId\":\"h4-debug\",\"action\":\"debug\",\"data\":{}}");
        // debug with an empty data object answers status 200 and no data.
        assertEquals("{\"status\":200}", StubPlatform.reply("h4-debug"));

        StubPlatform.send("{\"requestId\":\"h4-reload\",\"action\":\"reload\"}");
        assertEquals("{\"status\":200,\"data\":{\"msg\":\"驱动重启成功\"}}", StubPlatform.reply("h4-reload"));
        // reload answers first and then the program asks to exit; awaitExit fails unless the
        // latest recorded status is 0.
        RunningProgram.awaitExit();
    }
}

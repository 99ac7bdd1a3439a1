package com.torvotix.hikcamera.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.talnezo.sdk.StubPlatform;
import cn.talnezo.sdk.services.HttpClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.artemis.sdk.config.ArtemisConfig;
import com.torvotix.hikcamera.RunningProgram;
import com.torvotix.hikcamera.models.Device;
import com.torvotix.hikcamera.services.DriverImpl;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * 程序的 REST 接口, 对 ISC 替身与平台替身
 */
class HikCameraControllerTest {
    static final String URL = "http://127.0.0.1:8888/hikcamera";
    /**
     * Its default error handler throws on 4xx and 5xx statuses, so the error tests rely on the
     * endpoints answering failures with a successful status and a Response body.
     */
    static final RestTemplate REST = new RestTemplate();
    static ApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        context = RunningProgram.start();
    }

    /**
     * Posts JSON text with a JSON content type and returns the raw reply body; a null json sends
     * no body.
     */
    static String post(String path, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return REST.postForObject(URL + path, new HttpEntity<>(json, headers), String.class);
    }

    /**
     * Sends a request without a body and parses the reply as a fastjson object.
     */
    static JSONObject call(HttpMethod method, String path) {
        return JSON.parseObject(REST.exchange(URL + path, method, null, String.class).getBody());
    }

    @Test
    void artemisProxyAndTokenAnswerFromIsc() {
        // The proxy forwards path and body to the given host with the given key and secret; the
        // stub knows two cameras, so total is 2.
        String proxied = post("/artemis", "{\"host\":\"127.0.0.1:8443\",\"appKey\":\"key\",\"appSecret\":\"secret\","
                + "\"path\":\"/api/resource/v2/camera/search\",\"body\":{\"pageNo\":1,\"pageSize\":10}}");
        assertEquals(2, JSON.parseObject(proxied).getJSONObject("data").getIntValue("total"));
        String token = post("/token", "{\"host\":\"127.0.0.1:8443\",\"appKey\":\"key\",\"appSecret\":\"secret\"}");
        assertTrue(JSON.parseObject(token).getJSONObject("data").containsKey("access_token"));
    }

    @Test
    void emptyFieldsAreAnswered() {
        String cfg = "\"host\":\"127.0.0.1:8443\",\"appKey\":\"key\",\"appSecret\":\"secret\"";
        // A null request answers the body message ahead of any other; each case below blanks one
        // field and expects that field's message as plain text.
        assertEquals("body不能为空", post("/artemis", null));
        // replace on cfg blanks one value at a time, here host becomes an empty string while key
        // and secret stay valid.
        assertEquals("host不能为空", post("/artemis", "{" + cfg.replace("127.0.0.1:8443", "") + ",\"body\":{}}"));
        assertEquals("appKey不能为空", post("/artemis", "{" + cfg.replace("\"key\"", "\"\"") + ",\"body\":{}}"));
        assertEquals("appSecret不能为空", post("/artemis", "{" + cfg.replace("\"secret\"", "\"\"") + ",\"body\":{}}"));
        assertEquals("body不能为空", post("/artemis", "{" + cfg + "}"));
        assertEquals("body不能为空", post("/token", null));
        // For /token a null request also answers the body message, while its JSON carries only
        // host, key and secret.
        assertEquals("appSecret不能为空", post("/token", "{" + cfg.replace("\"secret\"", "\"\"") + "}"));
    }

    @Test
    void eventsOfKnownCamerasBecomeWarningsWithTheirLevel() throws Exception {
        // cam-002's default level is blanked so its warning must get a level without it; finally
        // sets it back to 高.
        Device cam2 = context.getBean(DriverImpl.class).getIotCameraMap().get("cam-002");
        cam2.getDeviceConfig().getSettings().setDefaultWarnLvl("");
        try {
            // Four events: two from cam-001, one from cam-002 and one from cam-999, which is not a
            // known camera; the first three are looked up below by type name and the last must
            // create no warning.
            post("/event", "{\"method\":\"OnEventNotify\",\"params\":{\"events\":["
                    + "{\"eventType\":131331,\"eventLvl\":0,\"srcIndex\":\"cam-001\"},"
                    + "{\"eventType\":131329,\"eventLvl\":1,\"srcIndex\":\"cam-001\"},"
                    + "{\"eventType\":131612,\"eventLvl\":0,\"srcIndex\":\"cam-002\"},"
                    + "{\"eventType\":589825,\"eventLvl\":3,\"srcIndex\":\"cam-999\"}]}}");
            assertEquals("高", warningLevel("移动侦测", "cam-001"));
            assertEquals("低", warningLevel("视频丢失", "cam-001"));
            assertEquals("中", warningLevel("场景变更", "cam-002"));
            // StubPlatform.count counts matching log lines; zero means no warning of this type was
            // stored.
            assertEquals(0, StubPlatform.count("type=报警输入"));
        } finally {
            cam2.getDeviceConfig().getSettings().setDefaultWarnLvl("高");
        }
    }

    /**
     * Warnings appear asynchronously, so this polls the platform up to 100 times at 100 ms, takes
     * the first warning of the type, checks its node and the hikcamera model as id-only
     * references, and returns its level.
     */
    static String warningLevel(String type, String node) throws Exception {
        HttpClient platform = context.getBean(HttpClient.class);
        for (int i = 0; i < 100; i++) {
            List<?> found = (List<?>) platform.getWarningByQuery(Map.of("type", type));
            if (!found.isEmpty()) {
                Map<?, ?> warning = (Map<?, ?>) found.get(0);
                assertEquals(Map.of("id", node), warning.get("node"));
                assertEquals(Map.of("id", "hikcamera"), warning.get("model"));
                return (String) warning.get("level");
            }
            Thread.sleep(100);
        }
        throw new AssertionError("没有报警: " + type);
    }

    @Test
    void cameraCallsReachIsc() {
        // Capture is reachable as GET with the uid in the path and as POST with a uid query
        // parameter; both answer a picture URL under the stub's host for that camera.
        assertTrue(call(HttpMethod.GET, "/camera/manualCapture/cam-001").getString("data").startsWith("https://127.0.0.1:8443/pic/cam-001/"));
        assertTrue(call(HttpMethod.POST, "/camera/manualCapture?uid=cam-001").getString("data").startsWith("https://127.0.0.1:8443/pic/cam-001/"));
        // The expected URL shows the protocol, the camera and the recordLocation and time values b
        // and e carried through.
        assertEquals("rtsp://127.0.0.1:554/playback/cam-001?recordLocation=0&beginTime=b&endTime=e",
                call(HttpMethod.GET, "/camera/playbackURLs?uid=cam-001&recordLocation=0&protocol=rtsp&beginTime=b&endTime=e").getString("data"));

        // After adding preset 7 named gate the listing must hold exactly that preset; this
        // endpoint returns a bare JSON array, hence getForObject and parseArray.
        call(HttpMethod.POST, "/camera/preset?uid=cam-001&presetName=gate&presetIndex=7");
        JSONArray presets = JSON.parseArray(REST.getForObject(URL + "/camera/preset/cam-001", String.class));
        assertEquals(List.of(Map.of("cameraIndexCode", "cam-001", "presetPointIndex", 7, "presetPointName", "gate")), presets);
        // After deletion the list is empty, so preset state is kept between calls.
        call(HttpMethod.DELETE, "/camera/preset?uid=cam-001&presetIndex=7");
        assertEquals("[]", REST.getForObject(URL + "/camera/preset/cam-001", String.class));

        // Start and stop each answer code 200; the log must then show exactly one stop call over
        // the whole run.
        assertEquals(200, call(HttpMethod.POST, "/camera/manualRecordStart?uid=cam-001&presetIndex=1").getIntValue("code"));
        assertEquals(200, call(HttpMethod.POST, "/camera/manualRecordStop?uid=cam-001&presetIndex=1").getIntValue("code"));
        assertEquals(1, StubPlatform.count("ISC /artemis/vms/api/video/v1/manualRecord/stop"));
    }

    @Test
    void previewUrlIsCachedForTheIdProtocolAndStreamType() {
        // The first request with streamType 1 reaches the stub; the identical second one must come
        // from the cache, so only one previewURLs call is logged.
        String first = call(HttpMethod.GET, "/camera/previewURLs?id=cam-002&protocol=rtsp&streamType=1").getString("data");
        assertEquals("rtsp://127.0.0.1:554/openUrl/cam-002?streamType=1", first);
        assertEquals(first, call(HttpMethod.GET, "/camera/previewURLs?id=cam-002&protocol=rtsp&streamType=1").getString("data"));
        assertEquals(1, StubPlatform.count("ISC /artemis/api/video/v2/cameras/previewURLs"));
        // Without streamType the URL carries 0, and a different protocol is a different cache key,
        // so this call yields an hls URL.
        assertEquals("hls://127.0.0.1:554/openUrl/cam-002?streamType=0",
                call(HttpMethod.GET, "/camera/previewURLs?id=cam-002&protocol=hls").getString("data"));
    }

    @Test
    void errorsAnswerAsResponse() {
        // Adds a camera the stub does not know straight into the live driver's map; finally
        // removes it so other tests see the original map.
        Map<String, Device> cameras = context.getBean(DriverImpl.class).getIotCameraMap();
        Device ghost = new Device();
        // The ghost has an Artemis config but no uid or model, so the capture call reaches the
        // stub, which rejects the unknown camera.
        ghost.setArtemisConfig(new ArtemisConfig("127.0.0.1:8443", "key", "secret"));
        cameras.put("cam-ghost", ghost);
        try {
            JSONObject custom = call(HttpMethod.GET, "/camera/manualCapture/cam-ghost");
            // A rejected Artemis call surfaces as code 500 with the stub's error code and message.
            assertEquals(500, custom.getIntValue("code"));
            assertEquals("code: 0x04131001, 监控点不存在: cam-ghost", custom.getString("message"));
        } finally {
            cameras.remove("cam-ghost");
        }
        // An id with no camera entry answers code 999 and the generic description rather than 500.
        JSONObject other = call(HttpMethod.GET, "/camera/previewURLs?id=cam-none&protocol=rtsp");
        assertEquals(999, other.getIntValue("code"));
        assertEquals("其他未知异常", other.getString("message"));
    }
}

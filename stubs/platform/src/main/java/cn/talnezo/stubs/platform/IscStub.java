package cn.talnezo.stubs.platform;

import com.fasterxml.jackson.core.type.TypeReference;
import com.hikvision.artemis.sdk.ArtemisHttpUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * 替身: 海康 ISC 综合安防平台. HTTPS 在 127.0.0.1:8443, 证书在启动时用 keytool 生成(自签名).
 * 每个请求校验 appKey 与签名(appSecret 错误则拒绝). 监控点与在线状态来自旁边的 isc.json,
 * 预置点保存在内存中, 每个请求打印到标准输出.
 */
class IscStub {
    private static final String PASSWORD = "changeit";

    private static Map<String, Object> seed;
    private static final Map<String, Map<String, Object>> cameras = new LinkedHashMap<>();
    // 监控点 -> 预置点编号 -> 预置点
    private static final Map<String, Map<Integer, Map<String, Object>>> presets = new ConcurrentHashMap<>();

    static void start(int port, Map<String, Object> iscSeed) throws Exception {
        seed = iscSeed;
        ((List<Map<String, Object>>) seed.get("cameras")).forEach(c -> cameras.put(c.get("indexCode").toString(), c));

        Path keystore = Files.createTempDirectory("isc").resolve("isc.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "isc", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool 生成证书失败");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", IscStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("ISC 替身已启动 https://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("ISC " + path + " " + body);
            String key = exchange.getRequestHeaders().getFirst("X-Ca-Key");
            String signature = exchange.getRequestHeaders().getFirst("X-Ca-Signature");
            if (!seed.get("appKey").equals(key)
                    || !ArtemisHttpUtil.sign(seed.get("appSecret").toString(), "POST\n" + path).equals(signature)) {
                reply(exchange, 401, Map.of("code", "0x02401003", "msg", "签名校验失败"));
                return;
            }
            Map<String, Object> req = body.isBlank() ? new HashMap<>() : PlatformStub.JSON.readValue(body, new TypeReference<Map<String, Object>>() {
            });
            Object data;
            try {
                data = answer(path, req);
            } catch (IllegalArgumentException e) {
                reply(exchange, 200, Map.of("code", "0x04131001", "msg", e.getMessage()));
                return;
            }
            if (data == null) {
                reply(exchange, 404, Map.of("code", "0x02404001", "msg", "接口不存在: " + path));
                return;
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("code", "0");
            result.put("msg", "success");
            result.put("data", data);
            reply(exchange, 200, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 各接口的 data; 未知接口返回 null; 监控点不存在抛 IllegalArgumentException
     */
    private static Object answer(String path, Map<String, Object> req) {
        switch (path) {
            case "/artemis/api/v1/oauth/token":
                return Map.of("access_token", UUID.randomUUID().toString(), "token_type", "bearer", "expires_in", 43200);
            case "/artemis/api/resource/v2/camera/search":
                return page(new ArrayList<>(cameras.values()), req);
            case "/artemis/api/nms/v1/online/camera/get":
                List<Map<String, Object>> states = new ArrayList<>();
                cameras.values().forEach(c -> states.add(Map.of("indexCode", c.get("indexCode"), "online", c.get("online"), "deviceType", "camera")));
                return page(states, req);
            case "/artemis/api/video/v2/cameras/previewURLs":
                return Map.of("url", req.get("protocol") + "://127.0.0.1:554/openUrl/" + camera(req)
                        + "?streamType=" + req.getOrDefault("streamType", 0));
            case "/artemis/api/video/v2/cameras/playbackURLs":
                return Map.of("url", req.get("protocol") + "://127.0.0.1:554/playback/" + camera(req)
                        + "?recordLocation=" + req.get("recordLocation") + "&beginTime=" + req.get("beginTime") + "&endTime=" + req.get("endTime"));
            case "/artemis/api/video/v1/ptzs/controlling":
                camera(req);
                // This only checks that the camera exists and logs the command, so no camera
                // moves, unlike on a real ISC platform.
                System.out.println("云台控制 " + req.get("cameraIndexCode") + " " + (Integer.valueOf(0).equals(req.get("action")) ? "开始" : "停止")
                        + " " + req.get("command"));
                return Map.of();
            case "/artemis/api/eventService/v1/eventSubscriptionByEventTypes":
                // This only logs the subscription, and unlike a real ISC platform, this stub never
                // posts events to eventDest.
                System.out.println("事件订阅 " + req.get("eventDest") + " " + ((List<?>) req.get("eventTypes")).size() + " 种事件");
                return Map.of();
            case "/artemis/api/v1/presets/addition":
                Map<String, Object> preset = new LinkedHashMap<>();
                preset.put("cameraIndexCode", camera(req));
                preset.put("presetPointIndex", req.get("presetIndex"));
                preset.put("presetPointName", req.get("presetName"));
                presets.computeIfAbsent(camera(req), c -> new ConcurrentHashMap<>()).put((Integer) req.get("presetIndex"), preset);
                return Map.of();
            case "/artemis/api/v1/presets/searches":
                List<Object> list = new ArrayList<>(presets.getOrDefault(camera(req), Map.of()).values());
                return Map.of("total", list.size(), "list", list);
            case "/artemis/vms/api/v1/presets/deletion":
                presets.getOrDefault(camera(req), new HashMap<>()).remove(req.get("presetIndex"));
                return Map.of();
            case "/artemis/vms/api/video/v1/manualRecord/start":
                // This only returns an invented task id, and nothing is recorded, unlike with a
                // real ISC manual recording.
                return Map.of("taskID", camera(req) + "-" + UUID.randomUUID());
            case "/artemis/vms/api/video/v1/manualRecord/stop":
                camera(req);
                return Map.of();
            case "/artemis/api/video/v1/manualCapture":
                // This server has no /pic route, so fetching the returned URL gets an error reply
                // and not an image, unlike a real ISC capture.
                return Map.of("picUrl", "https://127.0.0.1:8443/pic/" + camera(req) + "/" + System.currentTimeMillis() + ".jpg");
            default:
                return null;
        }
    }

    private static String camera(Map<String, Object> req) {
        Object code = req.get("cameraIndexCode");
        if (code == null || !cameras.containsKey(code.toString())) {
            throw new IllegalArgumentException("监控点不存在: " + code);
        }
        return code.toString();
    }

    private static Map<String, Object> page(List<Map<String, Object>> all, Map<String, Object> req) {
        int pageNo = ((Number) req.getOrDefault("pageNo", 1)).intValue();
        int pageSize = ((Number) req.getOrDefault("pageSize", 20)).intValue();
        int from = Math.min(all.size(), (pageNo - 1) * pageSize);
        return Map.of("total", all.size(), "pageNo", pageNo, "pageSize", pageSize,
                "list", all.subList(from, Math.min(all.size(), from + pageSize)));
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws Exception {
        byte[] bytes = PlatformStub.JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

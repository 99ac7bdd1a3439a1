package cn.talnezo.stubs.platform;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * 替身: 平台(管理驱动的服务器). HTTP 与驱动 WebSocket 在 127.0.0.1:31000, 同时在 127.0.0.1:8443 启动 ISC 替身.
 * 数据只在内存中, 由旁边的 platform.json 初始化(一个模型, 两个摄像头节点).
 * 标准输入的每一行发给已连接的驱动, 驱动的每个回复打印到标准输出.
 */
@SpringBootApplication
@RestController
@EnableWebSocket
public class PlatformStub extends TextWebSocketHandler implements WebSocketConfigurer {
    static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, Object> seed;
    // 集合名(model, node, table, warning) -> id -> 对象
    private final Map<String, Map<String, Map<String, Object>>> collections = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<Map<String, Object>> points = new CopyOnWriteArrayList<>();
    private final Set<WebSocketSession> sessions = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        IscStub.start(8443, read("/isc.json"));
        SpringApplication application = new SpringApplication(PlatformStub.class);
        application.setDefaultProperties(Map.of("server.port", "31000", "server.address", "127.0.0.1",
                "spring.servlet.multipart.enabled", "false"));
        ConfigurableApplicationContext context = application.run(args);
        PlatformStub stub = context.getBean(PlatformStub.class);
        System.out.println("平台替身已启动");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                stub.sendToDrivers(line);
            }
        }
    }

    public PlatformStub() throws Exception {
        seed = read("/platform.json");
        ((List<Map<String, Object>>) seed.get("models")).forEach(m -> collection("model").put(m.get("id").toString(), m));
        ((List<Map<String, Object>>) seed.get("nodes")).forEach(n -> collection("node").put(n.get("id").toString(), n));
        subscribeData(System.getProperty("mqtt.url", "tcp://127.0.0.1:1883"));
    }

    static Map<String, Object> read(String resource) throws Exception {
        return JSON.readValue(PlatformStub.class.getResourceAsStream(resource), new TypeReference<Map<String, Object>>() {
        });
    }

    /**
     * 收下驱动经 MQTT data/# 发送的数据点, 供 data latest 与 query 查询
     */
    private void subscribeData(String url) {
        try {
            MqttClient client = new MqttClient(url, "platform-stub-" + System.currentTimeMillis(), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(true);
            client.connect(options);
            client.subscribe("data/#", (topic, message) -> {
                String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                System.out.println("数据 " + topic + " " + payload);
                points.add(JSON.readValue(payload, new TypeReference<Map<String, Object>>() {
                }));
            });
        } catch (Exception e) {
            System.out.println("MQTT 连接失败, 不接收数据点: " + e.getMessage());
        }
    }

    // ---------- 驱动 WebSocket ----------

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        registry.addHandler(this, "/driver/ws").setAllowedOrigins("*");
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        sessions.add(session);
        System.out.println("驱动已连接 " + session.getUri().getQuery());
    }

    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) {
        System.out.println("驱动回复 " + message.getPayload());
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        sessions.remove(session);
        System.out.println("驱动已断开 " + session.getUri().getQuery());
    }

    void sendToDrivers(String line) throws Exception {
        for (WebSocketSession session : sessions) {
            synchronized (session) {
                session.sendMessage(new TextMessage(line));
            }
        }
        System.out.println("已发送给 " + sessions.size() + " 个驱动 " + line);
    }

    // ---------- 驱动配置, 设置, token ----------

    /**
     * 该驱动的模型列表, 每个模型带上属于它的节点作为设备
     */
    @GetMapping("/driver/driver/{driverId}/{serviceId}/config")
    public List<Map<String, Object>> config(@PathVariable String driverId) {
        List<Map<String, Object>> models = new ArrayList<>();
        for (Map<String, Object> model : collection("model").values()) {
            if (!driverId.equals(model.get("driver"))) {
                continue;
            }
            List<Map<String, Object>> devices = collection("node").values().stream()
                    .filter(node -> node.get("model") instanceof Map && model.get("id").equals(((Map<?, ?>) node.get("model")).get("id")))
                    .map(node -> {
                        Map<String, Object> device = new LinkedHashMap<>();
                        device.put("id", node.get("id"));
                        device.put("uid", node.getOrDefault("uid", node.get("id")));
                        device.put("name", node.get("name"));
                        device.put("deviceConfig", node.getOrDefault("deviceConfig", model.get("deviceConfig")));
                        return device;
                    }).collect(Collectors.toList());
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", model.get("id"));
            entry.put("settings", model.get("settings"));
            entry.put("devices", devices);
            models.add(entry);
        }
        return models;
    }

    @GetMapping("/core/setting")
    public Map<String, Object> setting() {
        return Map.of("hikSettings", seed.get("hikSettings"));
    }

    @GetMapping("/core/auth/token")
    public ResponseEntity<Object> token(@RequestParam String appkey, @RequestParam String appsecret) {
        Map<?, ?> auth = (Map<?, ?>) seed.get("auth");
        if (!appkey.equals(auth.get("ak")) || !appsecret.equals(auth.get("sk"))) {
            return ResponseEntity.status(401).body(Map.of("error", "appkey 或 appsecret 错误"));
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        // 有效期, 纳秒: 1 小时
        return ResponseEntity.ok(Map.of("token", token, "expires", 3600L * 1000000000L));
    }

    // ---------- 模型, 节点, 表, 报警 ----------

    @PostMapping({"/core/{name}", "/warning/{name}"})
    public ResponseEntity<Object> add(@PathVariable String name, @RequestHeader(value = "Authorization", required = false) String token,
                                      @RequestBody Map<String, Object> body) {
        if (!tokens.contains(token)) {
            return unauthorized();
        }
        String id = body.containsKey("id") ? body.get("id").toString() : UUID.randomUUID().toString();
        body.put("id", id);
        collection(name).put(id, body);
        System.out.println("新增 " + name + " " + body);
        return ResponseEntity.ok(Map.of("InsertedID", id));
    }

    @GetMapping({"/core/{name}/{id}", "/warning/{name}/{id}"})
    public ResponseEntity<Object> get(@PathVariable String name, @PathVariable String id,
                                      @RequestHeader(value = "Authorization", required = false) String token) {
        if (!tokens.contains(token)) {
            return unauthorized();
        }
        Map<String, Object> item = collection(name).get(id);
        return item == null ? notFound(id) : ResponseEntity.ok(item);
    }

    /**
     * query 为 JSON 对象, 返回各顶层字段都相等的对象
     */
    @GetMapping({"/core/{name}", "/warning/{name}"})
    public ResponseEntity<Object> query(@PathVariable String name, @RequestParam(required = false) String query,
                                        @RequestHeader(value = "Authorization", required = false) String token) throws Exception {
        if (!tokens.contains(token)) {
            return unauthorized();
        }
        Map<String, Object> filter = query == null ? Map.of() : JSON.readValue(query, new TypeReference<Map<String, Object>>() {
        });
        return ResponseEntity.ok(collection(name).values().stream()
                .filter(item -> filter.entrySet().stream().allMatch(f -> Objects.equals(f.getValue(), item.get(f.getKey()))))
                .collect(Collectors.toList()));
    }

    @PatchMapping({"/core/{name}/{id}", "/warning/{name}/{id}"})
    public ResponseEntity<Object> update(@PathVariable String name, @PathVariable String id,
                                         @RequestHeader(value = "Authorization", required = false) String token,
                                         @RequestBody Map<String, Object> body) {
        if (!tokens.contains(token)) {
            return unauthorized();
        }
        Map<String, Object> item = collection(name).get(id);
        if (item == null) {
            return notFound(id);
        }
        item.putAll(body);
        System.out.println("更新 " + name + " " + item);
        return ResponseEntity.ok(Map.of("MatchedCount", 1, "ModifiedCount", 1));
    }

    @DeleteMapping({"/core/{name}/{id}", "/warning/{name}/{id}"})
    public ResponseEntity<Object> delete(@PathVariable String name, @PathVariable String id,
                                         @RequestHeader(value = "Authorization", required = false) String token) {
        if (!tokens.contains(token)) {
            return unauthorized();
        }
        if (collection(name).remove(id) == null) {
            return notFound(id);
        }
        System.out.println("删除 " + name + " " + id);
        return ResponseEntity.ok(Map.of("DeletedCount", 1));
    }

    // ---------- 数据 ----------

    /**
     * query: {"uid": "..."}, 返回每个 uid 最新的数据点
     */
    @GetMapping("/core/data/latest")
    public ResponseEntity<Object> latest(@RequestParam(required = false) String query,
                                         @RequestHeader(value = "Authorization", required = false) String token) throws Exception {
        if (!tokens.contains(token)) {
            return unauthorized();
        }
        Map<String, Map<String, Object>> latest = new LinkedHashMap<>();
        dataPoints(query).forEach(p -> latest.merge(String.valueOf(p.get("uid")), p,
                (a, b) -> ((Number) b.get("time")).longValue() >= ((Number) a.get("time")).longValue() ? b : a));
        return ResponseEntity.ok(new ArrayList<>(latest.values()));
    }

    /**
     * query: {"uid": "...", "start": 毫秒, "end": 毫秒}, 返回时间范围内的数据点
     */
    @GetMapping("/core/data/query")
    public ResponseEntity<Object> dataQuery(@RequestParam(required = false) String query,
                                            @RequestHeader(value = "Authorization", required = false) String token) throws Exception {
        if (!tokens.contains(token)) {
            return unauthorized();
        }
        return ResponseEntity.ok(dataPoints(query));
    }

    private List<Map<String, Object>> dataPoints(String query) throws Exception {
        Map<String, Object> filter = query == null || query.isBlank() ? Map.of() : JSON.readValue(query, new TypeReference<Map<String, Object>>() {
        });
        long start = ((Number) filter.getOrDefault("start", 0L)).longValue();
        long end = ((Number) filter.getOrDefault("end", Long.MAX_VALUE)).longValue();
        return points.stream()
                .filter(p -> !filter.containsKey("uid") || filter.get("uid").equals(p.get("uid")))
                .filter(p -> ((Number) p.get("time")).longValue() >= start && ((Number) p.get("time")).longValue() <= end)
                .collect(Collectors.toList());
    }

    private Map<String, Map<String, Object>> collection(String name) {
        return collections.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
    }

    private static ResponseEntity<Object> unauthorized() {
        return ResponseEntity.status(401).body(Map.of("error", "token 无效"));
    }

    private static ResponseEntity<Object> notFound(String id) {
        return ResponseEntity.status(404).body(Map.of("error", "未找到: " + id));
    }
}

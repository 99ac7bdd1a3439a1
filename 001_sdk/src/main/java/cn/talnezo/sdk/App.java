/*
 * Runs a driver process around a DriverInf. start() opens a RabbitMQ channel when data goes
 * through rabbit and fixes serviceId. It then opens a websocket to the configured Traefik host and
 * port, which dispatches reload, run, debug and schema requests to the driver. When not
 * distributed, it polls an HTTP config endpoint on a background thread until it gets a non-empty
 * list, then calls driverInf.start. The calling thread blocks on a static lock condition until the
 * JVM shutdown hook stops everything and signals it. Drivers call WritePoints, which scales tagged
 * fields through ConvertValue before publishing, and the LogMQ methods publish logs over MQTT.
 */
package cn.talnezo.sdk;

import cn.talnezo.sdk.connections.Amqp;
import cn.talnezo.sdk.connections.Mqtt;
import cn.talnezo.sdk.properties.AppProperties;
import cn.talnezo.sdk.properties.DataProperties;
import cn.talnezo.sdk.properties.DriverProperties;
import cn.talnezo.sdk.properties.ServiceProperties;
import cn.talnezo.sdk.properties.TraefikProperties;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.MessageProperties;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

///
/// Main service structure, providing access to mqtt, data writing, configuration information, driver start/stop and other methods
///
public class App {
    /**
     * Set by both constructors; WritePoints outside rabbit mode and all four LogMQ methods publish
     * through its client.
     */
    private final Mqtt mqtt; // instantiated instance
    /**
     * Set only by the two-argument constructor; start calls getConnection on it when the data
     * action is rabbit, so that mode relies on that constructor.
     */
    private Amqp amqpConn; // instantiated instance

    //server ID
    private String serviceId;

    // Get current configuration information
    @Autowired
    private AppProperties appProperties;

    /**
     * Supplies the driver id and name placed in both the websocket query and the config URL.
     */
    @Autowired
    private DriverProperties driverProperties;

    /**
     * Host and port shared by the websocket URI and the HTTP config URL.
     */
    @Autowired
    private TraefikProperties traefikProperties;

    /**
     * Its id, or its name plus a random suffix when the id is empty, becomes serviceId.
     */
    @Autowired
    private ServiceProperties serviceProperties;

    /**
     * Its action selects rabbit or MQTT publishing; its distributed value is sent to the server
     * and, when non-empty, skips local config polling.
     */
    @Autowired
    private DataProperties dataProperties;

    //Json serialization
    @Autowired
    private Gson gson = new GsonBuilder().create();

    // Number of TCP reconnections
    private int reconnectCount = 0;
    // 停止中: 主动关闭的连接不再重连
    private volatile boolean stopping = false;

    /**
     * Created once in start, only in rabbit mode, and used by WritePoints in that mode alone.
     */
    private Channel channel;
    //websocket client
    private WebSocketClient ws;
    // The lock used to protect the stop service
    private static final ReentrantLock LOCK = new ReentrantLock();
    // Stop condition
    private static final Condition STOP = LOCK.newCondition();

    //Console log object
    private final static Logger LOG = LoggerFactory.getLogger(App.class);

    /**
     * Leaves amqpConn null, which stop tolerates; suitable only when the data action is not
     * rabbit.
     */
    public App(Mqtt mqtt) {
        this.mqtt = mqtt;
    }

    public App(Mqtt mqtt, Amqp amqpConn) {
        this.mqtt = mqtt;
        this.amqpConn = amqpConn;
    }

    ///Start the program start method, call at the same time
    public void start(DriverInf driverInf) throws Exception {
        App that = this;
        // Open a RabbitMQ channel when data is sent through rabbit
        if (dataProperties.getAction().equalsIgnoreCase("rabbit")) {
            // Opened before the websocket and the polling thread start, so WritePoints can publish
            // as soon as the driver begins.
            this.channel = this.amqpConn.getConnection().createChannel();
        }

        if (serviceProperties.getId().equalsIgnoreCase("")) {
            // Example: name "drv" gives something like "drv_x7Qa91Bc". serviceId must be set here,
            // before webSocketInit and getDriverConfig embed it in their URLs.
            this.serviceId = String.format("%s_%s", serviceProperties.getName(), getRandomString(8));
        } else {
            this.serviceId = serviceProperties.getId();
        }

        try {
            // Initialize the TCP connection to react the operation
            webSocketInit(driverInf);
        } catch (Exception e) {
            // Only exceptions from building the client or calling connect land here, for instance
            // a non-numeric port failing Integer.valueOf. Later connection failures arrive through
            // onError and onClose instead.
            LOG.error("TCP连接,", e);
            System.exit(1);
        }

        // Non-distributed deployment can directly call the program
        if (dataProperties.getDistributed().equalsIgnoreCase("")) {
            // Polling runs on its own thread because the calling thread must go on to wait on
            // STOP.
            new Thread(() -> {
                while (true) {
                    List<?> c;
                    try {
                        // A non-200 reply or an IO failure throws and takes the 10 s retry path; a
                        // null or empty list takes the 5 s path.
                        c = that.getDriverConfig();
                        // 配置为空，5秒查询一次
                        if (c == null || c.isEmpty()) {
                            Thread.sleep(5000);
                            continue;
                        }
                    } catch (Exception e1) {
                        LOG.warn("启动,查询配置错误:" + e1.getMessage());
                        // 如果查询异常, 10秒查询一次
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    try {
                        // Called once. An exception is only printed, and the loop still breaks, so
                        // start is not retried.
                        driverInf.start(that, c);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    break;
                }
            }).start();
        }

        // Register the jvm exit hook to gracefully stop the service
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOG.info("jvm退出, 所有服务停止.");
            that.stop(driverInf);
            try {
                LOCK.lock();
                STOP.signal();
            } finally {
                LOCK.unlock();
            }
        }, "主线程关闭"));

        try {
            // start blocks here for the life of the process. LOCK and STOP are static, so every
            // App instance shares them.
            LOCK.lock();
            STOP.await();
        } catch (InterruptedException e) {
            LOG.error("服务停止, 被其它服务中断!", e);
        } finally {
            LOCK.unlock();
        }

        LOG.debug("停止");

        System.exit(0);
    }

    private void stop(DriverInf driverInf) {
        LOG.info("停止服务");
        // driverInf.stop runs while the websocket, MQTT and AMQP connections are still open.
        driverInf.stop(this);
        // Set before ws.close so that onClose, which checks this flag, does not schedule a
        // reconnect.
        stopping = true;
        // ws is assigned only in onOpen, so a client that never connected is not closed here.
        if (ws != null) {
            LOG.info("关闭TCP连接");
            ws.close();
        }

        if (mqtt != null) {
            LOG.info("关闭MQTT连接");
            try {
                mqtt.destroyMqttClient();
            } catch (Exception e) {
                LOG.error("关闭MQTT连接!", e);
            }
        }

        if (amqpConn != null && amqpConn.getConnection() != null) {
            LOG.info("关闭MQ连接");
            try {
                // Closing a RabbitMQ connection also closes the channel opened on it in start.
                amqpConn.getConnection().close();
            } catch (IOException e) {
                LOG.error("关闭MQ连接!", e);
            }
        }
    }

    /**
     * 注册TCP服务器连接
     *
     * @param driverInf 驱动接口代理
     * @throws URISyntaxException
     */
    private void webSocketInit(DriverInf driverInf) throws URISyntaxException {
        // Inside the anonymous client, this is the WebSocketClient, so App fields are reached
        // through that.
        App that = this;
        WebSocketClient ws = new WebSocketClient(
                new URI(
                        String.format(
                                "ws://%s:%d/driver/ws?driverId=%s&driverName=%s&serviceId=%s&distributed=%s",
                                traefikProperties.getHost(),
                                Integer.valueOf(traefikProperties.getPort()),
                                driverProperties.getId(),
                                driverProperties.getName(),
                                serviceId,
                                dataProperties.getDistributed())),
                new Draft_17()) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                // A successful open resets the counter, so the next disconnect starts again with
                // 10 s delays.
                that.reconnectCount = 0;

                LOG.info("已连接TCP服务器");
                // Records the client that last opened, which is the one stop closes.
                that.ws = this;
            }

            @Override
            public void onMessage(String data) {
                // Every request gets exactly one reply echoing its requestId: 200 with a result on
                // success, 400 on an exception or an unknown action.
                WsRequest request = gson.fromJson(data, WsRequest.class);
                Result r = null;
                switch (request.getAction()) {
                    // 收到重启驱动信号
                    case "reload":
                        try {
                            // Reload fetches the config again rather than reading it from the
                            // message. null gives 400, but unlike the start loop an empty list is
                            // passed on to the driver.
                            List<?> models = that.getDriverConfig();
                            if (models == null) {
                                r = new Result(400, new ResultMsg("配置为空"));
                                break;
                            }

                            driverInf.reload(that, models);

                            r = new Result(200, new ResultMsg("驱动重启成功"));
                        } catch (Exception e) {
                            r = new Result(400, e.getMessage());
                        }
                        break;

                    // 收到执行程序信号
                    case "run":
                        // The generic data is serialized and parsed again to map it onto Command.
                        Command cmd = gson.fromJson(gson.toJson(request.getData()), Command.class);
                        try {
                            driverInf.run(that, cmd.getNodeId(), cmd.getCommand());

                            r = new Result(200, new ResultMsg("执行指令成功"));
                        } catch (Exception e) {
                            r = new Result(400, e.getMessage());
                        }
                        break;

                    // 执行测试指令
                    case "debug":
                        try {
                            // The raw request data goes to the driver, and whatever it returns
                            // becomes the reply body.
                            Object result = driverInf.debug(that, request.getData());
                            r = new Result(200, result);
                        } catch (Exception e) {
                            r = new Result(400, e.getMessage());
                        }
                        break;

                    // 获取配置模板表
                    case "schema":
                        try {
                            Object result = driverInf.schema(that);
                            r = new Result(200, result);
                        } catch (Exception e) {
                            r = new Result(400, e.getMessage());
                        }
                        break;

                    default:
                        r = new Result(400, new ResultMsg("未找到执行动作"));
                        break;
                }

                try {
                    // Replies through the client that received the request; a send failure is only
                    // logged.
                    this.send(
                            gson.toJson(
                                    new WsResponse(request.getRequestId(), r)));
                } catch (Exception e) {
                    LOG.error("TCP客户端发送数据,", e.getMessage());
                }
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                LOG.info("TCP服务已经断开");
                // Runs on the websocket's callback thread, which then sleeps inside reconnect; a
                // connection closed by stop() is not reconnected.
                if (!that.stopping) {
                    // Each new client has its own onClose, so a client that closes again re-enters
                    // reconnect until one stays open or stop sets stopping.
                    that.reconnect(driverInf);
                }
            }

            @Override
            public void onError(Exception e) {
                // Errors are only logged; reconnection is driven solely by onClose.
                LOG.info("TCP服务连接错误");
            }
        };

        // connect returns without waiting for the handshake; onOpen fires later on the client's
        // own thread.
        ws.connect();
    }

    /**
     * TCP连接失败后, 重新连接
     *
     * @param driverInf 驱动接口代理
     */
    private void reconnect(DriverInf driverInf) {
        try {
            // Attempts 1 to 5 wait 10 s and later ones 60 s, e.g. the 7th waits 60 s. The count
            // resets only in onOpen.
            reconnectCount++;

            int timeOut = 10 * 1000;
            if (reconnectCount > 5) {
                timeOut = 60 * 1000;
            }

            LOG.warn("第" + reconnectCount + "次重连");

            Thread.sleep(timeOut);
            // Runs on the closing client's callback thread and replaces it with a new client.
            webSocketInit(driverInf);
        } catch (InterruptedException e) {
            e.printStackTrace();

            LOG.warn("重连异常,", e);
        } catch (URISyntaxException e) {
            // A bad URI is logged and no new client is built, so retries end here.
            LOG.warn("重连异常,", e);
        }
    }

    /**
     * 获取驱动配置
     */
    private List<?> getDriverConfig() throws Exception {
        String url =
                "http://"
                        + traefikProperties.getHost()
                        + ":"
                        + traefikProperties.getPort()
                        + "/driver/driver/"
                        + driverProperties.getId()
                        + "/"
                        + serviceId
                        + "/config";

        LOG.debug("查询配置URL:" + url);

        // A new client per call, closed in finally. The three 5 s timeouts bound how long one poll
        // can hang.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        // 创建 http请求配置
        RequestConfig requestConfig =
                RequestConfig.custom()
                        // 连接超时
                        .setConnectTimeout(5000)
                        // 请求超时
                        .setConnectionRequestTimeout(5000)
                        // 套接字连接超时
                        .setSocketTimeout(5000)
                        .build();

        HttpGet httpGet = new HttpGet(url);
        httpGet.setConfig(requestConfig);

        try {
            // 接受返回参数
            HttpResponse httpResponse = httpClient.execute(httpGet);
            // The body is read before the status check so a failing reply can be logged with its
            // content.
            String strResult = EntityUtils.toString(httpResponse.getEntity());

            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                LOG.warn(
                        "查询配置错误:"
                                + httpResponse.getStatusLine().getStatusCode()
                                + " 数据:"
                                + strResult);
                throw new Exception("获取配置失败");
            }
            // Parses a JSON array into a raw List. Gson turns objects into maps and numbers into
            // Double, and an empty body yields null.
            return gson.fromJson(strResult, List.class);
        } catch (IOException e) {
            LOG.warn("查询配置错误,", e);
            // Rethrown after logging so the caller chooses its own retry delay.
            throw e;
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                LOG.warn("查询配置释放http资源错误,", e);
            }
        }
    }

    /**
     * @Description: 写数据点
     * @Param: [point] 将采集数据发送到消息队列
     * @return: void
     */
    public void WritePoints(Point point) throws Exception {
        LOG.debug("存数据:" + point.toString());

        // Preconditions: uid, modelId and nodeId non-empty, and at least one field.
        if (point.getUid().isEmpty()
                || point.getModelId().isEmpty()
                || point.getNodeId().isEmpty()
                || point.getFields() == null
                || point.getFields().isEmpty()) {
            LOG.warn("数据格式不正确");
            throw new Exception("数据格式不正确");
        }

        // Keyed by tag id. A field whose tag is null, lacks id or has an empty id is dropped, and
        // duplicate ids keep the later field's value.
        Map<String, Object> fields = new HashMap<>();
        point
                .getFields()
                .forEach(
                        field -> {
                            if (field.getTag() != null) {
                                // The tag is round-tripped through JSON so any tag object can be
                                // read by key; numeric tag values therefore reach ConvertValue as
                                // Double.
                                Map<String, Object> tag =
                                        gson.fromJson(
                                                gson.toJson(field.getTag()), HashMap.class);
                                if (tag.containsKey("id")) {
                                    String id = tag.get("id").toString();
                                    if (!id.isEmpty()) {
                                        fields.put(id, ConvertValue(tag, field.getValue()));
                                    }
                                }
                            }
                        });

        // Nothing is published when no field had a usable tag id.
        if (fields.isEmpty()) {
            throw new Exception("数据点为空");
        }

        // Serialized with the platform default charset.
        byte[] payload =
                gson.toJson(
                                new PointTmp(
                                        point.getUid(),
                                        point.getModelId(),
                                        point.getNodeId(),
                                        fields,
                                        point.getTime()))
                        .getBytes();
        if ("rabbit".equalsIgnoreCase(dataProperties.getAction())) {
            // Publishes to exchange data with routing key data.<uid>, e.g. uid u1 gives data.u1,
            // as text/plain with mandatory and immediate off.
            channel.basicPublish(
                    "data",
                    String.format("data.%s", point.getUid()),
                    false,
                    false,
                    MessageProperties.TEXT_PLAIN,
                    payload);
        } else {
            // Otherwise publishes at QoS 0 to MQTT topic data/<uid>.
            MqttMessage m = new MqttMessage();
            m.setQos(0);
            m.setPayload(payload);
            MqttTopic tp = this.mqtt.getMqttClient().getTopic("data/" + point.getUid());
            tp.publish(m);
        }
    }

    /**
     * 根据标签, 处理原始数据的显示值
     *
     * @param tag   标签配置
     * @param param 原始值
     * @return 处理后的值
     */
    public Object ConvertValue(Map<String, Object> tag, Object param) {
        // Only Integer, Double, Float and Long values are clamped, scaled, rounded and multiplied,
        // and come back as Double. Strings and every other type are returned unchanged.
        double value = 0;
        // 原始值(未限幅)
        double valueRaw = 0;

        // 数值类型才需要查询标签原始值
        if (param instanceof Integer) {
            value = ((Integer) param).doubleValue();
            valueRaw = ((Integer) param).doubleValue();
        } else if (param instanceof String) {
            return param;
        } else if (param instanceof Double) {
            value = (Double) param;
            valueRaw = (Double) param;
        } else if (param instanceof Float) {
            value = ((Float) param).doubleValue();
            valueRaw = ((Float) param).doubleValue();
        } else if (param instanceof Long) {
            value = ((Long) param).doubleValue();
            valueRaw = ((Long) param).doubleValue();
        } else {
            return param;
        }

        String minValueKey = "minValue";
        String maxValueKey = "maxValue";
        String minRawKey = "minRaw";
        String maxRawKey = "maxRaw";

        Map<String, Double> tagValue = new HashMap<>();
        // The four bounds are copied as doubles; a bound missing from tagValue stays absent and
        // disables the steps that need it.
        if (tag.containsKey("tagValue")) {
            Map<String, Object> tagValueMap = (Map<String, Object>) tag.get("tagValue");

            convertValue(tagValue, minValueKey, tagValueMap);
            convertValue(tagValue, maxValueKey, tagValueMap);
            convertValue(tagValue, minRawKey, tagValueMap);
            convertValue(tagValue, maxRawKey, tagValueMap);
        }

        // 判断数据长度如果小于最低，自动使用最低来处理
        if (tagValue.containsKey(minRawKey)) {
            // Clamping uses whichever raw bound exists, before any scaling.
            double minRaw = tagValue.get(minRawKey);
            if (value < minRaw) {
                value = minRaw;
            }
        }
        // 判断数据长度如果大于最高，自动使用最高来处理
        if (tagValue.containsKey(maxRawKey)) {
            double maxRaw = tagValue.get(maxRawKey);
            if (value > maxRaw) {
                value = maxRaw;
            }
        }

        // value = （x-minRaw）/(maxRaw-minRaw)*(maxValue-minValue)+minValue
        // x 是原始数据
        // minRaw 是原始数据最小值
        // maxRaw 原始数据最大值
        // minValue 显示最小值
        // maxValue 显示最大值
        if (tagValue.containsKey(minValueKey)
                && tagValue.containsKey(maxValueKey)
                && tagValue.containsKey(minRawKey)
                && tagValue.containsKey(maxRawKey)) {
            // 获取最大值最小值
            double minRaw = tagValue.get(minRawKey);
            // Example: minRaw 0, maxRaw 4095, minValue 0, maxValue 100. x = 2048 gives
            // 2048/4095*100 ≈ 50.012, and x = 5000 is first clamped to 4095, giving 100.
            double maxRaw = tagValue.get(maxRawKey);
            double minValue = tagValue.get(minValueKey);
            double maxValue = tagValue.get(maxValueKey);
            // Equal raw bounds skip scaling to avoid division by zero, leaving the clamped value.
            if (minRaw != maxRaw) {
                value = (value - minRaw) / (maxRaw - minRaw) * (maxValue - minValue) + minValue;
            }
        }

        // Rounds to the given scale with RoundingMode.UP, away from zero: 50.012 with fixed 2
        // becomes 50.02, and -1.231 becomes -1.24. A String fixed that is not an integer throws
        // NumberFormatException.
        if (tag.containsKey("fixed")) {
            Object o = tag.get("fixed");

            // 处理小数点
            if (o instanceof Integer) {
                value = BigDecimal.valueOf(value).setScale((Integer) o, RoundingMode.UP).doubleValue();
            } else if (o instanceof String) {
                value =
                        BigDecimal.valueOf(value)
                                .setScale(Integer.parseInt((String) o), RoundingMode.UP)
                                .doubleValue();
            } else if (o instanceof Double) {
                value = BigDecimal.valueOf(value).setScale(((Double) o).intValue(), RoundingMode.UP).doubleValue();
            } else if (o instanceof Float) {
                value = BigDecimal.valueOf(value).setScale(((Float) o).intValue(), RoundingMode.UP).doubleValue();
            } else if (o instanceof Long) {
                value = BigDecimal.valueOf(value).setScale(((Long) o).intValue(), RoundingMode.UP).doubleValue();
            }
        }

        // Applied after rounding, so mod 2 turns 50.02 into 100.04, and the product is not rounded
        // again.
        if (tag.containsKey("mod")) {
            Object o = tag.get("mod");

            if (o instanceof Integer) {
                value *= (Integer) o;
            } else if (o instanceof String) {
                value *= Double.parseDouble((String) o);
            } else if (o instanceof Double) {
                value *= (Double) o;
            } else if (o instanceof Float) {
                value *= (Float) o;
            } else if (o instanceof Long) {
                value *= (Long) o;
            }
        }
        return value;
    }

    /**
     * Copies one bound if present, converting Integer, String, Double, Float or Long to double and
     * skipping other types. An unparsable string throws NumberFormatException, which propagates
     * out of WritePoints.
     */
    private void convertValue(
            Map<String, Double> tagValue, String key, Map<String, Object> tagValueMap) {
        if (tagValueMap.containsKey(key)) {
            Object param = tagValueMap.get(key);
            if (param instanceof Integer) {
                tagValue.put(key, ((Integer) param).doubleValue());
            } else if (param instanceof String) {
                tagValue.put(key, Double.parseDouble((String) param));
            } else if (param instanceof Double) {
                tagValue.put(key, ((Double) param).doubleValue());
            } else if (param instanceof Float) {
                tagValue.put(key, ((Float) param).doubleValue());
            } else if (param instanceof Long) {
                tagValue.put(key, ((Long) param).doubleValue());
            }
        }
    }

    /**
     * Payload comes from Log.get and is sent at QoS 0 to logs/debug/<uid>. Publish failures are
     * logged at debug level and not thrown, and the other three LogMQ methods behave the same.
     */
    public void LogMQDebug(String uid, Object msg) {
        MqttMessage m = new MqttMessage();
        m.setQos(0);
        m.setPayload(Log.get(uid, msg).getBytes());
        MqttTopic tp = this.mqtt.getMqttClient().getTopic("logs/debug/" + uid);

        try {
            tp.publish(m);
        } catch (MqttPersistenceException e) {
            LOG.debug("发送debug日志消息错误:" + e.getMessage());
        } catch (MqttException e) {
            LOG.debug("发送debug日志消息错误:" + e.getMessage());
        }
    }

    /**
     * Same as LogMQDebug but on topic logs/info/<uid>.
     */
    public void LogMQInfo(String uid, Object msg) {
        MqttMessage m = new MqttMessage();
        m.setQos(0);
        m.setPayload(Log.get(uid, msg).getBytes());
        MqttTopic tp = this.mqtt.getMqttClient().getTopic("logs/info/" + uid);
        try {
            tp.publish(m);
        } catch (MqttPersistenceException e) {
            LOG.debug("发送info日志消息错误:" + e.getMessage());
        } catch (MqttException e) {
            LOG.debug("发送info日志消息错误:" + e.getMessage());
        }
    }

    /**
     * Same as LogMQDebug but on topic logs/warn/<uid>.
     */
    public void LogMQWarn(String uid, Object msg) {
        MqttMessage m = new MqttMessage();
        m.setQos(0);
        m.setPayload(Log.get(uid, msg).getBytes());
        MqttTopic tp = this.mqtt.getMqttClient().getTopic("logs/warn/" + uid);
        try {
            tp.publish(m);
        } catch (MqttPersistenceException e) {
            LOG.debug("发送warn日志消息错误:" + e.getMessage());
        } catch (MqttException e) {
            LOG.debug("发送warn日志消息错误:" + e.getMessage());
        }
    }

    /**
     * Same as LogMQDebug but on topic logs/error/<uid>.
     */
    public void LogMQError(String uid, Object msg) {
        MqttMessage m = new MqttMessage();
        m.setQos(0);
        m.setPayload(Log.get(uid, msg).getBytes());
        MqttTopic tp = this.mqtt.getMqttClient().getTopic("logs/error/" + uid);
        try {
            tp.publish(m);
        } catch (MqttPersistenceException e) {
            LOG.debug("发送error日志消息错误:" + e.getMessage());
        } catch (MqttException e) {
            LOG.debug("发送error日志消息错误:" + e.getMessage());
        }
    }

    /**
     * Draws each character uniformly from 62 letters and digits using java.util.Random; used here
     * only for the serviceId suffix.
     */
    private String getRandomString(int length) { // length表示生成字符串的长度
        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }
}

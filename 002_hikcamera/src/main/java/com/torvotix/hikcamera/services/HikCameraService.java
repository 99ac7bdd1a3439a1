/*
 * Links an IoT platform to a camera management server reached through ArtemisConfig settings:
 * models become a device table keyed by uid, and camera operations look the device up in the
 * driver's camera map to get its config before calling the camera client. Preview URLs are cached
 * for a while, and incoming alarm events are turned into platform warnings on a separate executor.
 * Two scheduled jobs run: one writes each camera's online state to the platform, and the other
 * adds and deletes platform nodes to match each model's camera list, ending the process after any
 * change.
 */
package com.torvotix.hikcamera.services;

import cn.talnezo.sdk.Field;
import cn.talnezo.sdk.Point;
import cn.talnezo.sdk.services.HttpClient;
import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.artemis.sdk.config.ArtemisConfig;
import com.torvotix.hikcamera.client.HikCameraClient;
import com.torvotix.hikcamera.client.HikClient;
import com.torvotix.hikcamera.config.CameraEventCode;
import com.torvotix.hikcamera.models.CameraInfo;
import com.torvotix.hikcamera.models.CameraOnlineStatus;
import com.torvotix.hikcamera.models.Device;
import com.torvotix.hikcamera.models.HikCameraEventVss;
import com.torvotix.hikcamera.models.Model;
import com.torvotix.hikcamera.models.Preset;
import com.torvotix.hikcamera.models.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class HikCameraService {
    private static final Logger log = LoggerFactory.getLogger(HikCameraService.class);

    private HttpClient httpClient;
    private DriverImpl driver;
    /**
     * Static and rewritten on every pass of the loop in models2devices, so after a call it holds
     * the id of the last model in the list.
     */
    static String modelId;

    @Autowired
    public HikCameraService(HttpClient httpClient, DriverImpl driver) {
        this.httpClient = httpClient;
        this.driver = driver;
    }

    /**
     * Static, so every instance shares it; an entry expires 240000 ms after it is put.
     */
    static TimedCache<String, String> timedCache = CacheUtil.newTimedCache(240000);
    /**
     * Last online value written per device uid; syncAllDevicesStates reads it to skip repeated
     * offline reports.
     */
    static Map<String, Integer> deviceStateCache = new HashMap<>();

    /**
     * 模型转为设备表(以uid为键): 每个设备带上模型id与由模型配置(address, ak, sk)生成的 ISC 配置; 同时记下模型id
     */
    public static Map<String, Device> models2devices(List<Model> models) {
        // Devices of different models share one map, so a uid that appears twice keeps the device
        // put last.
        Map<String, Device> devices = new ConcurrentHashMap<>();
        for (Model model : models) {
            modelId = model.getId();
            // One config is built per model and shared by all of that model's devices.
            ArtemisConfig artemisConfig = new ArtemisConfig(model.getSettings().getAddress(), model.getSettings().getAk(), model.getSettings().getSk());
            if (model.getDevices() != null) {
                for (Device device : model.getDevices()) {
                    device.setModelId(model.getId());
                    device.setArtemisConfig(artemisConfig);
                    devices.put(device.getUid(), device);
                }
            }
        }
        return devices;
    }

    public String artemis(ArtemisConfig artemisConfig, String path, JSONObject body) throws Exception {
        return HikClient.artemis(artemisConfig, path, body);
    }

    public String token(ArtemisConfig artemisConfig) throws Exception {
        return HikClient.token(artemisConfig);
    }

    /**
     * The cache key is the id with the protocol and streamType, so each combination keeps its own
     * URL for the 240 s.
     */
    public String getPreviewURLs(String id, String protocol, String streamType) throws Exception {
        String cameraPreviewURL;
        // The key is built before the null default below, so with id "c1", protocol "rtsp" and
        // streamType null the key is "c1_rtsp_null" while the request uses stream 0, and that
        // entry stays apart from "c1_rtsp_0".
        String cacheKey = id + "_" + protocol + "_" + streamType;
        if (timedCache.containsKey(cacheKey)) {
            // Passing false reads the entry without renewing its expiry, so a URL is fetched again
            // at most 240 s after it was stored, however often it is read.
            cameraPreviewURL = timedCache.get(cacheKey, false);
        } else {
            Device device = driver.getIotCameraMap().get(id);
            if (streamType == null) {
                streamType = "0";
            }
            // A streamType that is not an integer throws NumberFormatException here, and nothing
            // is cached.
            cameraPreviewURL = HikCameraClient.getCameraPreviewURL(device.getArtemisConfig(), id, protocol, Integer.parseInt(streamType));
            timedCache.put(cacheKey, cameraPreviewURL);
        }
        log.info("监控点预览流地址, uid: {}, url: {}", id, cameraPreviewURL);
        return cameraPreviewURL;
    }

    public JSONObject getNodeCamera(String uid) throws Exception {
        Object nodeById = httpClient.getNodeById(uid);
        // The node object is round-tripped through a JSON string so that its nested fields can be
        // read as JSONObject.
        String nodeStr = JSON.toJSONString(nodeById);
        JSONObject node = JSONObject.parseObject(nodeStr);
        // If the node has no "video" entry, the chained call throws instead of returning null.
        return node.getJSONObject("video").getJSONObject("camera");
    }

    public String getCameraPlaybackURLs(String uid, String recordLocation, String protocol, String beginTime, String endTime) throws Exception {
        // This and the methods below find the device by uid only to pick its model's
        // ArtemisConfig, then pass the uid straight to the camera client.
        Device device = driver.getIotCameraMap().get(uid);
        return HikCameraClient.getCameraPlaybackURLs(device.getArtemisConfig(), uid, recordLocation, protocol, beginTime, endTime);
    }

    public String manualCapture(String uid) throws Exception {
        Device device = driver.getIotCameraMap().get(uid);
        return HikCameraClient.cameraManualCapture(device.getArtemisConfig(), uid);
    }

    public void cameraPresetAddition(String uid, String presetName, int presetIndex) throws Exception {
        Device device = driver.getIotCameraMap().get(uid);
        HikCameraClient.cameraPresetAddition(device.getArtemisConfig(), uid, presetName, presetIndex);
    }

    public List<Preset> cameraPresetSearches(String uid) throws Exception {
        Device device = driver.getIotCameraMap().get(uid);
        return HikCameraClient.cameraPresetSearches(device.getArtemisConfig(), uid);
    }

    public void cameraPresetDelete(String uid, int presetIndex) throws Exception {
        Device device = driver.getIotCameraMap().get(uid);
        HikCameraClient.cameraPresetDelete(device.getArtemisConfig(), uid, presetIndex);
    }

    public void cameraManualRecordStart(String uid, int presetIndex) throws Exception {
        Device device = driver.getIotCameraMap().get(uid);
        HikCameraClient.cameraManualRecordStart(device.getArtemisConfig(), uid, presetIndex);
    }

    public void cameraManualRecordStop(String uid, int presetIndex) throws Exception {
        Device device = driver.getIotCameraMap().get(uid);
        HikCameraClient.cameraManualRecordStop(device.getArtemisConfig(), uid, presetIndex);
    }




    /**
     * Runs on the "taskExecutor" pool, so the caller returns at once and exceptions never reach
     * it.
     */
    @Async("taskExecutor")
    public void addEvent(JSONObject hikWarning) {
        try {
            log.info(hikWarning.toJSONString());
            String method = hikWarning.getString("method");
            JSONObject params = hikWarning.getJSONObject("params");

            JSONArray events = params.getJSONArray("events");
            // Each event has its own try block, so one bad event is logged and the rest are still
            // sent.
            for (Object event : events) {
                try {
                    HikCameraEventVss hikCameraEventVss = JSON.parseObject(JSON.toJSONString(event), HikCameraEventVss.class);

                    // Events from a source index that is not a known camera are dropped silently.
                    if (driver.getIotCameraMap().containsKey(hikCameraEventVss.getSrcIndex())) {
                        Device device = driver.getIotCameraMap().get(hikCameraEventVss.getSrcIndex());

                        // 构建数据上报
                        JSONObject jsonBody = new JSONObject();
                        JSONObject model = new JSONObject();
                        model.put("id", device.getDeviceConfig().getSettings().getModel());
                        jsonBody.put("model", model);
                        JSONObject node = new JSONObject();
                        node.put("id", device.getId());
                        jsonBody.put("node", node);
                        jsonBody.put("type", CameraEventCode.eventTypesMap.get((int) hikCameraEventVss.getEventType()));
                        jsonBody.put("status", "未确认");
                        jsonBody.put("processed", "未处理");
                        // The level is chosen in three steps: "中" by default, then the device's
                        // configured default if it is not empty, then the event's own level if it
                        // is 1, 2 or 3. For example, a device default of "高" with event level 1
                        // gives "低", and with event level 0 it stays "高".
                        String eLvl = "中";
                        if (!device.getDeviceConfig().getSettings().getDefaultWarnLvl().equals("")) {
                            eLvl = device.getDeviceConfig().getSettings().getDefaultWarnLvl();
                        }
                        if (hikCameraEventVss.getEventLvl() != 0) {
                            switch ((int) hikCameraEventVss.getEventLvl()) {
                                case 1:
                                    eLvl = "低";
                                    break;
                                case 2:
                                    eLvl = "中";
                                    break;
                                case 3:
                                    eLvl = "高";
                                    break;
                            }
                        }
                        jsonBody.put("level", eLvl);
                        jsonBody.put("handle", true);

                        // 发送数据
                        Object warningResponse = httpClient.addWarning(jsonBody);
                        // The platform response is read as JSON for its "InsertedID" key.
                        Object insertedID = JSON.parseObject(JSON.toJSONString(warningResponse)).get("InsertedID");

                        log.info("保存报警信息，消息ID: {}", insertedID.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("添加报警错误");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 同步设备在线状态, 启动10秒后首次执行, 之后每分钟执行
    @Scheduled(initialDelay = 10000, fixedDelay = 60000)
    public void syncAllDevicesStates() {
        log.info("查询所有的模型下的资产状态");
        HashMap<String, List<String>> modelIdDevices = new HashMap<>();
        // 按模型ID归类集合
        driver.getIotCameraMap().forEach((deviceId, device) -> {
            if (modelIdDevices.containsKey(device.getModelId())) {
                modelIdDevices.get(device.getModelId()).add(deviceId);
            } else {
                List<String> deviceIds = new LinkedList<>();
                deviceIds.add(deviceId);
                modelIdDevices.put(device.getModelId(), deviceIds);
            }
        });
        HashMap<String, Integer> deviceStates = new HashMap<>();
        modelIdDevices.forEach((modelId, devices) -> {
            ArtemisConfig artemisConfig = driver.getModelArtemisConfigMap().get(modelId);
            try {
                // A failing model is logged and skipped, so its devices get no state this round.
                List<CameraOnlineStatus> onlineStatusList = HikCameraClient.getAllCameraOnlineStatus(artemisConfig, devices);
                onlineStatusList.forEach(cameraOnlineStatus -> deviceStates.put(cameraOnlineStatus.getIndexCode(), cameraOnlineStatus.getOnline()));
            } catch (Exception e) {
                log.error("模型{}查询资产状态失败:", modelId);
                e.printStackTrace();
            }
        });
        // Second pass: only devices that have a reported state and at least one tag are written,
        // always using the first tag.
        driver.getIotCameraMap().forEach((deviceId, device) -> {
            if (deviceStates.containsKey(deviceId)) {
                int online = deviceStates.get(deviceId);
                if (!device.getDeviceConfig().getTags().isEmpty()) {
                    Tag tag = device.getDeviceConfig().getTags().get(0);
                    // A device that was offline last round and is still offline is not written
                    // again, while online states are written every round.
                    if (deviceStateCache.containsKey(deviceId) && deviceStateCache.get(deviceId) == 0 && online == 0) {
                        log.debug("设备已离线. uid:{}", deviceId);
                        return;
                    }
                    deviceStateCache.put(deviceId, online);

                    List<Field> fields = new ArrayList<>();
                    fields.add(new Field(tag, online));

                    // The timestamp is the local time of this sync, not a time reported by the
                    // camera server.
                    Point point = new Point(device.getUid(), device.getModelId(), device.getId(), fields, System.currentTimeMillis());
                    point.getFields().add(new Field(tag, online));
                    try {
                        driver.getApp().WritePoints(point);
                    } catch (Exception e) {
                        log.error("更新摄像头在线状态时,写数据点失败. uid:{}", point.getUid());
                        e.printStackTrace();
                    }
                    log.info("更新编码设备" + point.getUid() + "在线状态");
                    return;
                }
                log.debug("无数据点配置. uid:{}", deviceId);
                return;
            }
            log.debug("无设备状态. uid:{}", deviceId);
        });
    }

    /**
     * Starts 10 s after startup, then runs again 600000 ms (10 min) after each run ends.
     */
    @Scheduled(initialDelay = 10000, fixedDelay = 600000)
    public void syncAllDevices() {
        log.info("同步所有的模型下的资产");
        driver.getModelArtemisConfigMap().forEach((modelId, artemisConfig) -> {
            try {
                log.info("同步模型{}", modelId);
                // Each model is synced on its own, so one model's failure does not stop the
                // others.
                syncDevices(modelId);
            } catch (Exception e) {
                log.error("模型{}更新资产失败:", modelId);
                e.printStackTrace();
            }
        });
    }

    public void syncDevices(String modelId) throws Exception {
        log.debug("开始同步监控点");
        //获取isc的监控点数据
        ArtemisConfig artemisConfig = driver.getModelArtemisConfigMap().get(modelId);
        // Every camera the server lists for this model; the code in this method treats this list
        // as the full current set.
        List<CameraInfo> cameraInfoList = HikCameraClient.GetAllCamera(artemisConfig);
        log.debug("从isc查询到{}个监控点", cameraInfoList.size());

        //是否有新增或删除
        List<String> cameraIdList = new ArrayList<>();
        boolean changed = false;
        int count = 0;

        //处理新的监控点
        Map<String, Device> iotCameraMap = driver.getIotCameraMap();
        // 打印 iotCameraMap 中的键
        for (String key : iotCameraMap.keySet()) {
            System.out.println(key);
        }
        for (CameraInfo cameraInfo : cameraInfoList) {
            try {
                // A 100 ms pause per camera, so syncing 50 cameras takes at least 5 s.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String cameraIndexCode = cameraInfo.getIndexCode();
            log.debug("cameraIndexCode:{}", cameraIndexCode);
            // The code is kept even for existing cameras, because the delete step below keeps only
            // devices whose id is in this list.
            cameraIdList.add(cameraIndexCode);
            if (iotCameraMap.containsKey(cameraIndexCode)) {
                log.warn("资产：" + cameraIndexCode + "已存在");
            } else {
                //新增资产
                String insertedID = addNode(modelId, cameraInfo);
                if (insertedID != null) {
                    log.info("添加资产，NodeId: {}", insertedID);
                    count++;
                    changed = true;
                }
            }
        }
        log.debug("新添加{}个监控点", count);

        // 删除失效的监控点
        Iterator<Device> deviceListIt = driver.getIotCameraMap().values().iterator();
        while (deviceListIt.hasNext()) {
            Device device = deviceListIt.next();
            // Every device of this model whose id is not in this model's list is deleted.
            if (modelId.equals(device.getModelId()) && !cameraIdList.contains(device.getId())) {
                try {
                    // 发送删除请求
                    Object deleteResponse = httpClient.delNode(device.getId());
                    JSONObject.parseObject(JSON.toJSONString(deleteResponse));

                    // 打印结果信息
                    log.info("删除资产，uid: {}", device.getId());
                    changed = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error(e.getMessage());
                }
                // Removal happens even when the delete request failed, so the device is gone from
                // the map until it is loaded again.
                deviceListIt.remove();
            }
        }
        if (changed) {
            // After any add or delete, a separate thread waits 3 s and then ends the whole JVM
            // with status 0.
            new Thread(() -> {
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.exit(0);
            }).start();
        }
    }

    /**
     * Returns the platform's InsertedID for the new node, or null if the request throws.
     */
    private String addNode(String modelId, CameraInfo cameraInfo) {
        log.debug("添加资产:{} {}", cameraInfo.getName(), cameraInfo.getIndexCode());
        // 构建JSON对象
        JSONObject jsonBody = new JSONObject();

        JSONObject jsonBodyModel = new JSONObject();
        jsonBodyModel.put("id", modelId);
        jsonBody.put("model", jsonBodyModel);

        jsonBody.put("id", cameraInfo.getIndexCode());
        // Spaces become underscores in the cameraInfo object itself, so "Gate 1" is sent as
        // "Gate_1" in both "name" and "custom".
        if (cameraInfo.getName().contains(" ")) {
            cameraInfo.setName(cameraInfo.getName().replace(' ', '_'));
        }
        jsonBody.put("name", cameraInfo.getName());
        // 平台客户端只转换 Map, 所以以监控点的字段传入
        jsonBody.put("custom", JSON.toJSON(cameraInfo));

        Object nodeResponse;
        try {
            System.out.println(jsonBody.toJSONString());
            // 发送请求
            nodeResponse = httpClient.addNode(jsonBody);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("添加资产错误, uid: {}, name: {}", cameraInfo.getIndexCode(), cameraInfo.getName());
            return null;
        }
        // The id is read from the response's "InsertedID" key.
        return JSON.parseObject(JSON.toJSONString(nodeResponse)).get("InsertedID").toString();
    }
}

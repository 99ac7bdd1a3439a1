/*
 * Implements the platform driver for cameras reached through ISC gateways. start keeps the App,
 * reads the schema file, turns the model list into devices and one ArtemisConfig per model,
 * indexes the devices by id, writes the model back through httpClient and subscribes each gateway
 * to camera events. run looks up the device for a node, copies numeric parameters into the
 * command's ops and passes each op to camControl, which starts a CommandTask on a new thread. run
 * depends on the maps that start fills, so start has to come first.
 */
package com.torvotix.hikcamera.services;

import cn.talnezo.sdk.App;
import cn.talnezo.sdk.DriverInf;
import cn.talnezo.sdk.services.HttpClient;
import cn.hutool.core.io.file.FileReader;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.artemis.sdk.config.ArtemisConfig;
import com.torvotix.hikcamera.client.HikCameraClient;
import com.torvotix.hikcamera.config.CameraEventCode;
import com.torvotix.hikcamera.models.Command;
import com.torvotix.hikcamera.models.Device;
import com.torvotix.hikcamera.models.HikSettings;
import com.torvotix.hikcamera.models.Model;
import com.torvotix.hikcamera.models.Op;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Data
public class DriverImpl implements DriverInf {

    private static final Logger log = LoggerFactory.getLogger(DriverImpl.class);

    /**
     * Replaced wholesale by the result of syncModels; camControl looks devices up here by uid.
     */
    private Map<String, Device> iotCameraMap = new ConcurrentHashMap<>();

    /**
     * 节点id对应的设备
     */
    private Map<String, Device> nodeIdDeviceMap = new ConcurrentHashMap<>();

    /**
     * start 时保存, HikCameraService 用它写数据点
     */
    private App app;

    /**
     * 模型id对应的 ISC 配置, 包括没有设备的模型
     */
    private Map<String, ArtemisConfig> modelArtemisConfigMap = new ConcurrentHashMap<>();

    @Autowired
    private HttpClient httpClient;

    @Autowired
    private HikSettings hikSettings;

    /**
     * Null until start sets it, so schema returns null if it is called earlier.
     */
    String schema;

    @Override
    public String schema(App app) throws Exception {
        log.info("读取驱动schema");
        return this.schema;
    }

    @Override
    public void start(App app, List<?> models) throws Exception {
        this.app = app;

        // The file content is wrapped in parentheses, and schema returns that string unchanged.
        this.schema = "(" + new FileReader("/app/config/schema.json").readString() + ")";

        System.out.println("获取驱动配置:" + models);

        iotCameraMap = syncModels(JSON.toJSONString(models));

        // nodeIdDeviceMap is only added to and never cleared, so entries put here stay until the
        // process ends.
        iotCameraMap.values().forEach(device -> {
            nodeIdDeviceMap.put(device.getId(), device);
        });

        Object model = httpClient.getModelById(HikCameraService.modelId);
        JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(model));
        //获取 device 节点的对象
        JSONObject device = jsonObject.getJSONObject("device");
        jsonObject.put("device", device);
        httpClient.upModel(HikCameraService.modelId, jsonObject);

        //订阅事件, 每个模型的 ISC 各订阅一次, 回调到 HikCameraController 的 /hikcamera/event
        modelArtemisConfigMap.values().forEach(artemisConfig -> HikCameraClient.eventSubscriptionByEventTypes(artemisConfig,
                CameraEventCode.eventTypesList, "http://" + hikSettings.getHost() + ":8888/hikcamera/event"));

    }

    @Override
    public void reload(App app, List<?> models) throws Exception {
        // reload ignores the new models and ends the JVM after a one-second pause. It does this on
        // a separate thread so that reload itself returns first.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            System.exit(0);
        }).start();
    }


    @Override
    public void run(App app, String nodeId, Object cmd) throws Exception {
        System.out.println(nodeId + "开始执行指令");
        Command command = JSON.parseObject(JSON.toJSONString(cmd), Command.class);
        System.out.println("收到指令:" + command + ",设备id:" + nodeId);
        // An unknown node id fails the whole command before any op runs.
        Device device = nodeIdDeviceMap.get(nodeId);
        if (device == null) {
            System.out.println("发送指令失败:无相应设备:" + nodeId);
            throw new Exception("发送指令失败:无相应设备:" + nodeId);
        }
        String uid = device.getUid();

        try {
            // For each op whose param names a key in params, a BigDecimal value is truncated into
            // op.value, so 3.7 becomes 3. Errors here are only printed, so dispatch below still
            // runs.
            if (command.getParams() != null) {
                for (Op op : command.getOps()) {
                    if (command.getParams().containsKey(op.getParam())) {
                        Object value = command.getParams().get(op.getParam());
                        if (value instanceof BigDecimal) {
                            op.setValue(((BigDecimal) value).intValue());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (command.getOps() != null) {
                command.getOps().forEach(op -> {

                    // A null action makes the switch throw a NullPointerException. The catch below
                    // logs it and rethrows it, which also skips the remaining ops.
                    switch (op.getAction()) {
                        case "cameraUp":
                            camControl(uid, "UP", op.getSpeed(), 0);
                            break;
                        case "cameraDown":
                            camControl(uid, "DOWN", op.getSpeed(), 0);
                            break;
                        case "cameraLeft":
                            camControl(uid, "LEFT", op.getSpeed(), 0);
                            break;
                        case "cameraRight":
                            camControl(uid, "RIGHT", op.getSpeed(), 0);
                            break;
                        case "cameraLeftUp":
                            camControl(uid, "LEFT_UP", op.getSpeed(), 0);
                            break;
                        case "cameraLeftDown":
                            camControl(uid, "LEFT_DOWN", op.getSpeed(), 0);
                            break;
                        case "cameraRightUp":
                            camControl(uid, "RIGHT_UP", op.getSpeed(), 0);
                            break;
                        case "cameraRightDown":
                            camControl(uid, "RIGHT_DOWN", op.getSpeed(), 0);
                            break;
                        case "cameraZoomIn":
                            camControl(uid, "ZOOM_IN", op.getSpeed(), 0);
                            break;
                        case "cameraZoomOut":
                            camControl(uid, "ZOOM_OUT", op.getSpeed(), 0);
                            break;
                        // Only the preset action passes op.value on as the preset number; every
                        // move and zoom action passes 0.
                        case "cameraPreset":
                            camControl(uid, "GOTO_PRESET", op.getSpeed(), op.getValue());
                            break;
                        // An unrecognised action is logged to the platform, but the loop goes on
                        // with the next op and nothing is thrown.
                        default:
                            //未找到
                            app.LogMQError(nodeId, "指令错误" + command.toString());
                            break;
                    }
                });
            }
        } catch (Exception e) {
            // Catches only exceptions raised on this thread. Failures inside a CommandTask thread
            // never reach this handler.
            app.LogMQError(nodeId, "发送指令失败:" + e.getMessage());
            System.out.println("发送指令失败::" + e.getMessage());
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * 自定义调试接口
     */
    @Override
    public Object debug(App app, Object config) throws Exception {
        // The debug hook does nothing and always returns null.
        return null;
    }

    @Override
    public void stop(App app) {

    }

    /**
     * 同步模型信息
     */
    public Map<String, Device> syncModels(String models) throws Exception {
        // Only the device map is cleared. modelArtemisConfigMap keeps configs from earlier calls
        // and overwrites entries that share a model id.
        iotCameraMap.clear();

        List<Model> modelLists = JSON.parseArray(models, Model.class);
        // Each model must have settings; a null settings object throws a NullPointerException and
        // aborts start.
        modelLists.forEach(model -> modelArtemisConfigMap.put(model.getId(),
                new ArtemisConfig(model.getSettings().getAddress(), model.getSettings().getAk(), model.getSettings().getSk())));
        return HikCameraService.models2devices(modelLists);
    }


    /**
     * 相机控制操作，速度为0时使用50，200毫秒后停止
     */
    public void camControl(String uid, String op, int speed, int preset) {
        // Throws a NullPointerException on the caller's thread if iotCameraMap has no device under
        // uid. Otherwise run returns without waiting for the command to finish.
        new Thread(new CommandTask(uid, op, speed, preset, iotCameraMap.get(uid).getArtemisConfig())).start();
    }

}

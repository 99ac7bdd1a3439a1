/*
 * Static wrappers around the camera platform's HTTP API, each building a fastjson request body and
 * posting it to one fixed path through HikClient. The HikClient helper is chosen by the shape of
 * the reply: getPagesRes pages through whole lists, getSingleDataRes maps one data object,
 * getSinglePageRes reads a single list, and getNoDataRes only checks the result code. Every call
 * takes its ArtemisConfig as an argument, so the class keeps no connection state and no call order
 * is needed. A missing or non-"0" code reaches callers as an exception, except in
 * eventSubscriptionByEventTypes, which catches and prints it.
 */
package com.torvotix.hikcamera.client;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.artemis.sdk.config.ArtemisConfig;
import com.torvotix.hikcamera.models.CameraInfo;
import com.torvotix.hikcamera.models.CameraInfoWithEncode;
import com.torvotix.hikcamera.models.CameraOnlineStatus;
import com.torvotix.hikcamera.models.EncodeDeviceInfo;
import com.torvotix.hikcamera.models.EncodeOnlineStatus;
import com.torvotix.hikcamera.models.Preset;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HikCameraClient {
    private static final Logger log = LoggerFactory.getLogger(HikCameraClient.class);

    // 基础信息
    /**
     * 所有监控点
     */
    public static List<CameraInfo> GetAllCamera(ArtemisConfig artemisConfig) throws Exception {
        String allCameraApi = "/api/resource/v2/camera/search";
        // Unlike the other list calls, this one asks for 500 items per page instead of the default
        // 100. With 1200 cameras that is three requests (500, 500, 200) rather than twelve.
        return HikClient.getPagesRes(artemisConfig, allCameraApi, 500, CameraInfo.class);
    }


    /**
     * 所有编码设备
     */
    public static List<EncodeDeviceInfo> GetAllEncodeDevice(ArtemisConfig artemisConfig) throws Exception {
        String allEncodeDeviceApi = "/api/resource/v2/encodeDevice/search";
        // Goes through the overload that uses the default page size of 100 and an empty filter
        // body.
        return HikClient.getPagesRes(artemisConfig, allEncodeDeviceApi, EncodeDeviceInfo.class);
    }

    // 监控点入口

    /**
     * 实时预览取流URL
     *
     * @param cameraIndexCode 监控点唯一标识
     * @param protocol        取流协议
     * @param streamType      主子码流标识:0-主码流，1-子码流；
     */
    public static String getCameraPreviewURL(ArtemisConfig artemisConfig, String cameraIndexCode, String protocol,
                                             int streamType) throws Exception {
        String previewURLsApi = "/api/video/v2/cameras/previewURLs";
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("cameraIndexCode", cameraIndexCode);
        // For stream type 0 the body carries no streamType key at all; only a non-zero value such
        // as 1 is sent.
        if (streamType != 0) {
            jsonBody.put("streamType", streamType);
        }
        jsonBody.put("protocol", protocol);
        // The reply's data object is kept as a plain JSONObject, and only its url field is read.
        // fastjson's getString returns null when that key is absent.
        JSONObject previewURL = HikClient.getSingleDataRes(artemisConfig, previewURLsApi, jsonBody, JSONObject.class);
        return previewURL.getString("url");
    }

    /**
     * 回放取流URL
     *
     * @param cameraIndexCode 监控点唯一标识
     * @param recordLocation  存储类型
     * @param protocol        取流协议
     */
    public static String getCameraPlaybackURLs(ArtemisConfig artemisConfig, String cameraIndexCode, String recordLocation,
                                               String protocol, String beginTime, String endTime) throws Exception {
        String playbackURLsApi = "/api/video/v2/cameras/playbackURLs";
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("cameraIndexCode", cameraIndexCode);
        jsonBody.put("recordLocation", recordLocation);
        jsonBody.put("protocol", protocol);
        jsonBody.put("beginTime", beginTime);
        jsonBody.put("endTime", endTime);
        // Same pattern as the preview call: the whole data object is fetched, but only its url
        // string is returned to the caller.
        JSONObject playbackURL = HikClient.getSingleDataRes(artemisConfig, playbackURLsApi, jsonBody, JSONObject.class);
        return playbackURL.getString("url");
    }

    /**
     * ptz 控制接口
     *
     * @param cameraIndexCode 监控点编号
     * @param command         ptz控制命令
     * @param speed           云台速度
     */
    public static void cameraControlling(ArtemisConfig artemisConfig, String cameraIndexCode, String command, int speed) throws Exception {
        String api = "/api/video/v1/ptzs/controlling";
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("cameraIndexCode", cameraIndexCode);
        // action 0 is sent by both movement overloads, while cameraControllingStop sends action 1
        // on the same path.
        jsonBody.put("action", 0);
        jsonBody.put("command", command);
        jsonBody.put("speed", speed);
        // A normal return means the platform answered with code "0"; any other code, or an
        // unparsable reply, throws a CustomException from getNoDataRes.
        HikClient.getNoDataRes(artemisConfig, api, jsonBody);
    }


    /**
     * 调用预置点
     *
     * @param cameraIndexCode 监控点编号
     * @param command         ptz控制命令
     * @param speed           云台速度
     * @param preset          预置点编号
     */
    public static void cameraControlling(ArtemisConfig artemisConfig, String cameraIndexCode, String command, int speed, int preset)
            throws Exception {
        String api = "/api/video/v1/ptzs/controlling";
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("cameraIndexCode", cameraIndexCode);
        jsonBody.put("action", 0);
        jsonBody.put("command", command);
        jsonBody.put("speed", speed);
        // This overload is identical to the four-argument one except for the extra presetIndex
        // key, which selects the preset to move to.
        jsonBody.put("presetIndex", preset);
        HikClient.getNoDataRes(artemisConfig, api, jsonBody);
    }

    /**
     * ptz 控制接口 停止云台转动
     *
     * @param cameraIndexCode 监控点编号
     */
    public static void cameraControllingStop(ArtemisConfig artemisConfig, String cameraIndexCode)
            throws Exception {
        String api = "/api/video/v1/ptzs/controlling";
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("cameraIndexCode", cameraIndexCode);
        // The stop request sends action 1 with a fixed command value and no speed key.
        jsonBody.put("action", 1);
        jsonBody.put("command", "RIGHT");
        HikClient.getNoDataRes(artemisConfig, api, jsonBody);
    }

    /**
     * 新增预置点
     *
     * @param cameraIndexCode 监控点编号
     * @param presetName      预置点名称
     * @param presetIndex     预置点索引项
     */
    public static void cameraPresetAddition(ArtemisConfig artemisConfig, String cameraIndexCode, String presetName, int presetIndex)
            throws Exception {
        String api = "/api/v1/presets/addition";
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("cameraIndexCode", cameraIndexCode);
        jsonBody.put("presetName", presetName);
        jsonBody.put("presetIndex", presetIndex);
        HikClient.getNoDataRes(artemisConfig, api, jsonBody);
    }

    /**
     * 查询预置点
     *
     * @param cameraIndexCode 监控点编号
     */
    public static List<Preset> cameraPresetSearches(ArtemisConfig artemisConfig, String cameraIndexCode)
            throws Exception {
        String api = "/api/v1/presets/searches";
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("cameraIndexCode", cameraIndexCode);
        // Only one request is made and no pageNo or pageSize is sent, so the result is just the
        // data.list of that single reply.
        return HikClient.getSinglePageRes(artemisConfig, api, jsonBody, Preset.class);
    }

    /**
     * 删除预置点
     *
     * @param cameraIndexCode 监控点编号
     * @param presetIndex     预置点索引项
     */
    public static void cameraPresetDelete(ArtemisConfig artemisConfig, String cameraIndexCode, int presetIndex)
            throws Exception {
        // getPath turns this into /artemis/vms/api/v1/presets/deletion.
        String api = "/vms/api/v1/presets/deletion";
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("cameraIndexCode", cameraIndexCode);
        jsonBody.put("presetIndex", presetIndex);
        HikClient.getNoDataRes(artemisConfig, api, jsonBody);
    }


    // 告警订阅相关

    /**
     * 根据事件类型订阅事件
     */
    public static void eventSubscriptionByEventTypes(ArtemisConfig artemisConfig, List<Integer> eventTypesList, String eventDest) {
        String api = "/api/eventService/v1/eventSubscriptionByEventTypes";
        JSONObject jsonBody = new JSONObject();
        JSONArray eventTypes = new JSONArray();
        // The list is copied into a JSONArray before the try block, so a null list throws here
        // instead of being caught below.
        eventTypes.addAll(eventTypesList);
        jsonBody.put("eventTypes", eventTypes);
        jsonBody.put("eventDest", eventDest);
        jsonBody.put("subType", 2);
        // The method returns normally whether or not the platform accepted the subscription.
        // Success is visible only in the log line, and failures only as a printed stack trace.
        try {
            HikClient.getNoDataRes(artemisConfig, api, jsonBody);
            log.info("订阅成功");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据事件类型取消订阅事件
     */
    public static void eventUnSubscriptionByEventTypes(ArtemisConfig artemisConfig, List<Integer> eventTypesList) throws Exception {
        String api = "/api/eventService/v1/eventUnSubscriptionByEventTypes";
        JSONObject jsonBody = new JSONObject();
        JSONArray eventTypes = new JSONArray();
        eventTypes.addAll(eventTypesList);
        jsonBody.put("eventTypes", eventTypes);
        // Unlike the subscribe call, failures here propagate to the caller.
        HikClient.getNoDataRes(artemisConfig, api, jsonBody);
    }


    // 手动录像

    /**
     * 开始手动录像
     *
     * @param cameraIndexCode 监控点编号
     */
    public static String cameraManualRecordStart(ArtemisConfig artemisConfig, String cameraIndexCode, int presetIndex)
            throws Exception {
        String api = "/vms/api/video/v1/manualRecord/start";
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("cameraIndexCode", cameraIndexCode);
        jsonBody.put("presetIndex", presetIndex);

        // The platform's data object is read only for its taskID field, which becomes the return
        // value.
        JSONObject taskIDData = HikClient.getSingleDataRes(artemisConfig, api, jsonBody, JSONObject.class);
        return taskIDData.getString("taskID");
    }

    /**
     * 结束手动录像
     *
     * @param cameraIndexCode 监控点编号
     * @param presetIndex     预置点索引项
     */
    public static void cameraManualRecordStop(ArtemisConfig artemisConfig, String cameraIndexCode, int presetIndex)
            throws Exception {
        String api = "/vms/api/video/v1/manualRecord/stop";
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("cameraIndexCode", cameraIndexCode);
        jsonBody.put("presetIndex", presetIndex);
        // Both the stop and start calls send the camera code and presetIndex, to the start and
        // stop paths under /vms/api/video/v1/manualRecord.
        HikClient.getNoDataRes(artemisConfig, api, jsonBody);
    }


    /**
     * 获取监控点在线状态
     *
     * @param indexCodes 监控点编号数组（未使用）
     */
    public static List<CameraOnlineStatus> getAllCameraOnlineStatus(ArtemisConfig artemisConfig, List<String> indexCodes)
            throws Exception {
        String api = "/api/nms/v1/online/camera/get";
        // Pages through the platform's whole online-status list with the default page size of 100
        // and an empty filter body.
        return HikClient.getPagesRes(artemisConfig, api, CameraOnlineStatus.class);
    }

    /**
     * 获取编码设备在线状态
     */
    public static List<EncodeOnlineStatus> getAllEnCodeOnlineStatus(ArtemisConfig artemisConfig)
            throws Exception {
        String api = "/api/nms/v1/online/encode_device/get";
        // Same paging path as the camera status call, with pages of 100 and no filter.
        return HikClient.getPagesRes(artemisConfig, api, EncodeOnlineStatus.class);
    }

    /**
     * 获取监控点对应的编码设备
     *
     * @param cameraIndexCode 监控点编号
     */
    public static String getCameraEncodeDevIndexCode(ArtemisConfig artemisConfig, String cameraIndexCode) throws Exception {
        String api = "/api/resource/v1/cameras/indexCode";
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("cameraIndexCode", cameraIndexCode);

        CameraInfoWithEncode encode = HikClient.getSingleDataRes(artemisConfig, api, jsonBody, CameraInfoWithEncode.class);

        // A reply with code "0" but no encodeDevIndexCode is turned into a plain Exception, so
        // callers never receive null from this method.
        if (encode.getEncodeDevIndexCode() != null) {
            return encode.getEncodeDevIndexCode();
        } else {
            throw new Exception("监控点无对应的编码设备");
        }

    }

    /**
     * 监控点手动抓拍，返回图片地址
     *
     * @param cameraIndexCode 监控点编号
     */
    public static String cameraManualCapture(ArtemisConfig artemisConfig, String cameraIndexCode) throws Exception {
        String api = "/api/video/v1/manualCapture";
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("cameraIndexCode", cameraIndexCode);
        JSONObject picUrlData = HikClient.getSingleDataRes(artemisConfig, api, jsonBody, JSONObject.class);
        // The capture reply's data object is read only for picUrl; the image itself is not fetched
        // here.
        return picUrlData.getString("picUrl");
    }

}

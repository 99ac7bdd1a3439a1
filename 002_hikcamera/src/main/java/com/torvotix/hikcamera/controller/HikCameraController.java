/*
 * A REST controller under /hikcamera that passes each request to HikCameraService. The artemis and
 * token endpoints build an ArtemisConfig from credentials in the caller's body for each request.
 * Missing fields make them return a plain message string instead of throwing. The camera endpoints
 * take a uid or id, call the matching service method and wrap the result with Response.success.
 * Service exceptions reach Spring's error handling on every endpoint except the event callback,
 * which always reports success.
 */
package com.torvotix.hikcamera.controller;

import com.alibaba.fastjson.JSONObject;
import com.hikvision.artemis.sdk.config.ArtemisConfig;
import com.torvotix.hikcamera.models.Preset;
import com.torvotix.hikcamera.services.HikCameraService;
import com.torvotix.hikcamera.utils.Response;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@EnableAutoConfiguration
@RequestMapping("/hikcamera")
public class HikCameraController {
    // 获取日志实例
    private static final Logger log = LoggerFactory.getLogger(HikCameraController.class);

    /**
     * A single service bean is injected and shared by all requests, so any state it keeps is seen
     * by concurrent calls.
     */
    @Autowired
    private HikCameraService hikCameraService;


    /**
     * @Description 代理isc请求
     */
    @PostMapping("/artemis")
    public String artemis(@RequestBody(required = false) JSONObject reqBody) throws Exception {
        String result = "";
        // With required=false Spring passes null for a missing body instead of rejecting the
        // request. This check then answers with a normal string response.
        if (reqBody == null) return "body不能为空";
        try {
            // 读取请求参数
            String host = reqBody.getString("host");
            String appKey = reqBody.getString("appKey");
            String appSecret = reqBody.getString("appSecret");
            // Unlike the credentials, path is not checked here, so null or empty is passed to the
            // service unchanged.
            String reqPath = reqBody.getString("path");
            JSONObject body = reqBody.getJSONObject("body");

            // The checks run in order, and the first failure wins. For example, {host:"",
            // appKey:""} returns the host message. Only null and "" are rejected, so a
            // whitespace-only value passes.
            if (host == null || host.equals("")) return "host不能为空";
            if (appKey == null || appKey.equals("")) return "appKey不能为空";
            if (appSecret == null || appSecret.equals("")) return "appSecret不能为空";
            if (body == null) return "body不能为空";

            // The config is built fresh from this request's fields, so each call can target a
            // different platform with different keys.
            ArtemisConfig config = new ArtemisConfig(host, appKey, appSecret);
            result = hikCameraService.artemis(config, reqPath, body);
        } catch (Exception e) {
            // The error is logged and rethrown, so the caller gets Spring's error response rather
            // than the empty result.
            log.error("代理isc请求失败异常:{}", e.getMessage());
            e.printStackTrace();
            throw e;
        }
        return result;
    }


    /**
     * @Description 获取isc-token
     */
    @PostMapping("/token")
    public String token(@RequestBody(required = false) JSONObject reqBody) throws Exception {
        String result = "";
        if (reqBody == null) return "body不能为空";
        try {
            // 读取请求参数
            String host = reqBody.getString("host");
            String appKey = reqBody.getString("appKey");
            String appSecret = reqBody.getString("appSecret");

            if (host == null || host.equals("")) return "host不能为空";
            if (appKey == null || appKey.equals("")) return "appKey不能为空";
            if (appSecret == null || appSecret.equals("")) return "appSecret不能为空";

            // The same per-request config as in artemis, but path and body are not read.
            ArtemisConfig config = new ArtemisConfig(host, appKey, appSecret);
            result = hikCameraService.token(config);
        } catch (Exception e) {
            log.error("获取isc-token异常:{}", e.getMessage());
            e.printStackTrace();
            throw e;
        }
        return result;
    }


    /**
     * @Description 同步资产
     */
    @PostMapping("/syncDevices/{modelId}")
    public void syncDevices(@PathVariable("modelId") String modelId) throws Exception {
        try {
            // The method returns void, so a successful sync is an empty response.
            hikCameraService.syncDevices(modelId);

        } catch (Exception e) {
            log.error("同步资产异常:{}", e.getMessage());
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * @Description 海康摄像机事件回调
     */
    @PostMapping("/event")
    public Response subEvent(@RequestBody JSONObject json) {
        try {
            // The payload is written to both the logger and standard output before it is handed to
            // the service.
            log.warn("收到事件推送:{}", json.toJSONString());
            System.out.println(json.toJSONString());
            // Any exception from addEvent is printed and swallowed, so the pushing side always
            // receives success.
            hikCameraService.addEvent(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Response.success();
    }

    /**
     * @Description 立即抓图
     * @param: uid 物品uid
     */
    @GetMapping("/camera/manualCapture/{uid}")
    public Response manualCapture(@PathVariable("uid") String uid) throws Exception {
        // This calls the same service method as cameraManualCapture, through GET with a path
        // variable instead of POST with a parameter.
        return Response.success(hikCameraService.manualCapture(uid));
    }

    /**
     * @Description 获取预览取流URL
     */
    @GetMapping("/camera/previewURLs")
    public Response getPreviewURLs(@RequestParam("id") String id, @RequestParam("protocol") String protocol, @RequestParam(value = "streamType", required = false) String streamType) throws Exception {
        // When streamType is omitted, it reaches the service as null.
        String previewURLs = hikCameraService.getPreviewURLs(id, protocol, streamType);
        return Response.success(previewURLs);
    }

    /**
     * @Description 获取回放取流URL
     */
    @GetMapping("/camera/playbackURLs")
    public Response getCameraPlaybackURLs(@RequestParam("uid") String uid, @RequestParam("recordLocation") String recordLocation, @RequestParam("protocol") String protocol, @RequestParam("beginTime") String beginTime, @RequestParam("endTime") String endTime) throws Exception {
        // The begin and end times are forwarded as raw strings. Their format is checked only by
        // the service, if at all.
        String cameraPlaybackURLs = hikCameraService.getCameraPlaybackURLs(uid, recordLocation, protocol, beginTime, endTime);
        return Response.success(cameraPlaybackURLs);
    }

    /**
     * @Description 预置点添加
     */
    @PostMapping("/camera/preset")
    public Response cameraPresetAddition(@RequestParam("uid") String uid, @RequestParam("presetName") String presetName, @RequestParam("presetIndex") int presetIndex) throws Exception {
        // presetIndex binds to an int, so a missing or non-numeric value is rejected by Spring
        // before this method runs.
        hikCameraService.cameraPresetAddition(uid, presetName, presetIndex);
        return Response.success();
    }

    /**
     * @Description 预置点查询
     */
    @GetMapping("/camera/preset/{uid}")
    public List<Preset> cameraPresetSearches(@PathVariable("uid") String uid) throws Exception {
        // The list is returned directly instead of being wrapped in Response, so this body has a
        // different shape from the other camera endpoints.
        return hikCameraService.cameraPresetSearches(uid);
    }

    /**
     * @Description 预置点删除
     */
    @DeleteMapping("/camera/preset")
    public Response cameraPresetDelete(@RequestParam("uid") String uid, @RequestParam("presetIndex") int presetIndex) throws Exception {
        hikCameraService.cameraPresetDelete(uid, presetIndex);
        return Response.success();
    }

    /**
     * @Description 开启手动录像
     */
    @PostMapping("/camera/manualRecordStart")
    public Response cameraManualRecordStart(@RequestParam("uid") String uid, @RequestParam("presetIndex") int presetIndex) throws Exception {
        // presetIndex is passed to both recording calls, start and stop.
        hikCameraService.cameraManualRecordStart(uid, presetIndex);
        return Response.success();
    }

    /**
     * @Description 结束手动录像
     */
    @PostMapping("/camera/manualRecordStop")
    public Response cameraManualRecordStop(@RequestParam("uid") String uid, @RequestParam("presetIndex") int presetIndex) throws Exception {
        hikCameraService.cameraManualRecordStop(uid, presetIndex);
        return Response.success();
    }

    /**
     * @Description 开启手动抓图获取url
     */
    @PostMapping("/camera/manualCapture")
    public Response cameraManualCapture(@RequestParam("uid") String uid) throws Exception {
        // The picture URL from the service becomes the data of the success response.
        String picUrl = hikCameraService.manualCapture(uid);
        return Response.success(picUrl);
    }

}

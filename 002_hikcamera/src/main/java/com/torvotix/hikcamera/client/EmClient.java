package com.torvotix.hikcamera.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvotix.hikcamera.models.AllCamera;
import com.torvotix.hikcamera.models.CameraInfo;
import com.torvotix.hikcamera.models.CameraOnlineStatus;
import com.torvotix.hikcamera.models.properties.ArtemisProperties;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.EnableConfigurationProperties;

@EnableConfigurationProperties(ArtemisProperties.class)
public class EmClient {
    /**
     * 查询所有监控点
     */
    public static List<CameraInfo> getAllCamera() {
        int pageNo=1;
        int pageSize=100;
        int pageCount=0;
        //1.获取
        List<CameraInfo> cameraInfoList=new ArrayList<>();
        // Each pass asks for page pageNo and adds its list, and the loop stops once the pages
        // fetched cover the last reported total. Example: total 250 gives three passes. A code
        // other than "0" leaves pageCount unchanged, so a failing first reply ends the loop after
        // one pass.
        do{
            String s = cn.hutool.http.HttpRequest.get("127.0.0.1:3000/hikcam?pageNo=" + pageNo + "&pageSize=" + pageSize).execute().body();
            AllCamera allCamera = JSONObject.parseObject(s, AllCamera.class);
            if(allCamera.getCode().equals("0")){
                JSONArray jsonArray = JSONObject.parseObject(s).getJSONObject("data").getJSONArray("list");
                pageCount=allCamera.getData().getTotal();
                // Elements are converted one at a time into CameraInfo, in the order the reply
                // lists them.
                jsonArray.forEach(o -> cameraInfoList.add(JSON.toJavaObject((JSONObject)o, CameraInfo.class)));
            }
            pageNo++;
        }while (pageSize*(pageNo-1)<pageCount);

        return cameraInfoList;
    }
//    获取在线离线状态
    public static List<CameraOnlineStatus> getAllCameraOnlineStatus(ArrayList<String> cameraIndexCodes) {

        String s = cn.hutool.http.HttpRequest.get("127.0.0.1:3000/online/").execute().body();

        JSONArray jsonArray = JSONObject.parseObject(s).getJSONObject("data").getJSONArray("list");
        // The whole list is mapped in one call; an empty list gives an empty result.
        return jsonArray.toJavaList(CameraOnlineStatus.class);
    }
}

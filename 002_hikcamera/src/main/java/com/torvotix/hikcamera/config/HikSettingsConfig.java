/*
 * At context startup, calls a settings service over HTTP with the injected RestTemplate, takes the
 * "hikSettings" object from the JSON reply and maps it to HikSettings. When that object is
 * present, its address, app key and app secret go into the static ArtemisConfig fields, and the
 * settings become a bean. An error reply or an unreachable service throws from the bean method,
 * which stops context startup.
 */
package com.torvotix.hikcamera.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.artemis.sdk.config.ArtemisConfig;
import com.torvotix.hikcamera.models.HikSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Configuration
public class HikSettingsConfig {
    @Autowired
    private RestTemplate restTemplate;

    // 设置服务地址
    @Value("${hik.settings.url:http://settings.example:31000/core/setting}")
    private String url;


    @Bean
    public HikSettings hikSettings() {
        LinkedMultiValueMap map = new LinkedMultiValueMap();
        HttpHeaders header = new HttpHeaders();
        header.add("Request-Type", "service");
        header.setContentType(MediaType.MULTIPART_FORM_DATA);
        // The request sends an empty multipart body with GET.
        HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity(map, header);
        ResponseEntity<JSONObject> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, JSONObject.class);
        // Only the "hikSettings" member of the reply is mapped, and any other top-level fields are
        // ignored.
        HikSettings hikSettings = JSON.toJavaObject(JSONObject.parseObject(JSON.toJSONString(response.getBody())).getJSONObject("hikSettings"), HikSettings.class);
        if (hikSettings != null) {
            // These static fields are shared across the JVM, so Artemis calls made before this
            // bean is created do not see these values.
            ArtemisConfig.host = hikSettings.getAddress();
            ArtemisConfig.appKey = hikSettings.getAppKey();
            ArtemisConfig.appSecret = hikSettings.getAppSecret();
        }
        return hikSettings;
    }
}

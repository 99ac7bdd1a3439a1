/*
 * Supplies one RestTemplate with default settings as a context bean, so every class autowiring
 * RestTemplate, including HikSettingsConfig, shares this instance.
 */
package com.torvotix.hikcamera.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * HTTP 客户端: HikSettingsConfig 用它向设置服务查询海康配置.
 */
@Configuration
public class HikCameraClientConfig {

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}

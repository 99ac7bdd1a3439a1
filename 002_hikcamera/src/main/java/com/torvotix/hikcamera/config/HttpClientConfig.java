/*
 * A Spring configuration that reads the host, port, project and ak/sk keys from properties. It
 * exposes a single platform HttpClient bean built from the host, port and keys. A token is
 * requested once, while the bean is being created.
 */
package com.torvotix.hikcamera.config;

import cn.talnezo.sdk.services.HttpClient;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Data
@Configuration
public class HttpClientConfig {

    @Value("${dg.traefik.host}")
    String host;

    @Value("${dg.traefik.port}")
    int port;

    @Value("${project}")
    String project;

    @Value("${dg.traefik.ak}")
    String ak;

    @Value("${dg.traefik.sk}")
    String sk;


    // 平台client
    @Bean
    public HttpClient httpClient() {
        HttpClient httpClient = new HttpClient(host, port, ak, sk);
        try {
            /**
             * 获取远端token(如需调用平台部分接口,需要获取token)
             */
            httpClient.tokenGenerte();
        } catch (Exception e) {
            // A failed token request is only printed. The bean is still returned, and the success
            // line below is still logged.
            e.printStackTrace();
        }

        log.debug("平台API client连接成功");
        return httpClient;
    }
}

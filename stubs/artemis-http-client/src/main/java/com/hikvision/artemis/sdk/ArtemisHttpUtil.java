package com.hikvision.artemis.sdk;

import com.hikvision.artemis.sdk.config.ArtemisConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 替身: 海康 artemis 客户端库的 ArtemisHttpUtil, 只含程序调用的 doPostStringArtemis, 为本项目自写.
 * 把 body POST 到 path 的协议 + 配置的 host + 路径; 请求头带 appKey(X-Ca-Key) 与用 appSecret 做的
 * HMAC-SHA256 签名(X-Ca-Signature, 签名串为 "POST\n" + 路径); 接受 ISC 的自签名证书; 返回回复体.
 */
public class ArtemisHttpUtil {

    public static String doPostStringArtemis(ArtemisConfig config, Map<String, String> path, String body,
                                             Map<String, String> querys, String accept, String contentType,
                                             Map<String, String> header) throws Exception {
        Map.Entry<String, String> scheme = path.entrySet().iterator().next();
        URL url = new URL(scheme.getKey() + config.getHost() + scheme.getValue());

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setSSLSocketFactory(trustAll().getSocketFactory());
        conn.setHostnameVerifier((h, s) -> true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("Content-Type", contentType);
        conn.setRequestProperty("X-Ca-Key", config.getAppKey());
        // Only "POST\n" plus the path is signed here, and querys and header are ignored. The SDK
        // also signs Accept, Content-Type and its X-Ca headers, and sends the queries and extra
        // headers it is given.
        conn.setRequestProperty("X-Ca-Signature", sign(config.getAppSecret(), "POST\n" + scheme.getValue()));
        try (OutputStream out = conn.getOutputStream()) {
            out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(reply);
            in.close();
        }
        return reply.toString(StandardCharsets.UTF_8);
    }

    /**
     * 签名: Base64(HMAC-SHA256(appSecret, 签名串))
     */
    public static String sign(String secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static SSLContext trustAll() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return ctx;
    }
}

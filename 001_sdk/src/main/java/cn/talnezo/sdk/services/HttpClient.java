package cn.talnezo.sdk.services;

import feign.Feign;
import feign.httpclient.ApacheHttpClient;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.configurationprocessor.json.JSONObject;

public class HttpClient {
    private static final Logger LOG = LoggerFactory.getLogger(HttpClient.class);

    /**
     * Read in the constructor to fix the Feign target URL, and again on every call of post, get,
     * delete and patch; after setHost, only those four methods see the new value.
     */
    private String host;

    private int port;

    private String key;

    private String secret;

    /**
     * Last token returned by the token endpoint; null until tokenGenerte first succeeds, then sent
     * as is as the Authorization value.
     */
    private String token;

    /**
     * Feign proxy created once in the constructor; its base URL is not rebuilt when host or port
     * change through the setters.
     */
    private HttpInf httpInf;

    /**
     * Expiry point, kept in the scaled unit of currentTimeMillis times 1,000,000; the constructor
     * sets it to the current scaled time, so the first tokenGenerte call finds now >= expireTime
     * and fetches a token.
     */
    private long expireTime;

    public HttpClient(String host, int port, String key, String secret) {
        this.host = host;
        this.port = port;
        this.key = key;
        this.secret = secret;
        // Failed responses from the proxy go to HttpErrorDecoder, and Jackson decodes replies, so
        // the token reply arrives as a Map; the base URL has no trailing slash because every
        // request line in HttpInf starts with '/'.
        this.httpInf = Feign.builder().errorDecoder(new HttpErrorDecoder()).client(new ApacheHttpClient())
                .encoder(new JacksonEncoder()).decoder(new JacksonDecoder()).target(HttpInf.class, "http://" + host + ":" + port);
        this.expireTime = System.currentTimeMillis() * 1000000;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    @Override
    public String toString() {
        return "Token{" +
                "host='" + host + '\'' +
                ", port=" + port +
                ", key='" + key + '\'' +
                ", secret='" + secret + '\'' +
                '}';
    }

    /**
     * Returns the cached token, calling the token endpoint only when the scaled clock has reached
     * expireTime. The reply must hold both 'token' and 'expires', or an Exception is thrown and
     * the stored token and expiry stay as they were. The new expiry is now plus expires, added in
     * the same scaled unit: now 5,000,000 with expires 7200 gives expireTime 5,007,200.
     */
    public String tokenGenerte() throws Exception {
        long now = System.currentTimeMillis() * 1000000;
        if (now >= this.expireTime) {
            Map m = httpInf.tokenGenerta(this.key, this.secret);
            if (!m.containsKey("token")) {
                throw new Exception("token初始化失败");
            }
            if (!m.containsKey("expires")) {
                throw new Exception("获取token过期时间失败");
            }
            // The token is stored before 'expires' is parsed, so a non-numeric value makes
            // Long.parseLong throw NumberFormatException with the new token kept but the old
            // expiry left in place, and the next call fetches again.
            this.token = m.get("token").toString();
            long expires = Long.parseLong(m.get("expires").toString());
            this.expireTime = now + expires;
            System.out.println("初始化token成功,过期时间 > " + this.expireTime);
        }
        return this.token;
    }

    /**
     * Pattern shared by every entity method below: refresh the token, wrap the argument, then pass
     * the token field to the proxy, so the value just refreshed is the one sent.
     */
    public Object addModel(Object model) throws Exception {
        this.tokenGenerte();
        Object json = JSONObject.wrap(model);
        return this.httpInf.addModel(json, token);
    }

    /**
     * Delete and get-by-id calls carry only the id in the path, so no wrapping step is needed.
     */
    public Object delModel(String id) throws Exception {
        this.tokenGenerte();
        return this.httpInf.delModel(id, token);
    }

    public Object upModel(String id, Object model)throws Exception {
        this.tokenGenerte();
        Object json = JSONObject.wrap(model);
        return this.httpInf.upModel(id, json, this.token);
    }

    public Object getModelById(String id)throws Exception {
        this.tokenGenerte();
        return this.httpInf.getModelById(id, this.token);
    }

    public Object getModelByQuery(Object query)throws Exception {
        this.tokenGenerte();
        Object json = JSONObject.wrap(query);
        return this.httpInf.getModelByQuery(json, this.token);
    }

    public Object addNode(Object node)throws Exception {
        this.tokenGenerte();
        Object json = JSONObject.wrap(node);
        return this.httpInf.addNode(json, this.token);
    }

    public Object delNode(String id)throws Exception {
        this.tokenGenerte();
        return this.httpInf.delNode(id, this.token);
    }

    public Object upNode(String id, Object node)throws Exception {
        this.tokenGenerte();
        Object json = JSONObject.wrap(node);
        return this.httpInf.upNode(id, json, this.token);
    }

    public Object getNodeById(String id)throws Exception {
        this.tokenGenerte();
        return this.httpInf.getNodeById(id, this.token);
    }

    public Object getNodeByQuery(Object query)throws Exception {
        this.tokenGenerte();
        Object json = JSONObject.wrap(query);
        return this.httpInf.getNodeByQuery(json, this.token);
    }

    /**
     * The query string goes to the proxy unchanged, with no wrapping.
     */
    public Object getDataByQuery(String query)throws Exception {
        this.tokenGenerte();
        return this.httpInf.getDataByQuery(query, this.token);
    }

    /**
     * Unlike the other query methods, the wrapped filter is turned into its string form before the
     * call, and a null wrap result is passed on as null instead of being dereferenced.
     */
    public Object getDataByFilter(Object query)throws Exception {
        this.tokenGenerte();
        Object json = JSONObject.wrap(query);
        return this.httpInf.getDataByFilter(json == null ? null : json.toString(), this.token);
    }

    public Object addTable(Object table)throws Exception {
        this.tokenGenerte();
        Object json = JSONObject.wrap(table);
        return this.httpInf.addTable(json, this.token);
    }

    public Object delTable(String id)throws Exception {
        this.tokenGenerte();
        return this.httpInf.delTable(id, this.token);
    }

    public Object upTable(String id, Object table)throws Exception {
        this.tokenGenerte();
        Object json = JSONObject.wrap(table);
        return this.httpInf.upTable(id, json, this.token);
    }

    public Object getTableById(String id)throws Exception {
        this.tokenGenerte();
        return this.httpInf.getTableById(id, this.token);
    }

    public Object getTableByQuery(Object query)throws Exception {
        this.tokenGenerte();
        Object json = JSONObject.wrap(query);
        return this.httpInf.getTableByQuery(json, this.token);
    }

    public Object addWarning(Object warning)throws Exception {
        this.tokenGenerte();
        Object json = JSONObject.wrap(warning);
        return this.httpInf.addWarning(json, this.token);
    }

    public Object delWarning(String id) throws Exception {
        this.tokenGenerte();
        return this.httpInf.delWarning(id, this.token);
    }

    public Object upWarning(String id, Object warning) throws Exception {
        this.tokenGenerte();
        Object json = JSONObject.wrap(warning);
        return this.httpInf.upWarning(id, json, this.token);
    }

    public Object getWarningById(String id) throws Exception {
        this.tokenGenerte();
        return this.httpInf.getWarningById(id, this.token);
    }

    public Object getWarningByQuery(Object query) throws Exception {
        this.tokenGenerte();
        Object json = JSONObject.wrap(query);
        return this.httpInf.getWarningByQuery(json, this.token);
    }

    public String post(String url, String data) throws Exception {
        this.tokenGenerte();
        url = "http://" + this.host + ":" + this.port + url ;
        // A new client is built and closed on every call, so no connection is reused between
        // requests.
        CloseableHttpClient httpClient= HttpClientBuilder.create().build();
        HttpPost httpPost = new HttpPost(url);
        // Allows 60,000 ms both to connect and to wait for data.
        RequestConfig requestConfig= RequestConfig.custom().setSocketTimeout(60000).setConnectTimeout(60000).build();
        httpPost.setConfig(requestConfig);
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-Type", "application/json");
        // The token is sent bare, with no scheme prefix, matching the Authorization header that
        // HttpInf sends.
        httpPost.setHeader("Authorization", this.token);
        httpPost.setEntity(new StringEntity(data, "UTF-8"));
        HttpResponse response = httpClient.execute(httpPost);
        String result = null;
        //获取响应码
        int statusCode = response.getStatusLine().getStatusCode();
        if (HttpStatus.SC_OK == statusCode) {
            //200正常 其他就不对
            //从状态行中获取状态码，判断响应是否成功
            result = EntityUtils.toString(response.getEntity());//获得返回的结果
            httpPost.abort();
            httpClient.close();//断开连接
            return result;
        }
        // On a status other than 200 the body is still read, so the log line holds the server's
        // reply.
        LOG.error("调用接口异常,相应信息:{}", EntityUtils.toString(response.getEntity()));
        httpClient.close();
        return null;
    }

    /**
     * Same flow as post without a request body: the text on 200, null on any other status.
     */
    public String get(String url) throws Exception {
        this.tokenGenerte();
        url = "http://" + this.host + ":" + this.port + url ;
        CloseableHttpClient httpClient= HttpClientBuilder.create().build();
        HttpGet httpGet = new HttpGet(url);
        RequestConfig requestConfig= RequestConfig.custom().setSocketTimeout(60000).setConnectTimeout(60000).build();
        httpGet.setConfig(requestConfig);
        httpGet.setHeader("Accept", "application/json");
        httpGet.setHeader("Content-Type", "application/json");
        httpGet.setHeader("Authorization", this.token);
        HttpResponse response = httpClient.execute(httpGet);
        String result = null;
        //获取响应码
        int statusCode = response.getStatusLine().getStatusCode();
        if (HttpStatus.SC_OK == statusCode) {
            //200正常 其他就不对
            //从状态行中获取状态码，判断响应是否成功
            result = EntityUtils.toString(response.getEntity());//获得返回的结果
            httpGet.abort();
            httpClient.close();//断开连接
            return result;
        }
        LOG.error("调用接口异常,相应信息:{}", EntityUtils.toString(response.getEntity()));
        httpClient.close();
        return null;
    }

    /**
     * Same flow as get using DELETE; the path usually carries the id of the resource.
     */
    public String delete(String url) throws Exception {
        this.tokenGenerte();
        url = "http://" + this.host + ":" + this.port + url ;
        CloseableHttpClient httpClient= HttpClientBuilder.create().build();
        HttpDelete httpDelete = new HttpDelete(url);
        RequestConfig requestConfig= RequestConfig.custom().setSocketTimeout(60000).setConnectTimeout(60000).build();
        httpDelete.setConfig(requestConfig);
        httpDelete.setHeader("Accept", "application/json");
        httpDelete.setHeader("Content-Type", "application/json");
        httpDelete.setHeader("Authorization", this.token);
        HttpResponse response = httpClient.execute(httpDelete);
        String result = null;
        //获取响应码
        int statusCode = response.getStatusLine().getStatusCode();
        if (HttpStatus.SC_OK == statusCode) {
            //200正常 其他就不对
            //从状态行中获取状态码，判断响应是否成功
            result = EntityUtils.toString(response.getEntity());//获得返回的结果
            httpDelete.abort();
            httpClient.close();//断开连接
            return result;
        }
        LOG.error("调用接口异常,相应信息:{}", EntityUtils.toString(response.getEntity()));
        httpClient.close();
        return null;
    }

    /**
     * Same as post but with PATCH; data goes into the body the same way.
     */
    public String patch(String url, String data) throws Exception {
        this.tokenGenerte();
        url = "http://" + this.host + ":" + this.port + url ;
        CloseableHttpClient httpClient= HttpClientBuilder.create().build();
        HttpPatch httpPatch = new HttpPatch(url);
        RequestConfig requestConfig= RequestConfig.custom().setSocketTimeout(60000).setConnectTimeout(60000).build();
        httpPatch.setConfig(requestConfig);
        httpPatch.setHeader("Accept", "application/json");
        httpPatch.setHeader("Content-Type", "application/json");
        httpPatch.setHeader("Authorization", this.token);
        httpPatch.setEntity(new StringEntity(data, "UTF-8"));
        HttpResponse response = httpClient.execute(httpPatch);
        String result = null;
        //获取响应码
        int statusCode = response.getStatusLine().getStatusCode();
        if (HttpStatus.SC_OK == statusCode) {
            //200正常 其他就不对
            //从状态行中获取状态码，判断响应是否成功
            result = EntityUtils.toString(response.getEntity());//获得返回的结果
            httpPatch.abort();
            httpClient.close();//断开连接
            return result;
        }
        LOG.error("调用接口异常,相应信息:{}", EntityUtils.toString(response.getEntity()));
        httpClient.close();
        return null;
    }
}

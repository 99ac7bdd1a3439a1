package cn.talnezo.sdk.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.talnezo.sdk.StubPlatform;
import cn.talnezo.sdk.connections.Mqtt;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import feign.FeignException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 平台客户端对平台替身: token, 模型/节点/表/报警的增删改查, 数据查询, 原始请求, 错误
 */
class HttpClientTest {
    /**
     * Created once in startStub, so every test talks to the same stub with the same credentials.
     */
    static HttpClient client;

    @BeforeAll
    static void startStub() throws Exception {
        StubPlatform.start();
        client = new HttpClient("127.0.0.1", 31000, "ak", "sk");
    }

    @Test
    void addsReadsQueriesUpdatesAndDeletes() throws Exception {
        String token = client.tokenGenerte();
        // A second call must return the identical token.
        assertEquals(token, client.tokenGenerte());

        assertCrud("model", client::addModel, client::getModelById, client::getModelByQuery, client::upModel, client::delModel);
        assertCrud("node", client::addNode, client::getNodeById, client::getNodeByQuery, client::upNode, client::delNode);
        assertCrud("table", client::addTable, client::getTableById, client::getTableByQuery, client::upTable, client::delTable);
        assertCrud("warning", client::addWarning, client::getWarningById, client::getWarningByQuery, client::upWarning, client::delWarning);
    }

    /**
     * Call and Single exist because the client methods throw checked exceptions, which
     * java.util.function types cannot declare; method references such as client::addModel fit them
     * directly.
     */
    interface Call<A, B> {
        Object apply(A a, B b) throws Exception;
    }

    interface Single<A> {
        Object apply(A a) throws Exception;
    }

    /**
     * Runs one resource kind through its lifecycle; for kind node the record is named node-1,
     * renamed to node-2, then deleted.
     */
    static void assertCrud(String kind, Single<Object> add, Single<String> get, Single<Object> query,
                           Call<String, Object> update, Single<String> delete) throws Exception {
        // Wrapped in a HashMap because Map.of returns an immutable map.
        Map<String, Object> item = new HashMap<>(Map.of("name", kind + "-1", "kind", kind));
        // The add reply is read as a map whose InsertedID entry is the new id used by every later
        // step.
        String id = ((Map<?, ?>) add.apply(item)).get("InsertedID").toString();
        assertEquals(kind + "-1", ((Map<?, ?>) get.apply(id)).get("name"));
        // The name query must match exactly one record, so a leftover record with the same name
        // would fail it.
        assertEquals(1, ((List<?>) query.apply(Map.of("name", kind + "-1"))).size());
        update.apply(id, Map.of("name", kind + "-2"));
        assertEquals(kind + "-2", ((Map<?, ?>) get.apply(id)).get("name"));
        delete.apply(id);
        // Once deleted, a read must fail with a FeignException whose status is 404.
        assertEquals(404, assertThrows(FeignException.class, () -> get.apply(id)).status());
    }

    @Test
    void readsDataSentOnMqtt() throws Exception {
        // The same millisecond is the point's time and both ends of the range query below, so only
        // a range that includes its ends finds it.
        long time = System.currentTimeMillis();
        new Mqtt("127.0.0.1", 1883, "test", "test").send("data/http-uid", 1,
                ("{\"uid\":\"http-uid\",\"fields\":{\"t\":1},\"time\":" + time + "}").getBytes(StandardCharsets.UTF_8));
        // Waits until the stub logs that it stored the point; otherwise the HTTP queries could run
        // before the MQTT message is handled.
        StubPlatform.awaitLine("数据 data/http-uid");

        List<?> latest = (List<?>) client.getDataByQuery("{\"uid\":\"http-uid\"}");
        assertEquals(1, latest.size());
        List<?> range = (List<?>) client.getDataByFilter(Map.of("uid", "http-uid", "start", time, "end", time));
        assertEquals(1, range.size());
    }

    @Test
    void rawCallsCarryTheToken() throws Exception {
        // Raw calls take a path and a JSON string and return the body as text; the reply is
        // expected to contain the id raw-1.
        String inserted = client.post("/core/table", "{\"id\":\"raw-1\",\"name\":\"a\"}");
        assertTrue(inserted.contains("raw-1"));
        client.patch("/core/table/raw-1", "{\"name\":\"b\"}");
        assertTrue(client.get("/core/table/raw-1").contains("\"name\":\"b\""));
        client.delete("/core/table/raw-1");
        // After delete the raw get returns null instead of throwing, unlike getTableById in
        // assertCrud.
        assertNull(client.get("/core/table/raw-1"));
    }

    @Test
    void refusedCallsRaiseTheDecodedError() {
        // With a wrong secret token generation is refused with status 401 and the stub's error
        // text in the body, read through contentUTF8().
        FeignException refused = assertThrows(FeignException.class,
                () -> new HttpClient("127.0.0.1", 31000, "ak", "wrong").tokenGenerte());
        assertEquals(401, refused.status());
        assertTrue(refused.contentUTF8().contains("appkey 或 appsecret 错误"));
    }
}

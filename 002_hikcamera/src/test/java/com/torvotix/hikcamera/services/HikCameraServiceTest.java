/*
 * Checks the driver's background services against StubPlatform: syncing cameras from the Artemis
 * camera search with platform nodes, writing online states as MQTT data points, and the paged
 * reader in HikClient. The sync test alters the live camera map so one camera looks new, one node
 * looks gone and one belongs to another model, then triggers a sync over REST and expects the
 * program to request exit afterwards. Each change to shared state is undone in finally.
 */
package com.torvotix.hikcamera.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.talnezo.sdk.StubPlatform;
import cn.talnezo.sdk.services.HttpClient;

import com.hikvision.artemis.sdk.config.ArtemisConfig;
import com.torvotix.hikcamera.RunningProgram;
import com.torvotix.hikcamera.client.HikClient;
import com.torvotix.hikcamera.models.CameraInfo;
import com.torvotix.hikcamera.models.Device;
import com.torvotix.hikcamera.utils.CustomException;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.web.client.RestTemplate;

/**
 * 资产同步, 在线状态同步, ISC 分页
 */
class HikCameraServiceTest {
    static ApplicationContext context;
    /**
     * The live driver bean; tests modify its camera map directly.
     */
    static DriverImpl driver;

    @BeforeAll
    static void start() throws Exception {
        context = RunningProgram.start();
        driver = context.getBean(DriverImpl.class);
    }

    @Test
    void syncAddsNewCamerasDeletesGoneNodesAndExits() throws Exception {
        // 等启动10秒后的定时同步做完(无变化), 再造出差异
        StubPlatform.awaitLine("ISC /artemis/api/resource/v2/camera/search {\"pageNo\":1,\"pageSize\":500}");
        // The search line is logged as the sync begins, so one more second lets it finish before
        // the map changes.
        Thread.sleep(1000);
        HttpClient platform = context.getBean(HttpClient.class);
        // Both nodes are created under model other; in the map cam-gone is then claimed by
        // hikcamera while cam-other keeps model other.
        platform.addNode(Map.of("id", "cam-gone", "model", Map.of("id", "other")));
        platform.addNode(Map.of("id", "cam-other", "model", Map.of("id", "other")));
        Device gone = new Device();
        gone.setId("cam-gone");
        gone.setModelId("hikcamera");
        Device ofOtherModel = new Device();
        ofOtherModel.setId("cam-other");
        ofOtherModel.setModelId("other");
        Map<String, Device> cameras = driver.getIotCameraMap();
        // Removing cam-002 makes it look new, so the sync should add it to the platform as a node.
        Device cam2 = cameras.remove("cam-002");
        cameras.put("cam-gone", gone);
        cameras.put("cam-other", ofOtherModel);
        try {
            // Triggers a sync of model hikcamera; the program then requests exit, which awaitExit
            // expects with status 0.
            new RestTemplate().postForObject("http://127.0.0.1:8888/hikcamera/syncDevices/hikcamera", null, String.class);
            RunningProgram.awaitExit();
        } finally {
            cameras.remove("cam-gone");
            cameras.remove("cam-other");
            cameras.put("cam-002", cam2);
        }
        // Only cam-gone, which the map assigns to hikcamera, is deleted; cam-other of model other
        // survives.
        StubPlatform.awaitLine("删除 node cam-gone");
        assertEquals("cam-other", ((Map<?, ?>) platform.getNodeById("cam-other")).get("id"));
        // cam-002 is re-added with a model reference and custom fields from the camera search,
        // including index code and name.
        Map<?, ?> added = (Map<?, ?>) platform.getNodeById("cam-002");
        assertEquals(Map.of("id", "hikcamera"), added.get("model"));
        assertEquals("cam-002", ((Map<?, ?>) added.get("custom")).get("indexCode"));
        assertEquals("仓库", ((Map<?, ?>) added.get("custom")).get("name"));
    }

    @Test
    void onlineStatesAreWrittenAndOfflineOnlyOnce() throws Exception {
        // 定时任务启动10秒后首次执行
        StubPlatform.awaitLine("ISC /artemis/api/nms/v1/online/camera/get");
        BlockingQueue<String> online = StubPlatform.subscribe("data/cam-001");
        BlockingQueue<String> offline = StubPlatform.subscribe("data/cam-002");
        // deviceStateCache is static; clearing it forgets which states were already written, so
        // the two calls below start fresh.
        HikCameraService.deviceStateCache.clear();
        HikCameraService service = context.getBean(HikCameraService.class);
        // Two syncs in a row: online cam-001 gets a point each time, offline cam-002 only the
        // first time.
        service.syncAllDevicesStates();
        service.syncAllDevicesStates();

        for (int i = 0; i < 2; i++) {
            String point = online.poll(10, TimeUnit.SECONDS);
            // Each online point names uid, model and node and sets online to 1.0.
            assertTrue(point.startsWith("{\"uid\":\"cam-001\",\"modelId\":\"hikcamera\",\"nodeId\":\"cam-001\",\"fields\":{\"online\":1.0}"), point);
        }
        assertTrue(offline.poll(10, TimeUnit.SECONDS).contains("\"fields\":{\"online\":0.0}"));
        // A second offline point within two seconds fails the test.
        assertNull(offline.poll(2, TimeUnit.SECONDS));
    }

    @Test
    void iscPagingStopsAtTotalAndErrorsRaiseTheirCode() throws Exception {
        ArtemisConfig config = new ArtemisConfig("127.0.0.1:8443", "key", "secret");
        // Page size 1 over two cameras: the reader requests page 1 and page 2, collects two items
        // and stops once it reaches total 2.
        assertEquals(2, HikClient.getPagesRes(config, "/api/resource/v2/camera/search", 1, CameraInfo.class).size());
        StubPlatform.awaitLine("ISC /artemis/api/resource/v2/camera/search {\"pageNo\":2,\"pageSize\":1}");
        // A short wait so a third page request would have time to appear in the log.
        Thread.sleep(500);
        assertEquals(0, StubPlatform.count("{\"pageNo\":3,\"pageSize\":1}"));

        ArtemisConfig wrong = new ArtemisConfig("127.0.0.1:8443", "key", "wrong");
        // A wrong secret makes the stub reject the call; the reader raises CustomException whose
        // message carries the error code and text.
        CustomException refused = assertThrows(CustomException.class,
                () -> HikClient.getPagesRes(wrong, "/api/resource/v2/camera/search", CameraInfo.class));
        assertEquals("code: 0x02401003, 签名校验失败", refused.getMessage());
    }
}

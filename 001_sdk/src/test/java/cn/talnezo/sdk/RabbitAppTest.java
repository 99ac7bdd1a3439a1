/*
 * Starts a second App with dg.data.action=rabbit and checks that data points go to the RabbitMQ
 * exchange data with routing key data.<uid>, while logs still travel over MQTT. It reuses the
 * StubPlatform process and AppTest's helpers, with a RecordingDriver of its own.
 */
package cn.talnezo.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import cn.talnezo.sdk.connections.Amqp;
import cn.talnezo.sdk.connections.Mqtt;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * App 以 rabbit 方式运行: 数据点发到交换机 data, 日志仍走 MQTT
 */
class RabbitAppTest {
    static ConfigurableApplicationContext context;
    static App app;

    @BeforeAll
    static void startApp() throws Exception {
        StubPlatform.start();
        context = TestProgram.context("driver", "rabbit");
        app = context.getBean(App.class);
        AppTest.startInBackground(app, new AppTest.RecordingDriver());
    }

    @Test
    void writePointsPublishesToDataExchange() throws Exception {
        // The Mqtt bean exists in rabbit mode as well, since logs keep using it.
        assertNotNull(context.getBean(Mqtt.class));
        Channel channel = context.getBean(Amqp.class).getConnection().createChannel();
        // Declaring the exchange here makes the binding possible even before the App has declared
        // it; its type and durability must match any existing declaration, or the broker closes
        // the channel.
        channel.exchangeDeclare("data", "topic", true);
        // A server-named, exclusive, auto-deleted queue that goes away with this connection.
        String queue = channel.queueDeclare().getQueue();
        // Bound before writing, since a topic exchange drops messages that match no queue, so a
        // later binding would miss the point.
        channel.queueBind(queue, "data", "data.pt-2");

        // fixed 1 turns 2.341 into 2.4, the same rule AppTest checks for ConvertValue.
        app.WritePoints(new Point("pt-2", "m2", "n2", List.of(new Field(Map.of("id", "t", "fixed", 1), 2.341)), 7L));

        // Polls with auto-ack up to 50 times, 100 ms apart, for about 5 s.
        GetResponse message = null;
        for (int i = 0; i < 50 && message == null; i++) {
            message = channel.basicGet(queue, true);
            Thread.sleep(100);
        }
        assertEquals("data.pt-2", message.getEnvelope().getRoutingKey());
        assertEquals("{\"uid\":\"pt-2\",\"modelId\":\"m2\",\"nodeId\":\"n2\",\"fields\":{\"t\":2.4},\"time\":7}",
                new String(message.getBody(), StandardCharsets.UTF_8));
    }

    @Test
    void logsStillPublishOnMqtt() throws Exception {
        AppTest.assertLogs(app, "log-rabbit");
    }
}

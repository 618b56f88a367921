package standin.mqtt;

// Starts the served MQTT broker (Moquette) on loopback for tests and the start command; the cloud stand-in's
// /mqtt/info points the app at it. Anonymous, nothing kept on disk.

import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Broker {
    private Server server;
    private int port;
    private final Set<String> topics = ConcurrentHashMap.newKeySet();

    /** Starts the broker on 127.0.0.1 (port 0: a free one) and returns the address the app takes: tcp://127.0.0.1. */
    public String start(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(port));
        config.setProperty("websocket_port", "disabled");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("netty.epoll", "false");
        server = new Server();
        server.startServer(config);
        server.addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "standin-subscriptions";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                topics.add(msg.getTopicFilter());
            }

            @Override
            public void onUnsubscribe(InterceptUnsubscribeMessage msg) {
                topics.remove(msg.getTopicFilter());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        });
        this.port = port;
        return "tcp://127.0.0.1";
    }

    public int port() {
        return port;
    }

    /** Whether a client has subscribed to this topic (and not unsubscribed since). */
    public boolean subscribed(String topic) {
        return topics.contains(topic);
    }

    /** Publishes a message as the cloud would, e.g. on /topic/adorcam/device/SN/sub. */
    public void publish(String topic, String json) {
        server.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic)
                .qos(MqttQoS.AT_LEAST_ONCE)
                .retained(false)
                .payload(Unpooled.copiedBuffer(json, StandardCharsets.UTF_8))
                .build(), "cloud-standin");
    }

    /** How many clients are connected now. */
    public int clients() {
        return server.listConnectedClients().size();
    }

    /** Stops the broker; like a broker that keeps nothing, it forgets every subscription. */
    public void stop() {
        if (server != null) {
            server.stopServer();
            server = null;
        }
        topics.clear();
    }
}

package standin.mqtt;

// Starts the served MQTT broker (Moquette) on loopback for tests and the start command; the cloud stand-in's
// /mqtt/info points the app at it. Anonymous, nothing kept on disk.

import io.moquette.broker.Server;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class Broker {
    private Server server;
    private int port;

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
        this.port = port;
        return "tcp://127.0.0.1";
    }

    public int port() {
        return port;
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

    public void stop() {
        if (server != null) {
            server.stopServer();
            server = null;
        }
    }
}

// Stand-in for the cloud server: the HTTP API (.do endpoints, 127.0.0.1:8080) and the MQTT broker (127.0.0.1:1883), in one JVM, in memory.
package com.dradafen.usmart.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    /** One endpoint: reads the request's parameters, returns the reply (a map, written as JSON) or throws Fail. */
    public interface Handler {
        Object handle(Store store, Map<String, String> params);
    }

    /** A refusal: the reply carries this resultCode and errorMsg. */
    public static class Fail extends RuntimeException {
        public final int code;

        public Fail(int code, String errorMsg) {
            super(errorMsg);
            this.code = code;
        }
    }

    private static StubServer instance;

    public final Store store = new Store();
    public final Map<String, Handler> routes = new ConcurrentHashMap<>();
    public final Server broker = new Server();
    /** The stand-in devices by id; plug (pid 2) and led (pid 4), the newest account's pair, the first of them running from the start. */
    public final Map<String, StandInDevice> standIns = new ConcurrentHashMap<>();
    public volatile StandInDevice plug, led;
    /** What the broker has subscribed, as "clientId topic", until the client leaves. */
    private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
    private HttpServer http;

    /** Starts the HTTP API and the broker once per JVM; later calls return the same server. */
    public static synchronized StubServer start() {
        if (instance == null) {
            StubServer s = new StubServer();
            AccountRoutes.register(s);
            QuestionRoutes.register(s);
            DeviceRoutes.register(s);
            MainscreenRoutes.register(s);
            SceneRoutes.register(s);
            RoomRoutes.register(s);
            ShareRoutes.register(s);
            // Later areas register their routes here: XxxRoutes.register(s);
            try {
                s.startBroker();
                s.startHttp();
                s.plug = new StandInDevice(s, s.store.newId(), 2).connect();
                s.led = new StandInDevice(s, s.store.newId(), 4).connect();
            } catch (IOException e) {
                s.broker.stopServer();
                throw new IllegalStateException("stub server could not start", e);
            }
            instance = s;
        }
        return instance;
    }

    public static void main(String[] args) {
        start();
        log("running until killed");
    }

    public StubServer route(String path, Handler handler) {
        routes.put(path, handler);
        return this;
    }

    /** A success reply, with data when it is not null. */
    public static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("resultCode", 1);
        if (data != null) m.put("data", data);
        return m;
    }

    public static void log(String line) {
        System.out.println("[stub-server] " + line);
    }

    /** The last verification code "mailed" to the address for codeType (1 sign-up, 2 password reset), or null. */
    public String lastCode(String address, int codeType) {
        return store.lastCode(address, codeType);
    }

    /** Publishes as the server (QoS 0, not retained) through the in-process broker. */
    public void publish(String topic, String payload) {
        log("mqtt " + topic + " <- " + payload);
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(),
                "stub-server");
    }

    private void startBroker() throws IOException {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "1883");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        broker.startServer(p);
        broker.addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "stub-subscriptions";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage m) {
                subscriptions.add(m.getClientID() + " " + m.getTopicFilter());
            }

            @Override
            public void onUnsubscribe(InterceptUnsubscribeMessage m) {
                subscriptions.remove(m.getClientID() + " " + m.getTopicFilter());
            }

            @Override
            public void onDisconnect(InterceptDisconnectMessage m) {
                subscriptions.removeIf(s -> s.startsWith(m.getClientID() + " "));
            }

            @Override
            public void onConnectionLost(InterceptConnectionLostMessage m) {
                subscriptions.removeIf(s -> s.startsWith(m.getClientID() + " "));
            }

            @Override
            public void onSessionLoopError(Throwable error) {
                log("mqtt session error: " + error);
            }
        });
        log("mqtt broker on 127.0.0.1:1883");
    }

    /** Whether some client listens on the topic, so that a publish to it is heard. */
    public boolean subscribed(String topic) {
        for (String s : subscriptions) if (s.endsWith(" " + topic)) return true;
        return false;
    }

    private void startHttp() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        http.createContext("/", this::serve);
        http.start();
        log("http api on 127.0.0.1:8080");
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            Handler h = routes.get(path);
            if (h == null) {
                log(ex.getRequestMethod() + " " + path + " -> 404");
                reply(ex, 404, Json.write(Map.of("resultCode", 404, "errorMsg", "no such path " + path)));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> params = parseParams(body, type);
            if (ex.getRequestURI().getRawQuery() != null) params.putAll(parseForm(ex.getRequestURI().getRawQuery()));
            params.remove("key");
            params.remove("requestTime");
            Object out;
            try {
                synchronized (store) {
                    out = h.handle(store, params);
                }
            } catch (Fail f) {
                out = Map.of("resultCode", f.code, "errorMsg", f.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                out = Map.of("resultCode", 0, "errorMsg", e.toString());
            }
            String json = Json.write(out);
            log(ex.getRequestMethod() + " " + path + " " + params + " -> " + json);
            reply(ex, 200, json);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 400, Json.write(Map.of("resultCode", 0, "errorMsg", "bad request: " + e)));
        }
    }

    static Map<String, String> parseParams(String body, String contentType) {
        String t = body.trim();
        if ((contentType != null && contentType.contains("json")) || t.startsWith("{")) {
            Map<String, String> m = new LinkedHashMap<>();
            if (t.isEmpty()) return m;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) Json.parse(t)).entrySet()) {
                Object v = e.getValue();
                m.put((String) e.getKey(), v == null || v instanceof String ? (String) v
                        : v instanceof Map || v instanceof Iterable ? Json.write(v) : v.toString());
            }
            return m;
        }
        return parseForm(body);
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}

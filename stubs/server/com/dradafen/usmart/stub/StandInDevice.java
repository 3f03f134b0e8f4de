// Stand-in for a device of the user: a smart plug (pid 2/3) or an LED strip (pid 4), an MQTT client on d/<id> that keeps its state and answers commands.
package com.dradafen.usmart.stub;

import com.dradafen.usmart.util.Encryption;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInDevice implements MqttCallback {
    public final String mac;
    /** Its id in the account; a new device takes the one the app binds it to (cmd 21). */
    public volatile String id;
    public final int pid;
    public final PlugTasks tasks = new PlugTasks();
    /** Firmware version; power S 0/1; plug: mV, mA, mW, Wh, seconds on; LED: hue degrees, sat and bri 0..1, mode 0..6, speed 1..12. */
    public volatile String version = "V001.001";
    public volatile int S, V = 230000, I, P, KWh = 1234, runTime = 7200, Hue, M, speed = 6;
    public volatile double Sat = 1, Bri = 0.5;
    /** Every command payload received (decrypted), newest last; lanReceived holds those that came over the LAN. */
    public final List<String> received = new CopyOnWriteArrayList<>(), lanReceived = new CopyOnWriteArrayList<>();
    /** The Wi-Fi network it has joined (null while in hotspot mode) and its LAN TCP port (DeviceLan). */
    public volatile String wifiSsid;
    public volatile int lanPort;
    private final StubServer server;
    private final ExecutorService out = Executors.newSingleThreadExecutor();
    private long onSince;
    private MqttClient client;

    public StandInDevice(StubServer server, String id, int pid) {
        this.server = server;
        this.id = id;
        this.pid = pid;
        this.mac = String.format("02AB%08X", Long.parseLong(id));
        server.standIns.put(id, this);
    }

    /** Connects to the broker (a few tries, as a device does on a busy broker), listens on d/<id> and pushes its state to its owners. */
    public StandInDevice connect() {
        for (int attempt = 1; ; attempt++) {
            try {
                if (client == null) {
                    client = new MqttClient("tcp://127.0.0.1:1883", "standin/" + id, new MemoryPersistence());
                    client.setCallback(this);
                }
                if (!client.isConnected()) client.connect();
                client.subscribe("d/" + id, 1);
                break;
            } catch (MqttException e) {
                StubServer.log("device " + id + " could not connect (try " + attempt + "): " + e + " / " + e.getCause());
                if (attempt == 5) throw new IllegalStateException("stand-in device " + id + " could not connect", e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException stop) {
                    throw new IllegalStateException(stop);
                }
            }
        }
        out.execute(this::pushState);
        return this;
    }

    /** Leaves the broker; the server tells each owner that it is offline (a=20009), as when a device drops. */
    public void disconnect() {
        try {
            client.disconnect();
        } catch (MqttException e) {
            StubServer.log("device " + id + " could not disconnect: " + e);
        }
        for (String user : owners()) server.publish("u/" + user, frame("20009", 0, user, "0.0.1", new LinkedHashMap<>()));
    }

    public boolean online() {
        return client != null && client.isConnected();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        String text = new String(message.getPayload(), StandardCharsets.UTF_8);
        out.execute(() -> {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> env = (Map<String, Object>) Json.parse(text);
                String user = String.valueOf(env.get("c")).replace("10,", "");
                for (String reply : handle(env, false)) send("u/" + user, reply);
            } catch (RuntimeException e) {
                StubServer.log("device " + id + " could not answer " + text + ": " + e);
            }
        });
    }

    /**
     * Answers one command envelope and returns the frames for its sender, in order. Over MQTT (lan false) a change of
     * state is then pushed to every owner as a=20002; on the LAN (lan true) a cmd-101 status frame follows instead.
     */
    @SuppressWarnings("unchecked")
    public synchronized List<String> handle(Map<String, Object> env, boolean lan) {
        String h = String.valueOf(env.get("h")), g = String.valueOf(env.get("g"));
        String f = String.valueOf(env.get("f"));
        if (!g.trim().startsWith("{")) g = Encryption.dec("666" + f, g);
        Map<String, Object> cmd = (Map<String, Object>) Json.parse(g);
        received.add(g);
        if (lan) lanReceived.add(g);
        String user = String.valueOf(env.get("c")).replace("10,", "");
        int c = ((Number) cmd.get("cmd")).intValue();
        Object b = env.getOrDefault("b", 0);
        List<String> replies = new ArrayList<>();
        boolean changed = false;
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("cmd", c);
        r.put("code", 0);
        if (c == 20) {
            replies.add(frame("20000", b, user, "0.0.1", r));
        } else if (c == 101) {
            replies.add(frame("20000", b, user, pid == 4 ? "0.0.1" : h, state(101)));
            changed = !lan;
        } else if (c == 100) {
            power(((Number) cmd.get("switch")).intValue());
            replies.add(frame("20000", b, user, pid == 4 ? "0.0.1" : h, r));
            changed = true;
        } else if (c == 6) {
            version = String.valueOf(cmd.get("version"));
            replies.add(frame("20004", b, user, "0.0.1", r));
            Map<String, Object> v = new LinkedHashMap<>(r);
            v.put("cmd", 1);
            v.put("version", version);
            replies.add(frame("20000", b, user, "0.0.1", v));
            changed = true;
        } else if (pid == 4 && c == 102) {
            S = ((Number) cmd.get("S")).intValue();
            Hue = ((Number) cmd.get("Hue")).intValue();
            Sat = ((Number) cmd.get("Sat")).doubleValue();
            Bri = ((Number) cmd.get("Bri")).doubleValue();
            M = ((Number) cmd.get("M")).intValue();
            replies.add(frame("20000", b, user, "0.0.1", r));
            changed = true;
        } else if (pid == 4 && c == 103) {
            speed = ((Number) cmd.get("speed")).intValue();
            replies.add(frame("20000", b, user, "0.0.1", r));
            changed = true;
        } else if (pid != 4 && c >= 102 && c <= 106) {
            replies.add(frame("20000", b, user, "1.0.0", tasks.handle(c, cmd)));
            changed = c != 105 && c != 106;
        } else if (c == 16) {
            List<Object> routers = new ArrayList<>();
            for (String ssid : DeviceLan.AROUND) routers.add(Map.of("ssid", ssid, "rssi", -50, "encryption", 3, "channel", 6));
            r.put("routers", routers);
            replies.add(frame("20000", b, user, "0.0.1", r));
        } else if (c == 17) {
            r.put("manufacturer", "DotStone");
            r.put("productId", String.valueOf(pid));
            r.put("mac", mac);
            replies.add(frame("20000", b, user, "0.0.1", r));
            DeviceLan.join(this, String.valueOf(((List<Map<String, Object>>) cmd.get("routers")).get(0).get("ssid")));
        } else if (c == 19) {
            r.put("tcp_port", lanPort);
            replies.add(frame("20000", b, user, "0.0.1", r));
        } else if (c == 21) {
            server.standIns.remove(id);
            id = String.valueOf(env.get("d")).replace("20,", "");
            server.standIns.put(id, this);
            if (client == null) out.execute(this::connect);
            replies.add(frame("20000", b, user, "0.0.1", r));
        } else {
            r.put("code", 1);
            replies.add(frame("20000", b, user, "0.0.1", r));
        }
        if (changed && lan) replies.add(frame("20000", b, user, pid == 4 ? "0.0.1" : h, state(101)));
        if (changed && !lan) out.execute(this::pushState);
        return replies;
    }

    /** Sends a=20002 with the current state to every user who lists this device. */
    public void pushState() {
        for (String user : owners()) send("u/" + user, frame("20002", 0, user, "0.0.1", state(23)));
    }

    private Set<String> owners() {
        Set<String> owners = new LinkedHashSet<>();
        synchronized (server.store) {
            for (Map<String, Object> d : server.store.devices) {
                if (id.equals(d.get("deviceId"))) owners.add(String.valueOf(d.get("userId")));
            }
        }
        return owners;
    }

    /** The state as the status reply (cmd 101) or the LED's state push (cmd 23) gives it. */
    public synchronized Map<String, Object> state(int cmd) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (pid == 4) {
            m.put("cmd", cmd);
            m.put("code", 0);
            m.put("S", S);
            m.put("Hue", Hue);
            m.put("Sat", Sat);
            m.put("Bri", Bri);
            m.put("M", M);
            m.put("speed", speed);
            return m;
        }
        power(S);
        if (cmd == 101) m.put("cmd", 101);
        m.put("S", S);
        m.put("V", V);
        m.put("I", I);
        m.put("P", P);
        m.put("KWh", KWh);
        m.put("runTime", runTime);
        m.put("taskCount", tasks.count());
        return m;
    }

    /** Switches; a plug counts its time on and the energy used (at 115 W) up to now. */
    private void power(int on) {
        long now = System.currentTimeMillis();
        if (S == 1 && pid != 4) {
            runTime += (int) ((now - onSince) / 1000);
            KWh += (int) ((now - onSince) * 115 / 3_600_000);
        }
        onSince = now;
        S = on;
        I = pid == 4 || on == 0 ? 0 : 500;
        P = pid == 4 || on == 0 ? 0 : 115000;
    }

    /** One reply envelope, g last; h 1.0.0 encrypts g with "666" + f. */
    private String frame(String a, Object b, String user, String h, Map<String, Object> g) {
        long f = System.currentTimeMillis();
        String payload = Json.write(g);
        Map<String, Object> env = new LinkedHashMap<>();
        env.put("a", a);
        env.put("b", b);
        env.put("c", "20," + id);
        env.put("d", "10," + user);
        env.put("e", 1);
        env.put("f", f);
        env.put("h", h);
        env.put("i", "0");
        env.put("g", h.equals("1.0.0") ? Encryption.enc("666" + f, payload) : payload);
        return Json.write(env);
    }

    private void send(String topic, String frame) {
        try {
            StubServer.log("device " + id + " -> " + topic + " " + frame);
            client.publish(topic, frame.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            StubServer.log("device " + id + " could not send: " + e);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        StubServer.log("device " + id + " lost its broker: " + cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}

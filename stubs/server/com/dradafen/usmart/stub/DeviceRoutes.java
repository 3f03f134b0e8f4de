// Stand-in for the cloud server: device endpoints (the user's device list, rename, delete, add, newest firmware).
package com.dradafen.usmart.stub;

import static com.dradafen.usmart.stub.StubServer.ok;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DeviceRoutes {
    /** The Wi-Fi the stand-in devices are on: no test phone is, so the app never looks for them on the LAN. */
    static final String SSID = "StandInDeviceNet";
    private static StubServer server;
    private static boolean startPairGiven;

    private DeviceRoutes() {
    }

    static void register(StubServer s) {
        server = s;
        s.route("/user/get/device/list.do", DeviceRoutes::list)
         .route("/user/update/device/info.do", (st, p) -> {
             String name = need(p, "deviceName");
             for (Map<String, Object> d : mine(st, p)) d.put("remarks", name);
             return ok(null);
         })
         .route("/user/delete/device.do", (st, p) -> {
             st.devices.removeAll(mine(st, p));
             return ok(null);
         })
         .route("/user/add/device.do", DeviceRoutes::add)
         .route("/query/version/device.do", (st, p) -> {
             Map<String, Object> data = new LinkedHashMap<>();
             String v = st.firmware.get(Integer.parseInt(need(p, "id")));
             if (v == null) return ok("");
             data.put("version", v);
             data.put("downloadUrl", "http://firmware.example:8080/fw/" + p.get("id") + "/" + v + ".bin");
             return ok(data);
         });
    }

    /**
     * The user's first home gets a stand-in plug and LED strip of its own, the user as their owner: the first account
     * the pair that runs from the start, each later one a new pair, which StubServer.plug and .led then name.
     */
    static void giveStandIns(Store st, String userId, String hid) {
        if (startPairGiven) {
            server.plug = new StandInDevice(server, st.newId(), 2).connect();
            server.led = new StandInDevice(server, st.newId(), 4).connect();
        }
        startPairGiven = true;
        st.devices.add(record(server.plug, userId, hid, "Plug"));
        st.devices.add(record(server.led, userId, hid, "LED strip"));
    }

    private static Map<String, Object> record(StandInDevice dev, String userId, String hid, String name) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("deviceId", dev.id);
        d.put("hid", hid);
        d.put("userId", userId);
        d.put("owner", userId);
        d.put("role", 1);
        d.put("remarks", name);
        d.put("productId", dev.pid);
        d.put("deviceAddress", dev.mac);
        d.put("deviceWifiSSID", SSID);
        return d;
    }

    private static String need(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.trim().isEmpty()) throw new StubServer.Fail(0, name + " is missing");
        return v.trim();
    }

    /** The signed-in user's records of the device the request names; refused when there are none. */
    private static List<Map<String, Object>> mine(Store st, Map<String, String> p) {
        String uid = st.auth(p).userId, id = need(p, "deviceId");
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> d : st.devices) if (uid.equals(d.get("userId")) && id.equals(d.get("deviceId"))) l.add(d);
        if (l.isEmpty()) throw new StubServer.Fail(0, "no such device");
        return l;
    }

    private static Object list(Store st, Map<String, String> p) {
        String uid = st.auth(p).userId, hid = p.get("hid");
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> d : st.devices) {
            if (!uid.equals(d.get("userId")) || (hid != null && !hid.isEmpty() && !hid.equals(d.get("hid")))) continue;
            StandInDevice dev = server.standIns.get(d.get("deviceId"));
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("deviceId", d.get("deviceId"));
            info.put("productId", d.get("productId"));
            info.put("deviceType", 1);
            info.put("deviceStatus", dev != null && dev.online() ? 1 : 9);
            info.put("deviceWifiSSID", d.get("deviceWifiSSID"));
            info.put("deviceAddress", d.get("deviceAddress"));
            info.put("userId", d.get("owner"));
            info.put("mainDeviceId", "0");
            info.put("classification", 1);
            info.put("versionInfo", Json.write(Map.of("version", dev == null ? "V001.001" : dev.version)));
            info.put("statusPackage", dev == null ? "{}" : Json.write(dev.state(23)));
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("remarks", d.get("remarks"));
            item.put("role", d.get("role"));
            item.put("deviceInfo", info);
            data.add(item);
        }
        return ok(data);
    }

    /** Pairing: a record for the device the app found, owned by the signed-in user; data is its new id. */
    private static Object add(Store st, Map<String, String> p) {
        String uid = st.auth(p).userId;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("deviceId", st.newId());
        d.put("hid", p.getOrDefault("hid", ""));
        d.put("userId", uid);
        d.put("owner", uid);
        d.put("role", 1);
        d.put("remarks", p.getOrDefault("deviceName", ""));
        d.put("productId", Integer.parseInt(need(p, "productId")));
        d.put("deviceAddress", p.getOrDefault("deviceAddress", ""));
        d.put("deviceWifiSSID", p.getOrDefault("deviceWifiSSID", ""));
        st.devices.add(d);
        return ok(d.get("deviceId"));
    }
}

// Stand-in for the cloud server: room endpoints (a home's rooms and which of its devices each holds).
package com.dradafen.usmart.stub;

import static com.dradafen.usmart.stub.StubServer.ok;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Store.rooms records: userId, hid, roomId, roomName, roomType, deviceIds (a List of device ids). */
final class RoomRoutes {
    private RoomRoutes() {
    }

    static void register(StubServer s) {
        s.route("/user/get/room.do", RoomRoutes::list)
         .route("/user/add/room.do", RoomRoutes::add)
         .route("/user/update/room/device.do", RoomRoutes::update)
         .route("/user/delete/room.do", (st, p) -> {
             st.rooms.remove(room(st, p));
             return ok(null);
         });
    }

    private static Object list(Store st, Map<String, String> p) {
        String userId = st.auth(p).userId;
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> r : st.rooms) {
            if (!r.get("userId").equals(userId) || !r.get("hid").equals(p.getOrDefault("hid", ""))) continue;
            List<Object> devices = new ArrayList<>();
            for (Object id : (List<?>) r.get("deviceIds")) {
                Map<String, Object> d = device(st, userId, (String) id);
                if (d == null) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("deviceId", id);
                m.put("deviceType", 1);
                m.put("deviceMac", d.get("deviceAddress"));
                m.put("nurdStatus", 1);
                m.put("remarks", d.get("remarks"));
                m.put("pid", d.get("productId"));
                devices.add(m);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("roomId", r.get("roomId"));
            m.put("roomName", r.get("roomName"));
            m.put("deviceses", devices);
            data.add(m);
        }
        return ok(data);
    }

    private static Object add(Store st, Map<String, String> p) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("userId", st.auth(p).userId);
        r.put("hid", p.getOrDefault("hid", ""));
        r.put("roomName", name(p));
        r.put("roomType", p.get("roomType"));
        r.put("roomId", st.newId());
        r.put("deviceIds", new ArrayList<String>());
        st.rooms.add(r);
        return ok(Integer.valueOf((String) r.get("roomId")));
    }

    /** Renames the room and replaces its devices with the comma list deviceIdS. */
    private static Object update(Store st, Map<String, String> p) {
        Map<String, Object> r = room(st, p);
        List<String> ids = new ArrayList<>();
        for (String id : p.getOrDefault("deviceIdS", "").split(",")) {
            if (!id.trim().isEmpty()) ids.add(id.trim());
        }
        r.put("roomName", name(p));
        r.put("deviceIds", ids);
        return ok(null);
    }

    private static String name(Map<String, String> p) {
        String name = p.getOrDefault("roomName", "").trim();
        if (name.isEmpty()) throw new StubServer.Fail(0, "roomName is missing");
        return name;
    }

    /** The user's record of the device (DeviceRoutes' shape), null when the user has none. */
    private static Map<String, Object> device(Store st, String userId, String id) {
        for (Map<String, Object> d : st.devices) {
            if (id.equals(d.get("deviceId")) && userId.equals(d.get("userId"))) return d;
        }
        return null;
    }

    /** The user's room named by roomId. */
    private static Map<String, Object> room(Store st, Map<String, String> p) {
        String userId = st.auth(p).userId;
        for (Map<String, Object> r : st.rooms) {
            if (r.get("roomId").equals(p.get("roomId")) && r.get("userId").equals(userId)) return r;
        }
        throw new StubServer.Fail(0, "no such room");
    }
}

// Stand-in for the cloud server: device sharing (accept a scanned share code, share lists, stop sharing) and its pushes.
package com.dradafen.usmart.stub;

import static com.dradafen.usmart.stub.StubServer.ok;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A share: shareId, createUser, shareUser, hid, deviceIds (List of deviceId); one per creator and recipient. */
final class ShareRoutes {
    private static StubServer server;

    private ShareRoutes() {
    }

    static void register(StubServer s) {
        server = s;
        s.route("/user/handel/share.do", ShareRoutes::accept)
         .route("/user/get/share/list.do", ShareRoutes::list)
         .route("/user/delete/share/device.do", ShareRoutes::deleteDevice)
         .route("/user/delete/share/list.do", ShareRoutes::delete);
    }

    /** The recipient (caller) accepts the devices dids of the owner of masterToken. */
    private static Object accept(Store st, Map<String, String> p) {
        Store.User me = st.auth(p);
        Store.User owner = null;
        for (Store.User u : st.users.values()) {
            if (u.token != null && u.token.equals(p.get("masterToken"))) owner = u;
        }
        if (owner == null) throw new StubServer.Fail(0, "the share code is no longer valid");
        if (owner == me) throw new StubServer.Fail(0, "this is your own share code");
        List<String> dids = new ArrayList<>(Arrays.asList(p.getOrDefault("dids", "").split(",")));
        dids.removeIf(String::isEmpty);
        if (dids.isEmpty()) throw new StubServer.Fail(0, "no devices in the share code");
        Map<String, Object> share = null;
        for (Map<String, Object> s : st.shares) {
            if (s.get("createUser").equals(owner.userId) && s.get("shareUser").equals(me.userId)) share = s;
        }
        for (String did : dids) {
            if (owned(st, did, owner.userId) == null) throw new StubServer.Fail(0, "device " + did + " cannot be shared");
            if (holds(st, did, me.userId) && !(share != null && devices(share).contains(did))) {
                throw new StubServer.Fail(0, "device " + did + " is already in your devices");
            }
        }
        if (share == null) {
            share = new LinkedHashMap<>();
            share.put("shareId", st.newId());
            share.put("createUser", owner.userId);
            share.put("shareUser", me.userId);
            share.put("hid", String.valueOf(owned(st, dids.get(0), owner.userId).getOrDefault("hid", "")));
            share.put("deviceIds", new ArrayList<String>());
            st.shares.add(share);
        }
        for (String did : dids) {
            if (!devices(share).contains(did)) {
                devices(share).add(did);
                grant(st, did, owner.userId, me.userId);
            }
        }
        notify(share);
        return ok(null);
    }

    /** handelType 1: the shares I made; 2: the shares made to me. */
    private static Object list(Store st, Map<String, String> p) {
        Store.User me = st.auth(p);
        String side = "2".equals(p.get("handelType")) ? "shareUser" : "createUser";
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> s : st.shares) {
            if (!s.get(side).equals(me.userId)) continue;
            Store.User c = st.users.get(s.get("createUser")), r = st.users.get(s.get("shareUser"));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("shareId", s.get("shareId"));
            m.put("createUser", c.userId);
            m.put("createUserRemarks", c.name);
            m.put("createUserEmail", c.email);
            m.put("createUserIcon", c.iconUrl);
            m.put("shareUser", r.userId);
            m.put("shareUserRemarks", r.name);
            m.put("shareUserEmail", r.email);
            m.put("shareUserIcon", r.iconUrl);
            m.put("hid", s.get("hid"));
            List<Object> nexus = new ArrayList<>();
            for (String did : devices(s)) {
                Map<String, Object> d = owned(st, did, c.userId);
                if (d == null || !holds(st, did, r.userId)) continue; // deleted by its owner, or by the recipient
                Map<String, Object> n = new LinkedHashMap<>();
                n.put("deviceId", did);
                n.put("role", 2);
                n.put("remarks", d.get("remarks"));
                nexus.add(n);
            }
            m.put("nexusUserDevices", nexus);
            data.add(m);
        }
        return ok(data);
    }

    /** The creator stops sharing one device with the recipient userId; a share left without devices ends. */
    private static Object deleteDevice(Store st, Map<String, String> p) {
        Map<String, Object> share = share(st, p.get("shareId"), st.auth(p), true);
        if (!share.get("shareUser").equals(p.get("userId")) || !devices(share).remove(p.get("deviceId"))) {
            throw new StubServer.Fail(0, "the device is not in this share");
        }
        revoke(st, p.get("deviceId"), (String) share.get("shareUser"));
        if (devices(share).isEmpty()) st.shares.remove(share);
        notify(share);
        return ok(null);
    }

    /** The creator or the recipient ends a share. */
    private static Object delete(Store st, Map<String, String> p) {
        Map<String, Object> share = share(st, p.get("id"), st.auth(p), false);
        st.shares.remove(share);
        for (String did : devices(share)) revoke(st, did, (String) share.get("shareUser"));
        notify(share);
        return ok(null);
    }

    private static Map<String, Object> share(Store st, String shareId, Store.User me, boolean creatorOnly) {
        for (Map<String, Object> s : st.shares) {
            if (s.get("shareId").equals(shareId) && (s.get("createUser").equals(me.userId)
                    || !creatorOnly && s.get("shareUser").equals(me.userId))) return s;
        }
        throw new StubServer.Fail(0, "no such share");
    }

    @SuppressWarnings("unchecked")
    private static List<String> devices(Map<String, Object> share) {
        return (List<String>) share.get("deviceIds");
    }

    /** Tells both sides: the creator's share list changed (g 1), the recipient's devices and shares changed (g 2). */
    private static void notify(Map<String, Object> share) {
        push((String) share.get("createUser"), "1");
        push((String) share.get("shareUser"), "2");
    }

    private static void push(String userId, String g) {
        server.publish("u/" + userId, Json.write(Map.of("a", "10003", "f", String.valueOf(System.currentTimeMillis()),
                "h", "0.0.1", "g", g)));
    }

    /** The owner's record of the device (Store.devices, DeviceRoutes' shape), null when userId does not own it. */
    private static Map<String, Object> owned(Store st, String did, String userId) {
        for (Map<String, Object> d : st.devices) {
            if (did.equals(d.get("deviceId")) && userId.equals(d.get("userId")) && userId.equals(d.get("owner"))) return d;
        }
        return null;
    }

    private static boolean holds(Store st, String did, String userId) {
        for (Map<String, Object> d : st.devices) if (did.equals(d.get("deviceId")) && userId.equals(d.get("userId"))) return true;
        return false;
    }

    /** The recipient lists the device in his current home, as shared (role 2). */
    private static void grant(Store st, String did, String owner, String userId) {
        Map<String, Object> d = new LinkedHashMap<>(owned(st, did, owner));
        d.put("userId", userId);
        d.put("role", 2);
        d.put("hid", "");
        for (Store.Home h : st.homesOf(userId)) if (h.status == 1) d.put("hid", h.hid);
        st.devices.add(d);
    }

    private static void revoke(Store st, String did, String userId) {
        st.devices.removeIf(d -> did.equals(d.get("deviceId")) && userId.equals(d.get("userId")) && !userId.equals(d.get("owner")));
    }
}

// Stand-in for the cloud server: scene endpoints (a home's scenes and each scene's device tasks).
package com.dradafen.usmart.stub;

import static com.dradafen.usmart.stub.StubServer.ok;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SceneRoutes {
    private SceneRoutes() {
    }

    static void register(StubServer s) {
        s.route("/user/get/scene.do", SceneRoutes::list)
         .route("/user/add/scene.do", SceneRoutes::add)
         .route("/user/update/scene.do", SceneRoutes::update)
         .route("/user/delete/scene.do", (st, p) -> {
             Map<String, Object> scene = sceneOf(st, p, "sceneId");
             st.scenes.remove(scene);
             st.sceneTasks.removeIf(t -> t.get("sceneId").equals(scene.get("sceneId")));
             return ok(null);
         })
         .route("/user/handel/scene/task.do", SceneRoutes::handleTask);
    }

    private static String need(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.trim().isEmpty()) throw new StubServer.Fail(0, name + " is missing");
        return v.trim();
    }

    /** The home hid of the user's own, else Fail. */
    private static String homeOf(Store st, Store.User u, String hid) {
        for (Store.Home h : st.homesOf(u.userId)) if (h.hid.equals(hid)) return hid;
        throw new StubServer.Fail(0, "no such home");
    }

    /** The user's scene named by the parameter, else Fail. */
    private static Map<String, Object> sceneOf(Store st, Map<String, String> p, String param) {
        Store.User u = st.auth(p);
        String id = need(p, param);
        for (Map<String, Object> sc : st.scenes) {
            if (sc.get("sceneId").equals(id) && sc.get("userId").equals(u.userId)) return sc;
        }
        throw new StubServer.Fail(0, "no such scene");
    }

    private static void refuseDuplicate(Store st, Object hid, String name, Map<String, Object> except) {
        for (Map<String, Object> sc : st.scenes) {
            if (sc != except && sc.get("hid").equals(hid) && sc.get("sceneName").equals(name)) {
                throw new StubServer.Fail(0, "scene name already exists");
            }
        }
    }

    private static int icon(String v) {
        int icon = Integer.parseInt(v == null ? "1" : v);
        if (icon < 0 || icon > 5) throw new StubServer.Fail(0, "sceneIcon must be 0..5");
        return icon;
    }

    private static Object list(Store st, Map<String, String> p) {
        String hid = homeOf(st, st.auth(p), need(p, "hid"));
        List<Object> lscene = new ArrayList<>();
        for (Map<String, Object> sc : st.scenes) {
            if (!sc.get("hid").equals(hid)) continue;
            Map<String, Object> m = new LinkedHashMap<>(sc);
            List<Object> tasks = new ArrayList<>();
            for (Map<String, Object> t : st.sceneTasks) {
                if (t.get("sceneId").equals(sc.get("sceneId"))) tasks.add(t);
            }
            m.put("list", tasks);
            lscene.add(m);
        }
        return ok(Map.of("lscene", lscene));
    }

    private static Object add(Store st, Map<String, String> p) {
        Store.User u = st.auth(p);
        String hid = homeOf(st, u, need(p, "id"));
        String name = need(p, "sceneName");
        refuseDuplicate(st, hid, name, null);
        Map<String, Object> sc = new LinkedHashMap<>();
        sc.put("sceneId", st.newId());
        sc.put("userId", u.userId);
        sc.put("sceneName", name);
        sc.put("status", 1);
        sc.put("sceneIcon", icon(p.get("sceneIcon")));
        sc.put("hid", hid);
        sc.put("createTime", System.currentTimeMillis());
        st.scenes.add(sc);
        return ok(sc.get("sceneId"));
    }

    private static Object update(Store st, Map<String, String> p) {
        Map<String, Object> sc = sceneOf(st, p, "id");
        String name = need(p, "sceneName");
        refuseDuplicate(st, sc.get("hid"), name, sc);
        sc.put("sceneName", name);
        sc.put("sceneIcon", icon(p.get("sceneIcon")));
        return ok(null);
    }

    private static Object handleTask(Store st, Map<String, String> p) {
        Map<String, Object> sc = sceneOf(st, p, "sceneId");
        String type = need(p, "handlType");
        if (type.equals("1")) {
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("stId", st.newId());
            t.put("sceneId", sc.get("sceneId"));
            t.put("cmd", need(p, "taksCmd"));
            t.put("cmdName", p.getOrDefault("cmdName", ""));
            t.put("did", need(p, "deviceId"));
            t.put("delayed", Integer.parseInt(p.getOrDefault("delayed", "0")));
            st.sceneTasks.add(t);
            return ok(t.get("stId"));
        }
        if (type.equals("3")) {
            String stId = need(p, "sceneTaskId");
            if (!st.sceneTasks.removeIf(t -> t.get("stId").equals(stId) && t.get("sceneId").equals(sc.get("sceneId")))) {
                throw new StubServer.Fail(0, "no such task");
            }
            return ok(null);
        }
        throw new StubServer.Fail(0, "unknown handlType " + type);
    }
}

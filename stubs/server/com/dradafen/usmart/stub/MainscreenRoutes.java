// Stand-in for the cloud server: the pushes it sends a signed-in app over MQTT (signed in elsewhere, a new app release, other notices).
package com.dradafen.usmart.stub;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class MainscreenRoutes {
    private static StubServer server;

    private MainscreenRoutes() {
    }

    static void register(StubServer s) {
        server = s;
    }

    /** Another phone signs in as the user: the user gets a new token and the old token's topic hears of it. */
    public static void signInElsewhere(Store.User u) {
        String old;
        synchronized (server.store) {
            old = u.token;
            u.token = UUID.randomUUID().toString().replace("-", "");
        }
        server.publish("u/" + old, message("10000", u.userId));
    }

    /** A release of the app with this version code, announced to the user. */
    public static void announceRelease(Store.User u, String packageName, int versionCode) {
        Map<String, Object> g = new LinkedHashMap<>();
        g.put("packageName", packageName);
        g.put("downloadUrl", "http://firmware.example:8080/app/usmart-" + versionCode + ".apk");
        g.put("remarks", "Release " + versionCode);
        g.put("version", String.valueOf(versionCode));
        g.put("packageSize", "1024");
        notice(u, "10001", Json.write(g));
    }

    /** A notice to the user's topic: a 10002 (a question answered), 10003 (shares changed; g 1 the lists, 2 the devices). */
    public static void notice(Store.User u, String a, String g) {
        server.publish("u/" + u.userId, message(a, g));
    }

    /** A push in the app's format: a = kind, f = time, h = 0.0.1 (g in plain text). */
    private static String message(String a, String g) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("a", a);
        m.put("f", String.valueOf(System.currentTimeMillis()));
        m.put("h", "0.0.1");
        m.put("g", g);
        return Json.write(m);
    }
}

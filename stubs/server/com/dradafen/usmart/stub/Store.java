// Stand-in for the cloud server: its in-memory data (users, mailed codes, homes, and room for later areas' records).
package com.dradafen.usmart.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {
    public static class User {
        public String userId, email, password, name, mobile, token, iconUrl = "", reqAddress = "";
    }

    public static class Home {
        public String hid, userId, homeName;
        public int status; // 1 = the user's current home, 9 = another

        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("hid", hid);
            m.put("userId", userId);
            m.put("homeName", homeName);
            m.put("status", status);
            return m;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();     // by userId
    public final Map<String, String> codes = new HashMap<>();         // "address/codeType" -> last mailed code
    public final List<Home> homes = new ArrayList<>();
    // Records of later areas, shaped by them.
    public final List<Map<String, Object>> devices = new ArrayList<>();
    public final List<Map<String, Object>> rooms = new ArrayList<>();
    public final List<Map<String, Object>> scenes = new ArrayList<>();
    public final List<Map<String, Object>> sceneTasks = new ArrayList<>();
    public final List<Map<String, Object>> shares = new ArrayList<>();
    public final List<Map<String, Object>> questions = new ArrayList<>();
    private int lastId = 1000;
    /** The newest device firmware the server offers, by product id. */
    public final Map<Integer, String> firmware = new HashMap<>(Map.of(2, "V001.002", 3, "V001.002", 4, "V001.002"));

    public synchronized String newId() {
        return String.valueOf(++lastId);
    }

    public synchronized User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email == null ? "" : email.trim())) return u;
        }
        return null;
    }

    /** The user whose token the request carries; resultCode 10003 when there is none. */
    public synchronized User auth(Map<String, String> params) {
        String token = params.get("token");
        for (User u : users.values()) {
            if (u.token != null && u.token.equals(token)) return u;
        }
        throw new StubServer.Fail(10003, "token invalid");
    }

    public synchronized List<Home> homesOf(String userId) {
        List<Home> l = new ArrayList<>();
        for (Home h : homes) if (h.userId.equals(userId)) l.add(h);
        return Collections.unmodifiableList(l);
    }

    public synchronized String lastCode(String address, int codeType) {
        return codes.get(address + "/" + codeType);
    }
}

// Stand-in for the cloud server: account and home endpoints (login, sign-up, codes, password reset, homes, sign-out).
package com.dradafen.usmart.stub;

import static com.dradafen.usmart.stub.StubServer.ok;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class AccountRoutes {
    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountRoutes() {
    }

    static void register(StubServer s) {
        s.route("/user/login.do", AccountRoutes::login)
         .route("/check/rgister/email.do", (st, p) -> ok(st.byEmail(need(p, "email")) != null))
         .route("/user/get/checkCode.do", AccountRoutes::mailCode)
         .route("/user/rgister.do", AccountRoutes::register)
         .route("/user/update/password.do", AccountRoutes::updatePassword)
         .route("/user/get/home/list.do", AccountRoutes::homeList)
         .route("/user/handel/home.do", AccountRoutes::handleHome)
         .route("/auth/user/out/login.do", (st, p) -> {
             st.auth(p).token = null;
             return ok(null);
         });
    }

    private static String need(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.trim().isEmpty()) throw new StubServer.Fail(0, name + " is missing");
        return v.trim();
    }

    private static Object login(Store st, Map<String, String> p) {
        Store.User u = st.byEmail(need(p, "email"));
        if (u == null || !u.password.equals(p.get("password"))) {
            throw new StubServer.Fail(0, "wrong e-mail or password");
        }
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.reqAddress = p.getOrDefault("reqAddress", "");
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("userId", u.userId);
        info.put("email", u.email);
        info.put("name", u.name);
        info.put("userName", u.name);
        info.put("mobile", u.mobile);
        info.put("password", u.password);
        info.put("iconUrl", u.iconUrl);
        info.put("address", u.reqAddress);
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("token", u.token);
        login.put("reqAddress", u.reqAddress);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userInfo", info);
        data.put("userLogin", login);
        return ok(data);
    }

    private static Object mailCode(Store st, Map<String, String> p) {
        String address = need(p, "address"), type = need(p, "codeType");
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        st.codes.put(address + "/" + type, code);
        StubServer.log("mail to " + address + ": verification code " + code + " (codeType " + type + ")");
        return ok(null);
    }

    private static void checkCode(Store st, String address, int type, String code) {
        if (code == null || !code.equals(st.lastCode(address, type))) {
            throw new StubServer.Fail(0, "verification code is wrong");
        }
        st.codes.remove(address + "/" + type);
    }

    private static Object register(Store st, Map<String, String> p) {
        String email = need(p, "email");
        if (st.byEmail(email) != null) throw new StubServer.Fail(0, "e-mail is already registered");
        checkCode(st, email, 1, p.get("checkCode"));
        Store.User u = new Store.User();
        u.userId = st.newId();
        u.email = email;
        u.password = need(p, "password");
        u.name = p.getOrDefault("userName", "");
        u.mobile = p.getOrDefault("mobile", "");
        st.users.put(u.userId, u);
        return ok(null);
    }

    private static Object updatePassword(Store st, Map<String, String> p) {
        String email = need(p, "emailAddress");
        Store.User u = st.byEmail(email);
        if (u == null) throw new StubServer.Fail(0, "e-mail is not registered");
        checkCode(st, email, 2, p.get("checkCode"));
        u.password = need(p, "password");
        u.token = null;
        return ok(null);
    }

    private static Object homeList(Store st, Map<String, String> p) {
        List<Object> data = new ArrayList<>();
        for (Store.Home h : st.homesOf(st.auth(p).userId)) data.add(h.toMap());
        return ok(data);
    }

    private static Object handleHome(Store st, Map<String, String> p) {
        Store.User u = st.auth(p);
        List<Store.Home> mine = st.homesOf(u.userId);
        String type = need(p, "handleType");
        if (type.equals("1")) {
            Store.Home h = new Store.Home();
            h.homeName = need(p, "homeName");
            refuseDuplicate(mine, h.homeName, null);
            h.hid = st.newId();
            h.userId = u.userId;
            h.status = mine.isEmpty() ? 1 : 9;
            st.homes.add(h);
            if (mine.isEmpty()) DeviceRoutes.giveStandIns(st, u.userId, h.hid);
            return ok(null);
        }
        Store.Home h = null;
        for (Store.Home x : mine) if (x.hid.equals(p.get("hid"))) h = x;
        if (h == null) throw new StubServer.Fail(0, "no such home");
        if (type.equals("2")) {
            String name = p.get("homeName");
            if (name != null && !name.trim().isEmpty() && !name.equals(h.homeName)) {
                refuseDuplicate(mine, name.trim(), h);
                h.homeName = name.trim();
            }
            if ("1".equals(p.get("status"))) {
                for (Store.Home x : mine) x.status = 9;
                h.status = 1;
            }
        } else if (type.equals("3")) {
            st.homes.remove(h);
            if (h.status == 1 && mine.size() > 1) st.homesOf(u.userId).get(0).status = 1;
        } else {
            throw new StubServer.Fail(0, "unknown handleType " + type);
        }
        return ok(null);
    }

    private static void refuseDuplicate(List<Store.Home> mine, String name, Store.Home except) {
        for (Store.Home x : mine) {
            if (x != except && x.homeName.equals(name)) throw new StubServer.Fail(0, "home name already exists");
        }
    }
}

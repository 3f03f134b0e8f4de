/*
 * Builds the JSON command strings that the app sends to devices. Every builder fills the same
 * outer envelope with keys "a" to "i". "c" comes from SocketManager.getInstance().user_id and "f"
 * is the current time in milliseconds. A command-specific inner object, or text supplied by the
 * caller, goes under "g". Where "h" is "1.0.0", "g" holds the result of Encryption.enc called with
 * "666" plus that same timestamp; where "h" is "0.0.1", "g" holds the plain JSON text. The four
 * static builders need no instance; the rest are reached through getInstance(). Every builder
 * returns the empty string if a JSONException occurs.
 */
package com.dradafen.usmart.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConvertUtil {

    /**
     * Holds the single instance, created lazily; because it is public and static, other code can
     * read or overwrite it directly.
     */
    public static ConvertUtil mConvertor = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ConvertUtil getInstance() {
        if (mConvertor == null) {
            mConvertor = new ConvertUtil();
        }
        return mConvertor;
    }

    private ConvertUtil() {
    }

    private Object readResolve() {
        return getInstance();
    }

    /**
     * Builds a cmd 19 message carrying mac, manufacturer and productId. It is addressed with "d"
     * fixed to "20,10000", uses message id 0 and sends the payload unencrypted.
     */
    public static String convertUDPCmd(String mac, String manufacturer, String productId) {
        String sendStr = "";
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        JSONObject jo1 = new JSONObject();
        try {
            jo.put("a", "20000");// 协议号
            jo.put("b", 0);// 请求的消息ID（序列号）
            // user_id is read at call time, so a change of user shows up in the next command
            // built.
            jo.put("c", "10," + SocketManager.getInstance().user_id);
            jo.put("d", "20,10000");
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "0.0.1");
            jo.put("i", "0");
            jo1.put("cmd", 19);
            jo1.put("manufacturer", manufacturer);
            jo1.put("productId", productId);
            jo1.put("mac", mac);
            // Concatenating with "" stores the inner object's JSON text under "g", not a nested
            // object, so the outer JSON carries it as an escaped string value.
            jo.put("g", "" + jo1);

            sendStr = jo.toString();
        } catch (JSONException e) {
            // Only JSONException is caught; after the trace is printed, the method returns the
            // initial "", so callers must treat an empty result as failure.
            e.printStackTrace();
        }
        return sendStr;
    }


    /**
     * 遥控场景
     *
     * @param deviceId
     * @param g
     * @return
     */
    public static String convertSceneSocketCmd(String deviceId, String g) {

        // Forwards a caller-built payload; only the envelope is created here, and g is encrypted
        // exactly as given.
        String sendStr = "";
        // The clock is read once so that "f" and the "666"+f argument to Encryption.enc carry the
        // identical value; two separate reads could differ.
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        try {
            jo.put("a", "20000");// 协议号
            // The device id doubles as the message id, for example "123" gives b = 123. A
            // non-numeric deviceId throws NumberFormatException out of the method, since only
            // JSONException is caught.
            jo.put("b", Integer.parseInt(deviceId));// 请求的消息ID（序列号）
            jo.put("c", "10," + SocketManager.getInstance().user_id);
            jo.put("d", "20," + deviceId);
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "1.0.0");
            jo.put("i", "0");
            // Example: if f were 5, the first argument would be the string "6665".
            jo.put("g", Encryption.enc("666" + f, g));

            sendStr = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendStr;

    }

    /**
     * 同步场景状态
     */
    public static String convertSceneLightCmd(String deviceId, String g) {

        // Same envelope as convertSceneSocketCmd, but with "h" "0.0.1"; the caller's g is stored
        // unchanged, without encryption.
        String sendStr = "";
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        try {
            jo.put("a", "20000");// 协议号
            jo.put("b", Integer.parseInt(deviceId));// 请求的消息ID（序列号）
            jo.put("c", "10," + SocketManager.getInstance().user_id);
            jo.put("d", "20," + deviceId);
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "0.0.1");
            jo.put("i", "0");
            jo.put("g", g);

            sendStr = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendStr;

    }

    /**
     * Same message as the convertUDPCmd above, except that "d" addresses deviceId instead of the
     * fixed 10000.
     */
    public static String convertUDPCmd(String mac, String manufacturer, String productId,
                                        String deviceId) {
        String sendStr = "";
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        JSONObject jo1 = new JSONObject();
        try {
            jo.put("a", "20000");// 协议号
            jo.put("b", 0);// 请求的消息ID（序列号）
            jo.put("c", "10," + SocketManager.getInstance().user_id);
            jo.put("d", "20," + deviceId);
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "0.0.1");
            jo.put("i", "0");
            jo1.put("cmd", 19);
            jo1.put("manufacturer", manufacturer);
            jo1.put("productId", productId);
            jo1.put("mac", mac);
            jo.put("g", "" + jo1);

            sendStr = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendStr;
    }


    /**
     * Builds a cmd 17 message with usePriority 0, a fixed apModePwd and a "routers" array holding
     * exactly one entry: the given ssid and pwd with priority 1. It is addressed to 10000 like the
     * first convertUDPCmd.
     */
    public String convertSetSsidCmd(String ssid, String pwd) {
        String sendStr = "";
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        JSONObject jo1 = new JSONObject();
        JSONObject jo2 = new JSONObject();
        JSONArray ja = new JSONArray();
        try {
            jo.put("a", "20000");// 协议号
            jo.put("b", 0);// 请求的消息ID（序列号）
            jo.put("c", "10," + SocketManager.getInstance().user_id);
            jo.put("d", "20,10000");
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "0.0.1");
            jo.put("i", "0");
            jo1.put("cmd", 17);
            jo1.put("usePriority", 0);
            jo1.put("apModePwd", "123456789");
            jo2.put("ssid", ssid);
            jo2.put("pwd", pwd);
            jo2.put("priority", 1);

            // The single router object is wrapped in an array because "routers" is a list on the
            // wire, even though only one entry is ever added here.
            ja.put(jo2);
            jo1.put("routers", ja);

            // Stored as text, so "g" is a JSON string value rather than a nested object.
            jo.put("g", jo1.toString());

            sendStr = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendStr;
    }

    public String convertHeartCmd() {
        // The inner object carries only cmd 20 and no other fields; it is addressed to 10000 and
        // is not encrypted.
        String sendStr = "";
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        JSONObject jo1 = new JSONObject();
        try {
            jo.put("a", "20000");// 协议号
            jo.put("b", 0);// 请求的消息ID（序列号）
            jo.put("c", "10," + SocketManager.getInstance().user_id);
            jo.put("d", "20,10000");
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "0.0.1");
            jo.put("i", "0");
            jo1.put("cmd", 20);

            jo.put("g", jo1.toString());

            sendStr = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendStr;
    }

    /**
     * 定时接口-查询
     *
     * @param deviceId
     * @return
     */
    public String convertScheduleCmd(String deviceId) {
        // The query for cmd 105 carries no parameters besides cmd, and the inner JSON is encrypted
        // before it is placed under "g".
        String sendCmd = "";
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        JSONObject jo1 = new JSONObject();
        try {
            jo.put("a", "20000");// 协议号
            jo.put("b", 0);// 请求的消息ID（序列号）
            jo.put("c", "10," + SocketManager.getInstance().user_id);
            jo.put("d", "20," + deviceId);
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "1.0.0");
            jo.put("i", "0");

            jo1.put("cmd", 105);

            String g = Encryption.enc("666" + f, jo1.toString());
            jo.put("g", g);

            sendCmd = jo.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return sendCmd;
    }

    /***
     * <p>
     * Description:定时接口返回指令
     * </p>
     *
     * @return
     */
    public String convertGetScheduleCmd(String deviceId, int page) {

        // page is written twice, as the envelope's message id and inside the payload. For example,
        // page 2 gives b = 2 and {"cmd":106,"page":2} before encryption.
        String sendCmd = "";
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        JSONObject jo1 = new JSONObject();
        try {
            jo.put("a", "20000");// 协议号
            jo.put("b", page);// 请求的消息ID（序列号）
            jo.put("c", "10," + SocketManager.getInstance().user_id);
            jo.put("d", "20," + deviceId);
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "1.0.0");
            jo.put("i", "0");

            jo1.put("cmd", 106);
            jo1.put("page", page);
            String g = Encryption.enc("666" + f, jo1.toString());
            jo.put("g", g);

            sendCmd = jo.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return sendCmd;
    }

    /**
     * 设备绑定接口
     *
     * @return
     */
    public String convertBindIdCmd(String deviceId) {

        // Builds cmd 21 for deviceId with no other payload fields, unencrypted; jo1 + "" yields
        // the same text as jo1.toString().
        String sendCmd = "";
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        JSONObject jo1 = new JSONObject();
        try {
            jo.put("a", "20000");// 协议号
            jo.put("b", 0);// 请求的消息ID（序列号）
            jo.put("c", "10," + SocketManager.getInstance().user_id);
            jo.put("d", "20," + deviceId);
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "0.0.1");
            jo.put("i", "0");
            jo1.put("cmd", 21);
            jo.put("g", jo1 + "");
            sendCmd = jo.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return sendCmd;
    }

    /**
     * 查询socket状态
     */
    public String converSocketStatusCmd(String deviceId) {

        // Encrypted cmd 101 query with "h" "1.0.0". converLedStatusCmd sends the same cmd 101 but
        // as plain text with "h" "0.0.1", so these two builders differ only in encryption and
        // version.
        String sendCmd = "";
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        JSONObject jo1 = new JSONObject();
        try {
            jo.put("a", "20000");// 协议号
            jo.put("b", 0);// 请求的消息ID（序列号）
            jo.put("c", "10," + SocketManager.getInstance().user_id);
            jo.put("d", "20," + deviceId);
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "1.0.0");
            jo.put("i", "0");
            jo1.put("cmd", 101);
            String g = Encryption.enc("666" + f, jo1.toString());

            jo.put("g", g);

            sendCmd = jo.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendCmd;
    }

    /**
     * 查询灯状态
     */
    public String converLedStatusCmd(String deviceId) {

        // Same cmd 101 payload as converSocketStatusCmd, sent as plain JSON text under "g".
        String sendCmd = "";
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        JSONObject jo1 = new JSONObject();
        try {
            jo.put("a", "20000");// 协议号
            jo.put("b", 0);// 请求的消息ID（序列号）
            jo.put("c", "10," + SocketManager.getInstance().user_id);
            jo.put("d", "20," + deviceId);
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "0.0.1");
            jo.put("i", "0");

            jo1.put("cmd", 101);

            jo.put("g", jo1.toString());

            sendCmd = jo.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendCmd;
    }

    /**
     * 自动升级接口
     */
    public String convertUpdateCmd(String deviceId, String version,
                                   String downloadUrl) {
        String sendCmd = "";
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        JSONObject jo1 = new JSONObject();
        try {
            // These update builders use "20004" in "a", unlike the "20000" used by every other
            // builder here.
            jo.put("a", "20004");// 协议号
            jo.put("b", 0);// 请求的消息ID（序列号）
            jo.put("c", "10," + SocketManager.getInstance().user_id);
            jo.put("d", "20," + deviceId);
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "1.0.0");
            jo.put("i", "0");

            // upgradeNow is always 1, and version and downloadUrl are copied as given, with no
            // check.
            jo1.put("cmd", 6);
            jo1.put("downloadUrl", downloadUrl);
            jo1.put("upgradeNow", 1);
            jo1.put("version", version);

            String g = Encryption.enc("666" + f, jo1.toString());

            jo.put("g", g);

            sendCmd = jo.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendCmd;
    }

    /**
     * 普通升级方式
     */
    public String convertNormalUpdateCmd(String deviceId, String version,
                                         String url) {
        // Produces the same message as convertUpdateCmd, with url in the role of downloadUrl; only
        // the timestamp f differs between two calls.
        String sendCmd = "";
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        JSONObject jo1 = new JSONObject();
        try {
            jo.put("a", "20004");// 协议号
            jo.put("b", 0);// 请求的消息ID（序列号）
            jo.put("c", "10," + SocketManager.getInstance().user_id);
            jo.put("d", "20," + deviceId);
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "1.0.0");
            jo.put("i", "0");

            jo1.put("cmd", 6);
            jo1.put("downloadUrl", url);
            jo1.put("upgradeNow", 1);
            jo1.put("version", version);

            // Encrypted like convertUpdateCmd, as h "1.0.0" announces.
            jo.put("g", Encryption.enc("666" + f, jo1.toString()));
            sendCmd = jo.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendCmd;
    }

    /**
     * 控制socket
     */
    public String convertSocketPowerCmd(int msgId, boolean power) {
        // msgId fills both "b" and the device part of "d". For example, msgId 42 gives b = 42 and
        // d = "20,42".
        String cmd = "";
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        JSONObject jo1 = new JSONObject();
        try {
            jo.put("a", "20000");// 协议号
            jo.put("b", msgId);// 请求的消息ID（序列号）
            jo.put("c", "10," + SocketManager.getInstance().user_id);//用户id
            jo.put("d", "20," + msgId);// 设备ID
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "1.0.0");
            jo.put("i", "0");
            jo1.put("cmd", 100);
            // The boolean maps to switch 1 for true and 0 for false; the payload is then
            // encrypted.
            if (power) {
                jo1.put("switch", 1);
            } else {
                jo1.put("switch", 0);
            }

            String g = Encryption.enc("666" + f, jo1.toString());
            jo.put("g", g);
            cmd = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cmd;
    }

    /**
     * 控制灯的开关
     */

    public String convertLedPowerCmd(int msgId, boolean power) {
        // Same cmd 100 switch payload and msgId addressing as convertSocketPowerCmd, but sent
        // unencrypted with "h" "0.0.1".
        String cmd = "";
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        JSONObject jo1 = new JSONObject();
        try {
            jo.put("a", "20000");// 协议号
            jo.put("b", msgId);// 请求的消息ID（序列号）
            jo.put("c", "10," + SocketManager.getInstance().user_id);
            jo.put("d", "20," + msgId);
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "0.0.1");
            jo.put("i", "0");
            jo1.put("cmd", 100);
            if (power) {
                jo1.put("switch", 1);
            } else {
                jo1.put("switch", 0);
            }
            jo.put("g", jo1.toString());
            cmd = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cmd;
    }

    /**
     * 控制灯
     */
    public String convertLedCmd(String deviceId, int S, int Hue, double Sat,
                                double Bri, int M) {
        // "b" is fixed at 1. S, Hue, Sat, Bri and M are copied as given, with no range check; Sat
        // and Bri are doubles, so they keep any fractional part.
        String sendCmd = "";
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        JSONObject jo1 = new JSONObject();
        try {
            jo.put("a", "20000");// 协议号
            jo.put("b", 1);// 请求的消息ID（序列号）
            jo.put("c", "10," + SocketManager.getInstance().user_id);
            jo.put("d", "20," + deviceId);// 设备ID
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "0.0.1");
            jo.put("i", "0");
            jo1.put("cmd", 102);
            jo1.put("S", S);
            jo1.put("Hue", Hue);
            jo1.put("Sat", Sat);
            jo1.put("Bri", Bri);
            jo1.put("M", M);

            jo.put("g", jo1.toString());

            sendCmd = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendCmd;
    }

    /**
     * 控制灯开关
     */
    public String convertLedPowerCmd(String deviceId, int Switch) {
        // Unlike the boolean overload, any int passes straight into "switch", so values other than
        // 0 and 1 reach the device unchanged.
        String sendCmd = "";
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        JSONObject jo1 = new JSONObject();
        try {
            jo.put("a", "20000");// 协议号
            jo.put("b", 1);// 请求的消息ID（序列号）
            jo.put("c", "10," + SocketManager.getInstance().user_id);
            jo.put("d", "20," + deviceId);// 设备ID
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "0.0.1");
            jo.put("i", "0");
            jo1.put("cmd", 100);
            jo1.put("switch", Switch);

            jo.put("g", jo1.toString());

            sendCmd = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendCmd;
    }

    /**
     * 控制灯闪烁频率
     */
    public String convertLedSpeedCmd(String deviceId, int speed) {
        // Sends cmd 103 with a speed value, unencrypted. transDeleteScheduleCmd also uses cmd 103,
        // but it is encrypted and carries "sn" instead.
        String sendCmd = "";
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        JSONObject jo1 = new JSONObject();
        try {
            jo.put("a", "20000");// 协议号
            jo.put("b", 1);// 请求的消息ID（序列号）
            jo.put("c", "10," + SocketManager.getInstance().user_id);
            jo.put("d", "20," + deviceId);// 设备ID
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "0.0.1");
            jo.put("i", "0");
            jo1.put("cmd", 103);
            jo1.put("speed", speed);
            jo.put("g", jo1.toString());
            sendCmd = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendCmd;
    }


    /**
     * Builds an encrypted cmd 103 carrying the entry number sn. Like convertSceneSocketCmd, it
     * parses deviceId into "b", so a non-numeric id throws NumberFormatException.
     */
    public String transDeleteScheduleCmd(String deviceId, int sn) {
        String sendStr = "";
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        JSONObject jo1 = new JSONObject();
        try {
            jo.put("a", "20000");// 协议号
            jo.put("b", Integer.parseInt(deviceId));// 请求的消息ID（序列号）
            jo.put("c", "10," + SocketManager.getInstance().user_id);
            jo.put("d", "20," + deviceId);
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "1.0.0");
            jo.put("i", "0");
            jo1.put("cmd", 103);
            jo1.put("sn", sn);
            String g = Encryption.enc("666" + f, jo1.toString());

            jo.put("g", g);
            sendStr = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendStr;
    }

    /**
     * 定时设置指令
     */
    public String transTimerEnableCmd(String deviceId, int enable, long time, int sn, int mode, int week, int hour, int minute, int svSwitch, int countSec) {
        // Builds an encrypted cmd 104 that carries sn together with the timer fields;
        // transTimerCmd builds cmd 102 with the same fields but without sn.
        String sendStr = "";
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        JSONObject jo1 = new JSONObject();
        try {
            jo.put("a", "20000");// 协议号
            jo.put("b", 0);// 请求的消息ID（序列号）
            jo.put("c", "10," + SocketManager.getInstance().user_id);
            jo.put("d", "20," + deviceId);
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "1.0.0");
            jo.put("i", "0");
            jo1.put("cmd", 104);
            jo1.put("enable", enable);
            jo1.put("time", time);
            jo1.put("sn", sn);
            jo1.put("mode", mode);
            jo1.put("name", "3");
            jo1.put("countSec", countSec);
            jo1.put("week", week);
            jo1.put("hour", hour);
            jo1.put("minute", minute);
            // "second" is always sent as 0, so only hour and minute set the time of day.
            jo1.put("second", 0);
            jo1.put("switch", svSwitch);
            // JSONObject.put replaces an existing key, so this value, not "3", is the "name" that
            // is sent.
            jo1.put("name", "ulexa");

            // Derived from time and countSec. For example, time 1000 and countSec 5 give cntTime
            // 1000 + 5 * 60 = 1300.
            jo1.put("cntTime", time + countSec * 60);
            String g = Encryption.enc("666" + f, jo1.toString());

            jo.put("g", g);
            sendStr = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendStr;
    }

    public String transTimerCmd(String deviceId, int enable, long time, int mode, int week, int hour, int minute, int switchs, int countSec) {
        // Same timer payload as transTimerEnableCmd but with cmd 102 and no "sn" field; "name" is
        // set only once here.
        String sendStr = "";
        long f = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        JSONObject jo1 = new JSONObject();
        try {
            jo.put("a", "20000");// 协议号
            jo.put("b", 0);// 请求的消息ID（序列号）
            jo.put("c", "10," + SocketManager.getInstance().user_id);
            jo.put("d", "20," + deviceId);
            jo.put("e", 1);
            jo.put("f", f);
            jo.put("h", "1.0.0");
            jo.put("i", "0");
            jo1.put("cmd", 102);
            jo1.put("enable", enable);
            jo1.put("time", time);
            jo1.put("mode", mode);
            jo1.put("week", week);
            jo1.put("hour", hour);
            jo1.put("minute", minute);
            jo1.put("second", 0);
            jo1.put("switch", switchs);
            jo1.put("name", "ulexa");
            jo1.put("countSec", countSec);
            // Computed the same way as in transTimerEnableCmd, from time plus countSec multiplied
            // by 60.
            jo1.put("cntTime", time + countSec * 60);
            String g = Encryption.enc("666" + f, jo1.toString());

            jo.put("g", g);
            sendStr = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendStr;
    }


}

/*
 * Keeps one app-wide MQTT link to the broker and a map of per-device socket objects, and turns
 * incoming broker messages into updates of the shared `Devices` list plus string-tagged events for
 * a single `MQTTEventListener`. `initSocket` fills `sMap` from `Devices`, and `initRemoteConnect`
 * starts a background loop that tries to connect every 2 seconds while the flags allow it. A
 * successful connect subscribes to the user's topics and sends a status query to every device.
 * Arriving messages go through `MqttCallBack` to `parseRecData` on a fresh thread.
 * `sendRemoteData` publishes commands, and `stopMqtt` ends the loop, unsubscribes and disconnects;
 * the boolean fields `remoteSuccess`, `connecting`, `subcribed`, `signouted` and `stopByUser`
 * coordinate these threads.
 */
package com.dradafen.usmart.util;

import android.content.Context;
import android.util.Log;

import com.dradafen.usmart.R;
import com.dradafen.usmart.activity.LedStripLightRemoteActivity;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.MySocket;
import com.dradafen.usmart.bean.WlanInfo;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

public class SocketManager {

    /**
     * The single shared instance; getInstance creates it on first use and returns it on every
     * later call.
     */
    private static SocketManager socketManager;
    /**
     * Created only in initRemoteConnect, so before that call getCurrentSSID cannot refresh and
     * returns the cached SSID.
     */
    private WifiAdmin mWifiAdmin;
    /**
     * While true, the polling loop skips connection attempts, so a connect is never started during
     * pairing.
     */
    public boolean pairing = false;
    /**
     * Blocks reconnection in the polling loop. stopMqtt, a failed unsubscribe and the
     * forced-offline message set it; only initRemoteConnect clears it.
     */
    private boolean stopByUser = false;
    /**
     * Static so it can be set before the instance exists. A non-empty token adds the topic "u/" +
     * token, and a message on that topic is handled as a forced sign-out.
     */
    public static String token;
    /**
     * Used in the topic "u/" + user_id and as the payload of the last-will message; the connect
     * code calls getBytes on it, so it must be set before the loop connects.
     */
    public static String user_id;
    private OrderListener orderListener;
    private Context mContext;
    /**
     * Keyed by deviceID and filled by initSocket. parseRecData writes firmware versions and power
     * readings only for ids found here, and checkConnect treats an absent id as not connected.
     */
    public HashMap<String, MySocket> sMap = new HashMap<String, MySocket>();
    public MQTTEventListener mqttEventListener;
    MQTTEventOutListener outListener;
    private String version;
    private String remarks;
    public String downloadUrl;
    /**
     * Holds the last app version number parsed from an upgrade message. It keeps its old value
     * when that message has an empty version.
     */
    public int v = 0;
    private int code;
    private String packageName;
    /**
     * Never assigned inside this class, so it stays 0 unless set from outside. In that case any
     * upgrade message with a positive version is treated as newer.
     */
    public int appVersion;
    public int hardDeviceversionCode;
    private String hardDeviceDownloadUrl;
    /**
     * True from a successful connect until the connect fails, the connection is lost, or a
     * subscribe or unsubscribe error occurs. The polling loop reconnects only while it is false.
     */
    private boolean remoteSuccess = false;
    private String currentSSID = "";
    /**
     * Created lazily by the polling loop and reused across reconnects. It is set back to null only
     * after a subscribe error, so the next attempt builds a fresh client.
     */
    private MqttAndroidClient mqttClient;
    /**
     * Makes subscription happen once per connection; it is reset when the connect fails, when the
     * connection is lost and after a subscribe error.
     */
    private boolean subcribed = false;
    private boolean signouted = false;
    /**
     * True only after every subscribe call in subScribe returned without an exception; unSubCribe
     * skips unsubscribing while it is false.
     */
    private boolean subcribeSuccess = false;

    /**
     * Refreshes from the Wi-Fi helper when one exists; otherwise returns the value cached by the
     * polling loop, which is an empty string until the first refresh.
     */
    public String getCurrentSSID() {
        if (mWifiAdmin != null) {
            currentSSID = mWifiAdmin.getWifiConnectedSsid();
        }
        return currentSSID;
    }

    public void setSignouted(boolean signouted) {
        this.signouted = signouted;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public int getV() {
        return v;
    }

    public void setV(int v) {
        this.v = v;
    }


    public boolean isRemoteSuccess() {
        return remoteSuccess;
    }

    /**
     * Lazily builds the singleton on first call; every later call returns that same object.
     */
    public static SocketManager getInstance() {
        if (socketManager == null) {
            socketManager = new SocketManager();
        }
        return socketManager;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        SocketManager.token = token;
    }

    public boolean isPairing() {
        return pairing;
    }

    public void setPairing(boolean pairing) {
        this.pairing = pairing;
    }

    /**
     * Passed to each connect call, so exactly one of its two methods ends each attempt. Both clear
     * connecting, which lets the polling loop start another attempt.
     */
    private IMqttActionListener iMqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken arg0) {

            Log.i("mqtt", "295 iMqttActionListenerMQTT连接成功");

            // Marks the link as up first, so the polling loop stops trying to connect even if the
            // steps below return early.
            remoteSuccess = true;
            connecting = false;

            // A repeated success on a connection that is already subscribed skips subscribing and
            // only re-sends the status queries.
            if (subcribed == false) {
                //没有订阅，订阅
                subcribed = true;
                // Sign-out may happen while a connect is in flight. In that case the new
                // connection is torn down instead of being announced and subscribed.
                if (signouted) {
                    //是否已经退出了，退出了就不连接了
                    Log.i("mqtt", "已退出登录，不订阅了");
                    stopMqtt();
                    return;
                }
                if (mqttEventListener != null) {
                    mqttEventListener.onMQTTNotify("MQTT_CONNECTED", "", "");
                }
                Log.i("mqtt", "尚未订阅，订阅");
                subScribe();

            } else {
                Log.i("mqtt", "已订阅，就不订阅了");
            }
            // Sends a status query to every known device, so the UI receives fresh state after
            // each (re)connect.
            checkStatus();
        }

        @Override
        public void onFailure(IMqttToken arg0, Throwable arg1) {
            // Clearing all three flags makes the polling loop retry on its next 2-second tick, and
            // the next success subscribes again.
            remoteSuccess = false;
            connecting = false;
            subcribed = false;
            if (mqttEventListener != null) {
                mqttEventListener.onMQTTNotify("MQTT_DISCONNECTED", "", "");
            }
            Log.i("mqtt", "301 iMqttActionListenerMQTT连接失败" + "throwable = " + arg1.toString());
        }
    };


    /**
     * 停止连接MQTT
     */
    public void stopMqtt() {
        // Clearing ThreadRunning ends the polling loop after its current sleep, and stopByUser
        // also keeps any still-running iteration from reconnecting.
        ThreadRunning = false;
        stopByUser = true;
        // Unsubscribe and disconnect run on a separate thread, so the caller does not wait for
        // them. Any exception they throw is only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mqttClient != null) {
                        Log.i("mqtt", "退出登录 取消订阅");
                        // Runs before disconnect because unsubscribe needs a live client;
                        // unSubCribe itself does nothing when the subscriptions never completed.
                        unSubCribe();
                        if (mqttClient != null) {
                            mqttClient.disconnect();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 处理推送过来的数据
     *
     * @param data
     */
    private void parseRecData(String data) {
        // Payloads shorter than 10 characters are ignored. Every parse error below, such as a
        // missing key or a non-number, lands in the catch at the end and drops the rest of that
        // one message.
        if (data.length() >= 10 && data != null) {
            try {
                // getString throws when "a", "f" or "h" is missing, so such a message is dropped
                // before any branch runs.
                JSONObject jo = new JSONObject(data);
                String a = jo.getString("a");
                String f = jo.getString("f");
                String h = jo.getString("h");

                // The "h" value selects the payload form: "0.0.1" uses "g" as plain text, "1.0.0"
                // runs it through Encryption.dec first, and any other value is ignored. Both
                // branches then dispatch on "a" in almost the same way.
                if (h.equals("0.0.1")) {
                    String g = jo.getString("g");
                    // The check needs g to parse as JSON; a non-JSON g throws here and drops the
                    // message. Example: a = "20000" with g = {"cmd":101,"code":0} goes on as
                    // "20002". An absent code reads as 0 through optInt, so it is rerouted too.
                    if (a.equals("20000") && new JSONObject(g).optInt("cmd") == 101 && new JSONObject(g).optInt("code") == 0) {
                        a = "20002";// a status reply carries the same state as a status push: store it the same way
                    }
                    // The raw g string goes to orderListener when one is set; otherwise the
                    // message has no effect.
                    if (a.equals("30501")) {
                        if (orderListener != null) orderListener.onShow(g);
                    } else if (a.equals("20001")) {
                        // Takes the second comma-separated part of "c" as the device id, e.g.
                        // "20,abc" gives "abc". A "c" with no comma throws and the message is
                        // dropped.
                        String c = jo.getString("c");
                        String deviceId = c.split(",")[1];
                        Log.i("mqtt", "将状态改1");
                        // Stores status 1 here and status 9 in the "20009" branch below.
                        // checkConnect and checkConnectStatus count a device as remotely reachable
                        // only at status 1.
                        Devices.getInstance().setConnectStatus(deviceId, 1);
                        if (mqttEventListener != null) {
                            mqttEventListener.onMQTTNotify("DEVICE_STATUS", data, deviceId);
                        }
                    } else if (a.equals("20009")) {
                        String c = jo.getString("c");
                        String deviceId = c.split(",")[1];
                        Log.i("mqtt", "将状态改9");
                        Devices.getInstance().setConnectStatus(deviceId, 9);
                        if (mqttEventListener != null) {
                            mqttEventListener.onMQTTNotify("DEVICE_STATUS", data, deviceId);
                        }
                    } else if (a.equals("20000")) {// 设备状态回应
                        // Unlike the split above, replace removes every "20," in "c", not only the
                        // leading one: "20,abc" gives "abc".
                        String c = jo.getString("c");
                        String deviceId = c.replace("20,", "");
                        JSONObject jo1 = new JSONObject(g);
                        int cmd = jo1.getInt("cmd");
                        // The LED screen is updated through its static activity reference for cmd
                        // 100, 102 and 103, before and in addition to the cmd-specific handling
                        // below.
                        if ((cmd == 100 || cmd == 102 || cmd == 103) && LedStripLightRemoteActivity.ledStripLightRemoteActivity != null) {
                            LedStripLightRemoteActivity.ledStripLightRemoteActivity.updateStatus(data, deviceId);// the LED screen has no listener of its own
                        }
                        // Firmware version reply: a code of 0 stores the reported version, and any
                        // other code stores the localized unknown-version text on the device's
                        // socket entry.
                        if (cmd == 1) { // 固件版本

                            code = jo1.getInt("code");
                            if (code == 0) {
                                version = jo1.optString("version");
                            } else {
                                version = mContext.getString(R.string.unknow_version);

                            }
                            if (sMap.get(deviceId) != null) {
                                sMap.get(deviceId).setVersion(version);
                            }
                        } else if (cmd == 100) {
                            code = jo1.getInt("code");
                            Devices.getInstance().resetSendStatus(deviceId);
                            if (mqttEventListener != null) {
                                if (code == 0) {
                                    //发送成功
                                    mqttEventListener.onMQTTNotify("SEND_SUCCESS_NOTIFY", data, deviceId);


                                } else {
                                    //发送失败
                                    mqttEventListener.onMQTTNotify("SEND_FAIL_NOTIFY", data, deviceId);
                                }
                            }

                        } else if (cmd == 6) {//升级

                        } else if (cmd == 102 || cmd == 103 || cmd == 104 || cmd == 105 || cmd == 106) {

                            // Task-related replies for cmd 102 to 106 are handed on with the whole
                            // raw message.
                            mqttEventListener.onMQTTNotify("MQTT_TASK", data, deviceId);
                        } else if (cmd == 101) {
                            // Because a 101 reply with code 0 was rerouted to "20002" above, only
                            // 101 replies with a non-zero code reach this line.
                            mqttEventListener.onMQTTNotify("DEVICE_STATUS", data, deviceId);
                        }

                    } else if (a.equals("10001")) {// app升级回应

                        // The upgrade notice is used only when its packageName equals this app's
                        // own package name; notices for other packages leave all fields unchanged.
                        JSONObject jo1 = new JSONObject(g);
                        packageName = jo1.getString("packageName");
                        if (packageName.equals(mContext.getPackageName())) {
                            downloadUrl = jo1.getString("downloadUrl");
                            remarks = jo1.getString("remarks");
                            version = jo1.optString("version");
                            if (version != null && !version.equals("")) {
                                // Integer.parseInt throws on a non-numeric version and the message
                                // is dropped. Example: version "35" with appVersion 34 gives v =
                                // 35 > 34, so APP_UPGRADE_NOTIFY is sent with g.
                                v = Integer.parseInt(version);
                            }
                            // Strips newlines and tabs from the release notes before they are
                            // stored in remarks.
                            remarks = remarks.replace("\n", "");
                            remarks = remarks.replace("\t", "");
                            if (v > appVersion) {
                                if (mqttEventListener != null) {
                                    Log.i("debug", "调用升级接口");
                                    mqttEventListener.onMQTTNotify("APP_UPGRADE_NOTIFY", g, "");
                                }
                            }
                        }

                    } else if (a.equals("10002")) {
                        // Passes the whole raw message on; nothing is parsed or stored here.
                        if (mqttEventListener != null) {
                            mqttEventListener.onMQTTNotify("MQTT_QUESTION_NOTIFY", data, "");
                        }

                    } else if (a.equals("20004")) {//设备升级通知
                        // Device upgrade notices: cmd 100 sends a notice without data, and cmd 6
                        // forwards the raw message as progress. Any other cmd is ignored.
                        JSONObject jo1 = new JSONObject(g);
                        Log.i("debug", "g = " + g);
                        int cmd = jo1.getInt("cmd");
                        if (cmd == 100) {
                            mqttEventListener.onMQTTNotify("DEVICE_UPGRADE_NOTIFY", "", "");
                        } else if (cmd == 6) {
                            Log.i("debug", "收到升级推送" + data);
                            if (mqttEventListener != null) {
                                mqttEventListener.onMQTTNotify("DEVICE_UPGRADE_PROGRESS_NOTIFY", data, "");
                            }
                        }
                    } else if (a.equals("20002")) {// 设备状态变更
                        // Status push: the device is marked online (status 1) even when it is not
                        // in Devices. The values are stored and the listener is told only for
                        // known devices.
                        Log.i("debug", "20002 = " + g);
                        String c = jo.getString("c");
                        //解析
                        JSONObject jo1 = new JSONObject(g);
                        String deviceId = c.replace("20,", "");
                        Devices.getInstance().setConnectStatus(deviceId, 1);
                        if (Devices.getInstance().getById(deviceId) != null) {

                            // Plug-type devices (pid 2 or 3): all seven keys must be present as
                            // integers, or the exception drops the message before any value is
                            // stored.
                            if (Devices.getInstance().getById(deviceId).pid == 2 || Devices.getInstance().getById(deviceId).pid == 3) {
                                int s = jo1.getInt("S");
//                                V | 电压 | W32 | 电压值单位mV I | 电流 | W32 | 电流值单位mA P | 功率 | W32 | 功率值单位mW KWh | 耗电量 | W32 | 0.001度为单位 RunTime | 累计通电时间 | W32 | 单位秒 TaskCount | 定时任务数 | W8 | 已设置的定时任务数量
                                int v = jo1.getInt("V");
                                int I = jo1.getInt("I");
                                int P = jo1.getInt("P");
                                int KWh = jo1.getInt("KWh");
                                int runTime = jo1.getInt("runTime");
                                int taskCount = jo1.getInt("taskCount");

                                // The readings are stored only when the device also has an entry
                                // in sMap, but the DEVICE_STATUS notice below goes out either way.
                                if (sMap.get(deviceId) != null) {
                                    // Pattern "####0.00" always prints two decimals with at least
                                    // one leading digit, e.g. V = 220500 mV gives "220.50" and P =
                                    // 1500 mW gives "1.50".
                                    DecimalFormat d = new DecimalFormat("####0.00");
                                    Devices.getInstance().setS(deviceId, s);

                                    Devices.getInstance().setV(deviceId, d.format(Math.round(v) / 1000.0));//电压值单位mV

                                    Devices.getInstance().setI(deviceId, d.format(Math.round(I) / 1000.0));//电流值单位mA
                                    Devices.getInstance().setP(deviceId, d.format(Math.round(P) / 1000.0));//功率值单位mW
                                    Devices.getInstance().setKWh(deviceId, d.format(Math.round(KWh) / 1000.0));//耗电量 0.001度为单位

                                    // Seconds become hours: runTime = 5400 gives 5400 / 3600.0 =
                                    // 1.5, stored as "1.50".
                                    Devices.getInstance().setRunTime(deviceId, d.format(Math.round(runTime) / 3600.0));//累计通电时间 单位秒

                                    Devices.getInstance().setTaskCount(deviceId, taskCount + "");//定时任务数 数量

                                }
                            } else if (Devices.getInstance().getById(deviceId).pid == 4) {
                                // LED devices (pid 4): Hue, Sat and Bri are stored as their double
                                // text, e.g. 0.5 becomes "0.5".
                                int s = jo1.getInt("S");
                                double Hue = jo1.getDouble("Hue");//色相
                                double Sat = jo1.getDouble("Sat");//饱和度
                                double Bri = jo1.getDouble("Bri");//亮度
                                int M = jo1.getInt("M");//0RGB，1白光,2智能，3音乐
                                // The reported speed is inverted against 13, e.g. a reported 3 is
                                // stored as 10, so a reported 13 becomes 0.
                                int speed = 13 - jo1.getInt("speed");//频闪速度
                                Devices.getInstance().setS(deviceId, s);
                                Devices.getInstance().setHue(deviceId, Hue + "");
                                Devices.getInstance().setSat(deviceId, Sat + "");
                                Devices.getInstance().setBri(deviceId, Bri + "");
                                Devices.getInstance().setM(deviceId, M);
                                Devices.getInstance().setSpeed(deviceId, speed);
                            }
                            // Clearing the pending-send state before notifying lets the listener
                            // treat this status as the answer to any command still waiting.
                            Devices.getInstance().resetSendStatus(deviceId);
                            if (mqttEventListener != null) {
                                mqttEventListener.onMQTTNotify("DEVICE_STATUS", data, deviceId);

                            }
                        }
                    } else if (a.equals("10000")) {
                        // Only logged; it changes no state and sends no event.
                        Log.i("debug", "另外一个手机登录通知");
                    } else if (a.equals("10003")) {
                        // Only a g of exactly "1" or "2" produces an event; any other value is
                        // ignored.
                        if (g.equals("1")) {
                            if (mqttEventListener != null) {
                                mqttEventListener.onMQTTNotify("MQTT_SHARES_UPDATE", "", "");
                            }
                        } else if (g.equals("2")) {
                            if (mqttEventListener != null) {
                                mqttEventListener.onMQTTNotify("MQTT_SHARE_DEVICE_UPDATE", "", "");
                            }
                        }
                    } else {
                        JSONObject jo1 = new JSONObject(g);
                        code = jo1.getInt("code");
                        if (code == 0) {
                            //发送成功
                        } else {
                            //发送失败
                        }

                    }
                } else if (h.equals("1.0.0")) {
                    // Same dispatch as the "0.0.1" branch, but g is first run through
                    // Encryption.dec with "666" joined to f as its first argument. If decoding
                    // throws, the message is dropped.
                    String g = Encryption.dec("666" + f, jo.getString("g"));
                    if (a.equals("20000") && new JSONObject(g).optInt("cmd") == 101 && new JSONObject(g).optInt("code") == 0) {
                        a = "20002";// a status reply carries the same state as a status push: store it the same way
                    }
                    if (a.equals("30501")) {
                        if (orderListener != null) orderListener.onShow(g);
                    } else if (a.equals("20001")) {
                        String c = jo.getString("c");
                        String deviceId = c.split(",")[1];
                        Log.i("mqtt", "将状态改1");
                        Devices.getInstance().setConnectStatus(deviceId, 1);
                        if (mqttEventListener != null) {
                            mqttEventListener.onMQTTNotify("DEVICE_STATUS", data, deviceId);
                        }
                    } else if (a.equals("20009")) {
                        String c = jo.getString("c");
                        String deviceId = c.split(",")[1];
                        Log.i("mqtt", "将状态改9");
                        Devices.getInstance().setConnectStatus(deviceId, 9);
                        if (mqttEventListener != null) {
                            mqttEventListener.onMQTTNotify("DEVICE_STATUS", data, deviceId);
                        }
                    } else if (a.equals("20000")) {// 设备状态回应
                        String c = jo.getString("c");
                        String deviceId = c.replace("20,", "");
                        JSONObject jo1 = new JSONObject(g);
                        int cmd = jo1.getInt("cmd");
                        // Unlike the plain branch, this one does not push cmd 100/102/103 replies
                        // to the LED screen activity.
                        if (cmd == 1) { // 固件版本

                            code = jo1.getInt("code");
                            if (code == 0) {
                                version = jo1.optString("version");
                            } else {
                                version = mContext.getString(R.string.unknow_version);

                            }
                            if (sMap.get(deviceId) != null) {
                                sMap.get(deviceId).setVersion(version);
                            }
                        } else if (cmd == 100) {
                            code = jo1.getInt("code");
                            Devices.getInstance().resetSendStatus(deviceId);
                            if (mqttEventListener != null) {
                                if (code == 0) {
                                    //发送成功
                                    mqttEventListener.onMQTTNotify("SEND_SUCCESS_NOTIFY", data, deviceId);


                                } else {
                                    //发送失败
                                    mqttEventListener.onMQTTNotify("SEND_FAIL_NOTIFY", data, deviceId);
                                }
                            }

                        } else if (cmd == 6) {//升级

                        } else if (cmd == 102 || cmd == 103 || cmd == 104 || cmd == 105 || cmd == 106) {

                            mqttEventListener.onMQTTNotify("MQTT_TASK", data, deviceId);
                        } else if (cmd == 101) {
                            mqttEventListener.onMQTTNotify("DEVICE_STATUS", data, deviceId);
                        }

                    } else if (a.equals("10001")) {// app升级回应

                        JSONObject jo1 = new JSONObject(g);
                        packageName = jo1.getString("packageName");
                        if (packageName.equals(mContext.getPackageName())) {
                            downloadUrl = jo1.getString("downloadUrl");
                            remarks = jo1.getString("remarks");
                            version = jo1.optString("version");
                            if (version != null && !version.equals("")) {
                                v = Integer.parseInt(version);
                            }
                            remarks = remarks.replace("\n", "");
                            remarks = remarks.replace("\t", "");
                            // Logs both numbers before the check, which is the only difference
                            // from the plain branch's upgrade handling.
                            Log.i("debug", "v = " + v + " appVersion = " + appVersion);
                            if (v > appVersion) {
                                if (mqttEventListener != null) {
                                    Log.i("debug", "升级调用接口");
                                    mqttEventListener.onMQTTNotify("APP_UPGRADE_NOTIFY", g, "");
                                }
                            }
                        }

                    } else if (a.equals("10002")) {
                        if (mqttEventListener != null) {
                            mqttEventListener.onMQTTNotify("MQTT_QUESTION_NOTIFY", data, "");
                        }

                    } else if (a.equals("20004")) {//设备升级通知
                        JSONObject jo1 = new JSONObject(g);
                        Log.i("debug", "g = " + g);
                        int cmd = jo1.getInt("cmd");
                        if (cmd == 100) {
                            mqttEventListener.onMQTTNotify("DEVICE_UPGRADE_NOTIFY", "", "");
                        } else if (cmd == 6) {
                            Log.i("debug", "收到升级推送" + data);
                            if (mqttEventListener != null) {
                                mqttEventListener.onMQTTNotify("DEVICE_UPGRADE_PROGRESS_NOTIFY", data, "");
                            }
                        }
                    } else if (a.equals("20002")) {// 设备状态变更
                        // Same status handling as the plain branch: status 1 is always set, and
                        // values and the event come only for known devices.
                        String c = jo.getString("c");
                        //解析
                        JSONObject jo1 = new JSONObject(g);
                        String deviceId = c.replace("20,", "");
                        Devices.getInstance().setConnectStatus(deviceId, 1);
                        if (Devices.getInstance().getById(deviceId) != null) {

                            if (Devices.getInstance().getById(deviceId).pid == 2 || Devices.getInstance().getById(deviceId).pid == 3) {
                                int s = jo1.getInt("S");
//                                V | 电压 | W32 | 电压值单位mV I | 电流 | W32 | 电流值单位mA P | 功率 | W32 | 功率值单位mW KWh | 耗电量 | W32 | 0.001度为单位 RunTime | 累计通电时间 | W32 | 单位秒 TaskCount | 定时任务数 | W8 | 已设置的定时任务数量
                                int v = jo1.getInt("V");
                                int I = jo1.getInt("I");
                                int P = jo1.getInt("P");
                                int KWh = jo1.getInt("KWh");
                                int runTime = jo1.getInt("runTime");
                                int taskCount = jo1.getInt("taskCount");

                                if (sMap.get(deviceId) != null) {
                                    DecimalFormat d = new DecimalFormat("####0.00");
                                    Devices.getInstance().setS(deviceId, s);

                                    Devices.getInstance().setV(deviceId, d.format(Math.round(v) / 1000.0));//电压值单位mV

                                    Devices.getInstance().setI(deviceId, d.format(Math.round(I) / 1000.0));//电流值单位mA
                                    Devices.getInstance().setP(deviceId, d.format(Math.round(P) / 1000.0));//功率值单位mW
                                    Devices.getInstance().setKWh(deviceId, d.format(Math.round(KWh) / 1000.0));//耗电量 0.001度为单位

                                    Devices.getInstance().setRunTime(deviceId, d.format(Math.round(runTime) / 3600.0));//累计通电时间 单位秒

                                    Devices.getInstance().setTaskCount(deviceId, taskCount + "");//定时任务数 数量

                                }
                            } else if (Devices.getInstance().getById(deviceId).pid == 4) {
                                int s = jo1.getInt("S");
                                double Hue = jo1.getDouble("Hue");//色相
                                double Sat = jo1.getDouble("Sat");//饱和度
                                double Bri = jo1.getDouble("Bri");//亮度
                                int M = jo1.getInt("M");//0RGB，1白光,2智能，3音乐
                                // Same inversion as above: a reported speed of 3 is stored as 10.
                                int speed = 13 - jo1.getInt("speed");//频闪速度
                                Devices.getInstance().setS(deviceId, s);
                                Devices.getInstance().setHue(deviceId, Hue + "");
                                Devices.getInstance().setSat(deviceId, Sat + "");
                                Devices.getInstance().setBri(deviceId, Bri + "");
                                Devices.getInstance().setM(deviceId, M);
                                Devices.getInstance().setSpeed(deviceId, speed);
                            }
                            Devices.getInstance().resetSendStatus(deviceId);
                            if (mqttEventListener != null) {
                                mqttEventListener.onMQTTNotify("DEVICE_STATUS", data, deviceId);

                            }
                        }
                    } else if (a.equals("10000")) {
                        Log.i("debug", "另外一个手机登录通知");
                    } else if (a.equals("10003")) {
                        if (g.equals("1")) {
                            if (mqttEventListener != null) {
                                mqttEventListener.onMQTTNotify("MQTT_SHARES_UPDATE", "", "");
                            }
                        } else if (g.equals("2")) {
                            if (mqttEventListener != null) {
                                mqttEventListener.onMQTTNotify("MQTT_SHARE_DEVICE_UPDATE", "", "");
                            }
                        }
                    } else {
                        JSONObject jo1 = new JSONObject(g);
                        code = jo1.getInt("code");
                        if (code == 0) {
                            //发送成功
                        } else {
                            //发送失败
                        }

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * 发数据
     *
     * @param deviceId
     * @param content
     */
    public void sendRemoteData(String deviceId, String content) {
        // Each call publishes on its own new thread and returns at once. When the client is null
        // or not connected the content is dropped with no retry and no error to the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mqttClient != null) {
                    if (mqttClient.isConnected()) {
                        MqttMessage msg = new MqttMessage();
                        if (msg != null && content != null) {
                            // getBytes uses the platform default charset to turn the content into
                            // the payload.
                            msg.setPayload(content.getBytes());
                            try {
                                Log.i("mqtt", " 发" + publishTopic + "/" + deviceId + " " + content);
                                // Topic is "d/" followed by the device id, e.g. "d/abc".
                                mqttClient.publish(publishTopic + "/" + deviceId, msg);
                            } catch (MqttPersistenceException e) {
                                e.printStackTrace();
                            } catch (MqttException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.i("mqtt", msg + " 1 " + content);
                        }
                    }
                }
            }
        }).start();

    }

    /**
     * Prefix of every publish topic; sendRemoteData appends "/" and the device id.
     */
    private String publishTopic = "d";

    /**
     * 订阅
     */
    public void subScribe() {
        // Subscribes at QoS 1 to the user topic, the token topic (only when the token is
        // non-empty), "u/a" and "u/all". subcribeSuccess becomes true only if none of the calls
        // threw.
        if (mqttClient != null) {
            try {
                mqttClient.subscribe("u/" + user_id, 1);
                Log.i("debug", "subScribe");
                if (token != null && !token.equals("")) {
                    mqttClient.subscribe("u/" + token, 1);

                }
                Log.i("debug", "user_id = " + user_id);
                mqttClient.subscribe("u/a", 1);
                mqttClient.subscribe("u/all", 1);
                Log.i("debug", "630 订阅成功");
                subcribeSuccess = true;
            } catch (MqttException e) {
                e.printStackTrace();
                Log.i("debug", "订阅出错");
                // On any subscribe error the link is reported down and the client is discarded.
                // With remoteSuccess false and stopByUser untouched, the polling loop builds a new
                // client and reconnects.
                remoteSuccess = false;
                if (mqttEventListener != null) {
                    mqttEventListener.onMQTTNotify("MQTT_DISCONNECTED", "", "");
                }

                try {
                    Log.e("mqtt", "mqtt 订阅出错");
                    mqttClient.disconnect();
                    mqttClient.close();
                } catch (MqttException e1) {
                    e.printStackTrace();
                    Log.i("mqtt", "mqtt 订阅出错断开异常" + e.toString());
                }
                mqttClient = null;
                // Resetting this lets the next successful connect subscribe again.
                subcribed = false;
            }

        }
    }

    /**
     * 取消订阅
     */
    private void unSubCribe() {
        // Removes the same topics subScribe added, each only when subcribeSuccess is true, so a
        // half-finished subscription sends no unsubscribe calls.
        if (mqttClient != null) {
            try {

                if (mqttClient != null) {
                    if (subcribeSuccess) {
                        mqttClient.unsubscribe("u/" + user_id);
                    } else {
                        Log.i("debug", "尚未订阅成功，不用取消订阅");

                    }
                }
                if (token != null && !token.equals("")) {
                    if (mqttClient != null) {
                        if (subcribeSuccess) {
                            mqttClient.unsubscribe("u/" + token);
                        } else {
                            Log.i("debug", "尚未订阅成功，不用取消订阅");

                        }
                    }
                }
                Log.i("debug", "user_id = " + user_id);

                if (mqttClient != null) {
                    if (subcribeSuccess) {
                        mqttClient.unsubscribe("u/a");
                    } else {
                        Log.i("debug", "尚未订阅成功，不用取消订阅");

                    }
                }

                if (mqttClient != null) {
                    if (subcribeSuccess) {
                        mqttClient.unsubscribe("u/all");
                    } else {
                        Log.i("debug", "尚未订阅成功，不用取消订阅");

                    }
                }
                // Cleared so a second call, or one after reconnecting without subscribing, does
                // not unsubscribe again.
                subcribeSuccess = false;


            } catch (MqttException e) {
                e.printStackTrace();
                Log.i("debug", "订阅出错");
                // On an unsubscribe error, stopByUser is set so the polling loop will not
                // reconnect. The client reference is kept, unlike the subscribe error path.
                stopByUser = true;
                remoteSuccess = false;
                if (mqttEventListener != null) {
                    mqttEventListener.onMQTTNotify("MQTT_DISCONNECTED", "", "");
                }

                try {
                    Log.e("mqtt", "mqtt 订阅出错");
                    mqttClient.disconnect();
                    mqttClient.close();
                } catch (MqttException e1) {
                    e.printStackTrace();
                    Log.i("mqtt", "mqtt 取消订阅出错断开异常" + e.toString());
                }
            } catch (Exception e) {

                e.printStackTrace();

            }

        }
    }


    /**
     * Mqtt响应回调
     */
    public class MqttCallBack implements MqttCallback {

        /**
         * When the connection drops, remoteSuccess and subcribed are cleared and listeners are
         * told, so the polling loop reconnects and resubscribes on a later tick unless stopByUser
         * or signouted is set.
         */
        @Override
        public void connectionLost(Throwable arg0) {

            remoteSuccess = false;
            subcribed = false;

            Log.i("mqtt", "connectionLost ");
            if (arg0 != null) {
                Log.e("mqtt", "mqtt connectionLost arg0 =" + arg0 + " 断开mqtt");

            } else {
                Log.e("mqtt", "mqtt connectionLost 断开mqtt");
            }

            if (mqttEventListener != null) {

                mqttEventListener.onMQTTNotify("MQTT_DISCONNECTED", "", "");
            }

        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            Log.d("mqtt", "发 = " + token.getMessageId() + "完成");
        }

        @Override
        public void messageArrived(String topic, final MqttMessage message) throws Exception {
            Log.i("mqtt", "接收 = " + topic + ":" + message.getId() + " " + message);

            // A message on the user's token topic means another login took over. Its payload is
            // never parsed; the app stops reconnecting, ends the polling loop and disconnects. The
            // event is skipped when the user already signed out.
            if (topic.equals("u/" + token)) {
                Log.e("mqtt", "被挤下线");
                if (mqttEventListener != null && !signouted) {
                    Log.i("debug", "调用被挤下线");
                    mqttEventListener.onMQTTNotify("APP_EXTRUSION_NOTIFY", "", "");
                }
                if (outListener != null) {
                    outListener.onOut();
                }
                stopByUser = true;
                ThreadRunning = false;
                mqttClient.disconnect();

            } else {
                // A payload of exactly "10007" is dropped. Every other message is parsed on its
                // own new thread, so two messages that arrive close together may be handled in
                // either order.
                if (message.toString().equals("10007")) {
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            parseRecData(message.toString());
                        }
                    }).start();
                }

            }

        }
    }

    /**
     * 初始化设备Socket
     *
     * @param context
     */
    public void initSocket(Context context) {
        // Adds a socket entry for each device in Devices that lacks one, and updates the SSID of
        // existing entries. Entries for devices no longer in Devices stay until clearSocket.
        mContext = context;
        for (int i = 0; i < Devices.getInstance().size(); i++) {

            //如果集合中不存在此Socket，则新建
            if (sMap.get(Devices.getInstance().get(i).deviceID) == null) {
                if (sMap.get(Devices.getInstance().get(i).deviceID) == null) {

                    // The first WlanInfo argument is the fixed text "DotStone"; pid is passed as
                    // text, e.g. pid 4 becomes "4".
                    WlanInfo wlanInfo = new WlanInfo("DotStone", Devices.getInstance().get(i).pid + ""
                            , Devices.getInstance().get(i).deviceAddress
                            , Devices.getInstance().get(i).deviceID
                            , Devices.getInstance().get(i).status
                            , Devices.getInstance().get(i).deviceWifiSSID
                    );
                    MySocket mySocket = new MySocket(wlanInfo, context);
                    mySocket.setVersion(Devices.getInstance().get(i).version);
                    sMap.put(Devices.getInstance().get(i).deviceID, mySocket);
                    Log.i("debug", "将socket放入smap" + Devices.getInstance().get(i).deviceID + " " + mySocket.getId() + " " + mySocket.getMac() + " " + mySocket.getVersion());

                }
            //能找到则更新SSID
            }else {
                // An existing entry keeps its other fields and only takes the device's current
                // Wi-Fi SSID.
                sMap.get(Devices.getInstance().get(i).deviceID).setSsid(Devices.getInstance().get(i).deviceWifiSSID);
            }

        }
    }


    public void clearSocket() {
        // Empties the map, so checkConnect reports every device as not connected until initSocket
        // runs again.
        sMap.clear();
    }


    /**
     * 初始化连接
     *
     * @param context
     */
    public void initRemoteConnect(Context context) {
        // Clears the stop and sign-out flags before starting, so a session stopped by stopMqtt or
        // by a forced sign-out can connect again. Each call starts another polling thread, and all
        // such threads share the same flags.
        mContext = context;
        stopByUser = false;
        signouted = false;
        mWifiAdmin = new WifiAdmin(context);
        Log.i("debug", "initRemoteConnect");

        ThreadRunning = true;
        checkWifiState();
    }

    /**
     * True from the start of a connect call until the action listener reports success or failure;
     * it keeps the polling loop from starting overlapping attempts.
     */
    private boolean connecting = false;

    /**
     * Loop condition of the polling thread; initRemoteConnect sets it, and stopMqtt and the forced
     * sign-out clear it.
     */
    private boolean ThreadRunning = false;

    private void checkWifiState() {
        new Thread() {
            @Override
            public void run() {
                // Sleeps 2 seconds before each check, so an attempt starts no sooner than 2
                // seconds after initRemoteConnect or after a loss.
                while (ThreadRunning) {
                    try {
                        Thread.sleep(2000);
                        // The cached SSID is refreshed only while the app is in the foreground;
                        // the connect check below still reads the live SSID.
                        if (Util.isRunningForeground(mContext)) {
                            currentSSID = mWifiAdmin.getWifiConnectedSsid();
                        }


                        // Connects only when the link is down, no stop was requested and no
                        // attempt is in flight. It also skips while the phone is on a network
                        // whose SSID contains "DotStone", while pairing, or after sign-out.
                        if (!remoteSuccess && !stopByUser && !connecting) {
                            //没有成功才连接 成功了就不连
                            //配对的时候不连接
                            //退出的时候不连接
                            if (mWifiAdmin.getWifiConnectedSsid().contains("DotStone") || pairing || signouted) {
                                Log.i("mqtt", "已有线程在进行连接或正在进行配置，跳过 mWifiAdmin.getWifiConnectedSsid().contains(\"DotStone\") = " + mWifiAdmin.getWifiConnectedSsid().contains("DotStone") + " pairing = " + pairing + " signouted = " + signouted);
                            } else {
                                // Set before connect is called and cleared by the action listener,
                                // or below when connect throws. This keeps the next tick from
                                // starting a second attempt.
                                connecting = true;
                                try {

                                    // The client is built once and reused across reconnects. Its
                                    // client id is "a/" followed by the token read from SPUtils,
                                    // which is an empty string if none is stored.
                                    if (mqttClient == null) {
                                        //创建客户端
                                        mqttClient = new MqttAndroidClient(mContext,
                                                "tcp://mqtt.example:1883",
                                                "a/" + SPUtils.get(mContext, "token", ""), new MemoryPersistence());
                                    }

                                    Log.e("mqtt", "启动MQTT连接");
                                    MqttConnectOptions conOptions = new MqttConnectOptions();
                                    // Keep-alive of 15 seconds and connect timeout of 10 seconds;
                                    // the will tells the broker to publish user_id on
                                    // "u/disconnect" at QoS 1, not retained, if this client drops
                                    // without a clean disconnect.
                                    conOptions.setKeepAliveInterval(15);
                                    conOptions.setWill("u/disconnect", user_id.getBytes(), 1, false);
                                    //客户端与服务端的超时时间
                                    conOptions.setConnectionTimeout(10);
                                    conOptions.setUserName("admin");
                                    conOptions.setPassword("MQTT_PASSWORD".toCharArray());
                                    mqttClient.connect(conOptions, null, iMqttActionListener);
                                    // The callback is set right after the asynchronous connect
                                    // call starts, and a new MqttCallBack is attached on each
                                    // attempt.
                                    mqttClient.setCallback(new MqttCallBack());
                                } catch (MqttException e) {
                                    e.printStackTrace();
                                    Log.i("mqtt", "98mqtt连接失败");
                                    connecting = false;
                                }


                            }
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }


            }
        }.start();
    }


    /**
     * 检测 socket 的连接状态
     * 如果连接就返回 true 不连接返回 false
     */
    public boolean checkConnect(String id) {
        // A local socket link counts first; otherwise the device counts as connected only while
        // the broker link is up and the device's stored status is 1.
        boolean connect;
        if (sMap.get(id) != null) {
            if (sMap.get(id).isLocalSuccess()) {
                connect = true;

            } else {
                if (Devices.getInstance().getById(id) != null) {
                    connect = isRemoteSuccess() && Devices.getInstance().getById(id).status == 1;

                } else {
                    connect = false;
                }
            }
        } else {
            connect = false;
        }
        return connect;
    }

    /**
     * 检测 socket 的连接状态
     * 如果连接，本地连接返回0，远程连接返回1，不连接返回2
     */
    public int checkConnectStatus(String deviceid) {
        // Same rule as checkConnect, with 0 for a local link, 1 for remote and 2 for everything
        // else.
        int connect;
        if (sMap.get(deviceid) != null) {
            if (sMap.get(deviceid).isLocalSuccess()) {
                connect = 0;
            } else {
                if (Devices.getInstance().getById(deviceid) != null) {
                    if (isRemoteSuccess() && Devices.getInstance().getById(deviceid).status == 1) {
                        connect = 1;
                    } else {
                        connect = 2;
                    }

                } else {
                    connect = 2;
                }
            }
        } else {
            connect = 2;
        }
        return connect;
    }

    /**
     * 检查状态
     */
    private void checkStatus() {
        // Builds a status query for each device, using the LED form for pid 4 and the socket form
        // for all others, and publishes each on its own thread; queries sent while the client is
        // not connected are lost.
        String cmd;
        for (int i = 0; i < Devices.getInstance().size(); i++) {
            if (Devices.getInstance().get(i).pid == 4) {
                cmd = ConvertUtil.getInstance().converLedStatusCmd(Devices.getInstance().get(i).deviceID);
            } else {
                cmd = ConvertUtil.getInstance().converSocketStatusCmd(Devices.getInstance().get(i).deviceID);

            }
            sendRemoteData(Devices.getInstance().get(i).deviceID, cmd);
        }
    }

    public interface RecDataCallBackListener_Serach {
        void onReceiveData(String dotStoneModel);
    }

    public interface UpdateProgressListener {
        void onUpdateProgress(String msg);
    }

    /**
     * Receives the g string of "30501" messages from parseRecData.
     */
    public interface OrderListener {
        void onShow(String msg);
    }


    public static int index = 0;

    /**
     * Holds one listener only; a later call replaces the earlier one, and passing null silences
     * every event sent through a null check.
     */
    public void setMQTTEventListener(final MQTTEventListener mqttEventListener) {
        this.mqttEventListener = mqttEventListener;
    }

    /**
     * The type argument is one of the fixed tags sent by this class, such as MQTT_CONNECTED,
     * DEVICE_STATUS or SEND_FAIL_NOTIFY. The data argument is the raw message, g, or empty, and
     * deviceId is empty for events that are not tied to a device.
     */
    public interface MQTTEventListener {
        void onMQTTNotify(String type, String data, String deviceId);

    }

    /**
     * Replaces the single listener that is called when a message on the token topic forces
     * sign-out.
     */
    public void setOutListener(MQTTEventOutListener outListener) {

        this.outListener = outListener;
    }

    public interface MQTTEventOutListener {
        void onOut();
    }
}

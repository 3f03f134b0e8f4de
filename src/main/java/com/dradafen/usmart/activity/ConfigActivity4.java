/*
 * Runs a device pairing screen. It opens a TCP link to the device's hotspot and asks for nearby
 * routers, then sends the chosen SSID and password. Next it waits for the phone to be back on that
 * network, registers the device with the server, sends it a bind command and lets the user name
 * it. Background threads read the socket, poll the connected SSID and run timeouts, and they
 * report to mHandler by message code, so view changes stay on the main thread. Four layouts mark
 * the stages and only the handler switches them. Shared flags end the loops, and whether deviceId
 * is still empty decides if cancelling must also delete the device on the server.
 */
package com.dradafen.usmart.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Constant;
import com.dradafen.usmart.bean.Device;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.bean.MySocket;
import com.dradafen.usmart.bean.MySocket1;
import com.dradafen.usmart.bean.Router;
import com.dradafen.usmart.bean.WlanInfo;
import com.dradafen.usmart.fragment.DeviceFragment1;
import com.dradafen.usmart.util.ConvertUtil;
import com.dradafen.usmart.util.NetUtil;
import com.dradafen.usmart.util.SPUtils;
import com.dradafen.usmart.util.SocketManager;
import com.dradafen.usmart.util.ToastShow;
import com.dradafen.usmart.util.Util;
import com.dradafen.usmart.util.WifiAdmin;
import com.dradafen.usmart.util.WifiAutoConnectManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigActivity4 extends BaseToolBarActivity {


    /**
     * The first stage, hidden once a router list arrives (message 0).
     */
    private LinearLayout layout1;
    /**
     * Router choice stage holding wifi_tv and password_ed; replaced by layout3 when next() accepts
     * the input.
     */
    private LinearLayout layout2;
    /**
     * Progress stage shown while the device joins the router and the phone reconnects.
     */
    private LinearLayout layout3;
    /**
     * Naming stage, shown on messages 3 and 13; several handlers check its visibility to tell a
     * finished bind from a real failure.
     */
    private LinearLayout layout4;
    /**
     * Plain TCP link to the device hotspot, created by createSocket on a worker thread and closed
     * through closeSocket.
     */
    private Socket socket;
    private InputStream in_local;
    private OutputStream out_local;
    private EditText password_ed;
    private EditText name_ed;
    private Button next_btn;
    private Button save_btn;
    /**
     * Filled by parseData from the device's reply and never cleared here, so a second reply
     * appends to the list; read by the handler, next() and WifiAdapter.
     */
    private List<Router> routers = new ArrayList<>();
    private WifiAdmin wifiAdmin;
    /**
     * Empty until a cmd 17 reply with code 0 sets it; checkMacTimeout and the reconnect in
     * createSocket both test for the empty value.
     */
    private String mac = "";
    /**
     * Empty until upload() gets resultCode "1"; an empty value means nothing has to be deleted on
     * the server when pairing is abandoned.
     */
    private String deviceId = "";
    private String name_hint;
    private WifiAdapter mAdapter;
    private ListView mWifiListView;
    /**
     * Collects text read from the hotspot socket until a complete reply ends with the marker
     * checked in createSocket; parseData and the command senders clear it before the next reply.
     */
    private StringBuffer sb = new StringBuffer();
    private OkHttpClient mOkHttpClient;
    private boolean need_check_wifi = false;//是否需要检测wifi是否连接上
    private boolean need_upload = false;//是否需要上传到服务器
    /**
     * Keeps the SSID polling loop in onCreate running; cleared on exit, retry, naming result and
     * destroy.
     */
    private boolean checking = true;//是否在配对中
    private boolean foreground = false;//配对是否在前台
    private String productId;
    private String manufacturer;
    private String currentSsid;
    private String password;
    private String ssid1;
    /**
     * Set by connectWifi and cleared by message 6 once the phone is seen on the chosen SSID; if
     * checkTimeout still finds it set, pairing is treated as failed.
     */
    private boolean checkWifiFlag = false;//是否需要检测是否连接上wifi
    /**
     * Seconds counted by startFailListener; above 30 while pairing is still on, pairing fails.
     */
    private int time;//连接成功后检测是否添加成功，超时，超时认为失败
    private TextView wifi_tv;
    /**
     * The SSID the user confirmed in next(); the polling loop compares the phone's current SSID
     * with it.
     */
    private String ssid;
    /**
     * Keeps checkWifiInfo polling; cleared once the router request is sent or when the screen
     * pauses.
     */
    private boolean getRoutersFlag = true;//检测是否获取列表
    /**
     * Also tells an in-flight upload whether pairing is still wanted: when it is false the new
     * device id is deleted instead of bound.
     */
    private boolean sendDeviceIdCheck = true;//保证只发送一次deviceId
    private boolean needToGetDeviceId = true;//只需要请求一次deviceId
    private String mDeviceName;
    private String wifiSsid;
    private WifiManager wifiManager;
    private WifiAutoConnectManager wifiAutoConnectManager;
    private int type;
    private ImageView type_img;
    private String typeName;
    private TextView mStatusBar;
    /**
     * Client used after the phone returns to the router; created only by the polling loop in
     * onCreate while it is null, and set back to null when it is stopped.
     */
    private MySocket1 mySocket;
    private ProgressDialog progressDialog;


    /**
     * Every worker thread and callback reports here, so UI changes and dialogs run on the main
     * thread; codes 0 to 13 are sent by this class, the others come from MsgCode.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Router list ready. Example: ssid1 "Home" with routers [Office, Home] shows Home;
                // if ssid1 is absent it shows Office, the first entry.
                case 0:
                    if (routers.size() > 0) {
                        boolean found = false;
                        for (int i = 0; i < routers.size(); i++) {
                            if (ssid1.equals(routers.get(i).getSsid())) {
                                found = true;
                            }

                        }
                        if (found) {
                            wifi_tv.setText(ssid1);
                        } else {
                            wifi_tv.setText(routers.get(0).getSsid());
                        }
                        layout1.setVisibility(View.GONE);
                        layout2.setVisibility(View.VISIBLE);
                    } else {
                        wifi_tv.setText("");
                    }
                    break;
                // Device accepted the credentials and reported its mac: start rejoining the chosen
                // router, arm the 25 second timeout and drop the hotspot link.
                case 1:
                    need_check_wifi = true;
                    need_upload = true;
                    connectWifi();
                    checkTimeout();
                    // The 500 ms pause gives the device time before its hotspot link is closed;
                    // the streams are closed before the socket.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                if (in_local != null) {
                                    in_local.close();
                                }
                                if (out_local != null) {
                                    out_local.close();
                                }
                                if (socket != null) {
                                    socket.close();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    break;
                // Sent for a cmd 21 reply with code 0: the hotspot link is no longer needed and
                // the naming stage is shown.
                case 3:
                    if (socket != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                closeSocket();
                            }
                        }).start();
                    }
                    layout3.setVisibility(View.GONE);
                    layout4.setVisibility(View.VISIBLE);
                    break;
                // Phone is on the chosen SSID: stop the connectWifi polling loop and stop
                // checkTimeout from failing.
                case 6:
                    if (wifiAdmin.getWifiConnectedSsid().equals(wifi_tv.getText().toString())) {
                        checkWifiFlag = false;
                    }
                    break;
                // Sent once from the connect listener: without a deviceId the device is registered
                // first, and the bind command follows from ADD_DEVICE_SUCCESS.
                case 11:
                    if (deviceId.equals("")) {
                        upload();
                    } else {
                        // With the naming stage already up, binding has succeeded and nothing more
                        // is sent.
                        if (layout4.getVisibility() == View.VISIBLE) {
                            Log.e("wmy", "不需要处理！！！！");
                        } else {
                            sendBindIdCommand(deviceId);
                        }
                    }

                    break;
                // Failure report. arg1 0 comes from a missing router list, a cmd 17 code 2 reply
                // or a JSON error; arg1 1 comes from the timeouts.
                case 12:
                    switch (msg.arg1) {
                        case 0:
                            // A visible naming stage means the bind already succeeded and only the
                            // name is missing, so a late timeout is ignored.
                            if (layout4.getVisibility() == View.VISIBLE) {
                                Log.e("wmy", "没有超时！！！！只是没命名而已~377");
                            } else {
                                Toast.makeText(getApplicationContext(), "Config fail！Device mac not found!", Toast.LENGTH_LONG).show();
                                if (mySocket != null) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Stopping the client runs off the main thread because
                                            // it may block on network I/O.
                                            mySocket.stopLocalTcpClient();
                                            Log.i("wmy", "404关闭socket");
                                            mySocket = null;
                                        }
                                    }).start();
                                }
                                SocketManager.getInstance().setPairing(false);
                                showFailedDialog();
                            }


                            break;
                        case 1:
                            if (layout4.getVisibility() == View.VISIBLE) {
                                Log.e("wmy", "没有超时！！！！只是没命名而已~397");
                            } else {
                                // The timeout is reported as a failure once the phone is back on
                                // the chosen SSID or a deviceId exists; otherwise the same failed
                                // dialog is shown without stopping the client.
                                if (wifiAdmin.getWifiConnectedSsid().equals(wifi_tv.getText().toString()) || !deviceId.equals("")) {
                                    Toast.makeText(getApplicationContext(), "Config fail！Timeout!", Toast.LENGTH_LONG).show();
                                    if (mySocket != null) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mySocket.stopLocalTcpClient();
                                                Log.i("wmy", "420关闭socket");
                                                mySocket = null;
                                            }
                                        }).start();
                                    }
                                    SocketManager.getInstance().setPairing(false);
                                    showFailedDialog();

                                } else {
                                    Log.i("wmy", "394 showManualConnectDialog");
                                    showFailedDialog();
                                }


                            }
                            break;
                    }

                    break;
                // Sent by the bind listener; it closes the hotspot link and shows the naming
                // stage, as message 3 does.
                case 13:
                    if (socket != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                closeSocket();
                            }
                        }).start();
                    }
                    layout3.setVisibility(View.GONE);
                    layout4.setVisibility(View.VISIBLE);
                    break;
                // The server returned a deviceId. The default name is the type name plus the mac
                // from index 6; for example mac "AABBCCDDEEFF" gives the suffix "DDEEFF".
                case MsgCode.ADD_DEVICE_SUCCESS:
                    name_hint = typeName + mac.substring(6);
                    name_ed.setText(name_hint);
                    name_ed.setSelection(name_hint.length());
                    sendBindIdCommand(deviceId);
                    break;
                case MsgCode.DELETE_DEVICE_SUCCESS:
                    // Sent after deleteDevice succeeds, from the exit dialog, the failed dialog or
                    // a cancelled upload.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (ConfigActivity4.this != null) {
                        finish();
                    }
                    break;
                // The delete failed: only the progress dialog is dismissed, so the user stays on
                // this screen.
                case MsgCode.DELETE_DEVICE_FAILED:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    break;
                // The name was saved and updateName has already registered the device and its
                // socket: close both links, end pairing, refresh the device list if it exists and
                // leave.
                case MsgCode.UPDATE_DEVICE_NAME_SUCCESS:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                    if (socket != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                closeSocket();
                            }
                        }).start();
                    }
                    // Both the field and setPairing are used, which also ends startFailListener's
                    // loop.
                    SocketManager.getInstance().pairing = false;
                    checking = false;
                    if (mySocket != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mySocket.stopLocalTcpClient();
                                Log.i("wmy", "335关闭socket");
                                mySocket = null;
                            }
                        }).start();
                    }
                    SocketManager.getInstance().setPairing(false);
                    if (DeviceFragment1.deviceFragment1 != null) {
                        DeviceFragment1.deviceFragment1.notifyDatasetChanged();
                    }
                    finish();
                    break;

                // The link and pairing are torn down as on success, and the main screen is flagged
                // through needtoProgressDevice before leaving.
                case MsgCode.UPDATE_DEVICE_NAME_FAILED:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.edit_name_fail), Toast.LENGTH_SHORT).show();
                    if (socket != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                closeSocket();
                            }
                        }).start();
                    }
                    SocketManager.getInstance().pairing = false;
                    checking = false;
                    if (mySocket != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mySocket.stopLocalTcpClient();
                                Log.i("wmy", "335关闭socket");
                                mySocket = null;
                            }
                        }).start();
                    }
                    NewMainActivity.newMainActivity.needtoProgressDevice = true;
                    SocketManager.getInstance().setPairing(false);
                    finish();
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order below matters: the views must be bound before the handler or listeners touch
        // them, and pairing is marked active before any thread tests it.
        setContentView(R.layout.activity_config2);
        mStatusBar = (TextView) findViewById(R.id.status_bar);
        layout1 = (LinearLayout) findViewById(R.id.layout1);
        layout2 = (LinearLayout) findViewById(R.id.layout2);
        layout3 = (LinearLayout) findViewById(R.id.layout3);
        layout4 = (LinearLayout) findViewById(R.id.layout4);
        save_btn = (Button) findViewById(R.id.save_btn);
        name_ed = (EditText) findViewById(R.id.name);
        wifi_tv = (TextView) findViewById(R.id.wifi);
        password_ed = (EditText) findViewById(R.id.password);
        next_btn = (Button) findViewById(R.id.next_btn);
        type_img = (ImageView) findViewById(R.id.type_img);
        wifiAdmin = new WifiAdmin(getApplicationContext());
        wifiAdmin.startScan();
        // Marks pairing active; createSocket reconnects and startFailListener keeps counting only
        // while this stays true.
        SocketManager.getInstance().setPairing(true);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiAutoConnectManager = new WifiAutoConnectManager(wifiManager);


        // Shared by the cancel paths; save() replaces it with a new dialog of its own.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        wifi_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRouterList();
            }
        });

        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });


        // The SSID to preselect in the router list, compared in message 0 with each router's SSID.
        ssid1 = getIntent().getStringExtra("ssid1");
        type = getIntent().getIntExtra("type", 0);
        // Types 2 and 3 share the socket name and image, and type 4 gets its own; other types
        // leave typeName null.
        switch (type) {

            case 2:
            case 3:
                typeName = getString(R.string.socket);
                type_img.setImageResource(R.mipmap.chazuo03);
                break;

            case 4:
                typeName = getString(R.string.lsl);
                type_img.setImageResource(R.mipmap.light_close);
                break;
            default:
                break;
        }


        //连接设备热点的本地socket，并持续读取设备返回的数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker thread for as long as the hotspot link stays open.
                createSocket();//建立socket
            }
        }).start();

        //获取Socket成功后，获取Wifi信息
        getRoutersFlag = true;
        // Runs alongside createSocket and waits until its streams exist before sending the router
        // request.
        checkWifiInfo();


        //检测手机是否已连接上指定wifi，连上后建立与设备的连接
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every 3 seconds: once the device has the credentials and the phone has rejoined
                // the chosen SSID, build the client that reaches the device on the router and
                // start its listeners and the 30 second fail counter.
                while (checking) {
                    try {
                        Thread.sleep(3000);
                        currentSsid = wifiAdmin.getWifiConnectedSsid();
                        // Requiring mySocket to be null keeps the client from being created twice.
                        if (need_check_wifi && currentSsid.equals(ssid) && mySocket == null) {
                            if (foreground) {
                                need_check_wifi = false;
                                // The client is built from the manufacturer, productId and mac
                                // that the cmd 17 reply supplied.
                                WlanInfo wlanInfo = new WlanInfo(manufacturer, productId, mac, "10000", 0, currentSsid);
                                mySocket = new MySocket1(wlanInfo, getApplicationContext());
                                setConnectSuccessListener();
                                setBindSuccessListener();
                                setUDPExceptionListener();
                                startFailListener();
                            }

                        } else {
                            if (need_upload && currentSsid.equals(ssid)) {
                                need_upload = false;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }).start();
    }

    /**
     * Polls every 2 seconds until the hotspot socket is connected and both streams are set, then
     * sends the router request once and ends the loop.
     */
    private void checkWifiInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (getRoutersFlag) {
                    try {
                        Thread.sleep(2000);
                        Log.i("wmy", "检查路由器列表线程" + socket.isConnected() + String.valueOf(out_local) + String.valueOf(in_local));
                        if (socket.isConnected() && out_local != null && in_local != null) {
                            getRoutersFlag = false;
                            getWifiInfo();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Config");
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The polling loop in onCreate creates the client only after this becomes true.
        foreground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the router request loop if it has not yet fired.
        getRoutersFlag = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the SSID polling loop; the sockets are closed on a worker thread because closing
        // them may block.
        checking = false;
        // The current client is captured so the thread stops that instance even if the field is
        // set to null meanwhile.
        final MySocket1 lan = mySocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                closeSocket();
                if (lan != null) lan.stopLocalTcpClient();
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        // Back shows the exit confirmation instead; false is returned without calling the
        // superclass, so the default back handling is not started here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            flag = false;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Confirming cancels pairing: close both links, stop the loops and clear the pairing flag. If
     * the device was already registered, it is deleted on the server and the screen finishes when
     * the delete succeeds.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.my_dialog_button);
        builder.setTitle(getString(R.string.remind));
        builder.setMessage(getString(R.string.whether_to_exit_config));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stops any bind loop and makes an upload that is still in flight delete the
                // device it creates.
                sendDeviceIdCheck = false;
                // Before naming, a device that was never registered needs no server call and the
                // screen just finishes.
                if (layout4.getVisibility() == View.GONE) {
                    if (socket != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                closeSocket();
                            }
                        }).start();
                    }
                    checking = false;
                    if (mySocket != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mySocket.stopLocalTcpClient();
                                Log.i("wmy", "314关闭socket");
                                mySocket = null;
                            }
                        }).start();
                    }
                    SocketManager.getInstance().setPairing(false);
                    if (deviceId.equals("")) {
                        finish();
                    } else {
                        progressDialog.setMessage(getString(R.string.canceling));
                        progressDialog.show();
                        deleteDevice(deviceId);
                    }
                } else {
                    if (socket != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                closeSocket();
                            }
                        }).start();
                    }
                    checking = false;
                    if (mySocket != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mySocket.stopLocalTcpClient();
                                Log.i("wmy", "314关闭socket");
                                mySocket = null;
                            }
                        }).start();
                    }
                    SocketManager.getInstance().setPairing(false);
                    progressDialog.setMessage(getString(R.string.canceling));
                    progressDialog.show();
                    deleteDevice(deviceId);
                }


            }
        });
        builder.show();
    }


    /**
     * Retries every second until the phone reports the SSID shown in wifi_tv, then sends the bind
     * command once; it does nothing when sendDeviceIdCheck is already false.
     */
    public void sendBindIdCommand(final String deviceId) {
        final String sendCmd = ConvertUtil.getInstance().convertBindIdCmd(deviceId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (sendDeviceIdCheck) {
                        Log.i("wmy", "发送绑定deviceId 的指令= " + deviceId + " " + sendCmd + " " + wifiAdmin.getWifiConnectedSsid() + " " + wifi_tv.getText().toString());
                        if (wifiAdmin.getWifiConnectedSsid().equals(wifi_tv.getText().toString())) {
                            // Cleared before sending so a second pass, or a later call, cannot
                            // send the command again.
                            sendDeviceIdCheck = false;//只发送一次
                            Thread.sleep(200);
                            if (mySocket != null) {
                                // The command is sent only when the client reports its local link
                                // is up; otherwise the single attempt is spent without sending.
                                if (mySocket.isLocalSuccess()) {
                                    mySocket.sendMqttData(sendCmd);
                                }
                            } else {
                                Log.i("wmy", "已经为空，不用上传了");
                            }
                        } else {
                            Log.i("wmy", "未连接指定wifi，不发送绑定deviceId 的指令");
                        }
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }


    /**
     * The back choice deletes a registered device or just finishes; retry ends this screen's loops
     * and starts ConfigActivity1 again with the same type.
     */
    private void showFailedDialog() {
        final Dialog dialog = new Dialog(this, R.style.popupDialog3);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_congif_fail);
        LinearLayout back_layout = (LinearLayout) dialog.findViewById(R.id.back_layout1);
        Button try_btn = (Button) dialog.findViewById(R.id.try_btn);
        back_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (deviceId.equals("")) {
                    finish();
                } else {
                    progressDialog.setMessage(getString(R.string.canceling));
                    progressDialog.show();
                    deleteDevice(deviceId);
                }
            }
        });
        try_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checking = false;
                Intent intent = new Intent(ConfigActivity4.this, ConfigActivity1.class);
                intent.putExtra("type", type);
                startActivity(intent);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Asks the server to remove deviceId only when the network is available and the user is logged
     * in; otherwise it reports DELETE_DEVICE_FAILED right away.
     */
    private void deleteDevice(String deviceId) {
        if (NetUtil.isNetworkAvailable(getApplicationContext()) && Util.isLogin(getApplicationContext())) {
            mOkHttpClient = new OkHttpClient();
            JSONObject obj = new JSONObject();
            try {
                obj.put("key", "10000");
                obj.put("deviceId", deviceId);
                // The request time is the current epoch time in milliseconds, sent as a string.
                obj.put("requestTime", System.currentTimeMillis() + "");
                obj.put("token", SPUtils.get(getApplicationContext(), "token", ""));
                Log.e("wmy", " get all device deviceId = " + deviceId);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            RequestBody requestBody = RequestBody.create(Constant.JSON, obj.toString());
            Request request = new Request.Builder().url("http://api.example:8080/user/delete/device.do").post(requestBody).build();
            Call call = mOkHttpClient.newCall(request);
            // OkHttp calls back on a worker thread, so results are passed to mHandler.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_DEVICE_FAILED, getString(R.string.nonetwork)));

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String str = response.body().string();
                    Log.e("wmy", "delete device result= " + str);
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        String resultCode = jsonObject.getString("resultCode");
                        // resultCode "1" means success. Code 10003 is reported with extra values
                        // 10003 and 0, and any other code with the server's errorMsg; the handler
                        // treats both only by closing the progress dialog.
                        if (resultCode.equals("1")) {
                            mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_DEVICE_SUCCESS));
                        } else if (resultCode.equals("10003")) {
                            String errorMsg = jsonObject.optString("errorMsg");
                            mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_DEVICE_FAILED, errorMsg, 10003, 0));
                        } else {
                            String errorMsg = jsonObject.optString("errorMsg");
                            mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_DEVICE_FAILED, errorMsg));
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            });
        } else {
            mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_DEVICE_FAILED, getString(R.string.nonetwork)));
        }
    }

    /**
     * Registers the device on a worker thread and stores the returned id. A network failure
     * schedules another attempt a second later, with no limit on attempts.
     */
    private void upload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mOkHttpClient = new OkHttpClient();
                JSONObject obj = new JSONObject();
                try {
                    obj.put("classification", 1);
                    obj.put("hid", SPUtils.get(getApplicationContext(), "hid", ""));
                    obj.put("mainDeviceId", "0");
                    obj.put("productId", type);
                    // The mac is upper-cased and written back, so the name and mac used later
                    // match what was registered.
                    mac = mac.toUpperCase();
                    obj.put("deviceAddress", mac);
                    obj.put("deviceModel", manufacturer + productId);
                    // Default name suffix: the mac from index 6, which assumes a mac string of at
                    // least six characters.
                    obj.put("deviceName", typeName + mac.substring(6));
                    obj.put("deviceType", "1");
                    obj.put("deviceVersion", "1.0");
                    obj.put("deviceWifiSSID", wifiSsid);
                    obj.put("deviceId", "0");

                    obj.put("key", "10000");
                    obj.put("requestTime", System.currentTimeMillis() + "");
                    obj.put("token", SPUtils.get(getApplicationContext(), "token", ""));
                    Log.e("wmy", "get deviceId deviceAddress= " + mac);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                RequestBody requestBody = RequestBody.create(Constant.JSON, obj.toString());
                Request request = new Request.Builder().url("http://api.example:8080/user/add/device.do").post(requestBody).build();
                Call call = mOkHttpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                    Log.i("wmy", "上传失败，一秒后继续上传");
                                    upload();
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }).start();

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String str = response.body().string();
                        Log.e("wmy", "get deviceId result= " + str);
                        try {
                            JSONObject jsonObject = new JSONObject(str);
                            String resultCode = jsonObject.getString("resultCode");
                            // A resultCode other than "1" is only logged, so deviceId stays empty.
                            if (resultCode.equals("1")) {
                                Log.i("wmy", "请求成功 = " + str);
                                deviceId = jsonObject.getString("data");
                                //发送绑定deviceId的指令
                                if (sendDeviceIdCheck) {
                                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_DEVICE_SUCCESS));
                                } else {
                                    deleteDevice(deviceId);//已取消配对，删除该设备
                                }
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * Watches for the phone to rejoin the chosen SSID. It requests a connection now if the phone
     * already reports that SSID, tries again after 12 seconds if it does not, and after 5 seconds
     * starts a loop that sends message 6 each second while the phone is on it.
     */
    private void connectWifi() {
        checkWifiFlag = true;
        if (wifiAdmin.getWifiConnectedSsid().equals(wifi_tv.getText().toString())) {
            wifiAutoConnectManager.connect(wifi_tv.getText().toString(), password, WifiAutoConnectManager.WifiCipherType.WIFICIPHER_WPA);
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!wifiAdmin.getWifiConnectedSsid().equals(wifi_tv.getText().toString())) {
                    wifiAutoConnectManager.connect(wifi_tv.getText().toString(), password, WifiAutoConnectManager.WifiCipherType.WIFICIPHER_WPA);
                    // One more check 6 seconds after the retry, so a connection made by that retry
                    // can still clear the flag.
                    mHandler.sendEmptyMessageDelayed(6, 6000);
                }
            }
        }, 12000);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Ends only when message 6 or a timeout clears checkWifiFlag.
                        while (checkWifiFlag) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (wifiAdmin.getWifiConnectedSsid().equals(wifi_tv.getText().toString())) {
                                mHandler.sendEmptyMessage(6);
                            }
                        }
                    }
                }).start();
            }
        }, 5000);
    }


    /**
     * 25秒后仍在检测wifi连接，则认为添加失败
     */
    private void checkTimeout() {
        // Fires once, 25 seconds after the device reports its mac; still watching then means the
        // phone did not rejoin in time, and the failure is reported as message 12 with arg1 1.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (checkWifiFlag) {
                    checkWifiFlag = false;
                    SocketManager.getInstance().pairing = false;
                    Message msg = Message.obtain();
                    msg.what = 12;
                    msg.arg1 = 1;
                    Log.i("wmy", "471添加失败");
                    mHandler.sendMessage(msg);
                }
            }
        }, 25000);


    }


    /**
     * 5秒后仍未获取到设备mac，则认为添加失败
     */
    private void checkMacTimeout() {
        // Armed by next(); 5 seconds after the credentials are sent, an empty mac means no cmd 17
        // reply arrived, and a timeout failure is reported.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mac.equals("")) {
                    checkWifiFlag = false;
                    SocketManager.getInstance().pairing = false;
                    Message msg = Message.obtain();
                    msg.what = 12;
                    msg.arg1 = 1;
                    Log.i("wmy", "806添加失败 mac为空");
                    mHandler.sendMessage(msg);
                }
            }
        }, 5000);


    }


    /**
     * The picked router's SSID goes into wifi_tv, which later calls compare with the phone's
     * connected SSID.
     */
    private void showRouterList() {
        final Dialog dialog = new Dialog(this, R.style.my_wifi_list_dialog);
        dialog.setContentView(R.layout.dialog_wifi_list);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        mWifiListView = (ListView) dialog.findViewById(R.id.wifis);
        mAdapter = new WifiAdapter();
        mWifiListView.setAdapter(mAdapter);
        mWifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                wifi_tv.setText(routers.get(position).getSsid());
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * 建立socket
     */
    private void createSocket() {
        // A new socket is assigned on each attempt, so the field always holds the latest one.
        socket = new Socket();
        try {
            // The host comes from a system property, with a fixed address as fallback; the connect
            // gives up after 5 seconds.
            socket.connect(new InetSocketAddress(System.getProperty("usmart.device.ap.host", "192.168.4.1"), 6000), 5000);
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);

            in_local = socket.getInputStream();
            out_local = socket.getOutputStream();
            // Reads the device's replies as ASCII text.
            BufferedReader br = new BufferedReader(new InputStreamReader(in_local, "ASCII"));
            // Replies can arrive in several reads, so text is gathered in sb until it ends with
            // the closing of the nested "g" string, as in {"g":"{\"cmd\":21}"}.
            while (socket.isConnected()) {
                if (br == null) {
                    continue;
                } else {
                    char cha[] = new char[1024 * 4];
                    int len = br.read(cha);
                    // End of stream closes the socket and goes through the same path as a read
                    // error, which may reconnect.
                    if (len < 0) {
                        socket.close();
                        throw new IOException("end of stream");
                    }
                    // A read that fills the whole 4096 character buffer is skipped rather than
                    // appended.
                    if (len >= 1024 * 4 || len < 0 || len > cha.length) {
                        continue;
                    }
                    String str = new String(cha, 0, len);
                    if (str == null) {
                        continue;
                    }
                    // Tabs are stripped before the text is added to sb.
                    str = str.replace("\t", "");
                    sb.append(str);
                    if (sb.toString().endsWith("}\"}")) {
                        parseData(sb.toString());
                    }

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            //本地重连
            if (SocketManager.getInstance().isPairing() && mac.equals("")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        createSocket();
                    }
                }).start();
            }
        }
    }

    /**
     * Sends the router request on the hotspot link and clears sb first, so the reply is parsed on
     * its own.
     */
    private void getWifiInfo() {
        try {
            String cmd = "{\"a\":\"20000\",\"b\":0,\"c\":\"20,1000\",\"d\":\"10,1000\",\"e\":1,\"f\":25445512,\"h\":\"0.0.1\",\"g\":\"{\\\"cmd\\\":16}\"}";
            if (sb.length() > 0) {
                sb.delete(0, sb.length());
            }
            out_local.write(cmd.getBytes());
            out_local.flush();
            // If no router was added within 10 seconds, the failure is reported as message 12 with
            // arg1 0.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (routers.size() == 0) {
                        Message msg = Message.obtain();
                        msg.what = 12;
                        msg.arg1 = 0;
                        mHandler.sendMessage(msg);
                    }

                }
            }, 10 * 1000);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks that an SSID is chosen and the router list is not empty, then moves to the progress
     * stage, sends the SSID and password and waits for the device's mac.
     */
    private void next() {
        ssid = wifi_tv.getText().toString();
        password = password_ed.getText().toString().trim();
        wifiSsid = wifi_tv.getText().toString();
        if (ssid.equals("") || routers.size() == 0) {
            ToastShow.Show(getApplicationContext(), getString(R.string.unable_get_wifi));
        } else {
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The short pause lets the layout change before the credentials are
                        // written on this worker thread.
                        Thread.sleep(200);
                        if (sb.length() > 0) {
                            sb.delete(0, sb.length());
                        }
                        String cmd = ConvertUtil.getInstance().convertSetSsidCmd(ssid, password);
                        Log.i("wmy", "sb = " + sb.toString() + " SetSsidCmd ssid = " + ssid);
                        out_local.write(cmd.getBytes());
                        out_local.flush();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // After 2 seconds sb is parsed even without the end marker, as long as it holds more
            // than 16 characters; parseData clears sb either way.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String data = sb.toString();
                    Log.i("wmy", "获取Mac = " + data);
                    if (data.length() > 16) {
                        parseData(data);
                    }
                }
            }, 2000);
            checkMacTimeout();

        }

    }

    /**
     * A name may match an existing device only if it is the suggested one, and it must be 2 to 16
     * characters long; for example "AB" passes and "A" is rejected.
     */
    private void save() {
        mDeviceName = name_ed.getText().toString();
        boolean exists = Devices.getInstance().checkExist(mDeviceName);
        if (exists && !mDeviceName.equals(name_hint)) {
            ToastShow.Show(getApplicationContext(), getString(R.string.device_exists1));
        } else if (!mDeviceName.isEmpty() && mDeviceName.length() >= 2 && mDeviceName.length() <= 16) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.submitting));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            updateName(mDeviceName);
        } else {
            ToastShow.Show(getApplicationContext(), getString(R.string.device_name_not_vaild));
        }
    }


    /**
     * Sends the new name for deviceId. On success the device is added locally and its socket
     * registered before UPDATE_DEVICE_NAME_SUCCESS is posted; failures post
     * UPDATE_DEVICE_NAME_FAILED.
     */
    private void updateName(final String mDeviceName) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                JSONObject obj = new JSONObject();
                try {
                    obj.put("deviceName", mDeviceName);
                    obj.put("deviceId", deviceId);
                    obj.put("key", "10000");
                    obj.put("requestTime", System.currentTimeMillis() + "");
                    obj.put("token", SPUtils.get(getApplicationContext(), "token", ""));

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                Log.i("wmy", "上传修改名称的数据" + mDeviceName + " " + deviceId);
                RequestBody requestBody = RequestBody.create(Constant.JSON, obj.toString());
                Request request = new Request.Builder().url("http://api.example:8080/user/update/device/info.do").post(requestBody).build();
                // Reuses the client created by the earlier upload.
                Call call = mOkHttpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.UPDATE_DEVICE_NAME_FAILED, getString(R.string.nonetwork)));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String str = response.body().string();
                        Log.e("wmy", "change device name result= " + str);
                        try {
                            JSONObject jsonObject = new JSONObject(str);
                            String resultCode = jsonObject.getString("resultCode");
                            if (resultCode.equals("1")) {
                                Log.i("wmy", "请求成功 = " + str);
                                final Device device = new Device();
                                device.deviceID = deviceId;
                                // The mac is stored as deviceWifiSSID as well, and that field is
                                // the key for the removeByMac lookup below.
                                device.deviceWifiSSID = mac;
                                device.deviceType = 1;
                                device.mainDeviceId = deviceId;
                                device.deviceAddress = mac;
                                device.deviceName = mDeviceName;
                                device.status = 1;
                                device.role = 1;
                                device.pid = type;
                                device.userId = (String) SPUtils.get(getApplicationContext(), "userId", "");
                                // Any older entry with the same mac is removed, and its socket is
                                // stopped and dropped from sMap, before the new device is added.
                                final String id = Devices.getInstance().removeByMac(device.deviceWifiSSID);
                                if ((SocketManager.getInstance().sMap.get(id) != null)) {
                                    SocketManager.getInstance().sMap.get(id).stopLocalTcpClient();
                                    SocketManager.getInstance().sMap.remove(id);
                                }
                                Log.i("wmy", "Devices.getInstance().size() = " + Devices.getInstance().size());
                                Devices.getInstance().add(device);
                                Log.i("wmy", "Devices.getInstance().size() = " + Devices.getInstance().size());
                                WlanInfo wlanInfo = new WlanInfo("DotStone", device.pid + "", mac, deviceId, device.status, wifiSsid);
                                MySocket socket = new MySocket(wlanInfo, ConfigActivity4.this);
                                // The new socket copies the address and port that the pairing
                                // client reached.
                                socket.tcpIp = mySocket.tcpIp;
                                socket.tcpPort = mySocket.tcpPort;
                                socket.setVersion("");
                                // The socket is stored under deviceId only if that key is empty,
                                // so an existing entry is kept.
                                if (SocketManager.getInstance().sMap.get(deviceId) == null) {
                                    SocketManager.getInstance().sMap.put(deviceId, socket);
                                    Log.i("wmy", "将socket放入smap" + deviceId + " " + socket.getId() + " " + socket.getMac() + " " + socket.getVersion() + " size = " + SocketManager.getInstance().sMap.size());
                                }

                                mHandler.sendMessage(MsgCode.getMessage(MsgCode.UPDATE_DEVICE_NAME_SUCCESS));
                            } else {
                                Log.i("wmy", "请求失败");
                                String errorMsg = jsonObject.optString("errorMsg");
                                mHandler.sendMessage(MsgCode.getMessage(MsgCode.UPDATE_DEVICE_NAME_FAILED, errorMsg));
                            }
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    }
                });

            }
        }).start();
    }


    /**
     * sb is cleared first because the caller usually passes sb's own text, and a failed parse must
     * not leave it there to be joined with the next reply.
     */
    private void parseData(String data) {
        if (sb.length() > 0) {
            sb.delete(0, sb.length());
        }

        try {
            // 实例化JSONObject对象
            JSONObject jo = new JSONObject(data);

            // The reply carries a nested JSON string in "g"; its "cmd" field selects the branch
            // below.
            String g = jo.getString("g");
            // 实例化JSONObject对象
            JSONObject jo1 = new JSONObject(g);
            int cmd = jo1.getInt("cmd");
            Log.i("wmy", "parseData = " + data);
            if (cmd == 16) {
                //获取路由列表
                JSONArray jsonArray = jo1.getJSONArray("routers");
                for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i1);
                    int encryption = jsonObject.optInt("encryption");
                    String ssid = jsonObject.optString("ssid");
                    int rssi = jsonObject.optInt("rssi");
                    final String mac = jsonObject.optString("mac");
                    int channel = jsonObject.optInt("channel");
                    // Routers whose SSID contains the fixed brand string, that wifiAdmin marks as
                    // 5G or whose name Util flags as garbled are left out.
                    if (!ssid.contains("DotStone") && !wifiAdmin.is5G(ssid) && !Util.isMessyCode(ssid)) {
                        Router router = new Router(encryption, ssid, rssi, mac, channel);
                        routers.add(router);
                    }
                }
                mHandler.sendEmptyMessage(0);
            } else if (cmd == 17) {
                int code = jo1.getInt("code");
                // Code 0 stores the device identity and starts the reconnect through message 1;
                // code 2 sends message 12 with arg1 0, the "mac not found" failure.
                if (code == 0) {
                    manufacturer = jo1.optString("manufacturer");
                    productId = jo1.optString("productId");
                    mac = jo1.optString("mac");
                    mHandler.sendEmptyMessage(1);
                } else if (code == 2) {
                    mHandler.sendEmptyMessage(12);
                }

            } else if (cmd == 21) {
                int code = jo1.getInt("code");
                if (code == 0) {
                    mHandler.sendEmptyMessage(3);
                }
            } else {
                Log.i("wmy", "get routers = " + g.toString());
                //获取路由列表
                JSONArray jsonArray = jo1.getJSONArray("routers");
                for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i1);
                    int encryption = jsonObject.optInt("encryption");
                    String ssid = jsonObject.optString("ssid");
                    int rssi = jsonObject.optInt("rssi");
                    final String mac = jsonObject.optString("mac");
                    int channel = jsonObject.optInt("channel");
                    if (!ssid.contains("DotStone")) {
                        Router router = new Router(encryption, ssid, rssi, mac, channel);
                        routers.add(router);
                    }
                }
                mHandler.sendEmptyMessage(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("wmy", e.toString());
            Message msg = Message.obtain();
            msg.what = 12;
            msg.arg1 = 0;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Lists the SSIDs in routers for the picker dialog and reads the list live, so it shows
     * whatever parseData has added.
     */
    class WifiAdapter extends BaseAdapter {

        HoldView holdView;

        @Override
        public int getCount() {
            return routers.size();
        }

        @Override
        public Object getItem(int position) {
            return routers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows keep their holder in the view tag, so each row is inflated and looked
            // up once.
            if (view == null) {
                view = LayoutInflater.from(ConfigActivity4.this).inflate(R.layout.item_wifi, null);
                holdView = new HoldView();
                holdView.name_tv = (TextView) view.findViewById(R.id.wifi);
                view.setTag(holdView);
            } else {
                holdView = (HoldView) view.getTag();
            }
            holdView.name_tv.setText(routers.get(position).getSsid());
            return view;
        }


        class HoldView {
            private TextView name_tv;
        }
    }

    /**
     * Called whenever the client connects. The first time without a deviceId it posts message 11
     * to register the device; after that, until the naming stage shows, it resends the bind
     * command if the local link is up.
     */
    private void setConnectSuccessListener() {
        mySocket.setOnConnectSuccessListener(new MySocket1.OnConnectSuccessListener() {

            @Override
            public void onReceiveData(String mac) {
                if (deviceId.length() == 0 && needToGetDeviceId) {
                    // Cleared before posting, so later connects cannot start a second
                    // registration.
                    needToGetDeviceId = false;//只需要发送一次获取deviceId 的请求
                    Message msg = Message.obtain();
                    msg.what = 11;
                    mHandler.sendMessage(msg);
                } else if (layout4.getVisibility() != View.VISIBLE) {
                    //连接成功以后，发送绑定指令
                    String sendCmd = ConvertUtil.getInstance().convertBindIdCmd(deviceId);
                    if (mySocket != null) {
                        if (mySocket.isLocalSuccess()) {
                            mySocket.sendMqttData(sendCmd);
                        }
                    } else {
                        Log.i("wmy", "已经为空，不用上传了");
                    }
                }
            }
        });
    }

    /**
     * The device confirmed the bind; message 13 moves to the naming stage.
     */
    private void setBindSuccessListener() {

        mySocket.setRecDataCallBackListener_Bind(new MySocket1.RecDataCallBackListener_Bind() {
            @Override
            public void onReceiveData(String str) {
                Log.i("wmy", "绑定成功");
                Message msg = Message.obtain();
                msg.what = 13;
                mHandler.sendMessage(msg);//显示命名界面
            }
        });
    }

    /**
     * Reported send errors make the phone connect again to the chosen SSID, unless the naming
     * stage is already showing.
     */
    private void setUDPExceptionListener() {
        mySocket.setSendUDPException_Listener(new MySocket1.SendUDPException_Listener() {
            @Override
            public void onReceiveData(String str) {
                if (layout4.getVisibility() != View.VISIBLE) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("wmy", "触发发送UDP异常啦~" + wifi_tv.getText().toString() + " " + wifiAdmin.getWifiConnectedSsid());
                            wifiAutoConnectManager.connect(wifi_tv.getText().toString(), password, WifiAutoConnectManager.WifiCipherType.WIFICIPHER_WPA);
                        }
                    }).start();
                }
            }
        });
    }


    /**
     * Counts seconds while SocketManager's pairing flag is set; the loop ends as soon as anything
     * clears it, and after more than 30 seconds it clears the flag itself and reports a timeout.
     */
    private void startFailListener() {
        time = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (SocketManager.getInstance().pairing) {
                    time++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (time > 30 && SocketManager.getInstance().pairing) {
                        SocketManager.getInstance().pairing = false;
                        Message msg = Message.obtain();
                        msg.what = 12;
                        msg.arg1 = 1;
                        Log.i("wmy", "471添加失败");
                        mHandler.sendMessage(msg);
                    }

                }

            }
        }).start();
    }


    /**
     * Closes the input stream, the output stream and the socket in that order; an exception on one
     * of them skips the rest.
     */
    private void closeSocket() {
        try {
            if (in_local != null) {
                Log.i("wmy", "关闭in_local");
                in_local.close();
            }
            if (out_local != null) {
                Log.i("wmy", "关闭out_local");
                out_local.close();
            }

            if (socket != null) {
                Log.i("wmy", "关闭socket");
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 19 and above the status bar is made translucent and mStatusBar is sized to its height
     * so content is not drawn beneath it; on older versions that view is hidden.
     */
    public void boolVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //透明状态栏
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusbarHeight = Util.getStatusBarHeight(this);
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) mStatusBar.getLayoutParams();
            layoutParams1.height = statusbarHeight;
            mStatusBar.setLayoutParams(layoutParams1);
            mStatusBar.setVisibility(View.VISIBLE);
        } else {
            mStatusBar.setVisibility(View.GONE);
        }

    }


}

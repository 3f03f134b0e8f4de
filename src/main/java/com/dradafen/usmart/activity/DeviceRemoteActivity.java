/*
 * Shows a remote-control screen for one device, chosen by the "id" intent extra. From it the user
 * can switch the device on or off and open its usage, schedule and timer screens. onCreate looks
 * up the device record in Devices and its connection in SocketManager, and closes the screen if
 * either is missing; otherwise it requests the device status and starts a 2000 ms polling thread.
 * View updates from the poll, from MQTT and socket notifications and from the 10 second
 * power-command timeout all go through mHandler on the main thread. The power, receiving and
 * sendTime fields are shared by the click handler, the reply callbacks and that timeout.
 */
package com.dradafen.usmart.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.bean.MySocket;
import com.dradafen.usmart.listener.MySocketListener;
import com.dradafen.usmart.util.ConvertUtil;
import com.dradafen.usmart.util.SocketManager;
import com.dradafen.usmart.util.ToastShow;
import com.dradafen.usmart.util.Util;

/**
 * Overrides initToolbar from BaseToolBarActivity to add an up arrow that finishes the screen.
 */
public class DeviceRemoteActivity extends BaseToolBarActivity {
    private TextView mStatusBar;
    private Button power_button;
    private RelativeLayout usage_layout, schedule_layout, timer_layout;
    private ImageView type_img;
    private TextView type_tv, runtime_tv, KWh_tv;
    private ProgressDialog progressDialog;
    /**
     * Points at the screen that is currently alive; it is set in onCreate and cleared in
     * onDestroy. Callbacks check it for null before calling dismissDialog or updateStatus.
     */
    public static DeviceRemoteActivity deviceRemoteActivity = null;
    /**
     * Last known on/off state. The power button requests the opposite of it, and every
     * CHECK_STATUS or SEND_SUCCESS message re-reads it from the device record.
     */
    private boolean power = false;
    private String id, name;
    private MySocket socket;
    /**
     * Time of the latest power button press. The timeout in onOrOff measures against it, so a
     * newer press postpones the failure report of an older one.
     */
    private long sendTime;
    /**
     * True from a power button press until a reply for this device arrives through dismissDialog
     * or updateStatus, or until the timeout fires. The timeout can post SEND_FAILED only while it
     * is true.
     */
    private boolean receiving = false;

    /**
     * Local message codes handled by mHandler alongside the MsgCode values.
     */
    private static final int SEND_SUCCESS = 0;
    private static final int SEND_FAILED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_remote);

        deviceRemoteActivity = this;

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the dialog stays up until a reply or the timeout dismisses it.
        progressDialog.setCancelable(false);

        mStatusBar = (TextView) findViewById(R.id.status_bar);
        power_button = (Button) findViewById(R.id.power_btn);
        usage_layout = (RelativeLayout) findViewById(R.id.usage);
        schedule_layout = (RelativeLayout) findViewById(R.id.schedule);
        timer_layout = (RelativeLayout) findViewById(R.id.timer);
        type_img = (ImageView) findViewById(R.id.type_img);
        type_tv = (TextView) findViewById(R.id.type_tv);
        runtime_tv = (TextView) findViewById(R.id.runtime_tv);
        KWh_tv = (TextView) findViewById(R.id.usage_tv);

        // Every lookup below is keyed by this id, and the same id is passed on to the usage,
        // schedule and timer screens.
        id = getIntent().getStringExtra("id");

        // finish() does not end this method, so the rest of the setup sits in the else branches
        // and never touches a missing record or connection.
        if (Devices.getInstance().getById(id) == null) {
            ToastShow.Show(getApplicationContext(), getString(R.string.no_device));
            finish();
        } else {
            name = Devices.getInstance().getById(id).deviceName;
            type_tv.setText(name);
            // Picks the device image from the record's pid. The power-state branch below replaces
            // it once the connection is found.
            switch (Devices.getInstance().getById(id).pid) {
                case 2:
                    type_img.setImageResource(R.mipmap.chazuo01);
                    break;
                case 3:
                    type_img.setImageResource(R.mipmap.u6_1);
                    break;
            }
            type_tv.setText(name);

            // The connection object for this device; onOrOff sends power commands through it.
            socket = SocketManager.getInstance().sMap.get(id);
            if (socket == null) {
                ToastShow.Show(getApplicationContext(), getString(R.string.no_device));
                finish();
            } else {
                // The starting state comes from the cached record, before any reply to the status
                // request sent below.
                power = Devices.getInstance().getById(id).s == 1;
                if (power) {
                    power_button.setBackgroundResource(R.mipmap.u14_3);
                    type_img.setImageResource(R.mipmap.chazuo02);
                } else {
                    power_button.setBackgroundResource(R.mipmap.u14_03);
                    type_img.setImageResource(R.mipmap.chazuo01);
                }

                power_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set before onOrOff so the timeout it schedules has a start time. The
                        // field power holds the current state, so each press asks for the
                        // opposite.
                        receiving = true;
                        sendTime = System.currentTimeMillis();
                        if (power) {
                            onOrOff(false);
                        } else {
                            onOrOff(true);
                        }
                    }
                });

                // Each of the three entries checks the connection first and opens its screen, with
                // the same id, only when the device is online.
                usage_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!SocketManager.getInstance().checkConnect(id)) {
                            ToastShow.Show(getApplicationContext(), getString(R.string.device_offline));
                        } else {
                            Intent it = new Intent(DeviceRemoteActivity.this, EnergyUsageActivity.class);
                            it.putExtra("id", id);
                            startActivity(it);
                        }
                    }
                });

                schedule_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!SocketManager.getInstance().checkConnect(id)) {
                            ToastShow.Show(getApplicationContext(), getString(R.string.device_offline));
                        } else {
                            Intent it = new Intent(DeviceRemoteActivity.this, ScheduleActivity1.class);
                            it.putExtra("id", id);
                            startActivity(it);
                        }
                    }
                });

                timer_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!SocketManager.getInstance().checkConnect(id)) {
                            ToastShow.Show(getApplicationContext(), getString(R.string.device_offline));
                        } else {
                            Intent it = new Intent(DeviceRemoteActivity.this, TimerActivity1.class);
                            it.putExtra("id", id);
                            startActivity(it);
                        }
                    }
                });

                // Asks the device for its current status over MQTT. Replies arrive through the
                // listeners registered in onResume.
                String cmd = ConvertUtil.getInstance().converSocketStatusCmd(id);
                socket.sendMqttData(cmd);

                // Starts the 2000 ms refresh loop, which runs until the screen is destroyed.
                checkStatus();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both listeners are set on every resume, so they are registered again when the user
        // returns from a screen started here.
        SocketManager.getInstance().setMQTTEventListener(mqttEventListener);
        Log.i("devlog", "593 SocketManager.getInstance().sMap = " + SocketManager.getInstance().sMap.size());
        // The per-device listener is attached only while the connection is still in the map.
        if (SocketManager.getInstance().sMap.get(id) != null) {
            SocketManager.getInstance().sMap.get(id).setMySocketEventListener(mySocketListener);
        }
    }

    // 初始化 ToolBar
    @Override
    public void initToolbar() {
        super.initToolbar();
        // Shows the up arrow without a title; tapping it closes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Built with the no-argument constructor while the activity is created, so it uses the main
     * thread's looper. handleMessage may therefore touch views even when messages come from the
     * polling thread or from network callbacks.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MsgCode.CHECK_STATUS:
                    // When connected, refreshes energy, runtime and the on/off views from the
                    // cached record. When disconnected, only the image changes, to the one used
                    // for a disconnected device, and power keeps its last value.
                    if (SocketManager.getInstance().checkConnect(id)) {
                        if (Devices.getInstance().getById(id)!=null) {
                            KWh_tv.setText("" + Devices.getInstance().getById(id).KWh);
                            runtime_tv.setText(Devices.getInstance().getById(id).runTime);
                            if (Devices.getInstance().getById(id).s == 1) {
                                type_img.setImageResource(R.mipmap.chazuo02);
                                power_button.setBackgroundResource(R.mipmap.u14_3);
                                power = true;
                            } else {
                                type_img.setImageResource(R.mipmap.chazuo01);
                                power_button.setBackgroundResource(R.mipmap.u14_03);
                                power = false;
                            }
                        }
                    } else {
                        type_img.setImageResource(R.mipmap.chazuo03);
                    }
                    break;
                // Dismisses any open dialog and redraws the button and image from the record's s
                // field. This assumes the device record still exists.
                case SEND_SUCCESS:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    power = Devices.getInstance().getById(id).s == 1;
                    if (power) {
                        power_button.setBackgroundResource(R.mipmap.u14_3);
                        type_img.setImageResource(R.mipmap.chazuo02);
                    } else {
                        power_button.setBackgroundResource(R.mipmap.u14_03);
                        type_img.setImageResource(R.mipmap.chazuo01);
                    }
                    break;
                // Posted by the timeout in onOrOff.
                case SEND_FAILED:
                    // Only dismisses the dialog and shows a toast. power is left unchanged, so the
                    // button still shows the state from before the press.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ToastShow.Show(getApplicationContext(), getString(R.string.send_failed));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Requests a view refresh every 2000 ms from a background thread, until the screen is destroyed.
     */
    private void checkStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // isDestroyed is checked again after each sleep, so the loop ends within one
                // interval of onDestroy. The thread only posts messages and never touches views
                // itself.
                while (!isDestroyed()) {
                    mHandler.sendEmptyMessage(MsgCode.CHECK_STATUS);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Handles account-wide MQTT events, dispatched by comparing the event name. Names with empty
     * branches have no effect on this screen.
     */
    SocketManager.MQTTEventListener mqttEventListener = new SocketManager.MQTTEventListener() {
        @Override
        public void onMQTTNotify(String event, String recData, String deviceId) {
            if (event.equals("APP_EXTRUSION_NOTIFY")) { // 您的账号在其他设备登陆
                mHandler.sendMessage(MsgCode.getMessage(MsgCode.ON_EXTRUSION));
            } else if (event.equals("APP_UPGRADE_NOTIFY")) {    // 有APP版本升级

            } else if (event.equals("MQTT_LIMIT_DEVICE")) {

            } else if (event.equals("DEVICE_UPGRADE_NOTIFY")) {     // 设备版本升级

            } else if (event.equals("SEND_FAIL_NOTIFY")) {   // 发送失败

                // Goes through the static reference rather than this, so a notification that
                // arrives after onDestroy is dropped instead of reaching a finished screen.
                if (deviceRemoteActivity != null) {
                    deviceRemoteActivity.dismissDialog(deviceId);
                }

            } else if (event.equals("SEND_SUCCESS_NOTIFY")) {   // 发送成功

                if (deviceRemoteActivity != null) {
                    deviceRemoteActivity.dismissDialog(deviceId);
                }

            } else if (event.equals("DEVICE_STATUS")) {    // 设备状态变化

                mHandler.sendEmptyMessage(MsgCode.UPDATE_LIST);

                if (deviceRemoteActivity != null) {
                    // updateStatus acts only when deviceId matches this screen's device.
                    deviceRemoteActivity.updateStatus(deviceId);
                }

                // The same DEVICE_STATUS event is passed on, with its raw data, to the LED strip
                // screen whenever that screen's static instance is set.
                if (LedStripLightRemoteActivity.ledStripLightRemoteActivity != null) {
                    LedStripLightRemoteActivity.ledStripLightRemoteActivity.updateStatus(recData, deviceId);
                }

            } else if (event.equals("MQTT_TASK_STATUS")) {       // MQTT定时器状态变化

            } else if (event.equals("MQTT_CONNECTED")) {   // MQTT已连接

                mHandler.sendEmptyMessage(MsgCode.UPDATE_LIST);

            } else if (event.equals("MQTT_DISCONNECTED")) {   // MQTT失去连接

                mHandler.sendEmptyMessage(MsgCode.UPDATE_LIST);

            } else if (event.equals("APP_UPGRADE_NOTIFY")) {    // 有APP版本升级

            } else if (event.equals("DEVICE_UPGRADE_NOTIFY")) {     // 设备版本升级

            } else if (event.equals("DEVICE_UPGRADE_PROGRESS_NOTIFY")) {    // 设备升级进度

            } else if (event.equals("MQTT_QUESTION_NOTIFY")) {

            }
        }
    };

    /**
     * Receives events from this device's own connection. Send results and DEVICE_STATUS close the
     * waiting dialog when the device id matches, and connection changes post UPDATE_LIST.
     */
    MySocketListener mySocketListener = new MySocketListener() {
        @Override
        public void onMySocketNotify(String event, String recData, String deviceId) {
            if (event.equals("SEND_SUCCESS_NOTIFY")) {   // 发送成功

                dismissDialog(deviceId);

            } else if (event.equals("SEND_FAIL_NOTIFY")) {   // 发送失败

                dismissDialog(deviceId);

            } else if (event.equals("SOCKET_CONNECTED")) {   // Socket状态变化

                mHandler.sendEmptyMessage(MsgCode.UPDATE_LIST);

            } else if (event.equals("SOCKET_DISCONNECTED")) {   // Socket状态变化

                mHandler.sendEmptyMessage(MsgCode.UPDATE_LIST);

            } else if (event.equals("DEVICE_STATUS")) {    // 设备状态变化

                // The dialog is closed before the received data is handed to
                // updateStatusFromLocal.
                dismissDialog(deviceId);

                updateStatusFromLocal(recData, deviceId);

            } else if (event.equals("GET_ALARMS")) {  // 指令：获取设备告警

            } else if (event.equals("GET_ALARMS_COUNT")) {  // 指令：获取设备告警数量

            } else if (event.equals("LIGHT_STATUS_NOTIFY")) {   // 灯具状态变化

            } else if (event.equals("DEVICE_SPEED_NOTIFY")) {   // 灯珠速度通知

            } else if (event.equals("DEVICE_VERSION_LOW")) {
                // 设备版本不足
                ToastShow.Show(getApplicationContext(), getString(R.string.low_version));
            }
        }
    };

    /**
     * Closes the dialog only when it is showing and the event is for this screen's device.
     * Clearing receiving then stops the pending timeout from reporting a failure. For example, a
     * reply for another device leaves both the dialog and receiving unchanged.
     */
    public void dismissDialog(String deviceId) {
        if (progressDialog != null && progressDialog.isShowing() && deviceId.equals(id)) {
            progressDialog.dismiss();
            receiving = false;
        }
    }

    private void updateStatusFromLocal(String recData, String deviceId) {

    }

    /**
     * Unlike dismissDialog, this also posts CHECK_STATUS, so the views refresh right away instead
     * of at the next 2000 ms poll. Events for other devices are ignored.
     */
    public void updateStatus(String deviceId) {
        if (deviceId.equals(id)) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                receiving = false;
            }
            mHandler.sendEmptyMessage(MsgCode.CHECK_STATUS);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once cleared, the MQTT callbacks skip this screen; the polling loop stops on its own
        // isDestroyed check.
        deviceRemoteActivity = null;
    }

    /**
     * On Android 4.4 and later the window draws under a translucent status bar, so mStatusBar is
     * given exactly the status bar height to push the content below it. On older versions the view
     * is hidden. The cast requires mStatusBar's parent to be a LinearLayout.
     */
    public void boolVersion() {
        // 4.4及以上版本布局可扩展到状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // 设置状态栏透明
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusbarHeight = Util.getStatusBarHeight(this);

            // 自适应状态栏
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mStatusBar.getLayoutParams();
            layoutParams.height = statusbarHeight;

            mStatusBar.setLayoutParams(layoutParams);

            mStatusBar.setVisibility(View.VISIBLE);
        } else {
            mStatusBar.setVisibility(View.GONE);
        }
    }

    /**
     * The parameter power shadows the field, so inside this method it is the requested state, not
     * the current one. When the device is offline nothing is sent and no timeout is scheduled.
     */
    private void onOrOff(final boolean power) {
        // 判断连接，连接才可以发送
        if (!SocketManager.getInstance().checkConnect(id)) {
            ToastShow.Show(getApplicationContext(), getString(R.string.device_offline));
        } else {
            // A blocking dialog is shown before sending, and open() or close() is called only when
            // a connection object exists.
            if (power) {//开
                if (socket != null) {
                    progressDialog.setMessage(getString(R.string.opening));
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    socket.open();
                }
            } else {
                if (socket != null) {
                    progressDialog.setMessage(getString(R.string.closing));
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    socket.close();
                }
            }
            // Runs after 10000 ms and reports failure only if no reply has cleared receiving and
            // the latest press is more than 10000 ms old. Example: with presses at 0 ms and 4000
            // ms, the first check runs at about 10000 ms, sees 6000 ms elapsed and does nothing.
            // The second runs at about 14000 ms, sees just over 10000 ms and posts SEND_FAILED if
            // still waiting.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (receiving && (System.currentTimeMillis() - sendTime) > 10000) {
                        receiving = false;
                        Message message = Message.obtain();
                        message.what = SEND_FAILED;
                        message.obj = power;
                        mHandler.sendMessage(message);
                    }
                }
            }, 10000);
        }
    }
}

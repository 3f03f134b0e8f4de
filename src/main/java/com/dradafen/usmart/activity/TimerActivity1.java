/*
 * Lists a device's countdown schedules (mode 2) and lets the user switch one on or off, delete
 * one, or open the screen that adds one, all through commands sent over the device's socket. A
 * load starts with a count request. The cmd 105 reply sets how many pages of five to ask for. Each
 * cmd 106 page reply adds its schedules to the shared Schedules list and marks its page in
 * recPage, and once every page has arrived, message 2010 ends the load. Replies reach parseData
 * from an MQTT listener or a socket listener, are moved to the main thread, decrypted and
 * dispatched by cmd, and results go to mHandler. Each request arms a 15 second timeout, and a
 * background thread asks for a redraw every second so remaining times keep counting.
 */
package com.dradafen.usmart.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Device;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.bean.MySocket;
import com.dradafen.usmart.bean.Schedule;
import com.dradafen.usmart.bean.Schedules;
import com.dradafen.usmart.listener.MySocketListener;
import com.dradafen.usmart.util.ConvertUtil;
import com.dradafen.usmart.util.Encryption;
import com.dradafen.usmart.util.SocketManager;
import com.dradafen.usmart.util.ToastShow;
import com.dradafen.usmart.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 倒计时
 */

public class TimerActivity1 extends BaseToolBarActivity {

    @BindView(R.id.timer_listview)
    ListView schedule_listview;
    /**
     * Draws rows straight from the shared Schedules list, so any change to that list shows on the
     * next redraw.
     */
    private TimerAdapter mAdapter;
    @BindView(R.id.status_bar)
    TextView mStatusBar;
    @BindView(R.id.right)
    LinearLayout right;
    @BindView(R.id.timer_layout)
    SwipeRefreshLayout swiperefreshlayout;
    /**
     * Number of page requests for the current load, set from totalItem in the cmd 105 reply: 1 for
     * up to 5 items, 2 for up to 10, 3 for up to 15 and 4 for up to 20. If it is 0 when
     * getSchedules runs, the load ends at once.
     */
    private int page;
    /**
     * Maps each requested page index to whether its reply has arrived. getSchedules seeds indexes
     * 0 to page - 1 with false, and a load counts as done only when all of them are true. Every
     * full reload clears it first.
     */
    private HashMap<Integer, Boolean> recPage = new HashMap<>();
    private Device device;
    private MySocket socket;
    private String id;
    /**
     * Item count from the last accepted cmd 105 reply; it only decides page.
     */
    private int totalItem;
    /**
     * True from the moment a toggle change is sent until the reload ends (2010), the change fails
     * or the timeout fires. While it is set, the one-second redraw is skipped.
     */
    private boolean handling = false;
    private ProgressDialog progressDialog;
    private LinearLayoutManager linearLayoutManager;
    /**
     * When true, onResume empties the list and reloads it. A finished load (2010) sets it false,
     * so returning to the screen keeps the loaded list unless this public flag is set again.
     */
    public boolean needToGetdata = true;
    /**
     * Marks that a load or change is expected. cmd 104 and cmd 105 replies only act while it is
     * true, and success, failure and timeout all clear it.
     */
    private boolean needToRefresh = false;

    /**
     * Static reference to the most recently created instance, set in onCreate.
     */
    public static TimerActivity1 timerActivity1;

    /**
     * Deadline in epoch milliseconds for the latest request. Each checkTimeOut call moves it to 15
     * seconds from that call.
     */
    private long timeoutTime;
    /**
     * Whether a pending CHECK_TIMEOUT message may still act. A matching reply clears it, so the
     * timeout then does nothing.
     */
    private boolean needToCheckTimeout = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        ButterKnife.bind(this);
        timerActivity1 = this;
        progressDialog = new ProgressDialog(this);
        // The device and its socket are both looked up by the id from the intent. Without a socket
        // no command can be sent, so the screen is closed.
        id = getIntent().getStringExtra("id");
        device = Devices.getInstance().getById(id);
        socket = SocketManager.getInstance().sMap.get(id);
        if (socket == null) {
            ToastShow.Show(getApplicationContext(), getString(R.string.no_device));
            finish();
        }

        schedule_listview = (ListView) findViewById(R.id.timer_listview);
        mAdapter = new TimerAdapter();
        schedule_listview.setAdapter(mAdapter);
        // A long press asks to delete the row's schedule by its sn. The position indexes Schedules
        // directly because the adapter reads that same list. Returning false leaves the long click
        // unconsumed.
        schedule_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                showDeleteDialog(Schedules.getInstance().get(position).getSn());
                return false;
            }
        });
        swiperefreshlayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swiperefreshlayout.setColorSchemeResources(R.color.colorAccent);
        // Sets the spinner's end position to 24dp, converted to pixels for this display.
        swiperefreshlayout.setProgressViewOffset(false, 0, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // A pull to refresh starts a full reload. The list and the page marks are emptied first,
        // so only replies to the new requests fill them.
        swiperefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Schedules.getInstance().clear();
                recPage.clear();
                needToRefresh = true;
                initData();
                checkTimeOut();
            }
        });
        // Starts the one-second redraw loop once per creation of the screen.
        checkTimer();
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both listeners are registered on every resume so that task replies reach parseData while
        // this screen is shown.
        setListener();
        if (needToGetdata) {
            // setRefreshing only shows the spinner and does not call onRefresh, so the reload
            // steps are repeated here.
            swiperefreshlayout.setRefreshing(true);
            needToRefresh = true;
            Schedules.getInstance().clear();
            recPage.clear();
            initData();
            checkTimeOut();
        }
    }

    private void initData() {
        // Sends the schedule count request. Its cmd 105 reply starts the page requests only while
        // needToRefresh is set.
        String cmd = ConvertUtil.getInstance().convertScheduleCmd(device.deviceID);
        socket.sendMqttData(cmd);
    }

    private void checkTimeOut() {
        // Example: a call at t = 0 sets the deadline to 15000 ms. A second call at t = 5000 moves
        // it to 20000, so the first message, handled near 15050, sees the time still before the
        // deadline and does nothing. The second message, near 20050, shows the timeout if no reply
        // has cleared needToCheckTimeout.
        timeoutTime = System.currentTimeMillis() + 15 * 1000;
        needToCheckTimeout = true;
        // The extra 50 ms makes sure the message is handled after the deadline has passed, so the
        // time check in CHECK_TIMEOUT can succeed.
        mHandler.sendMessageDelayed(MsgCode.getMessage(MsgCode.CHECK_TIMEOUT, "", 0, 0), 15 * 1000 + 50);
    }

    private void showDeleteDialog(final int sn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.my_dialog_button);
        builder.setTitle(getString(R.string.remind));
        builder.setMessage(getString(R.string.whether_delete_schedule));
        // The cancel button has no listener, so it only closes the dialog.
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteSchedule(sn);
            }
        });
        builder.show();
    }

    private void deleteSchedule(int sn) {
        progressDialog.setMessage(getString(R.string.deleteing_schedule));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // Set before sending so that the reload started by the cmd 103 reply is accepted by the
        // cmd 105 branch in parseData.
        needToRefresh = true;
        String cmd = ConvertUtil.getInstance().transDeleteScheduleCmd(device.deviceID, sn);
        socket.sendMqttData(cmd);
        // Armed after the send. The progress dialog can be closed by the end of a load, a delete
        // failure or this timeout.
        checkTimeOut();
    }

    /**
     * Posts a redraw every second so the remaining times in the list keep counting, until the
     * screen is destroyed. While handling is true, no redraws are posted, so getView cannot reset a
     * toggle while its update is still waiting for a reply.
     */
    private void checkTimer() {
        // Runs off the main thread, but it only posts to mHandler, and the list is redrawn there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isDestroyed()) {
                    try {
                        Thread.sleep(1000l);
                        if (!handling) {
                            mHandler.sendEmptyMessage(8888);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @OnClick(R.id.right)
    public void add() {
        // At most 10 schedules are allowed. With 10, a toast is shown instead of opening the
        // create screen.
        if (Schedules.getInstance().size() != 10) {
            Intent intent = new Intent(TimerActivity1.this, CreateTimerActivityNew.class);
            intent.putExtra("id", id);
            startActivity(intent);
        } else {
            ToastShow.Show(getApplicationContext(), getString(R.string.task_count_limit));
        }
    }

    /**
     * Created on the main thread while the activity is built, so every message, including those
     * from the redraw thread and from parseData, is handled on the main thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent when the cmd 105 reply carries a non-zero code. The toast text is taken
                // from msg.obj.
                case MsgCode.GET_SCHEDULE_TOTALITEM_FAILED:
                    // 获取任务失败
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (swiperefreshlayout.isRefreshing()) {
                        swiperefreshlayout.setRefreshing(false);
                    }
                    needToRefresh = false;
                    ToastShow.Show(getApplicationContext(), (String) msg.obj);
                    break;
                case MsgCode.CHANGE_SCHEDULE_FAILED:
                    // 修改任务失败
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (swiperefreshlayout.isRefreshing()) {
                        swiperefreshlayout.setRefreshing(false);
                    }
                    needToRefresh = false;
                    // Redraws so each toggle is set back from the list, since a ToggleButton flips
                    // its own state when tapped even if the change failed.
                    mAdapter.notifyDataSetChanged();
                    break;
                // Every page of the current load has arrived (or there were no pages to ask for).
                // All waiting state is cleared, and needToGetdata is set false so the next resume
                // does not reload.
                case 2010:
                    // 获取任务成功
                    needToRefresh = false;
                    needToCheckTimeout = false;
                    handling = false;
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (swiperefreshlayout.isRefreshing()) {
                        swiperefreshlayout.setRefreshing(false);
                    }
                    needToGetdata = false;
                    mAdapter.notifyDataSetChanged();
                    break;
                case MsgCode.DELETE_SCHEDULE_FAILED:
                    // 删除任务失败
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ToastShow.Show(getApplicationContext(), (String) msg.obj);
                    break;
                // After a change is accepted, the whole list is reloaded with a fresh timeout.
                // handling stays true until that reload ends in 2010 or times out.
                case MsgCode.CHANGE_SCHEDULE_SUCCESS:
                    // 修改任务成功
                    ToastShow.Show(getApplicationContext(), getString(R.string.change_task_success));
                    initData();
                    checkTimeOut();
                    break;
                // Sent by the redraw thread every second so remaining times are recomputed by
                // getView.
                case 8888:
                    mAdapter.notifyDataSetChanged();
                    break;
                case MsgCode.CHECK_TIMEOUT:
                    // Acts only if no later checkTimeOut call has moved the deadline and no reply
                    // has cleared the flag. It resets every waiting flag so the screen accepts
                    // input again.
                    if (System.currentTimeMillis() > timeoutTime && needToCheckTimeout) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        needToRefresh = false;
                        needToCheckTimeout = false;
                        handling = false;
                        if (swiperefreshlayout.isRefreshing()) {
                            swiperefreshlayout.setRefreshing(false);
                        }
                        ToastShow.Show(getApplicationContext(), getString(R.string.receive_timeout));
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    /**
     * checked is the row's current state, so the command asks for the opposite: a checked row
     * sends enable 0 and an unchecked row sends 1.
     */
    private void enableTask(boolean checked, int position) {
        // Set first so that the redraw loop cannot reset the toggle while the change is waiting
        // for a reply.
        handling = true;
        int enable = checked ? 0 : 1;
        progressDialog.setMessage(getString(R.string.update_timer));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // The timeout is armed before anything is checked. If the list is empty, nothing is sent
        // and this timeout closes the dialog.
        checkTimeOut();
        // The run time is computed in GMT, so the hour, minute and weekday sent all refer to GMT.
        Calendar cd = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String str = sdf.format(cd.getTime());
        Log.i("wmy", "获取到str = " + str);
        String time[] = str.split(":");

        if (Schedules.getInstance().size() != 0) {
            if (time.length == 2) {
                // countSec / 60 is added as hours and countSec % 60 as minutes. Example: GMT 22:50
                // with countSec 75 gives hour 23 and minute 65. The carry makes that 24:05, and
                // the next step wraps it to 0:05 on the following day.
                int hour = Integer.parseInt(time[0]) + Schedules.getInstance().get(position).getCountSec() / 60; //获取时钟
                int minute = Integer.parseInt(time[1]) + Schedules.getInstance().get(position).getCountSec() % 60; //获取分钟
                if (minute >= 60) {
                    hour += 1;
                    minute = minute % 60;
                }
                // Moving the calendar a day keeps the weekday below in step with the wrapped hour.
                if (hour >= 24) {
                    hour -= 24;
                    cd.add(Calendar.DAY_OF_MONTH, 1);
                }
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so minus 1 gives 0 to 6.
                // Monday to Saturday become bits 0x01 to 0x20, and Sunday becomes 0x40.
                int week = 0;
                switch (cd.get(Calendar.DAY_OF_WEEK) - 1) {
                    case 0:
                        week = 0x40;//星期天
                        break;
                    case 1:
                        week = 0x01;
                        break;
                    case 2:
                        week = 0x02;
                        break;
                    case 3:
                        week = 0x04;
                        break;
                    case 4:
                        week = 0x08;
                        break;
                    case 5:
                        week = 0x10;
                        break;
                    case 6:
                        week = 0x20;
                        break;
                    case 7:
                        week = 0x40;
                        break;
                }
                // Sends the opposite enable state with the current epoch seconds, the row's sn,
                // mode, power and countSec, and the computed GMT weekday bit, hour and minute.
                String cmd = ConvertUtil.getInstance().transTimerEnableCmd(device.deviceID, enable, System.currentTimeMillis() / 1000, Schedules.getInstance().get(position).getSn(), Schedules.getInstance().get(position).getMode(), week, hour, minute, Schedules.getInstance().get(position).getPower(), Schedules.getInstance().get(position).getCountSec());
                Log.e("wmy", "修改倒计时任务 = " + cmd);
                // Needed so that the cmd 104 reply goes on to CHANGE_SCHEDULE_SUCCESS and the
                // reload.
                needToRefresh = true;
                socket.sendMqttData(cmd);
            }
        }
    }

    /**
     * Of the MQTT events, only MQTT_TASK carries task replies and goes to parseData. A send
     * failure also shows a toast.
     */
    SocketManager.MQTTEventListener mqttEventListener = new SocketManager.MQTTEventListener() {
        @Override
        public void onMQTTNotify(String event, String data, String id) {
            if (event.equals("SEND_FAIL_NOTIFY")) {
                ToastShow.Show(getApplicationContext(), getString(R.string.send_failed));
                mHandler.sendEmptyMessage(MsgCode.UPDATE_LIST);
            } else if (event.equals("SEND_SUCCESS_NOTIFY")) {

            } else if (event.equals("DEVICE_STATUS")) {
                mHandler.sendEmptyMessage(MsgCode.UPDATE_LIST);
            } else if (event.equals("MQTT_CONNECTED")) {

            } else if (event.equals("MQTT_DISCONNECTED")) {

            } else if (event.equals("APP_UPGRADE_NOTIFY")) {

            } else if (event.equals("DEVICE_UPGRADE_PROGRESS_NOTIFY")) {

            } else if (event.equals("MQTT_TASK")) {
                parseData(data);
            }
        }
    };

    /**
     * Forwards the four DEVICE_TASK events from the device socket to parseData. All other socket
     * events are ignored here.
     */
    MySocketListener mySocketListener = new MySocketListener() {
        @Override
        public void onMySocketNotify(String event, String data, String id) {
            if (event.equals("SEND_SUCCESS_NOTIFY")) {

            } else if (event.equals("SEND_FAIL_NOTIFY")) {

            } else if (event.equals("SOCKET_CONNECTED")) {

            } else if (event.equals("SOCKET_DISCONNECTED")) {

            } else if (event.equals("DEVICE_STATUS")) {

            } else if (event.equals("GET_ALARMS")) {

            } else if (event.equals("GET_ALARMS_COUNT")) {

            } else if (event.equals("LIGHT_STATUS_NOTIFY")) {

            } else if (event.equals("DEVICE_TASK_NOTIFY")) {
                parseData(data);
            } else if (event.equals("DEVICE_TASK_PAGE_NOTIFY")) {
                parseData(data);
            } else if (event.equals("DEVICE_TASK_DETAIL_NOTIFY")) {
                parseData(data);
            } else if (event.equals("DEVICE_TASK_UPDATE_NOTIFY")) {
                parseData(data);
            }
        }
    };

    private void setListener() {
        SocketManager.getInstance().setMQTTEventListener(mqttEventListener);
        // The MQTT listener is set on the shared SocketManager, while the socket listener is set
        // on this device's socket.
        socket.setMySocketEventListener(mySocketListener);
    }

    private void parseData(String backData) {
        // Schedules is read by the list on the main thread, so replies change it there too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parseData(backData);
                }
            });
            return;
        }
        try {
            JSONObject backJo = new JSONObject(backData);
            // The reply wraps its payload: g is decrypted with a key built from f, and the result
            // is the JSON that carries cmd and code. A missing field or bad JSON ends in the catch
            // below and only prints the error.
            String f = backJo.getString("f");
            String g = backJo.getString("g");
            String decryptG = Encryption.dec("666" + f, g);
            JSONObject receivedJo = new JSONObject(decryptG);
            switch (receivedJo.optInt("cmd")) {
                // Delete reply. On code 0 the count request is sent again, and needToRefresh, set
                // by deleteSchedule, lets that reload go through.
                case 103:
                    needToCheckTimeout = false;
                    if (receivedJo.optInt("code") == 0) {
                        initData();
                    } else {
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_SCHEDULE_FAILED, getString(R.string.delete_failed)));
                    }
                    break;
                // Change reply. On success the handler reloads the list, with the sn passed along
                // in the message. On failure handling is cleared so redraws resume.
                case 104:
                    needToCheckTimeout = false;
                    if (receivedJo.optInt("code") == 0) {
                        if (needToRefresh) {
                            int sn = receivedJo.optInt("sn");
                            mHandler.sendMessage(MsgCode.getMessage(MsgCode.CHANGE_SCHEDULE_SUCCESS, "", sn, 0));
                        }
                    } else {
                        handling = false;
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.CHANGE_SCHEDULE_FAILED, getString(R.string.change_task_fail)));
                    }
                    break;
                // Count reply. Example: totalItem 7 gives page 2, so getSchedules asks for pages 0
                // and 1. A count above 20 leaves page at its previous value.
                case 105:
                    int code = receivedJo.optInt("code");
                    needToCheckTimeout = false;
                    if (code == 0) {
                        if (needToRefresh) {
                            totalItem = receivedJo.optInt("totalItem");
                            if (totalItem <= 5) {
                                page = 1;
                            } else if (totalItem <= 10) {
                                page = 2;
                            } else if (totalItem <= 15) {
                                page = 3;
                            } else if (totalItem <= 20) {
                                page = 4;
                            }
                            // Emptied again right before the page requests, so schedules added
                            // after the earlier clear cannot remain.
                            Schedules.getInstance().clear();
                            getSchedules();
                        }
                    } else {
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_SCHEDULE_TOTALITEM_FAILED, getString(R.string.no_schedules), 0, 0));
                    }
                    break;
                case 106:
                    // The page index b is read from the outer, unencrypted object and must match
                    // an index seeded by getSchedules.
                    int pageIndex = backJo.getInt("b");
                    // A page that is already marked received, or is not part of the current load,
                    // is skipped, so a repeated or late reply cannot add the same schedules twice.
                    if (Boolean.FALSE.equals(recPage.get(pageIndex))) {
                        // Marked as received before parsing, so a reply that fails partway still
                        // counts as received.
                        recPage.put(pageIndex, true);
                    } else {
                        break;
                    }
                    JSONArray ja = receivedJo.getJSONArray("msg");
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        // getInt throws for any missing field, which drops the rest of this reply
                        // through the catch below. cntTime and name default to 0 and an empty
                        // string.
                        int enable = jo.getInt("enable");
                        int sn = jo.getInt("sn");
                        int mode = jo.getInt("mode");
                        int week = jo.getInt("week");
                        int hour = jo.getInt("hour");
                        int minute = jo.getInt("minute");
                        int second = jo.getInt("second");
                        int power = jo.getInt("switch");
                        int countSec = jo.getInt("countSec");
                        long cntTime = jo.optLong("cntTime");
                        String name = jo.optString("name");
                        Schedule schedule = new Schedule(enable, sn, mode, week, hour, minute, second, power, countSec, cntTime, name);
                        // Only mode 2 schedules are kept; other modes in the same page are
                        // dropped.
                        if (mode == 2) {
                            Schedules.getInstance().add(schedule);
                        }
                    }
                    // 所有分页都已收到才算完成
                    boolean end = true;
                    // Example: with page 2, after page 0 arrives recPage holds {0: true, 1:
                    // false}, so end is false. After page 1 arrives, end becomes true and 2010 is
                    // sent.
                    for (int j = 0; j < page; j++) {
                        end = end && recPage.get(j);
                    }
                    if (end) {
                        needToCheckTimeout = false;
                        mHandler.sendMessage(MsgCode.getMessage(2010));
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getSchedules() {
        // Seeds every index with false before its request goes out, so the cmd 106 branch accepts
        // exactly these pages. One timeout covers the whole batch.
        if (page > 0) {
            for (int i = 0; i < page; i++) {
                recPage.put(i, false);
                String cmd = ConvertUtil.getInstance().convertGetScheduleCmd(device.deviceID, i);
                socket.sendMqttDataDelay(cmd);
            }
            checkTimeOut();
        } else {
            // With no pages to ask for, the load is finished at once and the list is shown as it
            // is.
            mHandler.sendMessage(MsgCode.getMessage(2010));
        }
    }

    class TimerAdapter extends BaseAdapter {
        private HoldView holdView;

        @Override
        public int getCount() {
            return Schedules.getInstance().size();
        }

        @Override
        public Object getItem(int i) {
            return Schedules.getInstance().get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            // A new row view is inflated only when there is none to reuse. Its child views are
            // cached in a HoldView kept as the view's tag.
            if (view == null) {
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_timer, null);
                holdView = new HoldView();
                holdView.type_tv = (TextView) view.findViewById(R.id.type_tv);
                holdView.time_tv = (TextView) view.findViewById(R.id.time);
                holdView.type_img = (ImageView) view.findViewById(R.id.type_img);
                holdView.toggle = (ToggleButton) view.findViewById(R.id.toggle_btn);
                holdView.remaining_tv = (TextView) view.findViewById(R.id.daojishi);
                holdView.tgl_layout = (LinearLayout) view.findViewById(R.id.tgl_layout);
                view.setTag(holdView);
            } else {
                holdView = (HoldView) view.getTag();
            }
            // Rows whose position is past the current list size are left unbound. The list can
            // shrink between the count and the draw when a reload clears it.
            if (position < Schedules.getInstance().size()) {
            if (Schedules.getInstance().get(position).getPower() == 1) {
                holdView.type_tv.setText(getString(R.string.on));
                holdView.type_img.setImageResource(R.drawable.schedule_on);
            } else {
                holdView.type_tv.setText(getString(R.string.off));
                holdView.type_img.setImageResource(R.drawable.schedule_off);
            }
            // Sets the row's check state from enable. The steps below can still turn it off.
            if (Schedules.getInstance().get(position).getEnable() == 1) {
                Schedules.getInstance().get(position).setCheck(true);
                holdView.toggle.setChecked(true);
            } else {
                Schedules.getInstance().get(position).setCheck(false);
                holdView.toggle.setChecked(false);
            }
                //  设置倒计时时长
                if (Schedules.getInstance().get(position).getCountSec() % 60 < 10) {
                    holdView.time_tv.setText(
                            Schedules.getInstance().get(position).getCountSec() / 60 + ":0" + Schedules.getInstance().get(position).getCountSec() % 60);

                } else {
                    holdView.time_tv.setText(
                            Schedules.getInstance().get(position).getCountSec() / 60 + ":" + Schedules.getInstance().get(position).getCountSec() % 60);
                }
                // A disabled schedule shows its full length and is unchecked.
                if (Schedules.getInstance().get(position).getEnable() == 0) {
                    if (Schedules.getInstance().get(position).getCountSec() % 60 < 10) {
                        holdView.remaining_tv.setText(
                                Schedules.getInstance().get(position).getCountSec() / 60 + ":0" + Schedules.getInstance().get(position).getCountSec() % 60);

                    } else {
                        holdView.remaining_tv.setText(
                                Schedules.getInstance().get(position).getCountSec() / 60 + ":" + Schedules.getInstance().get(position).getCountSec() % 60);
                    }
                    Schedules.getInstance().get(position).setCheck(false);
                    holdView.toggle.setChecked(false);
                } else {
                    //设置剩余时间
                    int executeMinutes = Schedules.getInstance().get(position).getLocalhour() * 60 + Schedules.getInstance().get(position).getMinute(); //开关的执行时间换算为分钟
                    int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;//获取当前星期
                    int currentHour = Util.getCurrentHour();
                    int currentMin = Util.getCurrentMinute();
                    int remainingMinutes = executeMinutes - (currentHour * 60 + currentMin);

                    // Same day as the run: a positive difference shows the time left and checks
                    // the row. Otherwise the full length is shown and the row is unchecked.
                    if (weekday == Schedules.getInstance().get(position).getWeekDay()) {
                        if (remainingMinutes > 0) {//倒计时仍在范围内
                            if (remainingMinutes % 60 < 10) {
                                holdView.remaining_tv.setText(remainingMinutes / 60 + ":0" + remainingMinutes % 60);
                            } else {
                                holdView.remaining_tv.setText(remainingMinutes / 60 + ":" + remainingMinutes % 60);
                            }
                            Schedules.getInstance().get(position).setCheck(true);
                            holdView.toggle.setChecked(true);
                        } else {
                            if (Schedules.getInstance().get(position).getCountSec() % 60 < 10) {
                                holdView.remaining_tv.setText(
                                        Schedules.getInstance().get(position).getCountSec() / 60 + ":0"
                                                + Schedules.getInstance().get(position).getCountSec() % 60);
                            } else {
                                holdView.remaining_tv.setText(
                                        Schedules.getInstance().get(position).getCountSec() / 60 + ":"
                                                + Schedules.getInstance().get(position).getCountSec() % 60);

                            }
                            Schedules.getInstance().get(position).setCheck(false);
                            holdView.toggle.setChecked(false);
                        }
                    } else if (weekday == 0 && Schedules.getInstance().get(position).getWeekDay() == 7) {
                        if (remainingMinutes > 0) {//倒计时仍在范围内
                            if (remainingMinutes % 60 < 10) {
                                holdView.remaining_tv.setText(remainingMinutes / 60 + ":0" + remainingMinutes % 60);
                            } else {
                                holdView.remaining_tv.setText(remainingMinutes / 60 + ":" + remainingMinutes % 60);
                            }
                            Schedules.getInstance().get(position).setCheck(true);
                            holdView.toggle.setChecked(true);
                        } else {
                            if (Schedules.getInstance().get(position).getCountSec() % 60 < 10) {
                                holdView.remaining_tv.setText(
                                        Schedules.getInstance().get(position).getCountSec() / 60 + ":0" +
                                                Schedules.getInstance().get(position).getCountSec() % 60);
                            } else {
                                holdView.remaining_tv.setText(
                                        Schedules.getInstance().get(position).getCountSec() / 60 + ":" +
                                                Schedules.getInstance().get(position).getCountSec() % 60);

                            }
                            Log.i("wmytimer", "662 schedule.setCheck(false);");
                            Schedules.getInstance().get(position).setCheck(false);
                            holdView.toggle.setChecked(false);
                        }
                    } else if (weekday + 1 == Schedules.getInstance().get(position).getWeekDay()) {
                        executeMinutes = Schedules.getInstance().get(position).getLocalhour() * 60 +24*60+ Schedules.getInstance().get(position).getMinute(); //开关的执行时间换算为分钟（次日）
                        remainingMinutes = executeMinutes - (currentHour * 60 + currentMin);
                        if (remainingMinutes > 0) {//倒计时仍在范围内
                            if (remainingMinutes % 60 < 10) {
                                holdView.remaining_tv.setText(remainingMinutes / 60 + ":0" + remainingMinutes % 60);
                            } else {
                                holdView.remaining_tv.setText(remainingMinutes / 60 + ":" + remainingMinutes % 60);
                            }
                            Schedules.getInstance().get(position).setCheck(true);
                            holdView.toggle.setChecked(true);
                        } else {
                            if (Schedules.getInstance().get(position).getCountSec() % 60 < 10) {
                                holdView.remaining_tv.setText(
                                        Schedules.getInstance().get(position).getCountSec() / 60 + ":0" +
                                                Schedules.getInstance().get(position).getCountSec() % 60);
                            } else {
                                holdView.remaining_tv.setText(
                                        Schedules.getInstance().get(position).getCountSec() / 60 + ":" +
                                                Schedules.getInstance().get(position).getCountSec() % 60);

                            }
                            Log.i("wmytimer", "681 schedule.setCheck(false);" + remainingMinutes);
                            Schedules.getInstance().get(position).setCheck(false);
                            holdView.toggle.setChecked(false);
                        }
                    }else {
                        Log.i("wmytimer", "686 schedule.setCheck(false); weekday = "+weekday+" "+Schedules.getInstance().get(position).getWeekDay());
                        Schedules.getInstance().get(position).setCheck(false);
                        holdView.toggle.setChecked(false);
                    }
                }
                // An empty listener still makes the layout clickable, so taps on it are taken by
                // the layout and do nothing.
                holdView.tgl_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
                // Reads the check state set during the last bind, so the command asks for the
                // opposite of what the row showed.
                holdView.toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        enableTask(Schedules.getInstance().get(position).isCheck(), position);
                    }
                });
            } else {
                Log.e("wmy", "数组越界！！不显示啦！！" + position + " " + Schedules.getInstance().size());
            }
            return view;
        }

        /**
         * Caches one row's child views so reused rows skip the findViewById lookups.
         */
        class HoldView {
            LinearLayout repeat_layout;
            TextView type_tv;
            TextView time_tv;
            ImageView type_img;
            ToggleButton toggle;
            TextView remaining_tv;//倒计时剩余时间
            LinearLayout tgl_layout;

        }
    }
}

/*
 * Lists a device's scheduled tasks, lets the user add, delete and switch them on or off, and
 * reloads the list over the device's socket. Each action sends a command, shows a spinner or
 * progress dialog, and arms a 15-second timeout. Replies come in through the MQTT and socket
 * listeners and go to parseData, which decrypts them and branches on the inner cmd number. A
 * delete or change that succeeds starts a reload. The reply carrying the total item count decides
 * how many pages of five to request, and message 2010 to mHandler ends the load once every page
 * has arrived. The list itself is the shared Schedules singleton, which the adapter reads
 * directly.
 */
package com.dradafen.usmart.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于显示用户多个定时任务列表，也可以在该页面增加、修改定时任务
 */

public class ScheduleActivity1 extends BaseToolBarActivity {
    @BindView(R.id.schedule_listview)
    ListView schedule_listview;
    @BindView(R.id.status_bar)
    TextView mStatusBar;

    @BindView(R.id.schedule_layout)
    SwipeRefreshLayout swiperefreshlayout;

    @BindView(R.id.right)
    LinearLayout right;

    /**
     * Points at the most recently created instance, assigned in onCreate.
     */
    public static ScheduleActivity1 scheduleActivity1;
    private boolean handling = false;
    private ProgressDialog progressDialog;
    private String id;//设备ID
    private ScheduleAdapter mAdapter;
    private MySocket socket;
    private Device device;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Maps each page index requested in the current load to whether its reply has arrived; a page
     * that is absent was not requested in this load.
     */
    private HashMap<Integer, Boolean> recPage = new HashMap<Integer, Boolean>();

    /**
     * Set to false once a full load succeeds, so a later onResume skips the reload until something
     * sets it back to true.
     */
    public boolean needToGetdata = true;
    /**
     * Gates the change and total-count replies: they only start a reload, or page requests, while
     * this is true, and every failure or timeout path clears it.
     */
    private boolean needToRefresh = false;
    /**
     * Cleared by any reply that ends the wait, so a pending CHECK_TIMEOUT message finds it false
     * and does nothing.
     */
    private boolean needToCheckTimeout = false;
    /**
     * Absolute deadline in epoch milliseconds; each checkTimeOut call pushes it forward, so only
     * the latest armed timeout can fire.
     */
    private long timeoutTime;
    /**
     * page is the number of five-item pages to fetch, derived from totalItem in the cmd 105 branch
     * and read again when checking that all pages have arrived.
     */
    private int totalItem, page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        ButterKnife.bind(this);

        scheduleActivity1 = this;
        progressDialog = new ProgressDialog(this);
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        device = Devices.getInstance().getById(id);
        // The socket is looked up by the device id from the intent, and every command on this
        // screen is sent through it.
        socket = SocketManager.getInstance().sMap.get(id);
        if (socket == null) {
            ToastShow.Show(getApplicationContext(), getString(R.string.no_device));
            finish();
        }

        mAdapter = new ScheduleAdapter();
        schedule_listview.setAdapter(mAdapter);

        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the create screen unless the shared list already holds exactly 10 tasks,
                // in which case a limit toast is shown instead.
                if (Schedules.getInstance().size() != 10) {
                    Intent intent = new Intent(ScheduleActivity1.this, CreateEventActivity.class);
                    intent.putExtra("id", id);
                    startActivity(intent);
                } else {
                    ToastShow.Show(getApplicationContext(), getString(R.string.schedule_count_limit));
                }
            }
        });
        schedule_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true below consumes the long press, so it is not also delivered as an
                // item click.
                showDeleteDialog(Schedules.getInstance().get(position).getSn());
                return true;
            }
        });
        schedule_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        //        设置刷新控件
        swiperefreshlayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swiperefreshlayout.setColorSchemeResources(R.color.colorAccent); // 设置进度动画颜色
        // Moves the refresh spinner 24 dp down, converted to pixels for the current screen
        // density.
        swiperefreshlayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));

        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // 为SwipeRefreshLayout设置刷新监听
        swiperefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e("wmy", "shcedule onRefresh...");
                // A pull-to-refresh empties the list and the page map before asking again, so
                // stale pages cannot count toward the new load.
                Schedules.getInstance().clear();
                recPage.clear();
                needToRefresh = true;
                Log.i("wmy", "152 刷新定时任务列表 initData");
                initData();
                checkTimeOut();
            }
        });
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.schedule));
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are registered again on every resume, so replies reach this screen after
        // returning from the create screen.
        setListener();
        // True on the first resume, and on later ones until a load completes.
        if (needToGetdata) {
            swiperefreshlayout.setRefreshing(true);
            recPage.clear();
            Schedules.getInstance().clear();
            needToRefresh = true;
            Log.i("wmy", "246 onResume 刷新定时任务列表 initData");
            initData();
            checkTimeOut();
        }

    }

    /**
     * Routes MQTT notifications and device-socket notifications to the two listener fields below;
     * both paths end in parseData for task replies.
     */
    private void setListener() {
        SocketManager.getInstance().setMQTTEventListener(mqttEventListener);
        socket.setMySocketEventListener(mySocketListener);
    }

    /**
     * Sends only the first request of a load; the page requests follow from the cmd 105 branch of
     * parseData.
     */
    private void initData() {
        String cmd = ConvertUtil.getInstance().convertScheduleCmd(device.deviceID);
        socket.sendMqttData(cmd);
    }

    /**
     * The delete runs only when the positive button is pressed; cancel just closes the dialog.
     */
    private void showDeleteDialog(final int sn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ScheduleActivity1.this, R.style.my_dialog_button);
        builder.setTitle(getString(R.string.remind));
        builder.setMessage(getString(R.string.whether_delete_schedule));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSchedule(sn);
            }
        });
        builder.show();
    }

    /**
     * The dialog cannot be dismissed by the user; it stays up until a failure message, a timeout
     * or the 2010 success message closes it.
     */
    private void deleteSchedule(int sn) {
        progressDialog.setMessage(getString(R.string.deleteing_schedule)); // 调整滚轮样式和文字
        progressDialog.setCancelable(false); // 禁止返回键关闭进度条
        progressDialog.setCanceledOnTouchOutside(false); // 禁止点击屏幕关闭进度条
        progressDialog.show();
        // Set so that the later replies in the reload chain are acted on, since the delete reply
        // itself does not check this flag.
        needToRefresh = true;
        String cmd = ConvertUtil.getInstance().transDeleteScheduleCmd(device.deviceID, sn);
        socket.sendMqttData(cmd);
        checkTimeOut();
    }

    /**
     * Arms a 15 s timeout. Example: a call at t=0 sets the deadline to 15000 and a call at t=5000
     * moves it to 20000. The first message then fires at 15050, which is below 20000, so it is
     * ignored; the second fires at 20050 and reports the timeout if no reply has cleared the flag.
     */
    private void checkTimeOut() {
        timeoutTime = System.currentTimeMillis() + 15 * 1000;
        needToCheckTimeout = true;
        // The extra 50 ms ensures the current time is past timeoutTime when the message is
        // handled.
        mHandler.sendMessageDelayed(MsgCode.getMessage(MsgCode.CHECK_TIMEOUT), 15 * 1000 + 50);
    }

    /**
     * type is the task's current enable value, and the command asks for the opposite one.
     */
    private void enableTask(int type, int position) {
        progressDialog.setMessage(getString(R.string.update_schedule)); // 调整滚轮样式和文字
        progressDialog.setCancelable(false); // 禁止返回键关闭进度条
        progressDialog.setCanceledOnTouchOutside(false); // 禁止点击屏幕关闭进度条
        progressDialog.show();
        Log.i("wmy", "现状态为" + type);
        int enable;
        // Example: a task showing enable 1 sends 0, and any value other than 0 also sends 0.
        if (type == 0)
            enable = 1;
        else
            enable = 0;
        // Resends the stored schedule fields of the task at that position unchanged apart from
        // enable, together with the current time in epoch seconds.
        String cmd = ConvertUtil.getInstance().transTimerEnableCmd(device.deviceID, enable, System.currentTimeMillis() / 1000,
                Schedules.getInstance().get(position).getSn(),
                Schedules.getInstance().get(position).getMode(),
                Schedules.getInstance().get(position).getWeek(),
                Schedules.getInstance().get(position).getHour(),
                Schedules.getInstance().get(position).getMinute(),
                Schedules.getInstance().get(position).getPower(), 0
        );
        Log.e("wmy", "修改定时任务 = " + cmd);
        needToRefresh = true;
        socket.sendMqttData(cmd);
        checkTimeOut();
    }

    /**
     * Runs on the thread that created the activity and closes the dialog and spinner for each
     * outcome. The failure cases and the timeout also clear needToRefresh, so a late success reply
     * cannot start a reload.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MsgCode.CHECK_TIMEOUT://判断超时
                    // Both conditions must hold: the deadline has passed, and no reply has cleared
                    // needToCheckTimeout since the last checkTimeOut call.
                    if (System.currentTimeMillis() > timeoutTime && needToCheckTimeout) {
                        Log.i("wmy", "判断超时 System.currentTimeMillis() = " + System.currentTimeMillis() + " timeoutTime = " + timeoutTime);
                        needToRefresh = false;
                        ToastShow.Show(getApplicationContext(), getString(R.string.receive_timeout));
                        // Redrawing from Schedules puts back a toggle the user flipped locally
                        // when the device never answered.
                        mAdapter.notifyDataSetChanged();

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (swiperefreshlayout.isRefreshing()) {
                            swiperefreshlayout.setRefreshing(false);
                        }
                    }
                    break;
                case MsgCode.DELETE_SCHEDULE_FAILED://删除失败
                    needToRefresh = false;
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (swiperefreshlayout.isRefreshing()) {
                        swiperefreshlayout.setRefreshing(false);
                    }
                    break;
                case MsgCode.CHANGE_SCHEDULE_FAILED://修改失败
                    needToRefresh = false;
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (swiperefreshlayout.isRefreshing()) {
                        swiperefreshlayout.setRefreshing(false);
                    }
                    // Redraws the rows so a toggle flipped before the failed change shows the
                    // stored enable value again.
                    mAdapter.notifyDataSetChanged();
                    break;
                case MsgCode.GET_SCHEDULE_TOTALITEM_FAILED://获取总任务数失败
                    needToRefresh = false;
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (swiperefreshlayout.isRefreshing()) {
                        swiperefreshlayout.setRefreshing(false);
                    }
                    break;
                // Sent when every requested page has arrived, or directly when there are no pages
                // to fetch.
                case 2010://获取全部定时任务成功
                    needToRefresh = false;
                    // Stops onResume from reloading again until another screen sets needToGetdata
                    // back to true.
                    needToGetdata = false;
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (swiperefreshlayout.isRefreshing()) {
                        swiperefreshlayout.setRefreshing(false);
                    }
                    Log.i("wmy", "获取成功");
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Handles notifications arriving over MQTT; only MQTT_TASK carries task data, which it hands
     * to parseData.
     */
    SocketManager.MQTTEventListener mqttEventListener = new SocketManager.MQTTEventListener() {
        @Override
        public void onMQTTNotify(String type, String message, String deviceID) {
            if (type.equals("SEND_FAIL_NOTIFY")) {
                ToastShow.Show(getApplicationContext(), getString(R.string.send_failed));
                // Sends UPDATE_LIST, which mHandler has no case for here.
                mHandler.sendEmptyMessage(MsgCode.UPDATE_LIST);
            } else if (type.equals("SEND_SUCCESS_NOTIFY")) {

            } else if (type.equals("DEVICE_STATUS")) {
                mHandler.sendEmptyMessage(MsgCode.UPDATE_LIST);
            } else if (type.equals("MQTT_CONNECTED")) {

            } else if (type.equals("MQTT_DISCONNECTED")) {

            } else if (type.equals("APP_UPGRADE_NOTIFY")) {

            } else if (type.equals("DEVICE_UPGRADE_PROGRESS_NOTIFY")) {

            } else if (type.equals("MQTT_TASK")) {
                parseData(message);
            }
        }
    };
    /**
     * Handles notifications from the device socket; the four task notification types all go to
     * parseData, and the rest are ignored.
     */
    MySocketListener mySocketListener = new MySocketListener() {
        @Override
        public void onMySocketNotify(String type, String message, String deviceID) {
            if (type.equals("SEND_SUCCESS_NOTIFY")) {

            } else if (type.equals("SEND_FAIL_NOTIFY")) {

            } else if (type.equals("SOCKET_CONNECTED")) {

            } else if (type.equals("SOCKET_DISCONNECTED")) {

            } else if (type.equals("DEVICE_STATUS")) {

            } else if (type.equals("GET_ALARMS")) {

            } else if (type.equals("GET_ALARMS_COUNT")) {

            } else if (type.equals("LIGHT_STATUS_NOTIFY")) {

            } else if (type.equals("DEVICE_TASK_NOTIFY")) {
                parseData(message);
            } else if (type.equals("DEVICE_TASK_PAGE_NOTIFY")) {
                parseData(message);
            } else if (type.equals("DEVICE_TASK_DETAIL_NOTIFY")) {
                parseData(message);
            } else if (type.equals("DEVICE_TASK_UPDATE_NOTIFY")) {
                parseData(message);
            }
        }
    };

    /**
     * Parses a task reply. The outer JSON holds f and an encrypted g; g decrypts to inner JSON
     * whose cmd selects the branch. The page index, for page replies, is read from the outer field
     * b.
     */
    private void parseData(String message) {
        // Schedules is read by the list on the main thread, so replies change it there too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parseData(message);
                }
            });
            return;
        }
        try {
            // A malformed message throws JSONException, which is caught at the end, so changes
            // made before the failure stay in place.
            JSONObject jo = new JSONObject(message);
            String f = jo.getString("f");
            // The decryption key is built from the fixed prefix followed by the message's own f
            // value.
            String g = Encryption.dec("666" + f, jo.getString("g"));
            JSONObject jo1 = new JSONObject(g);
            switch (jo1.optInt("cmd")) {
                // A successful delete reloads the whole list instead of removing the row locally.
                case 103://删除定时任务
                    needToCheckTimeout = false;
                    Log.i("wmy", "删除成功");
                    if (jo1.optInt("code") == 0) {
                        Log.i("wmy", "343 删除定时任务 initData");
                        initData();
                        checkTimeOut();
                    } else {
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_SCHEDULE_FAILED, getString(R.string.delete_failed)));
                    }
                    break;
                // A successful change starts a reload only while needToRefresh is set, so it is
                // skipped once a failure or timeout has ended the operation.
                case 104://修改定时任务
                    needToCheckTimeout = false;
                    if (jo1.optInt("code") == 0) {
                        if (needToRefresh) {
                            Log.i("wmy", "355 修改定时任务 initData");
                            initData();
                            checkTimeOut();
                        }
                    } else {
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.CHANGE_SCHEDULE_FAILED, getString(R.string.change_task_fail)));
                    }
                    break;
                // Example: totalItem 7 gives 2 pages and 0 gives 1. Counts above 20 match no
                // branch, leaving page at its previous value, which is 0 before any load.
                case 105://获取总任务数
                    needToCheckTimeout = false;
                    Log.i("wmy", "获取总任务数成功");
                    if (jo1.optInt("code") == 0) {
                        if (needToRefresh) {
                            totalItem = jo1.optInt("totalItem");
                            if (totalItem <= 5) {
                                page = 1;
                            } else if (totalItem <= 10) {
                                page = 2;
                            } else if (totalItem <= 15) {
                                page = 3;
                            } else if (totalItem <= 20) {
                                page = 4;
                            }
                            // Cleared again right before the page requests are sent, so rows added
                            // since the refresh began are dropped.
                            Schedules.getInstance().clear();
                            getSchedules();
                        }
                    } else {
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_SCHEDULE_TOTALITEM_FAILED));
                    }
                    break;
                // A page is only added when recPage holds false for its index, so repeated replies
                // and pages not requested in this load are skipped.
                case 106://获取定时任务列表
                    int pageIndex = jo.getInt("b");
                    if (Boolean.FALSE.equals(recPage.get(pageIndex))) {//没有被set为true的话; a page not in this load is left out
                        recPage.put(pageIndex, true);
                        JSONArray msg = jo1.getJSONArray("msg");
                        for (int i = 0; i < msg.length(); i++) {
                            JSONObject jo2 = msg.getJSONObject(i);
                            int enable = jo2.getInt("enable");
                            int sn = jo2.getInt("sn");
                            int mode = jo2.getInt("mode");
                            int week = jo2.getInt("week");
                            int hour = jo2.getInt("hour");
                            int minute = jo2.getInt("minute");
                            int second = jo2.getInt("second");
                            int power = jo2.getInt("switch");
                            int countSec = jo2.getInt("countSec");
                            long cntTime = jo2.optLong("cntTime");
                            String name = jo2.optString("name");
                            Schedule schedule = new Schedule(enable, sn, mode, week, hour, minute, second, power, countSec, cntTime, name);
                            // Tasks with mode 2 are parsed but kept out of the list.
                            if (mode != 2)
                                Schedules.getInstance().add(schedule);
                        }
//                       检查是否所有页都已收到
                        boolean allPagesReceived = true;
                        // Walks indices 0 to page-1; any page still marked false makes the result
                        // false.
                        for (int i = 0; i < page; i++) {
                            allPagesReceived = allPagesReceived && recPage.get(i);
                            Log.i("wmy", "e = " + allPagesReceived);
                        }
                        // The timeout flag stays set while pages are missing; only the last page
                        // clears it and reports success.
                        if (allPagesReceived) {//若定时任务已经传完
                            needToCheckTimeout = false;
                            Log.i("wmy", "428 " + Schedules.getInstance().size());
                            mHandler.sendMessage(MsgCode.getMessage(2010));
                        }
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks each page as pending before sending its request, so a reply arriving during the loop
     * finds its entry.
     */
    private void getSchedules() {
        if (page > 0) {
            for (int i = 0; i < page; i++) {
                recPage.put(i, false);
                Log.i("wmy", "根据页码" + i + " 获取任务");
                String cmd = ConvertUtil.getInstance().convertGetScheduleCmd(device.deviceID, i);
                // Uses the socket's delayed send for each page request, unlike the direct send
                // used elsewhere.
                socket.sendMqttDataDelay(cmd);
            }
            checkTimeOut();
        } else {
            // With no pages to fetch, the emptied list is reported as a finished load.
            mHandler.sendMessage(MsgCode.getMessage(2010));
        }
    }

    /**
     * Reads straight from the Schedules singleton, so any change to it must be followed by
     * notifyDataSetChanged on the main thread.
     */
    class ScheduleAdapter extends BaseAdapter {
        /**
         * One shared holder field, reassigned on each getView call; the click listeners capture
         * schedule and position, not this field.
         */
        private HoldView holdView;

        @Override
        public int getCount() {
            return Schedules.getInstance().size();
        }

        @Override
        public Object getItem(int position) {
            return Schedules.getInstance().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are list positions, so they change whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Builds and tags the holder only for a new row, and later calls reuse the recycled
            // view's holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_schedule, null);
                holdView = new HoldView();
                holdView.type_tv = (TextView) convertView.findViewById(R.id.type_tv);
                holdView.time_tv = (TextView) convertView.findViewById(R.id.time);
                holdView.type_img = (ImageView) convertView.findViewById(R.id.type_img);
                holdView.repeat1 = (TextView) convertView.findViewById(R.id.repeat1);
                holdView.repeat2 = (TextView) convertView.findViewById(R.id.repeat2);
                holdView.repeat3 = (TextView) convertView.findViewById(R.id.repeat3);
                holdView.repeat4 = (TextView) convertView.findViewById(R.id.repeat4);
                holdView.repeat5 = (TextView) convertView.findViewById(R.id.repeat5);
                holdView.repeat6 = (TextView) convertView.findViewById(R.id.repeat6);
                holdView.repeat7 = (TextView) convertView.findViewById(R.id.repeat7);
                holdView.toggle = (ToggleButton) convertView.findViewById(R.id.toggle_btn);
                holdView.repeat_layout = (LinearLayout) convertView.findViewById(R.id.repeat_layout);
                holdView.tgl_layout = (LinearLayout) convertView.findViewById(R.id.tgl_layout);
                holdView.only = (TextView) convertView.findViewById(R.id.only);
                convertView.setTag(holdView);
            } else {
                holdView = (HoldView) convertView.getTag();
            }
            // Guards against a position past the current list size, in which case the recycled row
            // is returned unchanged.
            if (position < Schedules.getInstance().size()) {

                final Schedule schedule = Schedules.getInstance().get(position);

                if (schedule.getPower() == 1) {
                    holdView.type_tv.setText(getString(R.string.on));
                    holdView.type_img.setImageResource(R.drawable.schedule_on);
                } else {
                    holdView.type_tv.setText(getString(R.string.off));
                    holdView.type_img.setImageResource(R.drawable.schedule_off);
                }

                if (schedule.getEnable() == 1) {
                    holdView.toggle.setChecked(true);
                } else {
                    holdView.toggle.setChecked(false);
                }

                // Pads single-digit minutes. Example: hour 7 and minute 5 render as "7:05".
                if (schedule.getMinute() < 10) {
                    holdView.time_tv.setText(schedule.getLocalhour() + ":0" + schedule.getMinute() % 60);
                } else {
                    holdView.time_tv.setText(schedule.getLocalhour() + ":" + schedule.getMinute() % 60);
                }
                // Mode 0 shows the single "only" label, and any other mode shows the seven-day
                // row.
                if (schedule.getMode() == 0) {
                    holdView.repeat_layout.setVisibility(View.GONE);
                    holdView.only.setVisibility(View.VISIBLE);
                } else {
                    holdView.repeat_layout.setVisibility(View.VISIBLE);
                    holdView.only.setVisibility(View.GONE);
                }
                // Repeat indices 0 to 6 map to the day views repeat1 to repeat7. Selected days get
                // the background image and white text; unselected days get a transparent
                // background and grey text.
                if (!schedule.getRepeat()[0]) {
                    holdView.repeat1.setBackgroundColor(Color.parseColor("#00000000"));
                    holdView.repeat1.setTextColor(Color.parseColor("#757575"));
                } else {
                    holdView.repeat1.setBackgroundResource(R.mipmap.u14_4);
                    holdView.repeat1.setTextColor(Color.parseColor("#FFFFFF"));
                }
                if (!schedule.getRepeat()[1]) {
                    holdView.repeat2.setBackgroundColor(Color.parseColor("#00000000"));
                    holdView.repeat2.setTextColor(Color.parseColor("#757575"));
                } else {
                    holdView.repeat2.setBackgroundResource(R.mipmap.u14_4);
                    holdView.repeat2.setTextColor(Color.parseColor("#FFFFFF"));
                }
                if (!schedule.getRepeat()[2]) {
                    holdView.repeat3.setBackgroundColor(Color.parseColor("#00000000"));
                    holdView.repeat3.setTextColor(Color.parseColor("#757575"));
                } else {
                    holdView.repeat3.setBackgroundResource(R.mipmap.u14_4);
                    holdView.repeat3.setTextColor(Color.parseColor("#FFFFFF"));
                }
                if (!schedule.getRepeat()[3]) {
                    holdView.repeat4.setBackgroundColor(Color.parseColor("#00000000"));
                    holdView.repeat4.setTextColor(Color.parseColor("#757575"));
                } else {
                    holdView.repeat4.setBackgroundResource(R.mipmap.u14_4);
                    holdView.repeat4.setTextColor(Color.parseColor("#FFFFFF"));
                }
                if (!schedule.getRepeat()[4]) {
                    holdView.repeat5.setBackgroundColor(Color.parseColor("#00000000"));
                    holdView.repeat5.setTextColor(Color.parseColor("#757575"));
                } else {
                    holdView.repeat5.setBackgroundResource(R.mipmap.u14_4);
                    holdView.repeat5.setTextColor(Color.parseColor("#FFFFFF"));
                }
                if (!schedule.getRepeat()[5]) {
                    holdView.repeat6.setBackgroundColor(Color.parseColor("#00000000"));
                    holdView.repeat6.setTextColor(Color.parseColor("#757575"));
                } else {
                    holdView.repeat6.setBackgroundResource(R.mipmap.u14_4);
                    holdView.repeat6.setTextColor(Color.parseColor("#FFFFFF"));
                }
                if (!schedule.getRepeat()[6]) {
                    holdView.repeat7.setBackgroundColor(Color.parseColor("#00000000"));
                    holdView.repeat7.setTextColor(Color.parseColor("#757575"));
                } else {
                    holdView.repeat7.setBackgroundResource(R.mipmap.u14_4);
                    holdView.repeat7.setTextColor(Color.parseColor("#FFFFFF"));
                }
                holdView.tgl_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                holdView.toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toggle flips its own checked state right away, and the stored value
                        // it reports is the enable value from before the click.
                        enableTask(schedule.getEnable(), position);
                    }
                });

            }
            return convertView;
        }

        class HoldView {
            TextView type_tv;
            TextView only;
            TextView time_tv;
            ImageView type_img;
            TextView repeat1;
            TextView repeat2;
            TextView repeat3;
            TextView repeat4;
            TextView repeat5;
            TextView repeat6;
            TextView repeat7;
            ToggleButton toggle;
            LinearLayout repeat_layout;
            LinearLayout tgl_layout;
        }
    }
}

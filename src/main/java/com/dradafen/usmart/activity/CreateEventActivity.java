/*
 * Lets the user create one timer for a single device and sends it to that device. The user picks
 * an hour and minute on two wheels, a power state, and any number of the seven repeat days. On
 * save, onClick converts the local time to GMT, maps the chosen days onto a seven-bit mask shifted
 * by the GMT day change, and builds a command with ConvertUtil. It sends the command over the
 * device's MySocket and shows a dialog until a reply comes back. Replies arrive through either the
 * socket listener or the MQTT listener and go to parseData, which posts a result to mHandler; a 10
 * second check posts a timeout if no result comes first.
 */
package com.dradafen.usmart.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Device;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.bean.MySocket;
import com.dradafen.usmart.listener.MySocketListener;
import com.dradafen.usmart.util.ConvertUtil;
import com.dradafen.usmart.util.Encryption;
import com.dradafen.usmart.util.SocketManager;
import com.dradafen.usmart.util.ToastShow;
import com.dradafen.usmart.util.Util;
import com.dradafen.usmart.view.CycleWheelView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate must run initView before initEvent and initData, because both of those dereference the
 * views and the socket that initView looks up.
 */
public class CreateEventActivity extends BaseToolBarActivity implements View.OnClickListener{

    private Button type_btn;
    private TextView type_tv;
    private TextView mStatusBar;
    /**
     * Power state of the timer: true sends power 1 and false sends power 0; the type button flips
     * it.
     */
    private boolean type = true;
    private TextView repeat_btn1;
    private TextView repeat_btn2;
    private TextView repeat_btn3;
    private TextView repeat_btn4;
    private TextView repeat_btn5;
    private TextView repeat_btn6;
    private TextView repeat_btn7;
    private LinearLayout repeat_layout1,repeat_layout2,repeat_layout3,repeat_layout4,
            repeat_layout5,repeat_layout6,repeat_layout7;
    /**
     * The seven repeat flags are toggled by repeat_layout1 to repeat_layout7 and read on save both
     * by checkMode and by the day-to-bit mapping.
     */
    private boolean repeat1 = false;
    private boolean repeat2 = false;
    private boolean repeat3 = false;
    private boolean repeat4 = false;
    private boolean repeat5 = false;
    private boolean repeat6 = false;
    private boolean repeat7 = false;
    private Button cancel_btn,save_btn;
    private CycleWheelView hour_view,minute_view;
    private List<String> hours = new ArrayList<>();
    private List<String> minutes = new ArrayList<>();
    /**
     * Day bitmask sent with the command, rebuilt on each save; in the one-time branch Monday maps
     * to bit 0 through Sunday to bit 6 when GMT falls on the same day.
     */
    private int week = 0;
    private ProgressDialog progressDialog;
    /**
     * Set by checkTimeout and cleared when a save result arrives, so the delayed timeout runnable
     * only reports a timeout when no result came first.
     */
    private boolean needToCheckTimeout = false;
    private String id;
    private Device device;
    private MySocket socket;
    /**
     * How the GMT date of the chosen time relates to the local date: 0 for the day before, 1 for
     * the same day, 2 for the day after.
     */
    private int offset = 0;
    private List<Boolean> repeats = new ArrayList<>();

    /**
     * Runs on the main thread, so the listener callbacks post message codes here instead of
     * touching the dialog and toasts themselves.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Clearing needToCheckTimeout keeps the pending 10 second runnable from also
                // showing a failure toast after this success.
                case MsgCode.SAVE_TIMER_SUCCESS:
                    needToCheckTimeout = false;
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                    ToastShow.Show(getApplicationContext(), getString(R.string.save_success1));
                    // Sets the needToGetdata flag on the static ScheduleActivity1 instance before
                    // this screen closes.
                    ScheduleActivity1.scheduleActivity1.needToGetdata = true;
                    finish();
                    break;
                case MsgCode.SAVE_TIMER_FAILED:
                    needToCheckTimeout = false;
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                    ToastShow.Show(getApplicationContext(), getString(R.string.save_failed1));
                    break;
                // Posted only by the runnable from checkTimeout, which runs after the dialog has
                // been created, so progressDialog is not null here.
                case MsgCode.CHECK_TIMEOUT:
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                    ToastShow.Show(getApplicationContext(),getString(R.string.save_failed1));
                    break;
            }
        }
    };

    /**
     * Receives MQTT events for this screen; only MQTT_TASK content reaches parseData, where a save
     * reply is picked out.
     */
    SocketManager.MQTTEventListener mqttEventListener = new SocketManager.MQTTEventListener() {
        @Override
        public void onMQTTNotify(String command, String content, String deviceID) {
            if (command.equals("SEND_FAIL_NOTIFY")) {
                ToastShow.Show(getApplicationContext(),getString(R.string.send_failed));
                mHandler.sendEmptyMessage(MsgCode.UPDATE_LIST);
            } else if (command.equals("SEND_SUCCESS_NOTIFY")) {
            } else if (command.equals("DEVICE_STATUS")) {
                mHandler.sendEmptyMessage(MsgCode.UPDATE_LIST);
            } else if (command.equals("MQTT_CONNECTED")) {
            }else if (command.equals("MQTT_DISCONNECTED")) {
            }else if (command.equals("APP_UPGRADE_NOTIFY")) {
            }else if (command.equals("DEVICE_UPGRADE_PROGRESS_NOTIFY")) {
            }else if (command.equals("MQTT_TASK")) {
                // MQTT_TASK and the socket's DEVICE_TASK_NOTIFY carry the same kind of payload, so
                // both paths end in parseData.
                parseData(content);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_event);
        initView();
        initEvent();
        initData();
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.create_schedule));
        // The toolbar's up arrow closes the screen the same way the cancel button does.
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Builds the wheel labels, styles both wheels and fills the repeats list with the current
     * values of the seven repeat flags.
     */
    private void initData() {

        for(int i =0 ;i < 24; i++){
            String str;
            // Hours 0 to 9 are a bare digit such as "5", while 10 to 23 put two spaces between the
            // digits, so 12 becomes "1  2"; onClick strips the spaces again.
            if(i < 10)
                str = i + "";
            else
                str = i/10 + "  " + i % 10;
            hours.add(str);
        }

        for(int i =0 ;i < 60; i++){
            String str;
            // Minutes always have two digits with two spaces between them, so 5 becomes "0  5" and
            // 42 becomes "4  2", which read back as "05" and "42".
            if(i < 10)
                str = "0" + "  "  + i;
            else
                str = i/10 + "  " + i % 10;
            minutes.add(str);
        }
        hour_view.setLabels(hours);
        // Cycling lets the wheel wrap from the last label back to the first, so 23 scrolls on to 0
        // and 59 to 00.
        hour_view.setCycleEnable(true);
        minute_view.setLabels(minutes);
        minute_view.setCycleEnable(true);
        // setWheelSize is declared to throw CycleWheelViewException; here it is only logged, and
        // the wheels keep whatever size they had.
        try {
            hour_view.setWheelSize(7);
            minute_view.setWheelSize(7);
        } catch (CycleWheelView.CycleWheelViewException e) {
            e.printStackTrace();
        }
        // "#00000000" is fully transparent ARGB, so with width 0 the dividers and the solid
        // backgrounds do not show.
        hour_view.setDivider(Color.parseColor("#00000000"), 0);
        minute_view.setDivider(Color.parseColor("#00000000"), 0);
        hour_view.setLabelColor(Color.parseColor("#757575"));
        hour_view.setLabelSelectColor(Color.parseColor("#fe906d"));
        hour_view.setSolid(Color.parseColor("#00000000"), Color.parseColor("#00000000"));
        minute_view.setSolid(Color.parseColor("#00000000"), Color.parseColor("#00000000"));
        minute_view.setLabelColor(Color.parseColor("#757575"));
        minute_view.setLabelSelectColor(Color.parseColor("#fe906d"));

        hour_view.setOnWheelItemSelectedListener(new CycleWheelView.WheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, String label) {

            }
        });
        minute_view.setOnWheelItemSelectedListener(new CycleWheelView.WheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, String label) {

            }
        });

        repeats.add(repeat1);
        repeats.add(repeat2);
        repeats.add(repeat3);
        repeats.add(repeat4);
        repeats.add(repeat5);
        repeats.add(repeat6);
        repeats.add(repeat7);
    }

    /**
     * Every clickable view routes to the single onClick below, which dispatches on the view id.
     */
    private void initEvent() {
        type_btn.setOnClickListener(this);
        repeat_layout1.setOnClickListener(this);
        repeat_layout2.setOnClickListener(this);
        repeat_layout3.setOnClickListener(this);
        repeat_layout4.setOnClickListener(this);
        repeat_layout5.setOnClickListener(this);
        repeat_layout6.setOnClickListener(this);
        repeat_layout7.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);
        save_btn.setOnClickListener(this);
    }

    /**
     * Finds the views and then, from the "id" intent extra, looks up the Device and the MySocket
     * held in SocketManager's sMap for that id.
     */
    private void initView() {
        mStatusBar = (TextView) findViewById(R.id.status_bar);
        hour_view = (CycleWheelView) findViewById(R.id.hour_wheelview);
        minute_view = (CycleWheelView) findViewById(R.id.minute_wheelview);
        id = getIntent().getStringExtra("id");
        device = Devices.getInstance().getById(id);
        // socket may be null when sMap has no entry for the id; setListener and the save path both
        // check for this, and a save then sends nothing.
        socket = SocketManager.getInstance().sMap.get(id);
        type_btn = (Button) findViewById(R.id.type_btn);
        type_tv = (TextView) findViewById(R.id.type_tv);
        repeat_layout1 = (LinearLayout) findViewById(R.id.repeat_layout1);
        repeat_layout2= (LinearLayout) findViewById(R.id.repeat_layout2);
        repeat_layout3 = (LinearLayout) findViewById(R.id.repeat_layout3);
        repeat_layout4 = (LinearLayout) findViewById(R.id.repeat_layout4);
        repeat_layout5 = (LinearLayout) findViewById(R.id.repeat_layout5);
        repeat_layout6 = (LinearLayout) findViewById(R.id.repeat_layout6);
        repeat_layout7 = (LinearLayout) findViewById(R.id.repeat_layout7);
        repeat_btn1 = (TextView) findViewById(R.id.repeat1);
        repeat_btn2 = (TextView) findViewById(R.id.repeat2);
        repeat_btn3 = (TextView) findViewById(R.id.repeat3);
        repeat_btn4 = (TextView) findViewById(R.id.repeat4);
        repeat_btn5 = (TextView) findViewById(R.id.repeat5);
        repeat_btn6 = (TextView) findViewById(R.id.repeat6);
        repeat_btn7 = (TextView) findViewById(R.id.repeat7);
        cancel_btn = (Button) findViewById(R.id.cancel_btn);
        save_btn = (Button) findViewById(R.id.save_btn);
        // Called last because it needs socket to have been looked up already.
        setListener();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_btn:
                // Removing the spaces turns a label such as "1  2" into "12" and "0  5" into "05",
                // ready for Integer.parseInt and the date parse.
                String hr = hour_view.getSelectLabel();
                hr = hr.replace(" ","");
                String min = minute_view.getSelectLabel();
                min = min.replace(" ","");

                // day shift caused by converting the local hour to GMT
                double selectHour = Integer.parseInt(hr) + Integer.parseInt(min) / 60.0;
                // getOffset is in milliseconds and includes daylight saving at this moment;
                // dividing by 3600000.0 gives hours, so selectHour minus it is the chosen time in
                // GMT hours.
                TimeZone tz = TimeZone.getDefault();
                // Either sign of the zone's offset ends with the same three cases: below 0 means
                // GMT is still on the previous day, 24 or more means it has reached the next day,
                // and anything else is the same day.
                if(tz.getOffset(System.currentTimeMillis()) / 3600000.0 > 0){
                    // For example, at UTC+8 a choice of 05:30 gives 5.5 - 8 = -2.5, so offset is
                    // 0.
                    if((selectHour - tz.getOffset(System.currentTimeMillis()) / 3600000.0)<0){
                        offset = 0;
                    }else if((selectHour - tz.getOffset(System.currentTimeMillis()) / 3600000.0)>=24){
                        offset = 2;
                    }else{
                        offset = 1;
                    }
                }else{
                    // For example, at UTC-5 a choice of 21:00 gives 21 + 5 = 26, so offset is 2.
                    if((selectHour - tz.getOffset(System.currentTimeMillis()) / 3600000.0)>=24){
                        offset = 2;
                    }else if((selectHour - tz.getOffset(System.currentTimeMillis()) / 3600000.0)<0){
                        offset = 0;
                    }else{
                        offset = 1;
                    }
                }

                // Stay 0 if the parse below throws, so a failed parse sends 00:00 GMT.
                int hour = 0;
                int minute = 0;
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm"); // today's offset, with its daylight saving
                try {
                    // Parses today's date with the chosen time in the default zone and formats it
                    // again in GMT, so the GMT hour and minute follow the zone rules in force
                    // today.
                    Date myDate = format.parse(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " " + hr + ":" + min);
                    SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm", Locale.US);
                    sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String str = sdf1.format(myDate);
                    String[] time = str.split(":");
                    // If the formatted GMT string does not split into two parts, break leaves the
                    // save case, and nothing is sent and no dialog is shown.
                    if(time.length == 2){
                        hour = Integer.parseInt(time[0]);
                        minute = Integer.parseInt(time[1]);
                    }else{
                        break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Mode 0 is a one-time timer and mode 1 a repeating one; the two branches below
                // build week differently.
                int mode = checkMode();
                // A one-time timer sets one bit for today's weekday as seen in GMT.
                if(mode == 0){
                    Calendar cd = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // Calendar counts Sunday as 1, so after subtracting 1 Monday is 1 and Saturday
                    // is 6, and Sunday's 0 becomes 7.
                    int  intWeek=cd.get(Calendar.DAY_OF_WEEK)-1;
                    if(intWeek == 0) intWeek = 7; // Sunday is case 7 below
                    // Same GMT day: Monday to Sunday map to bits 0 to 6, for example Wednesday (3)
                    // gives 1 << 2 = 4.
                    if(offset == 1){
                        switch (intWeek) {
                            case 1:
                                week = 1 << 0;
                                break;
                            case 2:
                                week = 1 << 1;
                                break;
                            case 3:
                                week = 1 << 2;
                                break;
                            case 4:
                                week = 1 << 3;
                                break;
                            case 5:
                                week = 1 << 4;
                                break;
                            case 6:
                                week = 1 << 5;
                                break;
                            case 7:
                                week = 1 << 6;
                                break;
                        }
                    }else if(offset == 2){
                        switch (intWeek) {
                            case 1:
                                week = 1 << 1;
                                break;
                            case 2:
                                week = 1 << 2;
                                break;
                            case 3:
                                week = 1 << 3;
                                break;
                            case 4:
                                week = 1 << 4;
                                break;
                            case 5:
                                week = 1 << 5;
                                break;
                            case 6:
                                week = 1 << 6;
                                break;
                            case 7:
                                week = 1 << 0;
                                break;
                        }
                    }else if(offset == 0){
                        switch (intWeek) {
                            case 1:
                                week = 1 << 6;
                                break;
                            case 2:
                                week = 1 << 0;
                                break;
                            case 3:
                                week = 1 << 1;
                                break;
                            case 4:
                                week = 1 << 2;
                                break;
                            case 5:
                                week = 1 << 3;
                                break;
                            case 6:
                                week = 1 << 4;
                                break;
                            case 7:
                                week = 1 << 5;
                                break;
                        }
                    }
                }else{
                    week = 0;
                    // With no day change repeat1 lands on bit 6 and repeat2 to repeat7 on bits 0
                    // to 5; choosing repeat2 and repeat3 gives 1 | 2 = 3.
                    if(offset == 1){
                        if(repeat1){
                            week = week | (1<<6);
                        }

                        if(repeat2){
                            week = week | (1);
                        }

                        if(repeat3){
                            week = week | (1<<1);
                        }

                        if(repeat4){
                            week = week | (1<<2);
                        }

                        if(repeat5){
                            week = week | (1<<3);
                        }

                        if(repeat6){
                            week = week | (1<<4);
                        }

                        if(repeat7){
                            week = week | (1<<5);
                        }
                    }else if(offset == 2){
                        if(repeat1){
                            week = week | (1);
                        }

                        if(repeat2){
                            week = week | (1 << 1);
                        }

                        if(repeat3){
                            week = week | (1<<2);
                        }

                        if(repeat4){
                            week = week | (1<<3);
                        }

                        if(repeat5){
                            week = week | (1<<4);
                        }

                        if(repeat6){
                            week = week | (1<<5);
                        }

                        if(repeat7){
                            week = week | (1<<6);
                        }
                    }else if(offset == 0){
                        if(repeat1){
                            week = week | (1 <<5);
                        }

                        if(repeat2){
                            week = week | (1<<6);
                        }

                        if(repeat3){
                            week = week | (1);
                        }

                        if(repeat4){
                            week = week | (1<<1);
                        }

                        if(repeat5){
                            week = week | (1<<2);
                        }

                        if(repeat6){
                            week = week | (1<<3);
                        }

                        if(repeat7){
                            week = week | (1<<4);
                        }
                    }
                }

                int power;
                if(type)
                    power = 1;
                else
                    power = 0;

                // The timestamp argument is in whole seconds; hour and minute are the GMT values
                // worked out above.
                String cmd = ConvertUtil.getInstance().transTimerCmd(device.deviceID, 1, System.currentTimeMillis() / 1000, mode, week,
                        hour, minute, power, 0);
                // The dialog is only created here, so parseData ignores any reply that arrives
                // before a save has been sent.
                if (socket != null) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setProgressStyle(R.style.MyProgressBar);
                    // The dialog cannot be dismissed by the user, so it stays up until mHandler
                    // gets a success, a failure or a timeout.
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setMessage("Saving...");
                    progressDialog.show();
                    socket.sendMqttData(cmd);
                    // Starts the 10 second timeout after the send; a reply that arrives first
                    // clears the flag it depends on.
                    checkTimeout();
                }
                break;
            case R.id.back_layout:
                finish();
                break;
            case R.id.type_btn:
                // The picture and label shown are those of the state after the toggle, so while
                // type is true the click switches to the turn-off look.
                if (type) {
                    type_btn.setBackgroundResource(R.mipmap.u14_03);
                    type_tv.setText(getString(R.string.turnoff));
                } else {
                    type_btn.setBackgroundResource(R.mipmap.u14_3);
                    type_tv.setText(getString(R.string.turnon));
                }
                type = !type;
                break;

            // Each repeat day shows a picture with white text when chosen and a transparent
            // background with grey text when not, then its flag flips.
            case R.id.repeat_layout1:
                if(repeat1){
                    repeat_btn1.setBackgroundColor(Color.parseColor("#00000000"));
                    repeat_btn1.setTextColor(Color.parseColor("#757575"));
                }else{
                    repeat_btn1.setBackgroundResource(R.mipmap.u14_4);
                    repeat_btn1.setTextColor(Color.parseColor("#FFFFFF"));
                }
                repeat1 = !repeat1;
                break;

            case R.id.repeat_layout2:
                if(repeat2){
                    repeat_btn2.setBackgroundColor(Color.parseColor("#00000000"));
                    repeat_btn2.setTextColor(Color.parseColor("#757575"));
                }else{
                    repeat_btn2.setBackgroundResource(R.mipmap.u14_4);
                    repeat_btn2.setTextColor(Color.parseColor("#FFFFFF"));
                }
                repeat2 = !repeat2;
                break;

            case R.id.repeat_layout3:
                if(repeat3){
                    repeat_btn3.setBackgroundColor(Color.parseColor("#00000000"));
                    repeat_btn3.setTextColor(Color.parseColor("#757575"));
                }else{
                    repeat_btn3.setBackgroundResource(R.mipmap.u14_4);
                    repeat_btn3.setTextColor(Color.parseColor("#FFFFFF"));
                }
                repeat3 = !repeat3;
                break;

            case R.id.repeat_layout4:
                if(repeat4){
                    repeat_btn4.setBackgroundColor(Color.parseColor("#00000000"));
                    repeat_btn4.setTextColor(Color.parseColor("#757575"));
                }else{
                    repeat_btn4.setBackgroundResource(R.mipmap.u14_4);
                    repeat_btn4.setTextColor(Color.parseColor("#FFFFFF"));
                }
                repeat4 = !repeat4;
                break;

            case R.id.repeat_layout5:
                if(repeat5){
                    repeat_btn5.setBackgroundColor(Color.parseColor("#00000000"));
                    repeat_btn5.setTextColor(Color.parseColor("#757575"));
                }else{
                    repeat_btn5.setBackgroundResource(R.mipmap.u14_4);
                    repeat_btn5.setTextColor(Color.parseColor("#FFFFFF"));
                }
                repeat5 = !repeat5;
                break;

            case R.id.repeat_layout6:
                if(repeat6){
                    repeat_btn6.setBackgroundColor(Color.parseColor("#00000000"));
                    repeat_btn6.setTextColor(Color.parseColor("#757575"));
                }else{
                    repeat_btn6.setBackgroundResource(R.mipmap.u14_4);
                    repeat_btn6.setTextColor(Color.parseColor("#FFFFFF"));
                }
                repeat6 = !repeat6;
                break;

            case R.id.repeat_layout7:
                if(repeat7){
                    repeat_btn7.setBackgroundColor(Color.parseColor("#00000000"));
                    repeat_btn7.setTextColor(Color.parseColor("#757575"));
                }else{
                    repeat_btn7.setBackgroundResource(R.mipmap.u14_4);
                    repeat_btn7.setTextColor(Color.parseColor("#FFFFFF"));
                }
                repeat7 = !repeat7;
                break;

            case R.id.cancel_btn:
                finish();
                break;
        }
    }

    /**
     * Returns 1 when at least one repeat day is chosen and 0 when none is.
     */
    private int checkMode(){
        int mode = 0;

        if(repeat1 || repeat2 || repeat3 || repeat4 || repeat5 || repeat6 || repeat7){
            mode = 1;
        }

        return mode;
    }

    /**
     * Posts a delayed check on mHandler; it only reports a timeout if no save result has cleared
     * needToCheckTimeout within 10000 ms.
     */
    private void checkTimeout(){
        needToCheckTimeout = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(needToCheckTimeout)
                    mHandler.sendEmptyMessage(MsgCode.CHECK_TIMEOUT);
            }
        }, 10000);
    }

    /**
     * Registers this screen's listeners on the device socket, when there is one, and on
     * SocketManager for MQTT events.
     */
    private void setListener() {
        if (socket != null) {
            socket.setMySocketEventListener(mySocketListener);
        }
        SocketManager.getInstance().setMQTTEventListener(mqttEventListener);
    }

    /**
     * Receives events from the device socket; only DEVICE_TASK_NOTIFY content is passed on to
     * parseData.
     */
    MySocketListener mySocketListener = new MySocketListener() {
        @Override
        public void onMySocketNotify(String command, String content, String deviceID) {
            if (command.equals("SEND_SUCCESS_NOTIFY")) {
            } else if (command.equals("SEND_FAIL_NOTIFY")) {
            }else if (command.equals("SOCKET_CONNECTED")) {
            } else if (command.equals("SOCKET_DISCONNECTED")) {

            } else if (command.equals("DEVICE_STATUS")) {
            } else if (command.equals("GET_ALARMS")) {
            } else if (command.equals("GET_ALARMS_COUNT")) {
            } else if (command.equals("LIGHT_STATUS_NOTIFY")) {
            } else if (command.equals("DEVICE_TASK_NOTIFY")) {
                parseData(content);
            }
        }
    };

    /**
     * The outer JSON holds "f" and an encrypted "g"; g is decrypted with a key made by putting a
     * fixed prefix before f, then parsed as JSON whose cmd and code fields decide the result.
     */
    private void parseData(String result) {
        try {
            JSONObject jo = new JSONObject(result);
            String f = jo.getString("f");
            String g = jo.getString("g");
            g = Encryption.dec("666" + f, g);
            JSONObject jo1 = new JSONObject(g);
            // optInt returns 0 when the field is missing, so a reply without cmd never matches the
            // check below.
            int cmdId = jo1.optInt("cmd");
            if (cmdId == 102 && progressDialog != null) { // only a save of this screen waits for it
                int code = jo1.optInt("code");
                // A missing code also reads as 0 and counts as success; any other value is a
                // failure.
                if (code == 0) {
                    mHandler.sendEmptyMessage(MsgCode.SAVE_TIMER_SUCCESS);
                } else {
                    mHandler.sendEmptyMessage(MsgCode.SAVE_TIMER_FAILED);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 19 and above the status bar is made translucent, and the mStatusBar placeholder is
     * given the status bar's height so the layout starts below it; on older versions the
     * placeholder is hidden.
     */
    public void boolVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusbarHeight = Util.getStatusBarHeight(this);
            // The cast assumes mStatusBar's parent is a LinearLayout, since getLayoutParams
            // returns the parent's params type.
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) mStatusBar.getLayoutParams();
            layoutParams1.height = statusbarHeight;
            mStatusBar.setLayoutParams(layoutParams1);
            mStatusBar.setVisibility(View.VISIBLE);
        } else {
            mStatusBar.setVisibility(View.GONE);
        }
    }
}

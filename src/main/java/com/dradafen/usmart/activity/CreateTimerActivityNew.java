/*
 * Lets the user pick a countdown in hours and minutes on two cycling wheels, plus an on/off
 * action, and sends it to the device as a timer command. On save, the countdown is added to the
 * current GMT time to get the UTC hour and minute the timer fires at, and a weekday bit is chosen
 * for that day. The command then goes out through the device's MySocket while a blocking progress
 * dialog shows. Replies from the socket listener and from the MQTT listener both go to parseData,
 * which reports success or failure to mHandler only while needToCheckTimeout is set. checkTimeout
 * sets that flag and, ten seconds later, reports a timeout if no reply has cleared it.
 */
package com.dradafen.usmart.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.bean.MySocket;
import com.dradafen.usmart.listener.MySocketListener;
import com.dradafen.usmart.util.ConvertUtil;
import com.dradafen.usmart.util.Encryption;
import com.dradafen.usmart.util.SocketManager;
import com.dradafen.usmart.util.ToastShow;
import com.dradafen.usmart.util.Util;
import com.dradafen.usmart.view.CycleWheelView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建计时器页面
 */
public class CreateTimerActivityNew extends BaseToolBarActivity {

  @BindView(R.id.status_bar) TextView mStatusBar;
  @BindView(R.id.type_btn) Button type_btn;
  @BindView(R.id.cancel_btn) Button cancel_btn;
  @BindView(R.id.save_btn) Button save_btn;

  @BindView(R.id.hour_wheelview) CycleWheelView hour_view;
  @BindView(R.id.minute_wheelview) CycleWheelView minute_view;
  private ProgressDialog progressDialog;
  private List<String> hours = new ArrayList<>();
  private List<String> minutes = new ArrayList<>();
  /**
   * Toggled by selectType; true sends power 1 in the command and false sends power 0.
   */
  private boolean type = true;//true : on false:off
  private MySocket socket;
  private String id;
  /**
   * Set by checkTimeout when a save is sent and cleared when a save result arrives; parseData
   * ignores timer replies while it is false, and the delayed check only fires while it is true.
   */
  private boolean needToCheckTimeout = false;
  /**
   * Countdown length as hour * 60 + minute from the wheels, e.g. 1 h 30 min gives 90; it is added
   * to the GMT time and also passed into the command.
   */
  private int countSec;
  /**
   * Created on the activity's thread, so handleMessage runs there; parseData posts result codes
   * here so that dismissing the dialog and finishing the screen happen in one place.
   */
  Handler mHandler = new Handler() {
    @Override public void handleMessage(Message msg) {
      switch (msg.what) {

        case MsgCode.SAVE_TIMER_SUCCESS:
          // Cleared first so the pending ten-second check from checkTimeout does nothing.
          needToCheckTimeout = false;
          if (progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          ToastShow.Show(getApplicationContext(), getString(R.string.save_success1));
          // Requires TimerActivity1.timerActivity1 to be non-null, that is, that screen must
          // already exist when a save succeeds.
          TimerActivity1.timerActivity1.needToGetdata = true;
          CreateTimerActivityNew.this.finish();
          break;

        case MsgCode.SAVE_TIMER_FAILED:
          needToCheckTimeout = false;
          if (progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          // On failure the screen stays open, so the user can change the wheels and save again.
          ToastShow.Show(getApplicationContext(), getString(R.string.save_failed1));
          break;

        // Posted by checkTimeout when no matching reply arrived within ten seconds; the screen
        // stays open.
        case MsgCode.CHECK_TIMEOUT:
          if (progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          ToastShow.Show(getApplicationContext(), getString(R.string.save_failed1));
          break;
      }
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_create_timer);
    ButterKnife.bind(this);
    // Created here so the isShowing checks in mHandler always have a dialog, even before any save;
    // save replaces it with a new one each time.
    progressDialog = new ProgressDialog(this);
      progressDialog.setCancelable(false);
      progressDialog.setCanceledOnTouchOutside(false);
    initData();
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }

  /**
   * 界面初始化数据,并设置listener
   */
  private void initData() {
    // Hours 0 to 9 get a single digit, and 10 to 23 get two digits split by two spaces, e.g. 15
    // becomes "1  5"; save strips the spaces to parse them back.
    for (int i = 0; i < 24; i++) {
      String hour = "";
      if (i < 10) {
        hour = "" + i;
      } else {
        hour = i / 10 + "  " + i % 10;
      }
      hours.add(hour);
    }
    // Minute labels always have two digits split by two spaces, e.g. 5 becomes "0  5" and 42
    // becomes "4  2".
    for (int i = 0; i < 60; i++) {
      String minute = "";
      if (i < 10) {
        minute = "0  " + (i);
      } else {
        minute = (i) / 10 + "  " + (i) % 10;
      }
      minutes.add(minute);
    }
    // Each list index equals its value, so save maps a wheel's selection index back to its number
    // through these same lists.
    hour_view.setLabels(hours);
    hour_view.setCycleEnable(true);
    minute_view.setLabels(minutes);
    minute_view.setCycleEnable(true);
    // A CycleWheelViewException from setWheelSize is only logged and setup carries on.
    try {
      hour_view.setWheelSize(7);
      minute_view.setWheelSize(7);
    } catch (CycleWheelView.CycleWheelViewException e) {
      e.printStackTrace();
    }
    // A fully transparent colour with width 0 hides the dividers, and the transparent solids below
    // hide the wheel backgrounds.
    hour_view.setDivider(Color.parseColor("#00000000"), 0);
    minute_view.setDivider(Color.parseColor("#00000000"), 0);
    hour_view.setLabelColor(Color.parseColor("#757575"));
    hour_view.setLabelSelectColor(Color.parseColor("#fe906d"));
    hour_view.setSolid(Color.parseColor("#00000000"), Color.parseColor("#00000000"));

    minute_view.setSolid(Color.parseColor("#00000000"), Color.parseColor("#00000000"));
    minute_view.setLabelColor(Color.parseColor("#757575"));
    minute_view.setLabelSelectColor(Color.parseColor("#fe906d"));

    hour_view.setOnWheelItemSelectedListener(new CycleWheelView.WheelItemSelectedListener() {
      @Override public void onItemSelected(int position, String label) {
      }
    });
    minute_view.setOnWheelItemSelectedListener(new CycleWheelView.WheelItemSelectedListener() {
      @Override public void onItemSelected(int position, String label) {
      }
    });
    // The device id comes from the starting intent; if it is missing or not in SocketManager's
    // map, socket stays null and save sends nothing.
    id = getIntent().getStringExtra("id");
    socket = SocketManager.getInstance().sMap.get(id);
    setListener();
  }

  /**
   * 添加socket和MQTT的监听
   */
  private void setListener() {
    // The socket listener is attached only when a socket was found, but the MQTT listener is
    // always set on the shared SocketManager.
    if (socket != null) {
      socket.setMySocketEventListener(mySocketListener);
    }
    SocketManager.getInstance().setMQTTEventListener(mqttEventListener);
  }

  /**
   * socket 接收消息监听
   */
  MySocketListener mySocketListener = new MySocketListener() {
    // Only DEVICE_TASK_NOTIFY is acted on; every other socket event is ignored here.
    @Override public void onMySocketNotify(String event, String data, String id) {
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
      }
    }
  };

  /**
   * 解析接收到的数据
   * 当为定时相关命令时,根据返回码通知保存结果
   *
   * @param data 返回需要解析的数据
   */
  private void parseData(String data) {
    try {
      // Expects an outer object with "f" and "g"; "g" is decrypted with the key prefixed to "f",
      // and the plaintext must itself be JSON. A missing field or unparsable text throws
      // JSONException, which is only logged, so the dialog stays until the timeout.
      JSONObject jo = new JSONObject(data);
      String f = jo.getString("f");
      String g = jo.getString("g");
      String key = "666";
      g = Encryption.dec(key + f, g);
      JSONObject jo1 = new JSONObject(g);
      int cmd = jo1.optInt("cmd");
      // cmd 100 or 102 counts as a timer reply; optInt yields 0 when cmd is absent, so such
      // messages never match.
      if ((cmd == 102 || cmd == 100) && needToCheckTimeout) { // only a save of this screen waits for it
        // A missing code also reads as 0 and is reported as success.
        int code = jo1.optInt("code");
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
   * MQTT 消息收取的监听
   */
  SocketManager.MQTTEventListener mqttEventListener = new SocketManager.MQTTEventListener() {
    // Unlike the socket listener, a failed send shows a toast right away; MQTT_TASK replies go
    // through the same parseData as socket DEVICE_TASK_NOTIFY events.
    @Override public void onMQTTNotify(String event, String data, String id) {
      if (event.equals("SEND_SUCCESS_NOTIFY")) {
      } else if (event.equals("SEND_FAIL_NOTIFY")) {
        ToastShow.Show(getApplicationContext(), getString(R.string.send_failed));
        mHandler.sendEmptyMessage(MsgCode.UPDATE_LIST);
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

  @Override public void initToolbar() {
    super.initToolbar();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(getString(R.string.create_timer));
    // The back arrow closes the screen without saving.
    getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        CreateTimerActivityNew.this.finish();
      }
    });
  }

  /**
   * 选择计时器执行的类型
   */
  @OnClick(R.id.type_btn)
  public void selectType() {
    // The button image is swapped before the flag flips: pressing while on shows u14_03 and
    // switches to off.
    if (type == true) {
      type_btn.setBackgroundResource(R.mipmap.u14_03);
    } else {
      type_btn.setBackgroundResource(R.mipmap.u14_3);
    }
    type = !type;
  }

  @OnClick(R.id.cancel_btn)
  public void cancel() {
    finish();
  }

  /**
   * 保存计时器
   */
  @OnClick(R.id.save_btn)
  public void save() {
    int currentHour = Util.getCurrentHour();
    int power = 0;
    if (type == true) {
      power = 1;
    } else {
      power = 0;
    }
    // Reads the selected label, strips its spaces and parses it, e.g. "1  5" becomes 15.
    int hour = Integer.parseInt(hours.get(hour_view.getSelection()).replace(" ", ""));
    int minute = Integer.parseInt(minutes.get(minute_view.getSelection()).replace(" ", ""));
    // A zero countdown is refused with a toast and nothing is sent.
    if(hour == 0 && minute == 0){
      ToastShow.Show(getApplicationContext(), getString(R.string.countdown_time_can_not_be_set_to));
    }else {
      countSec = hour * 60 + minute;
      Calendar cd1 = Calendar.getInstance();
      // Formats the current time in GMT as HH:mm, so the fire time is worked out in UTC whatever
      // the phone's zone is.
      SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm", Locale.US);
      sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
      String str = sdf1.format(cd1.getTime());
      String[] time = str.split(":");
      int hourUTC = 0;
      int minuteUTC = 0;
      if (time.length == 2) {
        // Example: 22:50 GMT with a 90 countdown gives hour 22 + 1 = 23 and minute 50 + 30 = 80.
        // The minute carry makes it 24:20, and the wrap below makes it 0:20 with isNextDay 1.
        hourUTC = Integer.parseInt(time[0]) + countSec / 60;
        minuteUTC = Integer.parseInt(time[1]) + countSec % 60;
        if (minuteUTC >= 60) {
          hourUTC = hourUTC + 1;
          minuteUTC = minuteUTC % 60;
        }
        int isNextDay = 0;
        if (hourUTC >= (24)) {//超出24小时
          hourUTC = hourUTC - 24;
          isNextDay = 1;
        } else if ((hourUTC + currentHour) < 0) {//低于0小时
          hourUTC = 0 - hourUTC;
          isNextDay = -1;
        }
        Calendar cd = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        // 星期位掩码: 周一 = 1 ... 周日 = 64
        int week = 0;
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; minus 1 gives Sunday 0 through
        // Saturday 6, then isNextDay shifts it a day. For example, Saturday 6 + 1 = 7 maps to 64,
        // which is Sunday.
        switch (cd.get(Calendar.DAY_OF_WEEK) - 1 + isNextDay) {

          case 1:
            week = 1;
            break;
          case 2:
            week = 2;
            break;
          case 3:
            week = 4;
            break;
          case 4:
            week = 8;
            break;
          case 5:
            week = 16;
            break;
          case 6:
            week = 32;
            break;
          case 7:
            week = 64;
            break;
          case -1:
            week = 1;
            break;
          case 8:
            week = 1;
            break;
          case 0:
            week = 64;
            break;
        }
        String cmd = ConvertUtil.getInstance()
            .transTimerCmd(id, 1, System.currentTimeMillis() / 1000, 2, week, hourUTC, minuteUTC,
                power,countSec);
        // With no socket the command is built but not sent, and no dialog shows.
        if (socket != null) {
          // The dialog cannot be cancelled, so back presses and outside taps leave it up; only
          // mHandler's result or timeout messages dismiss it.
          progressDialog = new ProgressDialog(this);
          progressDialog.setProgressStyle(R.style.MyProgressBar);
          progressDialog.setMessage("Saving...");
          progressDialog.setCancelable(false);
          progressDialog.setCanceledOnTouchOutside(false);
          progressDialog.show();
          socket.sendMqttData(cmd);
          // Called after sending; the flag it sets is what lets parseData report the reply.
          checkTimeout();
        }
      }
    }
  }

  /**
   * Arms the reply wait and posts a check to mHandler ten seconds later; if no result has cleared
   * the flag by then, CHECK_TIMEOUT dismisses the dialog and shows the failure toast.
   */
  private void checkTimeout() {
    needToCheckTimeout = true;
    mHandler.postDelayed(new Runnable() {
      @Override public void run() {
        if (needToCheckTimeout) {
          mHandler.sendEmptyMessage(MsgCode.CHECK_TIMEOUT);
        }
      }
    }, 10000);
  }
}

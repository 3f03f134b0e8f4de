/*
 * Runs the email and password sign-in screen: it checks the input, sends the login request, loads
 * the user's home list (creating a default home when the list is empty), and then opens the main
 * screen. Each step runs as a chained HttpUtil request whose callback starts the next step.
 * Outcomes go to the main thread through EventBus codes, which EventMain receives. The login
 * response is stored in SPUtils and SocketManager, and the getHouse request reads the token back
 * from SPUtils. On success, cached socket and device state is cleared before NewMainActivity
 * starts and this screen finishes.
 */
package com.dradafen.usmart.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.EventManager;
import com.dradafen.usmart.bean.Home;
import com.dradafen.usmart.bean.Homes;
import com.dradafen.usmart.bean.MessageEvent;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.bean.Rooms;
import com.dradafen.usmart.bean.Scene_Tasks;
import com.dradafen.usmart.bean.Scenes;
import com.dradafen.usmart.listener.CallbackListener;
import com.dradafen.usmart.util.HttpUtil;
import com.dradafen.usmart.util.NetUtil;
import com.dradafen.usmart.util.SPUtils;
import com.dradafen.usmart.util.SPUtilsNew;
import com.dradafen.usmart.util.SocketManager;
import com.dradafen.usmart.util.StringUtil;
import com.dradafen.usmart.util.ToastShow;
import com.dradafen.usmart.util.TokenInvalidUtil;
import com.dradafen.usmart.util.Util;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener{
    private Button facebook,google,login;
    private EditText ed_email,ed_password;
    private LinearLayout forgotpassword;
    private TextView signup;
    /**
     * This dialog is only created when EventMain receives event code 20000, which login() posts
     * before it starts the request; the failure branches expect it to exist by then.
     */
    private ProgressDialog dialog;
    /**
     * This field is reused: it first holds the intent extra and is then overwritten with the
     * stored email, so after onCreate it no longer holds the extra.
     */
    private String username;

    private TextView mStatusBar;

    /**
     * Handles the same three codes as EventMain with the same effects; onDestroy removes any
     * messages still queued on it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("note", "handleMessage() called with: msg = [" + msg + "]");
            switch (msg.what) {
                case MsgCode.LOGIN_FAILED:
                    String errorMsg = (String) msg.obj;
                    ToastShow.Show(getApplicationContext(), getString(R.string.login_failed) + errorMsg);
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    break;
                case MsgCode.LOGIN_SUCCESS:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Intent intent = new Intent(LoginActivity.this, NewMainActivity.class);

                    // Stops the socket and MQTT links and empties the device, room, scene and task
                    // singletons, so the main screen rebuilds them for the newly logged-in
                    // account.
                    SocketManager.getInstance().clearSocket();
                    SocketManager.getInstance().stopMqtt();

                    Devices.getInstance().clear();
                    Rooms.getInstance().clear();
                    Scenes.getInstance().clear();
                    Scene_Tasks.getInstance().clear();

                    startActivity(intent);
                    finish();
                    break;
                case MsgCode.TOKEN_INVALID:
                    TokenInvalidUtil.doFinish(LoginActivity.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // EventBus registration must come before any request can post a result, and it is undone
        // in onDestroy.
        EventBus.getDefault().register(this);

        initView();
        initevent();


        username = getIntent().getStringExtra("username");

        if(username != null && username.length() != 0) {
            ed_email.setText(username);
            ed_email.setSelection(username.length());
        }

        username = (String) SPUtilsNew.get(getApplicationContext(),"userEmail","");
        if(username != null && !username.isEmpty() && ed_email.length() == 0) {
            ed_email.setText(username);
            ed_email.setSelection(username.length());
        }

        // Must run after initView, because it resizes mStatusBar.
        boolVersion();
    }

    private void initView(){
        facebook = (Button) findViewById(R.id.facebook);
        google = (Button) findViewById(R.id.google);
        ed_email = (EditText) findViewById(R.id.email);
        ed_password = (EditText) findViewById(R.id.password_ed);
        signup = (TextView) findViewById(R.id.signup);
        login = (Button) findViewById(R.id.login);
        forgotpassword = (LinearLayout) findViewById(R.id.forgotpassword);
        mStatusBar = (TextView) findViewById(R.id.status_bar);
    }
    private void initevent(){
        facebook.setOnClickListener(this);
        google.setOnClickListener(this);
        login.setOnClickListener(this);
        signup.setOnClickListener(this);
        forgotpassword.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.facebook:
                ToastShow.Show(getApplicationContext(),getString(R.string.no_make));
                break;
            case R.id.google:
                ToastShow.Show(getApplicationContext(),getString(R.string.no_make));
                break;
            case R.id.login:
                // The network check runs before login(), so nothing is validated or sent while
                // offline; only a toast is shown.
                if (NetUtil.isNetworkAvailable(LoginActivity.this)) {
                    login();
                } else {
                    ToastShow.Show(getApplicationContext(),getString(R.string.nonetwork));
                }
                break;
            case R.id.signup:
                Intent intent = new Intent(LoginActivity.this,SignUpActivity1.class);
                startActivity(intent);
                break;
            case R.id.forgotpassword:
                Intent intent1 = new Intent(LoginActivity.this,ResetPasswordActivity.class);
                startActivity(intent1);
                break;
        }
    }

    /**
     * ThreadMode.MAIN delivers these events on the UI thread, which lets the HttpUtil callbacks,
     * whatever thread they run on, safely drive toasts, dialogs and activity changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventMain(MessageEvent msg) {
        if (msg.getWhat() == MsgCode.LOGIN_FAILED) {
            String errorMsg = msg.getMessage();
            ToastShow.Show(getApplicationContext(), getString(R.string.login_failed) + errorMsg);
            // On failure the dialog is dismissed but the screen stays open, so the user can edit
            // the fields and try again.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } else if (msg.getWhat() == MsgCode.LOGIN_SUCCESS) {
            // The success path does not dismiss the dialog here; finish() leads to onDestroy,
            // which dismisses it.
            Intent intent = new Intent(LoginActivity.this, NewMainActivity.class);

            SocketManager.getInstance().clearSocket();
            SocketManager.getInstance().stopMqtt();

            Devices.getInstance().clear();
            Rooms.getInstance().clear();
            Scenes.getInstance().clear();
            Scene_Tasks.getInstance().clear();

            startActivity(intent);
            finish();
        } else if (msg.getWhat() == MsgCode.TOKEN_INVALID) {
            TokenInvalidUtil.doFinish(this);
        } else if (msg.getWhat() == 20000) {
            Log.d("note", "dialog() called");
            dialog = new ProgressDialog(this);
            dialog.setProgressStyle(R.style.MyProgressBar);
            dialog.setMessage("Logging in...");
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            // Showing a dialog on a finishing activity would fail, so show is skipped in that
            // case.
            if (!isFinishing()) {
                dialog.show();
            }
        }
    }

    private void login() {
        // Both values are trimmed, so a password made only of spaces counts as empty.
        String edEmail = ed_email.getText().toString().trim();
        String password = ed_password.getText().toString().trim();
        // The password is checked first, so when both fields are invalid only the password message
        // appears and no request is sent.
        if (TextUtils.isEmpty(password)) {
            Toast toast = Toast.makeText(getApplicationContext(),getResources().getString(R.string.pwd_not_null), Toast.LENGTH_SHORT);
            toast.show();
        } else if (!StringUtil.isEmail(edEmail)) {
            ToastShow.Show(getApplicationContext(),getString(R.string.email_not_right));
        } else {
            Log.i("wmy", "打包登录数据" + edEmail);
            // This event is posted before the request starts, so the dialog is in place before any
            // result event can arrive.
            EventManager.getInsance().sendEventMessage(20000);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("email", edEmail);
            map.put("password", password);
            map.put("reqAddress", "unknow");
            map.put("reqOs", "3");
            new HttpUtil(getApplicationContext(), "http://api.example:8080/user/login.do", map, new CallbackListener() {
                @Override
                public void onSuccess(Object obj) {
                    final String str = obj.toString();
                    Log.i("wmy", "login success");
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(str);
                        int resultCode = jsonObject.optInt("resultCode");
                        // Only resultCode 1 counts as success. A missing code reads as 0 through
                        // optInt and takes the errorMsg branch, and a missing errorMsg then throws
                        // into the catch below.
                        if (resultCode == 1) {
                            final JSONObject data = jsonObject.getJSONObject("data");
                            JSONObject userInfo = data.getJSONObject("userInfo");
                            final JSONObject userLogin = data.getJSONObject("userLogin");
                            String userId = userInfo.optString("userId");
                            String email = userInfo.optString("email");
                            String userName = userInfo.optString("name");
                            String mobile = userInfo.optString("mobile");
                            // This local hides the typed password, so the "password" key in
                            // SPUtils receives the value from the server's userInfo, not what the
                            // user entered.
                            String password = userInfo.optString("password");
                            String iconUrl = userInfo.optString("iconUrl");
                            String token = userLogin.optString("token");
                            String reqAddress = userInfo.optString("address");
                            SPUtils.put(getApplicationContext(), "email", email);
                            SPUtils.put(getApplicationContext(), "password", password);

                            Log.e("wmy", "Login token received");
                            // The token comes from userLogin, while every other field comes from
                            // userInfo; both the socket layer and SPUtils keep a copy, and
                            // getHouse reads the SPUtils one.
                            SocketManager.setToken(token);
                            SPUtils.put(getApplicationContext(), "token", token);
                            SPUtils.put(getApplicationContext(), "mobile", mobile);
                            SPUtils.put(getApplicationContext(), "userId", userId);
                            SPUtils.put(getApplicationContext(), "userName", userName);
                            SPUtils.put(getApplicationContext(), "reqAddress", reqAddress);
                            SPUtils.put(getApplicationContext(), "userIcon", iconUrl);

                            // This stores the trimmed email as typed, in SPUtilsNew rather than
                            // SPUtils; onCreate reads it back to prefill the field on the next
                            // visit.
                            SPUtilsNew.put(getApplicationContext(),"userEmail",edEmail);

                            SocketManager.user_id = userId;
                            // LOGIN_SUCCESS is not posted here; it is posted only after the home
                            // list loads, so a failure in getHouse still counts as a failed login.
                            getHouse();

                        } else {
                            String errorMsg = jsonObject.getString("errorMsg");
                            EventManager.getInsance().sendEventMessage(MsgCode.LOGIN_FAILED, errorMsg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any parse error, such as a missing "data", "userInfo" or "userLogin"
                        // object, is reported as a login failure with the exception text.
                        EventManager.getInsance().sendEventMessage(MsgCode.LOGIN_FAILED,e.toString());
                    }
                }

                @Override
                public void onFailure(String message) {
                    EventManager.getInsance().sendEventMessage(MsgCode.LOGIN_FAILED,message);
                }

                @Override
                public void tokeninValid() {

                }
            }).start();
        }
    }

    /**
     * Needs the token saved by login(), because it reads it from SPUtils rather than taking it as
     * an argument.
     */
    private void getHouse() {
        HashMap<String, String> map = new HashMap<>();
        map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));
        new HttpUtil(getApplicationContext(), "http://api.example:8080/user/get/home/list.do", map, new CallbackListener() {
            @Override
            public void onSuccess(Object obj) {
                final String str = obj.toString();
                Log.i("wmy", "get house success = " + str);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(str);
                    int resultCode = jsonObject.optInt("resultCode");
                    if (resultCode == 1) {
                        JSONArray ja = jsonObject.optJSONArray("data");
                        // If "data" is absent, optJSONArray returns null, and the resulting
                        // exception is caught below and reported as LOGIN_FAILED.
                        if (ja.length() < 1) {
                            addDefaultHouse();
                        } else {
                            // The Homes singleton is emptied before refilling, so calling this
                            // again after addDefaultHouse does not duplicate entries.
                            Homes.getInstance().clear();
                            for (int i = 0; i < ja.length(); i++) {
                                String hid = ja.getJSONObject(i).getString("hid");
                                String userId = ja.getJSONObject(i).getString("userId");
                                String homeName = ja.getJSONObject(i).getString("homeName");
                                int status = ja.getJSONObject(i).getInt("status");
                                // Each home with status 1 overwrites the stored hid and homeName,
                                // so the last such home wins. For example, with [A status 1, B
                                // status 0, C status 1], C is stored.
                                if (status == 1) {
                                    SPUtils.put(getApplicationContext(), "hid", hid);
                                    SPUtils.put(getApplicationContext(), "homeName", homeName);
                                }
                                Home home = new Home(hid, userId, homeName, status);
                                Homes.getInstance().add(home);
                            }
                            // LOGIN_SUCCESS is posted only from here, after every home has been
                            // parsed; if any entry lacks hid, userId, homeName or status, the
                            // catch reports a failure instead.
                            EventManager.getInsance().sendEventMessage(MsgCode.LOGIN_SUCCESS);
                        }
                    } else {
                        String errorMsg = jsonObject.getString("errorMsg");
                        EventManager.getInsance().sendEventMessage(MsgCode.LOGIN_FAILED, errorMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventManager.getInsance().sendEventMessage(MsgCode.LOGIN_FAILED, e.toString());
                }
            }

            @Override
            public void onFailure(String message) {
                EventManager.getInsance().sendEventMessage(MsgCode.LOGIN_FAILED, message);
            }

            @Override
            public void tokeninValid() {

            }
        }).start();
    }

    /**
     * Called only when the home list is empty; it asks the server to create a home named "My
     * Family" using the stored token.
     */
    private void addDefaultHouse() {
        HashMap<String, String> map = new HashMap<>();
        map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));
        map.put("homeName", "My Family");
        map.put("handleType", "1");
        new HttpUtil(LoginActivity.this, "http://api.example:8080/user/handel/home.do", map, new CallbackListener() {
            @Override
            public void onSuccess(Object obj) {
                final String str = obj.toString();
                Log.i("wmy", "login success = " + str);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(str);
                    int resultCode = jsonObject.optInt("resultCode");
                    if (resultCode == 1) {
                        // After the home is created, the list is requested again, and that call
                        // now reaches the non-empty branch that posts LOGIN_SUCCESS.
                        getHouse();
                    } else {
                        String errorMsg = jsonObject.getString("errorMsg");
                        EventManager.getInsance().sendEventMessage(MsgCode.LOGIN_FAILED, errorMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventManager.getInsance().sendEventMessage(MsgCode.LOGIN_FAILED,e.toString());
                }

            }

            @Override
            public void onFailure(String message) {
                EventManager.getInsance().sendEventMessage(MsgCode.LOGIN_FAILED,message);
            }

            @Override
            public void tokeninValid() {
                // Among the three requests, only this callback forwards a token-invalid signal;
                // EventMain then hands the screen to TokenInvalidUtil.
                EventManager.getInsance().sendEventMessage(MsgCode.TOKEN_INVALID);
            }
        }).start();
    }

    /**
     * On API 19 and above, the window draws under a translucent status bar, so mStatusBar acts as
     * a spacer of the same height to push the content below it.
     */
    public void boolVersion() {
        //API 19（android4.4）及以上才支持透明状态栏
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT){
            Window window = getWindow();
            //设置透明状态栏
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //获取状态栏高度
            int statusbarHeight = Util.getStatusBarHeight(this);

            //获取布局中的状态栏组件
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) mStatusBar.getLayoutParams(); // 取控件当前的布局参数
            // The cast assumes mStatusBar sits inside a LinearLayout; any other parent makes the
            // cast throw.
            linearParams.height = statusbarHeight; // 高度设为状态栏高度

            mStatusBar.setLayoutParams(linearParams); // 使设置好的布局参数应用到控件
            mStatusBar.setVisibility(View.VISIBLE);
        }else{
            // Below API 19 the status bar stays opaque, so the spacer is removed from the layout
            // entirely.
            mStatusBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this screen, so the
        // user cannot return to whatever screen launched it.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops events from late HttpUtil callbacks reaching a destroyed activity,
        // and dismissing the dialog avoids leaking its window; the null check covers a screen
        // closed before any login attempt.
        EventBus.getDefault().unregister(this);
        if (dialog != null) {
            dialog.dismiss();
        }
        //去除所有的消息
        mHandler.removeCallbacksAndMessages(null);
    }
}

/*
 * Runs the splash screen. On creation it records screen density, SDK level, status-bar height and
 * app version in shared singletons, then starts a two-second timer thread. When the timer ends,
 * jump lets the flow go on at most once: with no saved token the user is sent to login; otherwise
 * getHouse fetches the home list. When needed, getHouse creates a default home through
 * addDefaultHouse or marks the first home active through changeStatus, and each of those calls
 * getHouse again on success. Network results reach the screen only as messages to mHandler, which
 * opens the main screen, or returns to login on an error or an invalid token.
 */
package com.dradafen.usmart.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Home;
import com.dradafen.usmart.bean.Homes;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.listener.CallbackListener;
import com.dradafen.usmart.util.DeviceManager;
import com.dradafen.usmart.util.HttpUtil;
import com.dradafen.usmart.util.SPUtils;
import com.dradafen.usmart.util.SocketManager;
import com.dradafen.usmart.util.StatusBarHeightManager;
import com.dradafen.usmart.util.ToastShow;
import com.dradafen.usmart.util.TokenInvalidUtil;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 欢迎界面
 *
 ***/
public class WelcomeActivity extends BaseToolBarActivity {

    /**
     * 是否成功欢迎界面
     **/
    private boolean isSuccess = false;

    /**
     * Set together with isSuccess inside jump; once it is true, later calls to jump do nothing, so
     * the token check and the navigation it starts run at most once.
     */
    private boolean isJump = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        Log.i("wmy", getLocalClassName()+" " + "Locale.getDefault().getLanguage() = " + Locale.getDefault().getLanguage() +" "+  getString(R.string.test));
        // Started before the setup below so the two-second wait overlaps it; in this class the
        // timer is the only caller of jump, so nothing leaves the splash screen before the wait
        // ends.
        checkTimeout();
        initWindow();
        // The density is read from the application context's default display and kept in
        // DeviceManager for other screens.
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
        DeviceManager.getInstance().setDEVICE_DENSITY_DPI(mDisplayMetrics.densityDpi);
        Log.i("wmy", "Welcome Integer.valueOf(Build.VERSION.SDK) = " + Integer.valueOf(Build.VERSION.SDK));
        // Build.VERSION.SDK holds the API level as a string, so it is parsed to an int before it
        // is stored.
        DeviceManager.getInstance().setmSDKVersion(Integer.valueOf(Build.VERSION.SDK));
        // The return value is not used here; the call matters because it stores the version code
        // in SocketManager.
        getCurrentVersion();
    }

    /**
     * 检测欢迎页超时
     **/
    protected void checkTimeout() {
        // A plain background thread, so jump, checkToken and the getHouse request they may start
        // all run off the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // 超时时长2S
                    sleep(2 * 1000);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the wait short; execution still falls through to the
                    // jump check.
                    e.printStackTrace();
                }
                // isSuccess only becomes true inside jump, so this skips the call once navigation
                // has already started.
                if (!isSuccess) {
                    jump();
                }
            }
        }.start();
    }

    /**
     * 判断是否跳转到主页面
     ***/
    synchronized protected void jump() {
        // synchronized makes this check-and-set atomic, so two threads cannot both get past it.
        if (!isJump) {
            isSuccess = true;
            isJump = true;

            checkToken();

        }
    }

    /**
     * 判断token是否存在
     **/
    private void checkToken() {
        // Both reads pass an empty-string default and cast the result to String, so a missing key
        // gives an empty token and takes the login branch.
        String token = (String) SPUtils.get(getApplicationContext(), "token", "");
        String user_id = (String) SPUtils.get(getApplicationContext(), "userId", "");
        // The saved credentials are copied into SocketManager before branching, so they are set
        // even when the user is sent to login.
        SocketManager.getInstance().user_id = user_id;
        SocketManager.getInstance().token = token;
        // Only whether a token exists is logged; its value is masked.
        Log.i("wmy", "当前token = " + (token == null || token.equals("") ? "" : "***"));
        Log.i("wmy", "当前user_id = " + user_id);
        if (token == null || token.equals("")) {
            Intent getTokenIntent = new Intent();
            getTokenIntent.setClass(this, LoginActivity.class);
            startActivity(getTokenIntent);
            // finish removes the splash screen from the back stack, so pressing back on the login
            // screen does not return here.
            finish();
        } else {
            getHouse();
        }
    }

    /**
     * 初始化window,并且设置透明状态栏,这种方式改变了原来布局文件的显示，
     * 比如你的布局根界面里引用了@mipmap/bg(图像)，这会改变这个图像以前的显示效果：（不是直接填充而是把图像变成控件
     * 高度大小后，再填充进去，也就是图像会被拉伸）
     */
    private void initWindow() {
        /**
         * WindowManager解析：WindowManager对象负责管理手机中的窗口和view，它的方法主要有：
         * addView：增加Window和添加View
         * removeView / removeViewImmediate：移除View
         * update View：更新View
         * 获取屏幕尺寸：得到WindowManager对象，然后使用getDefaultDisplay().getWidth()和gettHeight()方法获取屏幕的宽度和高度
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The translucent flags are added only on KitKat and later; they let the layout extend
            // under the status and navigation bars.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);// 透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);// 透明导航栏
            //获取支持沉浸式布局的界面的状态栏高度
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            // The platform dimen status_bar_height gives the bar height in pixels, and it is
            // stored so that screens laid out under the translucent bar can offset their content;
            // on older API levels nothing is stored.
            int h = getResources().getDimensionPixelSize(resourceId);
            StatusBarHeightManager.getInstance().setH(h);
        }
    }

    /**
     * Reads this package's versionCode and also stores it in SocketManager.appVersion; if the
     * lookup throws, the stack trace is printed and 0 is returned, with the field left unchanged.
     */
    public int getCurrentVersion() {
        int currentVersion = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            currentVersion = info.versionCode;
            SocketManager.getInstance().appVersion = currentVersion;
            Log.i("wmy", "获取当前version = " + SocketManager.getInstance().appVersion+" "+ this.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentVersion;
    }

    /**
     * Built with the no-argument constructor, so it is bound to the main thread's looper, where
     * activities are created. The HTTP callbacks post here, and each handled case starts the next
     * screen and then finishes this one.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // 跳转主界面
                case MsgCode.GET_HOUSE_SUCCESS:
                    String user_id = (String) SPUtils.get(getApplicationContext(), "userId", "");
                    SocketManager.getInstance().user_id = user_id;
                    Log.i("wmy", "跳转至主界面 = " + System.currentTimeMillis());
                    Intent mainIntent = new Intent(WelcomeActivity.this, NewMainActivity.class);
                    startActivity(mainIntent);
                    finish();
                    break;
                // 出错，回到登录界面
                case MsgCode.GET_HOUSE_FAILED:
                    // msg.obj carries the server's errorMsg, the transport failure message, or the
                    // text of a caught exception, depending on which caller posted it.
                    ToastShow.Show(getApplicationContext(), (String) msg.obj);
                    Intent mainIntent1 = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(mainIntent1);
                    finish();
                    break;
                // token失效
                case MsgCode.TOKEN_INVALID:
                    TokenInvalidUtil.doFinish(WelcomeActivity.this);
                    Intent loginintent = new Intent(getApplicationContext(), LoginActivity.class);
                    // The saved email is read before SPUtils.clear wipes all preferences, so the
                    // login screen can prefill it; swapping these two steps would pass an empty
                    // username.
                    loginintent.putExtra("username", (String) SPUtils.get(getApplicationContext(), "email", ""));
                    SPUtils.clear(getApplicationContext());
                    startActivity(loginintent);
                    finish();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * 获取系统家庭名称
     */
    private void getHouse() {
        // The home-list request sends only the saved token.
        HashMap<String, String> map = new HashMap<>();
        map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));
        HttpUtil mhttp = new HttpUtil(getApplicationContext(), "http://server.example:8080/user/get/home/list.do", map, new CallbackListener() {

            @Override
            public void onSuccess(Object obj) {
                String response = obj.toString();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Any resultCode other than 1 is treated as a server error, and its errorMsg
                    // is shown through GET_HOUSE_FAILED.
                    if (jsonObject.optInt("resultCode") == 1) {
                        JSONArray ja = jsonObject.optJSONArray("data");
                        // optJSONArray returns null when data is missing; length then throws, and
                        // the catch below reports a failure. An empty list creates a default home
                        // instead, and that request's success path calls getHouse again.
                        if (ja.length() < 1) {
                            addDefaultHouse();
                        } else {
                            // Homes is rebuilt from scratch on each pass, so repeated getHouse
                            // calls after addDefaultHouse or changeStatus do not add duplicate
                            // entries.
                            Homes.getInstance().clear();
                            for (int i = 0; i < ja.length(); i++) {
                                String hid = ja.getJSONObject(i).getString("hid");
                                String userId = ja.getJSONObject(i).getString("userId");
                                String homeName = ja.getJSONObject(i).getString("homeName");
                                int status = ja.getJSONObject(i).getInt("status");
                                // A home with status 1 has its hid and name saved; if several have
                                // status 1, the last one in the array wins.
                                if (status == 1) {
                                    SPUtils.put(getApplicationContext(), "hid", hid);
                                    SPUtils.put(getApplicationContext(), "homeName", homeName);
                                    Log.i("wmy", "DeviceManager.getInstance().hid = " + hid);
                                    Log.i("wmy", "DeviceManager.getInstance().homeName = " + homeName);
                                }
                                Home home = new Home(hid, userId, homeName, status);
                                Homes.getInstance().add(home);
                            }
                            // A hid left in preferences from an earlier run also passes this
                            // check, even when no home in this response has status 1.
                            String hid = (String) SPUtils.get(getApplicationContext(), "hid", "");
                            if (hid == null || hid.equals("")) {
                                // Example: two homes, both with status 0, and no saved hid. The
                                // first home is sent with status 1; changeStatus saves its hid and
                                // calls getHouse again, and that pass finds the saved hid and
                                // posts GET_HOUSE_SUCCESS.
                                changeStatus(ja.getJSONObject(0).getString("hid"), ja.getJSONObject(0).getString("homeName"), 1);
                            } else {
                                Log.i("wmy", "WelcomeActivity" + SPUtils.get(getApplicationContext(), "user_id", ""));
                                mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_HOUSE_SUCCESS));
                            }
                        }
                    } else {
                        String errorMsg = jsonObject.getString("errorMsg");
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_HOUSE_FAILED, errorMsg));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // getString and getInt throw when a key is missing, so malformed entries end
                    // here and are reported as a failure with the exception text.
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_HOUSE_FAILED, e.toString()));
                }
            }

            // Transport failures and token rejection from HttpUtil are forwarded unchanged to
            // mHandler, as in the other two requests.
            @Override
            public void onFailure(String message) {
                mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_HOUSE_FAILED, message));
            }


            @Override
            public void tokeninValid() {
                mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
            }
        });
        mhttp.start();
    }

    /**
     * 修改家庭状态
     */
    private void changeStatus(String hid, String name, int status) {
        // handleType is 2 here, while addDefaultHouse sends 1 to the same endpoint; the status is
        // sent as a decimal string.
        HashMap<String, String> map = new HashMap<>();
        map.put("hid", hid);
        map.put("homeName", name);
        map.put("handleType", "2");
        map.put("status", status + "");
        map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));
        HttpUtil mhttp = new HttpUtil(getApplicationContext(), "http://server.example:8080/user/handel/home.do", map, new CallbackListener() {

            @Override
            public void onSuccess(Object obj) {
                String response = obj.toString();
                Log.i("wmy", "change house state success = " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int resultCode = jsonObject.optInt("resultCode");
                    // The hid and name are saved as soon as the response parses, before resultCode
                    // is checked. This is what lets the next getHouse pass see a non-empty hid and
                    // stop, instead of calling changeStatus again.
                    SPUtils.put(getApplicationContext(), "hid", hid);
                    SPUtils.put(getApplicationContext(), "homeName", name);

                    if (resultCode == 1) {
                        // The list is fetched again so that Homes and the saved active home
                        // reflect the update.
                        getHouse();
                    } else {
                        String errorMsg = jsonObject.getString("errorMsg");
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_HOUSE_FAILED, errorMsg));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_HOUSE_FAILED, e.toString()));
                }
            }

            @Override
            public void onFailure(String message) {
                mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_HOUSE_FAILED, message));
            }

            @Override
            public void tokeninValid() {
                mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
            }
        });
        mhttp.start();
    }

    /**
     * 添加家庭，默认创建一个家庭
     */
    private void addDefaultHouse() {
        HashMap<String, String> map = new HashMap<>();
        map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));
        // A new account's first home is always created with this fixed name.
        map.put("homeName", "My Family");
        map.put("handleType", "1");
        // Unlike the other two requests, this one passes the activity itself, not the application
        // context, to HttpUtil.
        HttpUtil mhttp = new HttpUtil(this, "http://server.example:8080/user/handel/home.do", map, new CallbackListener() {

            @Override
            public void onSuccess(Object obj) {
                String response = obj.toString();
                Log.i("wmy", "login success = " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optInt("resultCode") == 1) {
                        // The response body is not used on success; getHouse fetches the list
                        // again, and that pass handles the new home like any other.
                        getHouse();
                    } else {
                        String errorMsg = jsonObject.getString("errorMsg");
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_HOUSE_FAILED, errorMsg));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_HOUSE_FAILED, e.toString()));
                }
            }

            @Override
            public void onFailure(String message) {
                mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_HOUSE_FAILED, message));
            }

            @Override
            public void tokeninValid() {
                mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
            }
        });
        mhttp.start();
    }

}

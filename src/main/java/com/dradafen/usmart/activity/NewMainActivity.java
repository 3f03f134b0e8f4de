/*
 * Hosts the three-tab main screen shown after login and acts as the hub that loads a home's
 * devices, rooms and scenes from the HTTP API into shared singletons, then relays push events to
 * whichever screens are open. onCreate builds the views, starts the MQTT connection on a
 * background thread and requests the device list. The device success event then opens per-device
 * sockets and requests rooms and scenes, so rooms are filtered against a Devices list that is
 * already filled. Results arrive on EventBus as android.os.Message objects and are handled on the
 * main thread by EventMain, which updates fragments through their static instance fields. The two
 * listener fields turn MQTT and socket notifications into dialog dismissals, status refreshes and
 * list updates. Sign-out, a remote logout notice and an invalid token each lead back to
 * LoginActivity, and the class also downloads an app package, checks its signature and hands it to
 * the system installer.
 */
package com.dradafen.usmart.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dradafen.usmart.Application.MyApplication;
import com.dradafen.usmart.R;
import com.dradafen.usmart.adapter.FragmentAdapter1;
import com.dradafen.usmart.bean.Device;
import com.dradafen.usmart.bean.DeviceVersion;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.EventManager;
import com.dradafen.usmart.bean.Homes;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.bean.Question;
import com.dradafen.usmart.bean.Room;
import com.dradafen.usmart.bean.Rooms;
import com.dradafen.usmart.bean.Scene;
import com.dradafen.usmart.bean.Scene_Task;
import com.dradafen.usmart.bean.Scene_Tasks;
import com.dradafen.usmart.bean.Scenes;
import com.dradafen.usmart.bean.Version;
import com.dradafen.usmart.fragment.DeviceFragment1;
import com.dradafen.usmart.fragment.GroupFragment1;
import com.dradafen.usmart.fragment.MyShareFragment;
import com.dradafen.usmart.fragment.SceneFragment1;
import com.dradafen.usmart.fragment.ShareToMeFragment;
import com.dradafen.usmart.fragment.StoreFragment;
import com.dradafen.usmart.fragment.UserFragment;
import com.dradafen.usmart.listener.CallbackListener;
import com.dradafen.usmart.listener.MySocketListener;
import com.dradafen.usmart.util.BadgeUtil;
import com.dradafen.usmart.util.CancelException;
import com.dradafen.usmart.util.DeviceManager;
import com.dradafen.usmart.util.HttpUtil;
import com.dradafen.usmart.util.NetUtil;
import com.dradafen.usmart.util.SPUtils;
import com.dradafen.usmart.util.SocketManager;
import com.dradafen.usmart.util.ToastShow;
import com.dradafen.usmart.util.TokenInvalidUtil;
import com.dradafen.usmart.util.Util;
import com.dradafen.usmart.view.CustomViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMainActivity extends AppCompatActivity{

    /**
     * Tab background selectors indexed by tab position (MY_DEVICE, SHOP, SETTING). The tab loop in
     * initView reads indexes 0 to 2, and the unread-badge rebuild reads bgs[SETTING], so the array
     * must keep this order and length.
     */
    private int[] bgs = new int[] { R.drawable.selector_home,  R.drawable.selector_shop,
                                        R.drawable.selector_setting, };
    /**
     * Guards initMqtt so the remote connection is started at most once per activity instance, even
     * if initMqtt is called again.
     */
    private boolean started = false;
    private TabLayout tabLayout;

    /**
     * Created only by downloadNewVersion. The progress, finish and failure cases in EventMain call
     * methods on it, so they rely on a download having been started first.
     */
    private ProgressDialog pd;
    public ViewPager viewPager;
    /**
     * Unread question count. getUnreadQuestion resets it and recounts it from the server, and
     * MQTT_QUESTION_NOTIFY adds one. Case 1010 of EventMain shows it on the launcher badge and the
     * SETTING tab.
     */
    public int questionCount = 0;
    /**
     * Set to the running instance in onCreate so other classes can reach this activity's public
     * fields and methods.
     */
    public static NewMainActivity newMainActivity;
    /**
     * True between onResume and onPause. MQTT_QUESTION_NOTIFY refreshes the badge only while this
     * is true; otherwise the next onResume recounts from the server.
     */
    private boolean showing = false;
    /**
     * True while an app package download is running. The UPDATE_DEVICE_VERSION case checks it so a
     * firmware prompt does not appear over the download dialog.
     */
    private boolean downloading = false;
    /**
     * Lets only the first APP_UPGRADE_NOTIFY of this instance be processed; the handler clears it
     * before parsing, so a notice that fails to parse still uses up the single chance.
     */
    private boolean needUpdateApp = true;
    /**
     * Cleared when the user cancels the firmware prompt. UPDATE_DEVICE_VERSION shows its dialog
     * only while this is still true.
     */
    private boolean needUpdateDevice = true;
    /**
     * When true, onResume clears it and reloads the device list. The device success and failure
     * cases clear it only when DeviceFragment1 already exists.
     */
    public boolean needtoProgressDevice = false;
    /**
     * Starts true. The scene success and failure cases clear it, but only when SceneFragment1
     * exists.
     */
    public boolean needtoProgressScene = true;
    /**
     * Starts true. The room success and failure cases clear it whether or not GroupFragment1
     * exists.
     */
    public boolean needtoProgressGroup = true;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. exit() compares the
     * current time against it.
     */
    private long exitTime = 0;
    /**
     * Read by updateFinish together with getGroupfinish; both must be true before code 1001 is
     * posted.
     */
    public boolean getDevicefinish = true;//是否获取到全部设备信息
    public boolean getGroupfinish = true;//是否获取到全部组信息
    /**
     * Written on the main thread by pd's dismiss listener and polled by the download thread once
     * per chunk. The loop stops at the next read after it turns true.
     */
    protected boolean cancelDownload;
    /**
     * Last whole percentage posted by the download loop. A progress event is posted only when the
     * integer percent changes, not once per 1024-byte chunk.
     */
    protected int lastProgress;
    //添加最上面的状态栏
    private TextView status_bar;
    /**
     * Public so other classes can open or close the side drawer.
     */
    public DrawerLayout drawer;
    private NavigationView navigationView;
    /**
     * Blocking loading dialog for sign-out. It is created once in initView and reused. It is
     * dismissed by the sign-out result cases, by code 1001, or by signOut itself when there is no
     * network.
     */
    private ProgressDialog progressDialog;//退出登录loading
    /**
     * Avatar in the drawer header. It is found in setupHeader and stays null until then, which is
     * why updateHeadImg checks it.
     */
    public ImageView ivMenuUserProfilePhoto;
    /**
     * Holds one count per tab; initView fills it with three zeros.
     */
    private  List<Integer> mBadgeCountList = new ArrayList<Integer>();

    /**
     * Tab positions and ViewPager page indexes. The tab listener passes a tab position straight to
     * setCurrentItem, so these numbers must match both the tab order and the page order.
     */
    public static final int MY_DEVICE = 0;
    public static final int SHOP = 1;
    public static final int SETTING = 2;

    /**
     * While a scene is running, each SEND_SUCCESS_NOTIFY marks that device as received in the
     * scene at currentScenePosition. Once checkRecStatus reports every device done, this flag is
     * cleared and the scene progress dialog is closed.
     */
    public boolean excutingScene=false;
    public int currentScenePosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
        EventBus.getDefault().register(this);
        // Publish the instance before any listener or request can call back into it.
        newMainActivity = this;
        initView();
        setupHeader();
        // Lets SocketManager call outListener when this account is logged out remotely.
        SocketManager.getInstance().setOutListener(outListener);

        // initMqtt runs on a worker thread so connecting does not block the main thread during
        // startup.
        new Thread(new Runnable() {//防ANR
            @Override
            public void run() {
                initMqtt();
                Log.d("note", "initMqtt() called");
            }
        }).start();
        // Starts the loading chain. GET_DEVICE_SUCCESS then starts the sockets, initGroup and
        // initScene.
        getAllDevice();
    }
    //更新头像
    public void updateHeadImg(){
        if(ivMenuUserProfilePhoto!=null){
            Log.i("wmy","(String)SPUtils.get(getApplicationContext(),\"userIcon\",\"\") = "+SPUtils.get(getApplicationContext(),"userIcon",""));
            if(((String)SPUtils.get(getApplicationContext(),"userIcon","")).length()!=0){
                ImageLoader.getInstance().displayImage((String)SPUtils.get(getApplicationContext(),"userIcon",""),ivMenuUserProfilePhoto, MyApplication.getLoaderOptions());
            }
        }
    }
    /**
     * Returns true without inflating anything, so the options menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Looks up the avatar inside header view 0 of the navigation drawer and loads the stored image
     * if there is one. It needs navigationView, so it must run after initView.
     */
    private void setupHeader() {
        ivMenuUserProfilePhoto =(ImageView) navigationView.getHeaderView(0).findViewById(R.id.ivMenuUserProfilePhoto);
        if(ivMenuUserProfilePhoto!=null){
            Log.i("wmy","(String)SPUtils.get(getApplicationContext(),\"userIcon\",\"\") = "+SPUtils.get(getApplicationContext(),"userIcon",""));
            if(((String)SPUtils.get(getApplicationContext(),"userIcon","")).length()!=0){
                ImageLoader.getInstance().displayImage((String)SPUtils.get(getApplicationContext(),"userIcon",""),ivMenuUserProfilePhoto, MyApplication.getLoaderOptions());
            }
        }
    }
    /**
     * Wires the drawer, the pager and three custom tabs, then sizes the status bar placeholder.
     * Tab positions are used directly as page indexes, so the adapter's page order must match
     * MY_DEVICE, SHOP and SETTING.
     */
    private void initView() {
        drawer = (DrawerLayout)findViewById(R.id.drawerLayout);
        navigationView = (NavigationView)findViewById(R.id.nav_view);
        status_bar = (TextView)findViewById(R.id.status_bar);
        // One dialog reused for every sign-out attempt.
        progressDialog = new ProgressDialog(NewMainActivity.this);

        // One zero per tab, in tab order.
        mBadgeCountList.add(0);
        mBadgeCountList.add(0);
        mBadgeCountList.add(0);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The layout's view is a CustomViewPager. It is stored through the ViewPager type, so only
        // ViewPager methods are used here.
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        FragmentAdapter1 adapter = new FragmentAdapter1(getSupportFragmentManager());

        // Keeps one page on each side of the current one alive. With three pages, all of them stay
        // in memory while the middle page is shown.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        //抽屉的监听器
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Log.i("wmy","item.getItemId() = "+item.getItemId());
                Intent intent;
                switch (item.getItemId()){
                    case R.id.gerenziliao:
                        Log.i("wmy","个人资料");
                        intent = new Intent(getApplicationContext(),AccountActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.xiugaimima:
                        Log.i("wmy","修改密码");
                        intent = new Intent(getApplicationContext(),ResetPasswordActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.fenxiangguanli:
                        Log.i("wmy","分享管理");
                        intent = new Intent(getApplicationContext(),ShareManageActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.erweima:
                        Log.i("wmy","扫描二维码");
                        // Camera access is a runtime permission from Android 6.0 (API 23). Older
                        // versions grant it at install, so the scanner opens directly.
                        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(NewMainActivity.this, Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // checkShould is true when no rationale should be shown, which
                                // happens both before the first request and after "don't ask
                                // again". In that case the app shows its own dialog that leads to
                                // app settings. The system prompt is reached only after an earlier
                                // plain denial.
                                boolean should = checkShould();
                                if(should){//第一次或者点了不再提醒的时候
                                    askPermission(Manifest.permission.CAMERA);
                                    return true;
                                }
                                // Request code 0 is the value onRequestPermissionsResult checks to
                                // open the scanner once permission is granted.
                                requestPermissions(new String[]{Manifest.permission.CAMERA},0);
                                return true;
                            }
                            // Permission is already granted, so the scanner opens at once.
                            intent = new Intent(NewMainActivity.this, CaptureActivity.class);
                            startActivity(intent);
                        }else {
                            intent = new Intent(NewMainActivity.this, CaptureActivity.class);
                            startActivity(intent);
                        }
                        break;
                    case R.id.signout_btn:
                        Log.i("wmy","退出登录");
                        // The dialog cannot be cancelled, so the user waits until a sign-out
                        // result event or the no-network branch dismisses it.
                        progressDialog.setMessage(getString(R.string.signing_out));
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                        signOut();
                        break;
                }
                // Returns true for every item, including IDs the switch does not handle, so the
                // tapped item is shown as selected.
                return true;
            }
        });

        // Builds each of the three tabs from item_main_tab, using the selector at the same index
        // in bgs. The count label starts hidden on all three tabs; case 1010 of EventMain later
        // rebuilds the SETTING tab to show the unread count.
        for (int i = 0; i < 3; i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            View view = LayoutInflater.from(this).inflate(R.layout.item_main_tab, null);
            TextView tv = (TextView) view.findViewById(R.id.main_tab);
            TextView count_tv = (TextView)view.findViewById(R.id.count_tv);
            tv.setBackgroundResource(bgs[i]);
            tab.setCustomView(view);
            // Only the first tab's label is made focusable, matching page 0, which is selected
            // below.
            if(i==0){
                tv.setFocusable(true);
            }
            switch (i){
                case MY_DEVICE:
                    count_tv.setVisibility(View.GONE);
                    break;
                case SHOP:
                    count_tv.setVisibility(View.GONE);
                    break;
                case SETTING:
                   count_tv.setVisibility(View.GONE);
                    break;
            }
            tabLayout.addTab(tab);
        }
        // Needs status_bar, which was looked up at the top of this method.
        boolVersion();

       // All callbacks are empty, so swiping between pages does not move the tab selection from
       // here.
       viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

           }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Tab taps drive the pager. Page changes do not drive the tabs, because the page listener
        // above does nothing.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Scrolls with animation to the page whose index equals the tab position.
                viewPager.setCurrentItem(tab.getPosition(),true);
                if(viewPager.getCurrentItem()!=SETTING){
                }
           }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("wmy",getLocalClassName()+" onResume");
        // Lets MQTT_QUESTION_NOTIFY refresh the badge immediately while the screen is visible.
        showing = true;
        if(((String)SPUtils.get(getApplicationContext(),"userIcon","")).length()!=0){
            updateHeadImg();
        }
        getUnreadQuestion();
        // Set on every resume, so this activity receives MQTT events after another screen has been
        // in front.
        SocketManager.getInstance().setMQTTEventListener(mqttEventListener);
        Log.i("wmy","593 SocketManager.getInstance().sMap = "+SocketManager.getInstance().sMap.size());
        for(int i=0;i<Devices.getInstance().size();i++){
            Log.i("wmy","593 Devices.getInstance().get(i).deviceID = "+Devices.getInstance().get(i).deviceID);
            // Devices that have no entry in sMap yet are skipped. They get the listener in the
            // GET_DEVICE_SUCCESS case once their sockets exist.
            if(SocketManager.getInstance().sMap.get(Devices.getInstance().get(i).deviceID)!=null){
                SocketManager.getInstance().sMap.get(Devices.getInstance().get(i).deviceID).setMySocketEventListener(mySocketListener);
            }
        }
        // The flag is cleared before the request is sent, so repeated resumes do not start
        // duplicate loads.
        if(needtoProgressDevice){
            needtoProgressDevice = false;
            getAllDevice();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
      // Badge refreshes from MQTT_QUESTION_NOTIFY are held back until the next onResume recount.
      showing =false;
    }
    /**
     * Loads the current home's scenes. It needs both network and a login; if either is missing
     * nothing is sent and no event is posted. On success code "1" it rebuilds Scenes and
     * Scene_Tasks and posts GET_SCENE_SUCCESS; otherwise it posts GET_SCENE_FAILED with the server
     * or transport message.
     */
    public void initScene(){
        if(NetUtil.isNetworkAvailable(getApplicationContext())&&Util.isLogin(getApplicationContext())) {
            HashMap<String, String> map = new HashMap<String, String>();
            // The home ID falls back to "0" here, while the room and device requests fall back to
            // an empty string.
            map.put("hid", (String) SPUtils.get(getApplicationContext(), "hid", "0"));
            map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));
            HttpUtil httpUtil = new HttpUtil(getApplicationContext(), "http://api.smarthome.example:8080/user/get/scene.do", map, new CallbackListener() {
                @Override
                public void onSuccess(Object obj) {
                    String str = obj.toString();
                    Log.e("wmy", "sceneFragment get scene result= " + str);
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        String resultCode = jsonObject.getString("resultCode");
                        // The lists are cleared only after a success code, so on an error code the
                        // previous scenes stay visible.
                        if (resultCode.equals("1")) {
                            // Both lists are cleared before rebuilding, so repeated loads do not
                            // add duplicate scenes or tasks.
                            Scenes.getInstance().clear();
                            Scene_Tasks.getInstance().clear();
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONArray ja = data.getJSONArray("lscene");
                            Log.e("wmy", "length " + ja.length());
                            // Tests the number of keys in the data object, not the array length.
                            // An empty "lscene" array still passes and the loop simply runs zero
                            // times.
                            if (data.length() != 0) {
                                for (int i = 0; i < ja.length(); i++) {
                                    String sceneID = ja.getJSONObject(i).getString("sceneId");
                                    String uid = ja.getJSONObject(i).getString("userId");
                                    String sceneName =ja.getJSONObject(i).getString("sceneName");
                                    Log.i("wmy","NewMainActivity 获取情景"+sceneName);
                                    long time = ja.getJSONObject(i).getLong("createTime");
                                    int status = ja.getJSONObject(i).getInt("status");
                                    int sceneIcon = ja.getJSONObject(i).getInt("sceneIcon");
                                    String hid = ja.getJSONObject(i).getString("hid");
                                    // Each scene carries its own task list. A missing "list" key
                                    // throws and ends the parse of every remaining scene.
                                    JSONArray list = ja.getJSONObject(i).getJSONArray("list");
                                    List<Scene_Task> scene_taskses = new ArrayList<Scene_Task>();
                                    if(list.length()>0){
                                        for(int j=0;j<list.length();j++){
                                            String stid = list.getJSONObject(j).getString("stId");
                                            String cmd = list.getJSONObject(j).getString("cmd");
                                            String cmdName = list.getJSONObject(j).getString("cmdName");
                                            String did = list.getJSONObject(j).getString("did");
                                            // "delayed" is a count of seconds, split below into
                                            // hours, minutes and seconds. For example, 3725 gives
                                            // 3725/3600 = 1 hour, 3725%3600/60 = 125/60 = 2
                                            // minutes, and 3725%60 = 5 seconds.
                                            int delay = list.getJSONObject(j).getInt("delayed");
                                            //设置为小时分钟秒格式
                                            int hour = delay/3600;
                                            int minute = delay%3600/60;
                                            int second = delay%60;
                                            Scene_Task scene_task = new Scene_Task(stid,delay,did,cmd,sceneID,cmdName,hour,minute,second,did);
                                            scene_taskses.add(scene_task);
                                            // Each task is kept twice: in its scene's own list and
                                            // in the global Scene_Tasks list.
                                            Scene_Tasks.getInstance().add(scene_task);
                                        }
                                    }
                                    Scene scene = new Scene(sceneID,uid, sceneName,status,hid,sceneIcon);
                                    scene.setScene_Tasks(scene_taskses);
                                    Scenes.getInstance().add(scene);
                                }
                            }
                            // Posted only after every scene has been parsed, so subscribers see
                            // the full list.
                            EventBus.getDefault().post(MsgCode.getMessage(MsgCode.GET_SCENE_SUCCESS));
                        } else {
                            String errormsg = jsonObject.getString("errorMsg");
                            EventBus.getDefault().post(MsgCode.getMessage(MsgCode.GET_SCENE_FAILED,errormsg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String message) {
                    EventBus.getDefault().post(MsgCode.getMessage(MsgCode.GET_SCENE_FAILED,message));
                }

                @Override
                public void tokeninValid() {
                    EventManager.getInsance().sendMessage(MsgCode.TOKEN_INVALID);
                }
            });
            httpUtil.start();
        }
    }
    /**
     * Loads the current home's rooms. Unlike the device and scene loads, it checks only the
     * network, not the login state. On success code "1" it rebuilds Rooms, registers each room's
     * devices with DeviceManager and posts GET_GROUP_SUCCESS; a parse error or transport failure
     * posts GET_GROUP_FAILED.
     */
    public void initGroup(){
        if(NetUtil.isNetworkAvailable(getApplicationContext())) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("hid", (String) SPUtils.get(getApplicationContext(), "hid", ""));
            map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));
            HttpUtil httpUtil = new HttpUtil(getApplicationContext(), "http://api.smarthome.example:8080/user/get/room.do", map, new CallbackListener() {
                @Override
                public void onSuccess(Object obj) {
                    String str = obj.toString();
                    // Cleared before resultCode is checked, so an error reply also leaves the room
                    // list empty.
                    Rooms.getInstance().clear();
                    Log.e("wmy", "get all room = " + str);
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        String resultCode = jsonObject.getString("resultCode");
                        if (resultCode.equals("1")) {
                            JSONArray data = jsonObject.getJSONArray("data");
                            if (data.length() != 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject jo = data.getJSONObject(i);
                                    String roomID = jo.getString("roomId");
                                    // optString gives an empty string when the name is missing,
                                    // instead of throwing.
                                    String roomName = jo.optString("roomName");
                                    List<Device> deviceses = new ArrayList<>();
                                    JSONArray ja = jo.getJSONArray("deviceses");
                                    for (int j = 0; j < ja.length(); j++) {
                                        int deviceType = ja.getJSONObject(j).getInt("deviceType");
                                        String deviceID = ja.getJSONObject(j).getString("deviceId");
                                        String deviceAddress = ja.getJSONObject(j).getString("deviceMac");
                                        int status = ja.getJSONObject(j).getInt("nurdStatus");
                                        // optInt gives 0 when "pid" is missing.
                                        int pid = ja.getJSONObject(j).optInt("pid");
                                        String deviceName = ja.getJSONObject(j).getString("remarks");
                                        Device device = new Device();
                                        device.deviceType = deviceType;
                                        device.deviceID = deviceID;
                                        device.setDeviceAddress(deviceAddress);
                                        device.status = status;
                                        device.deviceName = deviceName;
                                        device.pid = pid;

                                        // A device is kept only if Devices already contains its
                                        // ID. This is why rooms are requested only after the
                                        // device list has loaded; with an empty Devices list every
                                        // room comes out empty.
                                        if(Devices.getInstance().getById(deviceID)!=null){//可能设备列表里面没设备，当Devices为空的时候可能找不到
                                            deviceses.add(device);
                                        }
                                    }
                                    Room room = new Room(roomID,roomName,deviceses);
                                    room.devices = deviceses;
                                    // DeviceManager gets the same filtered list that is stored in
                                    // the Room.
                                    DeviceManager.getInstance().setGroupChildDevices(roomID , deviceses);
                                    Rooms.getInstance().add(room);
                                    if(i==data.length()-1){
                                    }
                                }
                            }
                            EventBus.getDefault().post(MsgCode.getMessage(MsgCode.GET_GROUP_SUCCESS));
                           } else {
                            String errormsg = jsonObject.getString("errorMsg");
                            EventBus.getDefault().post(MsgCode.getMessage(MsgCode.GET_GROUP_FAILED,errormsg));
                        }
                    } catch (JSONException e) {
                        // Parse errors are reported as a failure carrying the exception text, so
                        // the room screen still gets an update.
                        e.printStackTrace();
                        EventBus.getDefault().post(MsgCode.getMessage(MsgCode.GET_GROUP_FAILED,e.toString()));
                    }
                }

                @Override
                public void onFailure(String message) {
                    EventBus.getDefault().post(MsgCode.getMessage(MsgCode.GET_GROUP_FAILED,message));
                }

                @Override
                public void tokeninValid() {
                    EventManager.getInsance().sendMessage(MsgCode.TOKEN_INVALID);
                }
            });
            httpUtil.start();

        }
    }
    /**
     * Loads every device of the current home into Devices. It needs network and a login; without
     * them nothing is sent and no event follows. On success code "1" it posts GET_DEVICE_SUCCESS,
     * which starts the sockets, initGroup and initScene. An error code, a parse error or a
     * transport failure posts GET_DEVICE_FAILED.
     */
    public void getAllDevice(){
        if(NetUtil.isNetworkAvailable(getApplicationContext())&&Util.isLogin(getApplicationContext())) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("hid", (String) SPUtils.get(getApplicationContext(), "hid", ""));
            map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));
            HttpUtil hu = new HttpUtil(getApplicationContext(), "http://api.smarthome.example:8080/user/get/device/list.do", map, new CallbackListener() {
                @Override
                public void onSuccess(Object obj) {
                    String str = obj.toString();
                    Log.e("wmy", "get devices result= " + str);
                    try {
                        JSONObject jsonobject = new JSONObject(str);
                        String resultCode = jsonobject.getString("resultCode");
                        if (resultCode.equals("1")) {
                            JSONArray data = jsonobject.getJSONArray("data");//data是 存放device的JSONArray的object
                            // Cleared only after a success code, and before parsing. A parse error
                            // partway through therefore leaves only the devices added so far.
                            Devices.getInstance().clear();//开始添加前需要清空再添加
                            if (data.length() != 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    // Each entry has a nested "deviceInfo" object, plus "remarks"
                                    // and "role" at the top level.
                                    JSONObject deviceInfo = data.getJSONObject(i).getJSONObject("deviceInfo");
                                    String versionInfo = deviceInfo.getString("versionInfo");
                                    String version = "V001.001";
                                    // A versionInfo longer than 10 characters is parsed as JSON
                                    // and its "version" field is used; a missing field gives an
                                    // empty string. Shorter strings keep the default. Text over 10
                                    // characters that is not valid JSON throws and ends the whole
                                    // load as a failure.
                                    if(versionInfo.length()>10){
                                        JSONObject jo = new JSONObject(versionInfo);
                                        version = jo.optString("version");
                                    }
                                    String deviceID = deviceInfo.getString("deviceId");
                                    String deviceWifiSSID = deviceInfo.getString("deviceWifiSSID");
                                    // opt getters return an empty string or 0 for missing keys.
                                    // The plain get calls on other keys throw and end the load.
                                    String deviceAddress = deviceInfo.optString("deviceAddress");
                                    int deviceType = deviceInfo.getInt("deviceType");
                                    int pid = deviceInfo.getInt("productId");
                                    String deviceName = data.getJSONObject(i).getString("remarks");
                                    int status = deviceInfo.optInt("deviceStatus");

                                    int role = data.getJSONObject(i).optInt("role");
                                    String userId = deviceInfo.getString("userId");

                                    String mainDeviceId = deviceInfo.optString("mainDeviceId");
                                    int classification = deviceInfo.optInt("classification");
                                    String statusPackage = deviceInfo.optString("statusPackage");
                                    Device device = new Device();
                                    device.deviceID = deviceID;
                                    device.deviceWifiSSID = deviceWifiSSID;
                                    device.deviceType = deviceType;
                                    device.setMainDeviceId(mainDeviceId);

                                    device.setDeviceAddress(deviceAddress);
                                    device.deviceName = deviceName;
                                    device.role = role;
                                    device.pid = pid;
                                    device.userId = userId;
                                    device.classification = classification;
                                    device.versionInfo = versionInfo;
                                    device.version = version;
                                    device.status = status;
                                    Log.i("wmy"," device.status = "+device.status);
                                    // The status package is parsed only when it is non-empty and
                                    // pid is 2, 3 or 4. Every other device keeps Device's own
                                    // defaults for these fields.
                                    if(statusPackage.length()!=0) {
                                        // For pid 2 and 3, each raw integer is divided by 1000 and
                                        // formatted with two decimals. For example, 220500 gives
                                        // "220.50" and 1234 gives "1.23".
                                        if (pid == 2||pid==3) {
                                            JSONObject statusJo = new JSONObject(statusPackage);
                                            int S = statusJo.optInt("S");
                                            int V = statusJo.optInt("V");
                                            int I = statusJo.optInt("I");
                                            int P = statusJo.optInt("P");
                                            int KWh = statusJo.optInt("KWh");
                                            int runTime = statusJo.optInt("runTime");
                                            int taskCount = statusJo.optInt("taskCount");
                                            device.s = S;
                                            // "####0.00" always writes two decimals and at least
                                            // one integer digit. DecimalFormat uses the default
                                            // locale, so the decimal separator can be a comma.
                                            DecimalFormat df = new DecimalFormat("####0.00");
                                            device.V = df.format(Math.round(V) / 1000.0);
                                            device.I = df.format(Math.round(I) / 1000.0);
                                            device.P = df.format(Math.round(P) / 1000.0);
                                            device.KWh = df.format(Math.round(KWh) / 1000.0);
                                            // runTime is divided by 3600 and shown with one
                                            // decimal. For example, 5400 gives 1.5, which is
                                            // stored as "1.5".
                                            double time = Math.round(runTime) / 3600.0;
                                            DecimalFormat dfTime = new DecimalFormat("####0.0");
                                            device.runTime = dfTime.format(time);
                                            device.taskCount = "" + taskCount;
                                        }else if(pid==4){
                                            JSONObject statusJo = new JSONObject(statusPackage);
                                            int S = statusJo.optInt("S");
                                            int Hue = statusJo.optInt("Hue");
                                            int Sat = statusJo.optInt("Sat");
                                            int Bri = statusJo.optInt("Bri");
                                            int M = statusJo.optInt("M");
                                            int cmd = statusJo.optInt("cmd");
                                            device.s = S;
                                            device.Hue = ""+Hue;
                                            device.Sat = ""+Sat;
                                            device.Bri = ""+Bri;
                                            device.M = M;
                                            device.cmd = ""+cmd;
                                        }
                                    }
                                    // Every parsed device is added, whether or not its status
                                    // package was read.
                                    Devices.getInstance().add(device);
                                }
                            }
                            Log.e("wmy", "MainActivity919获取全部设备");
                            EventBus.getDefault().post(MsgCode.getMessage(MsgCode.GET_DEVICE_SUCCESS));
                        } else {
                            String errormsg = jsonobject.getString("errorMsg");
                            EventBus.getDefault().post(MsgCode.getMessage(MsgCode.GET_DEVICE_FAILED,errormsg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(MsgCode.getMessage(MsgCode.GET_DEVICE_FAILED,e.toString()));
                    }
                }

                @Override
                public void onFailure(String message) {
                    EventBus.getDefault().post(MsgCode.getMessage(MsgCode.GET_DEVICE_FAILED,message));
                }

                @Override
                public void tokeninValid() {
                    EventManager.getInsance().sendMessage(MsgCode.TOKEN_INVALID);
                }
            });
            hu.start();
        }
    }

    /**
     * Fetches the first page of up to 20 questions and recounts the unread ones, those with status
     * 3. It sends even when offline or logged out. Transport failures and token errors are
     * ignored, so questionCount keeps its previous value.
     */
    private void getUnreadQuestion() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("limit", "20");
        map.put("page", "1");
        map.put("token", (String)SPUtils.get(getApplicationContext(), "token",""));
        HttpUtil httpUtil = new HttpUtil(getApplicationContext(), "http://api.smarthome.example:8080/user/query/question.do", map, new CallbackListener() {
            @Override
            public void onSuccess(Object obj) {
                String str = obj.toString();
                    try {
                        JSONObject jo = new JSONObject(str);
                        String resultCode = jo.getString("resultCode");
                        if (resultCode.equals("1")) {
                            // optString gives an empty string when "data" is missing. In that case
                            // questionCount stays at zero and no 1010 event is posted.
                            String data = jo.optString("data");
                            // Reset only after a success code, so a failed reply keeps the
                            // previous count.
                            questionCount = 0;
                            if(data.length()!=0){
                                JSONObject dataJo = new JSONObject(data);
                                JSONArray ja = dataJo.getJSONArray("list");
                                for(int i=0;i<ja.length();i++){
                                    JSONObject questionJo = ja.getJSONObject(i);
                                    String qid = questionJo.getString("qid");
                                    String type = questionJo.getString("type");
                                    int os = questionJo.getInt("os");
                                    String systemVersion = questionJo.getString("systemVersion");
                                    int status = questionJo.getInt("status");
                                    String question_icon = questionJo.getString("question_icon");
                                    String body = questionJo.getString("body");
                                    String replyBody = questionJo.optString("resultBody");
                                    long createTime = questionJo.optLong("createTime");
                                    long replyTime = questionJo.optLong("returnTime");
                                    Question question = new Question();
                                    question.qid = qid;
                                    question.type = type;
                                    question.os = os;
                                    question.createTime = createTime;
                                    question.systemVersion = systemVersion;
                                    question.status = status;
                                    // Only page 1 is read, so this call can count at most 20
                                    // unread questions.
                                    if(status==3){
                                        Log.e("wmy","有一个未读问题");
                                        questionCount++;
                                    }
                                    question.question_icon = question_icon;
                                    question.body = body;
                                    if(replyBody!=null){
                                        question.replyBody = replyBody;
                                    }
                                    if(replyTime!=0){
                                        question.replyTime = replyTime;
                                    }
                                }
                                // Code 1010 makes EventMain update the launcher badge and rebuild
                                // the SETTING tab with the new count.
                                EventBus.getDefault().post(MsgCode.getMessage(1010));
                            }
                        }
                    } catch (
                            JSONException e) {
                        e.printStackTrace();
                    }

            }

            @Override
            public void onFailure(String message) {
            }

            @Override
            public void tokeninValid() {
            }
        });
        httpUtil.start();

    }
    /**
     * 未显示权限说明（首次请求或已被永久拒绝）时返回true
     * @return
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean checkShould(){
        boolean result = false;
        if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            Log.e("permission","已被禁用");
            result = true;
        } else {
            Log.e("permission","未被禁用");
            result = false;
        }
        return result;
    }
    /**
     * Shows the app's own explanation dialog. Only CAMERA has a message text, so any other
     * permission gets an empty message. Confirm opens this app's system settings page so the user
     * can grant the permission there; cancel only shows a toast.
     */
    private void askPermission(String permission){
        String request = "";
        if(permission.equals(Manifest.permission.CAMERA)){
            request = getString(R.string.remind_camera);
        }
        new AlertDialog.Builder(NewMainActivity.this,R.style.my_dialog_button).setTitle("Remind")
                .setMessage(request)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {//添加取消
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ToastShow.Show(getApplicationContext(),getString(R.string.tab_wifi1));
                    }
                })
                .setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {//添加肯定按钮
                    @Override
                    public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The "package" scheme with this app's package name selects its own
                        // details page in system settings.
                        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }).show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("wmy","权限确认结果 requestCode = "+requestCode+" permissions = "+Arrays.toString(permissions)+" grantResults = "+Arrays.toString(grantResults));
        switch (requestCode) {
            case 0:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        &&permissions[0].equals(Manifest.permission.CAMERA)){
                    Intent intent = new Intent(NewMainActivity.this, CaptureActivity.class);
                    startActivity(intent);
                }else{
                    ToastShow.Show(getApplicationContext(),getString(R.string.request_camera_permission1));
                }
                break;
            default:break;
        }
    }

    /**
     * Runs on the worker thread started in onCreate. It stores the saved user ID in the static
     * SocketManager.user_id and opens the remote connection only when that ID is non-empty. The
     * started flag is set even when no ID is stored, so a later call on this instance will not
     * retry.
     */
    private void initMqtt(){
        if(!started) {
            started = true;
            SocketManager.user_id = (String) SPUtils.get(getApplicationContext(), "userId", "");
            if(SocketManager.user_id!=null&&!SocketManager.user_id.equals("")){
                SocketManager.getInstance().initRemoteConnect(getApplicationContext());
            }
        }
    }
    /**
     * Posts code 1001, which closes the sign-out dialog, only when both finish flags are true.
     * Both flags start true.
     */
    public void updateFinish(){
        Log.i("wmy","getDevicefinish = "+getDevicefinish+" getGroupfinish= "+getGroupfinish);
        if(getDevicefinish&&getGroupfinish){
            Log.e("wmy","1079 updateFinish");
            EventBus.getDefault().post(MsgCode.getMessage(1001));
        }
    }
    /**
     * Sends each MQTT event, chosen by its name, to the matching screen or action. Open screens
     * are reached through their static instance fields, and the device and room lists are
     * refreshed through EventManager with UPDATE_LIST.
     */
    SocketManager.MQTTEventListener mqttEventListener = new SocketManager.MQTTEventListener() {
        @Override
        public void onMQTTNotify(String event, String recData,String deviceId) {
            // Another login took over this account; this is reported with MsgCode.ON_EXTRUSION.
            if(event.equals("APP_EXTRUSION_NOTIFY")){//相同设备不同账户登录
                EventManager.getInsance().sendMessage(MsgCode.ON_EXTRUSION);
            }else if(event.equals("APP_UPGRADE_NOTIFY")){//有版本更新
                // Only the first upgrade notice per instance is handled, because the flag is
                // cleared right here.
                if(needUpdateApp){
                    needUpdateApp = false;
                JSONObject jo1 = null;
                try {
                    jo1 = new JSONObject(recData);
                    String downloadUrl = jo1.getString("downloadUrl");
                    String remarks_en = jo1.getString("remarks");//remarks  描述
                    String version = jo1.optString("version");
                    String size = jo1.optString("packageSize");
                    int v = 0;
                    // An empty or missing version leaves v at 0.
                    if(version!=null&&!version.equals("")){
                        v = Integer.parseInt(version);
                    }
                    String remarks = remarks_en.replace("\n", "").replace("\t", "");
                    Log.i("wmy", "155" + getPackageName() + "升级");
                    // An update is offered only when the announced code is higher than
                    // SocketManager's app version. The posted UPDATE_APP_VERSION makes EventMain
                    // call UserFragment.initData.
                    if(v>SocketManager.getInstance().getAppVersion()){//大于当前的版本
                       Message m = Message.obtain();
                        m.what = MsgCode.UPDATE_APP_VERSION;
                        Version version1 = new Version(version, v , downloadUrl,size);
                        m.obj = version1;
                        EventBus.getDefault().post(m);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
              }
            }else if(event.equals("MQTT_LIMIT_DEVICE")){
            }else if(event.equals("DEVICE_UPGRADE_NOTIFY")){
            }else if(event.equals("SEND_SUCCESS_NOTIFY")){
                // With no DeviceRemoteActivity open, the acknowledgement counts toward the running
                // scene. Otherwise it only closes that screen's waiting dialog for this device.
                if(DeviceRemoteActivity.deviceRemoteActivity==null){
                    //如果是在执行情景而且不为空
                    if(excutingScene){
                        // currentScenePosition must still index the running scene in Scenes.
                        Scenes.getInstance().get(currentScenePosition).changeRecStatus(deviceId,true);
                        if(Scenes
                                .getInstance().get(currentScenePosition).checkRecStatus()){
                            excutingScene = false;
                            SceneFragment1.sceneFragment1.dismissProgressdialog();
                        }
                    }
                }else{
                    DeviceRemoteActivity.deviceRemoteActivity.dismissDialog(deviceId);
                }
            }else if(event.equals("SEND_FAIL_NOTIFY")){
                //提示发送失败并更新UI
                if(DeviceRemoteActivity.deviceRemoteActivity==null){
                    ToastShow.Show(getApplicationContext(),getString(R.string.send_failed));
                    EventManager.getInsance().sendMessage(MsgCode.UPDATE_LIST);
                }else{
                    DeviceRemoteActivity.deviceRemoteActivity.dismissDialog(deviceId);
                }
            }else if(event.equals("DEVICE_STATUS")){               //单设备返回  DEVICE_STATUS
                // The lists refresh first, then any open control screen updates for this device.
                // LedStripLightRemoteActivity also receives the raw payload.
                EventManager.getInsance().sendMessage(MsgCode.UPDATE_LIST);
                if(DeviceRemoteActivity.deviceRemoteActivity!=null){
                    DeviceRemoteActivity.deviceRemoteActivity.updateStatus(deviceId);
                }
                if(LedStripLightRemoteActivity.ledStripLightRemoteActivity!=null){
                    LedStripLightRemoteActivity.ledStripLightRemoteActivity.updateStatus(recData,deviceId);
                }
            }else if(event.equals("MQTT_TASK_STATUS")){
            }else if(event.equals("MQTT_CONNECTED")){
                    // Connection changes only refresh the lists, so the shown online state follows
                    // the new connection state.
                    EventManager.getInsance().sendMessage(MsgCode.UPDATE_LIST);
            }else if(event.equals("MQTT_DISCONNECTED")){
                    EventManager.getInsance().sendMessage(MsgCode.UPDATE_LIST);
            }

            else if(event.equals("APP_UPGRADE_NOTIFY")){
            }else if(event.equals("DEVICE_UPGRADE_NOTIFY")){
                if(needUpdateDevice){
                    needUpdateDevice = false;
                    Log.i("wmy", "212" + getPackageName() + "固件升级");
                    try {
                        JSONObject jo = new JSONObject(recData);//g对应有个JSON串
                        String g = jo.getString("g");
                        JSONObject jo1 = new JSONObject(g);
                        String pid = jo1.optString("pid");
                        String version = jo1.optString("version");
                        String downloadUrl = jo1.optString("downloadUrl");
                        int v = Util.getVersionCode(version);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }else if(event.equals("DEVICE_UPGRADE_PROGRESS_NOTIFY")){
            }else if(event.equals("MQTT_QUESTION_NOTIFY")){
                // The count is always increased, but the badge refreshes only while this screen is
                // visible; otherwise the next onResume recounts from the server.
                questionCount++;
                if(showing){
                    EventManager.getInsance().sendMessage(1010);
                }
                    }else if(event.equals("MQTT_SHARES_UPDATE")){
                        //设备分享
                        if(MyShareFragment.myShareFragment!=null){
                            MyShareFragment.myShareFragment.getShareInBackground();
                        }
                        if(ShareToMeFragment.shareToMeFragment!=null){
                            ShareToMeFragment.shareToMeFragment.getShareInBackground();
                        }
            }else if(event.equals("MQTT_SHARE_DEVICE_UPDATE")){
                        //更新设备列表并更新UI
                        getAllDevice();
                        if(MyShareFragment.myShareFragment!=null){
                            MyShareFragment.myShareFragment.getShareInBackground();
                        }
                        if(ShareToMeFragment.shareToMeFragment!=null){
                            ShareToMeFragment.shareToMeFragment.getShareInBackground();
                        }
            }
        }
    };
    /**
     * Handles events from the per-device sockets. It is attached in onResume and after each device
     * load. Its send and status branches match the MQTT listener, but a send failure here only
     * closes the open dialog and shows no toast.
     */
    MySocketListener mySocketListener = new MySocketListener() {
        @Override
        public void onMySocketNotify(String event, String recData, String deviceId) {
            if(event.equals("SEND_SUCCESS_NOTIFY")){
                if(DeviceRemoteActivity.deviceRemoteActivity==null){
                    if(excutingScene){
                        Scenes.getInstance().get(currentScenePosition).changeRecStatus(deviceId,true);
                        if(Scenes
                                .getInstance().get(currentScenePosition).checkRecStatus()){
                            excutingScene = false;
                            SceneFragment1.sceneFragment1.dismissProgressdialog();
                        }
                    }
                }else{
                    DeviceRemoteActivity.deviceRemoteActivity.dismissDialog(deviceId);
                }
            }else if(event.equals("SEND_FAIL_NOTIFY")){
                if(DeviceRemoteActivity.deviceRemoteActivity!=null){
                    DeviceRemoteActivity.deviceRemoteActivity.dismissDialog(deviceId);
                }
            }else if(event.equals("SOCKET_CONNECTED")){
                EventManager.getInsance().sendMessage(MsgCode.UPDATE_LIST);
            }else if(event.equals("SOCKET_DISCONNECTED")){
                EventManager.getInsance().sendMessage(MsgCode.UPDATE_LIST);
            }else if(event.equals("DEVICE_STATUS")){
                if(LedStripLightRemoteActivity.ledStripLightRemoteActivity!=null){
                    LedStripLightRemoteActivity.ledStripLightRemoteActivity.dismissDialog(deviceId);
                    LedStripLightRemoteActivity.ledStripLightRemoteActivity.updateStatus(recData,deviceId);
                }
                if(DeviceRemoteActivity.deviceRemoteActivity!=null){
                    DeviceRemoteActivity.deviceRemoteActivity.dismissDialog(deviceId);
                    DeviceRemoteActivity.deviceRemoteActivity.updateStatus(deviceId);
                }
                EventManager.getInsance().sendMessage(MsgCode.UPDATE_LIST);
            }else if(event.equals("GET_ALARMS")){
            }else if(event.equals("GET_ALARMS_COUNT")){
            }else if(event.equals("LIGHT_STATUS_NOTIFY")){
            }else if(event.equals("DEVICE_SPEED_NOTIFY")){//返回跟速度相关的指令
                if(LedStripLightRemoteActivity.ledStripLightRemoteActivity!=null){
                    Log.i("wmy","1458 updateStatus");
                    LedStripLightRemoteActivity.ledStripLightRemoteActivity.updateStatus(recData,deviceId);
                }
            }else if(event.equals("DEVICE_VERSION_LOW")){
                if(Devices.getInstance().getById(deviceId)!=null){
                    ToastShow.Show(getApplicationContext(),getString(R.string.low_version));
                }

            }
        }
    };
    /**
     * Runs on a worker thread and walks Devices. For each device that has a socket, it compares
     * the socket's version code with newcode and asks older ones to update. For example, vcode 100
     * against newcode 102 starts normalUpdate with the version string and the download address.
     */
    private void updateWlan(final String version, final int newcode,final int oldcode, final String downloadUrl){
        new Thread(new Runnable() {
            @Override
            public void run() {
                for(int i=0;i<Devices.getInstance().size();i++){
                    if(SocketManager.getInstance().sMap.get(Devices.getInstance().get(i).deviceID)!=null){
                        String socketVersion = SocketManager.getInstance().sMap.get(Devices.getInstance().get(i).deviceID).getVersion();
                        int vcode = Util.getVersionCode(socketVersion);
                        Log.e("wmy","wlans.get(i).getDeviceID() = "+Devices.getInstance().get(i).deviceID+" vcode = "+vcode+" newcode = "+newcode);
                        if(vcode < newcode){
                            SocketManager.getInstance().sMap.get(Devices.getInstance().get(i).deviceID).normalUpdate(version ,downloadUrl);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Asks the server to end the session; the result arrives as SIGNOUT_SUCCESS or SIGNOUT_FAILED
     * in EventMain. Without network it only shows a toast and closes the dialog, so the user stays
     * logged in.
     */
    private void signOut() {
        if(NetUtil.isNetworkAvailable(getApplicationContext())) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));
            Log.d("note", "signOut() called");
            HttpUtil httpUtil = new HttpUtil(getApplicationContext(), "http://api.smarthome.example:8080/auth/user/out/login.do", map, new CallbackListener() {
                @Override
                public void onSuccess(Object obj) {
                    // The reply content is not checked; any successful response counts as signed
                    // out.
                    EventBus.getDefault().post(MsgCode.getMessage(MsgCode.SIGNOUT_SUCCESS));
                }

                @Override
                public void onFailure(String message) {
                    EventBus.getDefault().post(MsgCode.getMessage(MsgCode.SIGNOUT_FAILED,message));
                }

                @Override
                public void tokeninValid() {
                }
            });
            httpUtil.start();
        }else{
            ToastShow.Show(getApplicationContext(),getString(R.string.nonetwork));
            progressDialog.dismiss();
        }
    }

    /**
     * Called by SocketManager when this account is logged out remotely. It clears the home, room,
     * scene, task and device lists, stops MQTT, drops every device socket and marks the session
     * signed out, then replaces this screen with LoginActivity.
     */
    SocketManager.MQTTEventOutListener outListener = new SocketManager.MQTTEventOutListener() {
        @Override
        public void onOut() {//退出账户
            Homes.getInstance().clear();
            Rooms.getInstance().clear();
            Scenes.getInstance().clear();
            Scene_Tasks.getInstance().clear();

            // MQTT is stopped before the socket map is cleared and the signed-out flag is set.
            SocketManager.getInstance().stopMqtt();
            SocketManager.getInstance().sMap.clear();
            SocketManager.getInstance().setSignouted(true);
            Devices.getInstance().clear();
            NewMainActivity.this.finish();
            startActivity(new Intent(getApplicationContext(),LoginActivity.class));
            ToastShow.Show(getApplicationContext(),getString(R.string.user_login));//收到到退出消息就弹出提示
        }
    };
    /**
     * Downloads an app package on a worker thread while a horizontal progress dialog is shown.
     * Progress, completion and failure are reported back as events that EventMain handles on the
     * main thread. Dismissing the dialog sets cancelDownload, which the loop checks before writing
     * each chunk.
     */
    protected void downloadNewVersion(final String urlString) {
        downloading = true;
        cancelDownload = false;
        // pd is replaced on every call. The progress and finish handlers always act on the most
        // recent dialog.
        pd = new ProgressDialog(NewMainActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
        pd.setMessage(getString(R.string.downloading));
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setCancelable(false);
        pd.show();
        pd.setProgress(0);
        // Any dismissal counts as a cancel request, including the dismiss in the finish and
        // failure handlers; the next download resets the flag at its start.
        pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                cancelDownload = true;
            }
        });
        new Thread() {
            @Override
            public void run() {
                try {
                    URL url = new URL(urlString);

                    HttpURLConnection urlConn = (HttpURLConnection) url
                            .openConnection();
                    // Asks for an uncompressed body so that getContentLength matches the bytes
                    // actually read, which the percentage depends on.
                    urlConn.setRequestProperty("Accept-Encoding", "identity");
                    // Connecting and each read wait at most 10 seconds before throwing, which ends
                    // in the generic failure branch.
                    urlConn.setReadTimeout(10000);
                    urlConn.setConnectTimeout(10000);
                    InputStream input = urlConn.getInputStream();
                    int total = urlConn.getContentLength();

                    String name = "xintek.apk";
                    // The folder is created under external storage if needed. Every download
                    // writes to the same file name there, replacing the previous package.
                    if(!new File(Environment.getExternalStorageDirectory().getPath()+"/cache").exists()){
                        new File(Environment.getExternalStorageDirectory().getPath()+"/cache").mkdirs();
                    }
                    String savedFilePath = Environment.getExternalStorageDirectory().getPath() + "/cache/" + name;
                    File file = new File(savedFilePath);

                    OutputStream output = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int temp;
                    int read = 0;
                    while ((temp = input.read(buffer)) != -1) {

                        // Checked before writing, so a chunk read after the cancel request is
                        // dropped.
                        if (cancelDownload){
                            throw new CancelException();
                        }
                        output.write(buffer, 0, temp);
                        read += temp;
                        // For example, with total 2,000,000 and read 1,000,000, progress is 0.5
                        // and progress_int is 50.
                        float progress = (float)read/total;
                        int progress_int = (int)(progress*100);
                        if(lastProgress != progress_int){
                            lastProgress = progress_int;
                            // arg1 carries the whole percent, which the progress handler passes to
                            // pd.setProgress.
                            EventBus.getDefault().post(MsgCode.getMessage(MsgCode.UPDATE_APP_VERSION_PROGRESS,"",progress_int,0));
                        }
                    }
                    output.flush();
                    output.close();
                    input.close();
                    // A package whose signature or package name differs from the installed app is
                    // deleted and reported as code 5, the same download-failure toast as a network
                    // error.
                    if (!hasSameSignature(savedFilePath)) {
                        file.delete();
                        EventManager.getInsance().sendMessage(5);
                        return;
                    }
                    // The saved path travels as msg.obj so the finish handler can start the
                    // installer.
                    EventBus.getDefault().post(MsgCode.getMessage(MsgCode.UPDATE_APP_VERSION_FINISH,savedFilePath,0,0));
                } catch (CancelException e){
                    Log.e("wmy","取消下载啦");
                    cancelDownload = false;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    EventManager.getInsance().sendMessage(5);
                }
            }
        }.start();
    }

    /**
     * Returns true only when the package at apkPath parses, has at least one signature, has the
     * same package name as this app, and its signature array equals the installed app's array
     * element by element in the same order. An unreadable archive or a missing package gives false
     * instead of an exception.
     */
    private boolean hasSameSignature(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals also compares the array lengths, so a different number of signatures
            // counts as a mismatch.
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consume = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(viewPager.getCurrentItem()!=SHOP){//当前不在shop Fragment
                // 退出
                exit();
            }else{//在shop Fragment时
                if(StoreFragment.storeFragment!=null){
                    if(StoreFragment.storeFragment.webview.canGoBack()){
                        StoreFragment.storeFragment.webview.goBack();
                        consume = true;
                    }else{
                        exit();
                    }
                }else{
                    exit();
                }
            }
        } else {
            consume = super.onKeyDown(keyCode, event);
        }
        return consume;
    }
    /**
     * Needs two back presses within 2000 ms. For example, a first press shows the toast and stores
     * its time; a second press 1500 ms later is within the window, so the lists are cleared and
     * the process ends. A second press 2500 ms later only shows the toast again.
     */
    public void exit() {
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    getString(R.string.press_exit), Toast.LENGTH_SHORT);
            toast.show();
            exitTime = System.currentTimeMillis();
        } else {
            Devices.getInstance().clear();
            Homes.getInstance().clear();
            Rooms.getInstance().clear();
            Scenes.getInstance().clear();
            Scene_Tasks.getInstance().clear();
            finish();
            // finish() is followed by ending the whole process, so the other activities and
            // background threads stop as well.
            System.exit(0);
        }
    }
    //Android 状态栏为纯白色导致顶部电量、时间信息看不清，设置状态栏背景颜色
    public void boolVersion() {
        // 4.4及以上版本开启
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 透明状态栏
            Window window = getWindow();
            // Lets the layout draw under a translucent status bar, which is why the placeholder
            // below must take the bar's height.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // 获取状态栏高度
            int statusbarHeight = Util.getStatusBarHeight(this);
            // 设置状态栏占位的高度
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) status_bar.getLayoutParams();
            // The placeholder takes the status bar's exact height, so the content below it starts
            // under the bar instead of behind it.
            layoutParams1.height = statusbarHeight;
            status_bar.setLayoutParams(layoutParams1);
            status_bar.setVisibility(View.VISIBLE);
        } else {
            status_bar.setVisibility(View.GONE);
        }
    }


    /**
     * Main-thread handler for every Message posted on EventBus. ThreadMode.MAIN delivers on the UI
     * thread whatever thread posted, which the download thread's progress and finish events rely
     * on. It dispatches on msg.what, and some codes are plain numbers rather than MsgCode
     * constants.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventMain(final Message msg) {
        switch (msg.what) {
            // Closes the device screen's spinner, opens the device sockets on a worker thread,
            // then requests rooms and scenes.
            case MsgCode.GET_DEVICE_SUCCESS:
                if(DeviceFragment1.deviceFragment1!=null){
                   needtoProgressDevice = false;
                    DeviceFragment1.deviceFragment1.setProgressbarDismiss();
                }
                new Thread(new Runnable() {//防ANR
                    @Override
                    public void run() {
                        SocketManager.getInstance().initSocket(getApplicationContext());
                        try {
                            // Waits one second after initSocket before attaching listeners. Only
                            // sockets that are in sMap by then get mySocketListener here; later
                            // ones get it on the next onResume.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        for(int i=0;i<Devices.getInstance().size();i++){
                            if(SocketManager.getInstance().sMap.get(Devices.getInstance().get(i).deviceID)!=null){
                                SocketManager.getInstance().sMap.get(Devices.getInstance().get(i).deviceID).setMySocketEventListener(mySocketListener);
                            }
                        }
                    }
                }).start();
                // Must come after the device list is filled, because initGroup keeps only devices
                // that are already in Devices.
                initGroup();
                initScene();

                break;
            case MsgCode.GET_DEVICE_FAILED:
                ToastShow.Show(getApplicationContext(),getString(R.string.get_device_failed)+getString(R.string.please_pull_down_to_refresh));
                if(DeviceFragment1.deviceFragment1!=null){
                    needtoProgressDevice = false;
                    DeviceFragment1.deviceFragment1.setProgressbarDismiss();
                }
                break;
            case MsgCode.GET_GROUP_SUCCESS:
                needtoProgressGroup = false;
                if(GroupFragment1.groupFragment1!=null)
                GroupFragment1.groupFragment1.updateData();
                break;
            case MsgCode.GET_GROUP_FAILED:
                ToastShow.Show(getApplicationContext(),getString(R.string.get_group_failed)+msg.obj+getString(R.string.please_pull_down_to_refresh));
                // arg1 10003 clears all stored preferences and the home list, then closes this
                // screen.
                if(msg.arg1==10003){
                    SPUtils.clear(getApplicationContext());
                    Homes.getInstance().clear();
                    finish();
                }
                // Cleared even on failure, so the room screen stops waiting after updateData.
                needtoProgressGroup = false;
                if(GroupFragment1.groupFragment1!=null)
                GroupFragment1.groupFragment1.updateData();
                break;
            case MsgCode.GET_SCENE_SUCCESS:
                if(SceneFragment1.sceneFragment1!=null){
                    needtoProgressScene = false;
                    SceneFragment1.sceneFragment1.updateData();
                }
                break;
            case MsgCode.GET_SCENE_FAILED:
                ToastShow.Show(getApplicationContext(),getString(R.string.get_scene_failed)+msg.obj+getString(R.string.please_pull_down_to_refresh));
                if(SceneFragment1.sceneFragment1!=null){
                    needtoProgressScene = false;
                    SceneFragment1.sceneFragment1.updateData();
                }
                break;
            // Code 1001 comes from updateFinish and only closes the sign-out dialog if it is
            // showing.
            case 1001:
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                break;
            case 1010://更新消息未读数
                // Sets the launcher badge, then rebuilds the SETTING tab with the new count. A new
                // tab is appended at index 3 and the old one at index 2 is removed, so the new tab
                // moves into position 2. For example, tabs [0, 1, 2] plus the new tab become [0,
                // 1, 2, 3'], and removing index 2 leaves [0, 1, 3'].
                BadgeUtil.setBadgeCount(getApplicationContext(),questionCount, R.mipmap.ic_launcher);
                if(tabLayout.getTabAt(SETTING)!=null){
                    TabLayout.Tab tab = tabLayout.newTab();
                    View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_main_tab, null);
                    TextView tv = (TextView) view.findViewById(R.id.main_tab);
                    TextView count_tv = (TextView)view.findViewById(R.id.count_tv);
                    tv.setBackgroundResource(bgs[SETTING]);
                    if (viewPager.getCurrentItem()==SETTING)
                        tv.setFocusable(true);
                    if(questionCount!=0){
                        count_tv.setText(""+questionCount);
                        count_tv.setVisibility(View.VISIBLE);
                    }else{
                        count_tv.setVisibility(View.GONE);
                    }
                    tab.setCustomView(view);
                    tabLayout.addTab(tab);
                    // Removing a selected tab moves the selection, so when SETTING was the current
                    // page its page and its new tab are selected again.
                    if (viewPager.getCurrentItem()!=SETTING) {
                        //重新创建了SETTING 需要选中它则需要==SETTING
                        tabLayout.removeTabAt(SETTING);
                    }else{
                        tabLayout.removeTabAt(SETTING);
                        viewPager.setCurrentItem(SETTING,true);
                        tabLayout.getTabAt(SETTING).select();
                    }
                }
                break;
            // Drops the sockets and stops MQTT, then opens the login screen. The stored email is
            // read before the preferences are cleared so the login screen can fill it in.
            case MsgCode.SIGNOUT_SUCCESS:
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                ToastShow.Show(getApplicationContext(),getString(R.string.signed_out));
                SocketManager.getInstance().sMap.clear();
                SocketManager.getInstance().setSignouted(true);
                SocketManager.getInstance().stopMqtt();
                Intent intent3 = new Intent(getApplicationContext(), LoginActivity.class);
                intent3.putExtra("username", (String) SPUtils.get(getApplicationContext(), "email", ""));
                SPUtils.clear(getApplicationContext());
                startActivity(intent3);
                NewMainActivity.this.finish();
                break;
            // A failed server sign-out still logs out on this device: it clears the lists and
            // sockets, wipes the preferences and opens the login screen with the same toast.
            case MsgCode.SIGNOUT_FAILED:
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                ToastShow.Show(getApplicationContext(),getString(R.string.signed_out));
                Devices.getInstance().clear();
                Homes.getInstance().clear();
                Rooms.getInstance().clear();
                Scenes.getInstance().clear();
                SocketManager.getInstance().stopMqtt();
                SocketManager.getInstance().sMap.clear();
                Intent intent2 = new Intent(getApplicationContext(), LoginActivity.class);
                intent2.putExtra("username", (String) SPUtils.get(getApplicationContext(), "email", ""));
                SPUtils.clear(getApplicationContext());
                startActivity(intent2);
                NewMainActivity.this.finish();
                break;
            // Skipped while an app download runs or after the user cancelled a firmware prompt. In
            // the background it shows msg.obj as text instead of a dialog. Confirming starts
            // updateWlan for the sockets with older firmware; cancelling stops further prompts for
            // this instance.
            case MsgCode.UPDATE_DEVICE_VERSION:
                if(!downloading&&needUpdateDevice){
                    if(!Util.isRunningForeground(NewMainActivity.this)){
                        ToastShow.Show(NewMainActivity.this,msg.obj.toString());
                        break;
                    }
                    final DeviceVersion dv = (DeviceVersion) msg.obj;
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(NewMainActivity.this,R.style.my_dialog_button);
                    builder1.setTitle(getString(R.string.remind));
                    builder1.setMessage(getString(R.string.device_hardware)+dv.getNewVersion()+getString(R.string.update_now1));
                    builder1.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            needUpdateDevice = false;
                        }
                    });
                    builder1.setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateWlan(dv.getNewVersion(),dv.getNewVersionCode(),dv.getSocketVersionCode(),dv.getDownloadUrl());
                            ToastShow.Show(getApplicationContext(),getString(R.string.upgrading));
                        }
                    });
                    builder1.show();
                }
                break;
            // The UserFragment, if it exists, reloads its data.
            case MsgCode.UPDATE_APP_VERSION:
                if(UserFragment.userFragment!=null){
                    UserFragment.userFragment.initData();
                }
                break;
            // Code 5 is the failure signal from downloadNewVersion, covering both network errors
            // and a signature mismatch.
            case 5:
                downloading = false;
                pd.dismiss();
                ToastShow.Show(getApplicationContext(), getString(R.string.download_failed));
                break;
            case MsgCode.UPDATE_APP_VERSION_PROGRESS:
                pd.setProgress(msg.arg1);
                break;
            // Starts the system installer for the saved package. From Android 7.0 (API 24) a file
            // URI cannot leave the app, so a FileProvider content URI with a read grant is used.
            // Older versions use a plain file URI.
            case MsgCode.UPDATE_APP_VERSION_FINISH:
                downloading = false;
                pd.dismiss();// 结束掉进度条对话框
                ToastShow.Show(this,getString(R.string.download_finish));
                String savedFilePath1 = (String)msg.obj;
                Intent intent1 = new Intent();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent1.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent1.setAction(Intent.ACTION_VIEW);
                    Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),
                            "com.dotstone.chipism.fileprovider",
                            new File(savedFilePath1));
                    intent1.setDataAndType(contentUri, "application/vnd.android.package-archive");
                } else {
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent1.setAction(Intent.ACTION_VIEW);
                    intent1.setDataAndType(Uri.fromFile(new File(savedFilePath1)), "application/vnd.android.package-archive");
                }
                startActivity(intent1);
                break;
            // Redraws the device and room lists from the shared data without reloading it.
            case MsgCode.UPDATE_LIST:
                if(DeviceFragment1.deviceFragment1!=null){
                    DeviceFragment1.deviceFragment1.notifyDatasetChanged();
                }
                if(GroupFragment1.groupFragment1!=null){
                    GroupFragment1.groupFragment1.notifyDatasetChanged();
                }
                break;
            // The stored email is read before the preferences are cleared, so the login screen can
            // fill it in.
            case MsgCode.TOKEN_INVALID:
                TokenInvalidUtil.doFinish(NewMainActivity.this);
                Intent intent5 = new Intent(getApplicationContext(), LoginActivity.class);
                intent5.putExtra("username", (String) SPUtils.get(getApplicationContext(), "email", ""));
                SPUtils.clear(getApplicationContext());
                startActivity(intent5);
                finish();
                break;

            default:
                break;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        mHandler.removeCallbacksAndMessages(null);
    }
    /**
     * Handles the same message codes as EventMain, except code 5, for messages sent to this
     * Handler. It is created while the activity is built, on the main thread, so handleMessage
     * runs on that thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MsgCode.GET_DEVICE_SUCCESS:
                    if(DeviceFragment1.deviceFragment1!=null){
                        needtoProgressDevice = false;
                        DeviceFragment1.deviceFragment1.setProgressbarDismiss();
                    }
                    new Thread(new Runnable() {//防ANR
                        @Override
                        public void run() {
                            // As in EventMain, sockets are opened off the main thread and
                            // listeners are attached after a one-second wait.
                            SocketManager.getInstance().initSocket(getApplicationContext());
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            for(int i=0;i<Devices.getInstance().size();i++){
                                if(SocketManager.getInstance().sMap.get(Devices.getInstance().get(i).deviceID)!=null){
                                    SocketManager.getInstance().sMap.get(Devices.getInstance().get(i).deviceID).setMySocketEventListener(mySocketListener);
                                }
                            }
                        }
                    }).start();
                    // Rooms are requested only after devices, because initGroup filters against
                    // Devices.
                    initGroup();
                    initScene();
                    break;
                case MsgCode.GET_DEVICE_FAILED:
                    ToastShow.Show(getApplicationContext(),getString(R.string.get_device_failed)+getString(R.string.please_pull_down_to_refresh));
                    if(DeviceFragment1.deviceFragment1!=null){
                        needtoProgressDevice = false;
                        DeviceFragment1.deviceFragment1.setProgressbarDismiss();
                    }
                    break;
                case MsgCode.GET_GROUP_SUCCESS:
                    needtoProgressGroup = false;
                    // Unlike EventMain, this case calls GroupFragment1 without checking that the
                    // fragment exists.
                    GroupFragment1.groupFragment1.updateData();
                    break;
                case MsgCode.GET_GROUP_FAILED:
                    ToastShow.Show(getApplicationContext(),getString(R.string.get_group_failed)+msg.obj+getString(R.string.please_pull_down_to_refresh));
                    if(msg.arg1==10003){
                        SPUtils.clear(getApplicationContext());
                        Homes.getInstance().clear();
                        finish();
                    }
                    needtoProgressGroup = false;
                    GroupFragment1.groupFragment1.updateData();
                    break;
                case MsgCode.GET_SCENE_SUCCESS:
                    if(SceneFragment1.sceneFragment1!=null){
                        needtoProgressScene = false;
                        SceneFragment1.sceneFragment1.updateData();
                    }
                    break;
                case MsgCode.GET_SCENE_FAILED:
                    ToastShow.Show(getApplicationContext(),getString(R.string.get_scene_failed)+msg.obj+getString(R.string.please_pull_down_to_refresh));
                    if(SceneFragment1.sceneFragment1!=null){
                        needtoProgressScene = false;
                        SceneFragment1.sceneFragment1.updateData();
                    }
                    break;
                case 1001:
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                    break;
                case 1010://更新消息未读数
                    BadgeUtil.setBadgeCount(getApplicationContext(),questionCount, R.mipmap.ic_launcher);
                    // The same SETTING tab rebuild as EventMain: add the new tab at the end, then
                    // remove the old one at index 2.
                    if(tabLayout.getTabAt(SETTING)!=null){
                        TabLayout.Tab tab = tabLayout.newTab();
                        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_main_tab, null);
                        TextView tv = (TextView) view.findViewById(R.id.main_tab);
                        TextView count_tv = (TextView)view.findViewById(R.id.count_tv);
                        tv.setBackgroundResource(bgs[SETTING]);
                        if (viewPager.getCurrentItem()==SETTING)
                            tv.setFocusable(true);
                        if(questionCount!=0){
                            count_tv.setText(""+questionCount);
                            count_tv.setVisibility(View.VISIBLE);
                        }else{
                            count_tv.setVisibility(View.GONE);
                        }
                        tab.setCustomView(view);
                        tabLayout.addTab(tab);
                        if (viewPager.getCurrentItem()!=SETTING) {
                            //重新创建了SETTING 需要选中它则需要==SETTING
                            tabLayout.removeTabAt(SETTING);
                        }else{
                            tabLayout.removeTabAt(SETTING);
                            viewPager.setCurrentItem(SETTING,true);
                            tabLayout.getTabAt(SETTING).select();
                        }

                    }
                    break;
                case MsgCode.SIGNOUT_SUCCESS:
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                    ToastShow.Show(getApplicationContext(),getString(R.string.signed_out));
                    SocketManager.getInstance().sMap.clear();
                    SocketManager.getInstance().setSignouted(true);
                    SocketManager.getInstance().stopMqtt();
                    // The email is read before the preferences are cleared, so the login screen
                    // can fill it in.
                    Intent intent3 = new Intent(getApplicationContext(), LoginActivity.class);
                    intent3.putExtra("username", (String) SPUtils.get(getApplicationContext(), "email", ""));
                    SPUtils.clear(getApplicationContext());
                    startActivity(intent3);
                    NewMainActivity.this.finish();
                    break;
                case MsgCode.SIGNOUT_FAILED:
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                    ToastShow.Show(getApplicationContext(),getString(R.string.signed_out));
                    Devices.getInstance().clear();
                    Homes.getInstance().clear();
                    Rooms.getInstance().clear();
                    Scenes.getInstance().clear();
                    SocketManager.getInstance().stopMqtt();
                    SocketManager.getInstance().sMap.clear();
                    Intent intent2 = new Intent(getApplicationContext(), LoginActivity.class);
                    intent2.putExtra("username", (String) SPUtils.get(getApplicationContext(), "email", ""));
                    SPUtils.clear(getApplicationContext());
                    startActivity(intent2);
                    NewMainActivity.this.finish();
                    break;
                case MsgCode.UPDATE_DEVICE_VERSION:
                    if(!downloading&&needUpdateDevice){
                        if(!Util.isRunningForeground(NewMainActivity.this)){
                            ToastShow.Show(NewMainActivity.this,msg.obj.toString());
                            break;
                        }
                        final DeviceVersion dv = (DeviceVersion) msg.obj;
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(NewMainActivity.this,R.style.my_dialog_button);
                        builder1.setTitle(getString(R.string.remind));
                        builder1.setMessage(getString(R.string.device_hardware)+dv.getNewVersion()+getString(R.string.update_now1));
                        builder1.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                needUpdateDevice = false;
                            }
                        });
                        builder1.setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateWlan(dv.getNewVersion(),dv.getNewVersionCode(),dv.getSocketVersionCode(),dv.getDownloadUrl());
                                ToastShow.Show(getApplicationContext(),getString(R.string.upgrading));
                            }
                        });
                        builder1.show();
                    }
                    break;
                case MsgCode.UPDATE_APP_VERSION:
                    if(UserFragment.userFragment!=null){
                        UserFragment.userFragment.initData();
                    }
                    break;
                case MsgCode.UPDATE_APP_VERSION_PROGRESS:
                    pd.setProgress(msg.arg1);
                    break;
                // Same installer hand-off as EventMain: a content URI on Android 7.0 and above, a
                // file URI before that.
                case MsgCode.UPDATE_APP_VERSION_FINISH:
                    downloading = false;
                    pd.dismiss();// 结束掉进度条对话框
                    ToastShow.Show(NewMainActivity.this,getString(R.string.download_finish));
                    String savedFilePath1 = (String)msg.obj;
                    Intent intent1 = new Intent();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent1.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent1.setAction(Intent.ACTION_VIEW);
                        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),
                                "com.dotstone.chipism.fileprovider",
                                new File(savedFilePath1));
                        intent1.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    } else {
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent1.setAction(Intent.ACTION_VIEW);
                        intent1.setDataAndType(Uri.fromFile(new File(savedFilePath1)), "application/vnd.android.package-archive");
                    }
                    startActivity(intent1);
                    break;
                case MsgCode.UPDATE_LIST:
                    if(DeviceFragment1.deviceFragment1!=null){
                        DeviceFragment1.deviceFragment1.notifyDatasetChanged();
                    }
                    if(GroupFragment1.groupFragment1!=null){
                        GroupFragment1.groupFragment1.notifyDatasetChanged();
                    }
                    break;
                // Finishes through TokenInvalidUtil, then opens the login screen with the saved
                // email.
                case MsgCode.TOKEN_INVALID:
                    TokenInvalidUtil.doFinish(NewMainActivity.this);
                    Intent intent5 = new Intent(getApplicationContext(), LoginActivity.class);
                    intent5.putExtra("username", (String) SPUtils.get(getApplicationContext(), "email", ""));
                    SPUtils.clear(getApplicationContext());
                    startActivity(intent5);
                    finish();
                    break;
        default:
                break;
            }

        }
    };
}

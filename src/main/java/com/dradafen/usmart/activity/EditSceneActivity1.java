/*
 * Lets the user edit a smart-home scene or delete it. A scene has a name, an icon type and a list
 * of device on/off tasks. onCreate builds the views. If the shared Devices cache is empty it
 * downloads the device list first. Either way initData then reads the scene chosen by the position
 * intent extra from the shared Scenes cache and copies its tasks into the local tasks list. Each
 * network action shows the one progress dialog, posts form fields through HttpUtil and reports
 * back to mHandler as a MsgCode message; on success the Scenes and Devices singletons are changed
 * in place, so other screens that read them see the edit.
 */
package com.dradafen.usmart.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Device;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.EventManager;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.bean.Scene;
import com.dradafen.usmart.bean.Scene_Task;
import com.dradafen.usmart.bean.Scenes;
import com.dradafen.usmart.bean.Type;
import com.dradafen.usmart.listener.CallbackListener;
import com.dradafen.usmart.timepicker.AbstractWheelTextAdapter;
import com.dradafen.usmart.timepicker.OnWheelChangedListener;
import com.dradafen.usmart.timepicker.OnWheelScrollListener;
import com.dradafen.usmart.timepicker.WheelView;
import com.dradafen.usmart.util.HttpUtil;
import com.dradafen.usmart.util.NetUtil;
import com.dradafen.usmart.util.SPUtils;
import com.dradafen.usmart.util.ToastShow;
import com.dradafen.usmart.util.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the save area, the icon, the edit toggle and the add
 * and delete buttons; onClick tells them apart by view id.
 */
public class EditSceneActivity1 extends BaseToolBarActivity implements View.OnClickListener {
    private LinearLayout back_l, edit_layout;
    private LinearLayout right;
    private ListView task_listview;
    private ImageView type_img;
    private EditText name_ed;
    private Button add_btn, delete_btn;
    private TaskAdapter mAdapter;
    /**
     * Working copy of the scene's tasks that backs the task list. addSingleTask and
     * deleteSingleTask keep it in step with the cached Scene, and it must not be empty when the
     * scene is saved.
     */
    private List<Scene_Task> tasks = new ArrayList<Scene_Task>();
    private ProgressDialog dialog;
    private Scene scene;
    /**
     * Index of the scene in Scenes, read from the intent. -1 means no scene was passed, which
     * initData treats as adding rather than editing. The same index is used later to write edits
     * back into Scenes.
     */
    private int position = -1;
    private GridView type_gridview;
    private TypeAdapter typeAdapter;
    /**
     * Icon choices for the type grid, filled by initData. Their display order does not follow
     * their type numbers, so a pick is resolved through Type.getType rather than the grid index.
     */
    private List<Type> types = new ArrayList<Type>();
    private TextView statusBar;
    /**
     * When true the task rows hide their delete buttons. The edit layout flips it, and every row
     * rebind reads it.
     */
    private boolean hideDeleteBtn = true;

    private String lastName;

    /**
     * Device name and action last picked in the task dialog; the ok button overwrites both from
     * the wheels before building a task.
     */
    private String selectDevice = "未知设备";
    private String selectMession = "开";

    /**
     * Text sizes for the highlighted wheel entry and for the others. Both are 22, so
     * setTextviewSize changes only the text color.
     */
    private int maxTextSize = 22;
    private int minTextSize = 22;

    private Dialog messionDialog;
    private WheelView wvDevice;
    private CalendarTextAdapter mDeviceAdapter;
    private WheelView wvMession;
    private CalendarTextAdapter mMessionAdapter;

    /**
     * Wheel labels. arry_devices is filled in the same order as Devices, so a device-wheel index
     * also indexes Devices when the ok button looks up the device id. arry_messions holds the on
     * label at index 0 and the off label at index 1.
     */
    private ArrayList<String> arry_devices = new ArrayList<String>();
    private ArrayList<String> arry_messions = new ArrayList<String>();
    /**
     * Selected scene icon type, 1 to 5. It starts at 1 and is replaced by the scene's own icon
     * when editing and by grid picks. It is sent as sceneIcon on save.
     */
    private int currentType = 1;

    /**
     * Created without a looper argument, so the handler binds to the thread that constructs the
     * activity. Every HttpUtil callback posts its outcome here as a MsgCode, and each case first
     * dismisses the progress dialog if it is showing.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Devices are now cached, so the rest of setup can run.
                case MsgCode.GET_DEVICE_SUCCESS:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    initData();
                    break;
                // Without devices the wheel cannot be built, so the error is shown and the screen
                // closes.
                case MsgCode.GET_DEVICE_FAILED:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    ToastShow.Show(getApplicationContext(), getString(R.string.get_device_failed) + msg.obj);
                    finish();
                    break;
                // updateScene already wrote the new name and icon into Scenes before posting this,
                // so the screen can close.
                case MsgCode.UPDATE_SCENE_SUCCESS:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    ToastShow.Show(getApplicationContext(), getString(R.string.save_success));
                    finish();
                    break;
                // A failed save leaves the screen open so the user can try again.
                case MsgCode.UPDATE_SCENE_FAILED:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    ToastShow.Show(getApplicationContext(), getString(R.string.send_failed) + msg.obj);
                    break;
                // addSingleTask already appended the task to tasks, so closing the task dialog and
                // refreshing the list is enough.
                case MsgCode.ADD_TASK_SUCCESS:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    messionDialog.dismiss();
                    mAdapter.notifyDataSetChanged();
                    break;
                // The task dialog is closed on failure as well; tasks is unchanged.
                case MsgCode.ADD_TASK_FAILED:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    messionDialog.dismiss();
                    ToastShow.Show(getApplicationContext(), getString(R.string.add_fail) + msg.obj);
                    break;
                case MsgCode.DELETE_TASK_SUCCESS:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                case MsgCode.DELETE_TASK_FAILED:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    ToastShow.Show(getApplicationContext(), getString(R.string.delete_fail) + msg.obj);
                    break;
                // The cached scene at the edited index is removed only after the server has
                // confirmed the delete.
                case MsgCode.DELETE_SCENE_SUCCESS:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Scenes.getInstance().remove(position);
                    ToastShow.Show(getApplicationContext(), getString(R.string.delete_success));
                    finish();
                    break;
                case MsgCode.DELETE_SCENE_FAILED:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    ToastShow.Show(getApplicationContext(), getString(R.string.delete_fail) + msg.obj.toString());
                    break;
                case MsgCode.TOKEN_INVALID://token rejected: the main screen signs out
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    EventManager.getInsance().sendMessage(MsgCode.TOKEN_INVALID);
                    finish();
                    break;
            }
        }
    };

    /**
     * Views and click listeners are set up before any data is loaded. initData needs the device
     * cache, so when the cache is empty the fetch runs first and initData is called later from the
     * GET_DEVICE_SUCCESS message. getAllDevices sends nothing when offline or not logged in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_scene);

        initView();
        initEvent();

        if (Devices.getInstance().size() == 0) {
            getAllDevices();
        } else {
            initData();
        }
    }

    /**
     * Shows an up arrow in the toolbar; tapping it closes the screen, the same as back.
     */
    @Override
    public void initToolbar() {
        super.initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.edit_scene));
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回主頁面
                finish();
            }
        });
    }

    /**
     * Looks up the views. The progress dialog is created here once, and every request reuses it
     * with a new message.
     */
    private void initView() {
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        statusBar = (TextView) findViewById(R.id.status_bar);

        right = (LinearLayout) findViewById(R.id.right);

        type_img = (ImageView) findViewById(R.id.type_img);
        name_ed = (EditText) findViewById(R.id.name_ed);
        edit_layout = (LinearLayout) findViewById(R.id.edit_layout);
        task_listview = (ListView) findViewById(R.id.task_listview);
        add_btn = (Button) findViewById(R.id.add_btn);
        delete_btn = (Button) findViewById(R.id.delete_btn);
    }

    /**
     * All five controls share onClick.
     */
    private void initEvent() {
        right.setOnClickListener(this);
        type_img.setOnClickListener(this);
        edit_layout.setOnClickListener(this);
        add_btn.setOnClickListener(this);
        delete_btn.setOnClickListener(this);

    }

    /**
     * Runs once device data is cached. It builds the task adapter first so that initSceneData only
     * has to refresh it. It then fills the device labels from Devices, with selectDevice
     * defaulting to the first name, and adds the two action labels and the five icon types. A
     * non-negative position puts the screen in edit mode for that cached scene; otherwise it is
     * set up for a new scene.
     */
    private void initData() {
        mAdapter = new TaskAdapter();
        task_listview.setAdapter(mAdapter);

        for (int i = 0; i < Devices.getInstance().size(); i++) {
            arry_devices.add(Devices.getInstance().get(i).deviceName);
        }
        if (arry_devices.size() != 0) {
            selectDevice = arry_devices.get(0);
        }
        // The ok button compares the picked label with the on string, so these two labels decide
        // which switch command a task gets.
        arry_messions.add(getString(R.string.on));
        arry_messions.add(getString(R.string.off));
        Type leaveHome = new Type(1, getString(R.string.leave_home), R.mipmap.scene1);
        Type comeHome = new Type(2, getString(R.string.come_home), R.mipmap.scene2);
        Type goodNight = new Type(3, getString(R.string.good_night), R.mipmap.scene3);
        Type goodMorning = new Type(4, getString(R.string.good_morning), R.mipmap.scene4);
        Type noon = new Type(5, getString(R.string.noon), R.mipmap.scene5);
        types.add(comeHome);
        types.add(leaveHome);
        types.add(goodNight);
        types.add(goodMorning);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        types.add(noon);
        position = getIntent().getIntExtra("position", -1);
        if (position >= 0) {// 如果是编辑
            scene = Scenes.getInstance().get(position);
            currentType = scene.getSceneIcon();
            // Scene icons 1 to 5 map to images scene1 to scene5. For example, icon 3 gives case 2
            // and the scene3 image. Any other value leaves the layout's image unchanged.
            switch (currentType - 1) {
                case 0:
                    type_img.setImageResource(R.mipmap.scene1);
                    break;
                case 1:
                    type_img.setImageResource(R.mipmap.scene2);
                    break;
                case 2:
                    type_img.setImageResource(R.mipmap.scene3);
                    break;
                case 3:
                    type_img.setImageResource(R.mipmap.scene4);
                    break;
                case 4:
                    type_img.setImageResource(R.mipmap.scene5);
                    break;
                default:
                    break;
            }
            // The name is kept and the cursor is placed after its last character; a 6-character
            // name gives selection 6.
            lastName = scene.getSceneName();
            name_ed.setText(scene.getSceneName());
            name_ed.clearFocus();
            name_ed.setSelected(false);
            name_ed.setSelection(scene.getSceneName().length());
            initSceneData();
            // Edit mode shows the scene delete button and the edit toggle. Row delete buttons stay
            // hidden until the toggle is tapped.
            delete_btn.setVisibility(View.VISIBLE);
            edit_layout.setVisibility(View.VISIBLE);
            hideDeleteBtn = true;
        } else {// 增加情景
            // New-scene mode hides scene delete, the edit toggle and the add-task button, and
            // marks row delete buttons as shown.
            delete_btn.setVisibility(View.GONE);
            edit_layout.setVisibility(View.GONE);
            add_btn.setVisibility(View.GONE);
            hideDeleteBtn = false;
        }
    }

    /**
     * Downloads the account's device list and rebuilds the Devices cache. It needs a network and a
     * logged-in user; otherwise no request is sent and no progress dialog appears. hid and token
     * come from SPUtils and default to an empty string.
     */
    private void getAllDevices() {

        if (NetUtil.isNetworkAvailable(getApplicationContext()) && Util.isLogin(getApplicationContext())) {
            dialog.setMessage(getString(R.string.loading));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("hid", (String) SPUtils.get(getApplicationContext(), "hid", ""));
            map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));
            HttpUtil http = new HttpUtil(getApplicationContext(), "http://smarthome.example:8080/user/get/device/list.do", map, new CallbackListener() {

                @Override
                public void onSuccess(final Object obj) {
                    final String str = obj.toString();
                    Log.e("EditScene", "get devices result= " + str);
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        String resultCode = jsonObject.getString("resultCode");
                        // resultCode 1 means success and 10003 means the login expired; any other
                        // code comes with an errorMsg.
                        if (resultCode.equals("1")) {
                            JSONArray data = jsonObject.getJSONArray("data");
                            // The cache is cleared before parsing. A JSONException on a later
                            // device therefore leaves only the devices added before it, and the
                            // handler gets GET_DEVICE_FAILED.
                            Devices.getInstance().clear();
                            if (data.length() != 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    // Each entry holds a deviceInfo object plus per-user fields:
                                    // the displayed name comes from the entry's remarks and role
                                    // from the entry itself. Fields read with get throw when
                                    // absent, while opt fields fall back to an empty string or 0.
                                    JSONObject deviceInfo = data.getJSONObject(i).getJSONObject("deviceInfo");
                                    String versionInfo = deviceInfo.getString("versionInfo");
                                    String deviceId = deviceInfo.getString("deviceId");
                                    String deviceWifiSSID = deviceInfo.getString("deviceWifiSSID");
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
                                    device.deviceID = deviceId;
                                    device.deviceWifiSSID = deviceWifiSSID;
                                    device.deviceType = deviceType;
                                    device.setMainDeviceId(mainDeviceId);
                                    device.setDeviceAddress(deviceAddress);
                                    device.deviceName = deviceName;
                                    device.status = status;
                                    device.role = role;
                                    device.pid = pid;
                                    device.userId = userId;
                                    device.classification = classification;
                                    device.versionInfo = versionInfo;
                                    // Only products 2 and 3 with a non-empty statusPackage carry
                                    // readings. statusPackage is itself a JSON string and is
                                    // parsed separately.
                                    if (statusPackage != null && !statusPackage.isEmpty() && (pid == 2 || pid == 3)) {
                                        JSONObject statusPackgeJo = new JSONObject(statusPackage);
                                        int S = statusPackgeJo.getInt("S");
                                        int V = statusPackgeJo.getInt("V");
                                        int I = statusPackgeJo.getInt("I");
                                        int P = statusPackgeJo.getInt("P");
                                        int KWh = statusPackgeJo.getInt("KWh");
                                        int runTime = statusPackgeJo.getInt("runTime");
                                        int taskCount = statusPackgeJo.getInt("taskCount");
                                        device.s = S;
                                        DecimalFormat d = new DecimalFormat("####0.00");
                                        // Readings arrive in thousandths. For example, V 220500
                                        // becomes 220.5 and formats as 220.50, and KWh 1234
                                        // formats as 1.23.
                                        device.V = d.format((Math.round(V) / 1000.0));
                                        device.I = d.format((Math.round(I) / 1000.0));
                                        device.P = d.format((Math.round(P) / 1000.0));
                                        device.KWh = d.format((Math.round(KWh) / 1000.0));
                                        // runTime is in seconds and is shown as hours with one
                                        // decimal; for example, 5400 / 3600.0 gives 1.5.
                                        double time = Math.round(runTime) / 3600.0;
                                        DecimalFormat decimalFormat = new DecimalFormat("####0.0");
                                        device.runTime = decimalFormat.format(time);//换算小时
                                        device.taskCount = taskCount + "";
                                    }

                                    Devices.getInstance().add(device);
                                }

                            }
                            Log.e("EditScene", getClass().getName() + " 282获取全部设备");
                            // Hands off to the handler, which runs initData; the string sent with
                            // the message is not read there.
                            mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_SUCCESS, getString(R.string.nonetwork), 0, 0));

                        } else if (resultCode.equals("10003")) {// 登录失效
                            // Sends the user to the login screen, prefilled with the stored email,
                            // and closes this screen.
                            Toast.makeText(getApplicationContext(), getString(R.string.login_timeout), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            intent.putExtra("username", (String) SPUtils.get(getApplicationContext(), "email", ""));
                            startActivity(intent);
                            finish();
                        } else {
                            String errorMsg = jsonObject.getString("errorMsg");
                            mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_FAILED, errorMsg));
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_FAILED, e1.toString()));
                    }
                }

                @Override
                public void onFailure(String message) {
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_FAILED, message));
                }

                // Token rejection goes through the handler like the other outcomes.
                @Override
                public void tokeninValid() {
                    mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
                }
            });
            http.start();
        }
    }

    /**
     * Copies only the scene's tasks whose device is still in the Devices cache, so tasks for other
     * devices are neither listed nor counted by the non-empty check on save. initData builds
     * mAdapter before calling this, so the else branch is the one that normally runs.
     */
    private void initSceneData() {
        for (int i = 0; i < scene.getScene_Tasks().size(); i++) {
            if (Devices.getInstance().getById(scene.getScene_Tasks().get(i).getDeviceId()) != null) {
                tasks.add(scene.getScene_Tasks().get(i));
            }
        }
        if (mAdapter == null) {
            mAdapter = new TaskAdapter();
            task_listview.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Back closes the screen directly and returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * On KitKat and later the window draws under a translucent status bar, so the placeholder view
     * is sized to the status bar height to keep content below it. Older versions hide the
     * placeholder. This runs again whenever the task dialog closes.
     */
    public void boolVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusbarHeight = Util.getStatusBarHeight(this);
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) statusBar.getLayoutParams();
            layoutParams1.height = statusbarHeight;
            statusBar.setLayoutParams(layoutParams1);
            statusBar.setVisibility(View.VISIBLE);
        } else {
            statusBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right:// 保存
                // && binds tighter than ||. So with no scene (new-scene mode), or with the name
                // and icon both unchanged, the screen closes without sending anything.
                if (scene == null || currentType == scene.getSceneIcon() && scene.getSceneName().equals(name_ed.getText().toString())) {

                    finish();
                } else if (name_ed.getText().toString().length() < 2 || name_ed.getText().toString().length() > 32) {
                    ToastShow.Show(getApplicationContext(), getString(R.string.scene_name_length));
                } else if (scene.getSceneName().equals(name_ed.getText().toString()) && currentType == scene.getSceneIcon()) {
                    finish();
                } else if (!scene.getSceneName().equals(name_ed.getText().toString()) && Scenes.getInstance().checkExistByName(name_ed.getText().toString())) {
                    ToastShow.Show(getApplicationContext(), getString(R.string.device_exists1));
                } else if (tasks.size() == 0) {
                    ToastShow.Show(getApplicationContext(), getString(R.string.scene_task_null));
                } else {
                    // The handler dismisses this dialog when updateScene reports back.
                    dialog.setMessage(getString(R.string.submitting));
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    updateScene(name_ed.getText().toString());
                }
                break;
            case R.id.type_img:// 选择类型
                showTypeSelectionDialog();
                break;
            case R.id.delete_btn:// 删除情景
                showConfirmDialog();
                break;
            case R.id.edit_layout:// 编辑情景
                // Flips the row delete buttons between hidden and shown; each row reads the flag
                // when it is rebound.
                hideDeleteBtn = !hideDeleteBtn;
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.add_btn:// 添加任务
                showMessionDialog();
                break;
        }
    }

    /**
     * Shows the icon grid in its own cancelable dialog. Inside this method the local dialog
     * shadows the progress dialog field.
     */
    private void showTypeSelectionDialog() {
        final Dialog dialog = new Dialog(this, R.style.my_wifi_list_dialog);
        dialog.setContentView(R.layout.dialog_scene_type_list);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        type_gridview = (GridView) dialog.findViewById(R.id.type_gridview);
        typeAdapter = new TypeAdapter();
        type_gridview.setAdapter(typeAdapter);
        type_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pick goes through the Type at the grid position, so the first cell (come
                // home) sets type 2, not 1. Only the image and currentType change until the user
                // saves.
                type_img.setImageResource(types.get(position).getImg_resource());
                currentType = types.get(position).getType();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks before deleting. Cancel has no listener and only closes the dialog; confirm starts
     * deleteScene for the edited scene.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.my_dialog_button);
        builder.setTitle(getString(R.string.remind));
        builder.setMessage(getString(R.string.whether_delete_scene) + " " + scene.getSceneName());
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteScene(scene.getSceneId());
            }
        });
        builder.show();
    }

    /**
     * Builds a new task dialog with a device wheel and an on/off wheel each time it opens. After
     * ok the dialog stays open until the handler gets the add result, and it is closed on both
     * success and failure.
     */
    private void showMessionDialog() {

        messionDialog = new Dialog(this, R.style.popupDialog3);
        messionDialog.setContentView(R.layout.dialog_mession_list);
        back_l = (LinearLayout) messionDialog.findViewById(R.id.back_layout1);
        Button ok_btn = (Button) messionDialog.findViewById(R.id.ok_btn);
        ok_btn.setVisibility(View.VISIBLE);
        wvDevice = (WheelView) messionDialog.findViewById(R.id.wv_device);
        wvMession = (WheelView) messionDialog.findViewById(R.id.wv_mession);
        back_l.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                messionDialog.dismiss();
            }
        });
        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Wheel indexes match both arry_devices and Devices because initData filled them
                // in the same order, so one index gives both the name and the device id.
                selectDevice = arry_devices.get(wvDevice.getCurrentItem());
                selectMession = arry_messions.get(wvMession.getCurrentItem());
                // A scene holds at most one task per device; picking a device already in tasks
                // only shows a toast.
                if (checkExist(Devices.getInstance().get(wvDevice.getCurrentItem()).deviceID)) {
                    ToastShow.Show(getApplicationContext(), getString(R.string.device_exists2));
                } else {
                    Scene_Task task;
                    // The on label gives switch 1 and any other label gives switch 0. The command
                    // is kept on the task as a JSON string.
                    if (selectMession.equals(getString(R.string.on))) {
                        String cmd = "{\"cmd\":100,\"switch\":1}";
                        task = new Scene_Task(Devices.getInstance().get(wvDevice.getCurrentItem()).deviceID, selectDevice, selectMession, cmd);
                    } else {
                        String cmd = "{\"cmd\":100,\"switch\":0}";
                        task = new Scene_Task(Devices.getInstance().get(wvDevice.getCurrentItem()).deviceID, selectDevice, selectMession, cmd);
                    }

                    addSingleTask(task);
                }
            }
        });
        // Both wheels show four rows and start at the first entry. The list size is passed in the
        // adapter's current-item argument.
        mDeviceAdapter = new CalendarTextAdapter(getApplicationContext(), arry_devices, arry_devices.size(), maxTextSize, minTextSize);
        wvDevice.setVisibleItems(4);
        wvDevice.setViewAdapter(mDeviceAdapter);
        wvDevice.setCurrentItem(0);

        mMessionAdapter = new CalendarTextAdapter(getApplicationContext(), arry_messions, arry_messions.size(), maxTextSize, minTextSize);
        wvMession.setVisibleItems(4);
        wvMession.setViewAdapter(mMessionAdapter);
        wvMession.setCurrentItem(0);

        // Tracks the device under the wheel while it moves and highlights its label.
        wvDevice.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                String currentText = (String) mDeviceAdapter.getItemText(wheel.getCurrentItem());
                selectDevice = currentText;
                setTextviewSize(currentText, mDeviceAdapter);
            }
        });

        wvDevice.addScrollingListener(new OnWheelScrollListener() {

            public void onScrollingStarted(WheelView wheel) {

            }

            // Highlights again once scrolling stops, since the visible text views may have
            // changed.
            public void onScrollingFinished(WheelView wheel) {
                String currentText = (String) mDeviceAdapter.getItemText(wheel.getCurrentItem());
                setTextviewSize(currentText, mDeviceAdapter);
            }
        });

        // The action wheel keeps no running state; its value is read only when ok is pressed.
        wvMession.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

            }
        });

        wvMession.addScrollingListener(new OnWheelScrollListener() {

            public void onScrollingStarted(WheelView wheel) {

            }

            public void onScrollingFinished(WheelView wheel) {

            }
        });

        // The same status bar handling as boolVersion, applied to the dialog's own placeholder
        // view.
        TextView statusBar = (TextView) messionDialog.findViewById(R.id.status_bar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusbarHeight = Util.getStatusBarHeight(this);
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) statusBar.getLayoutParams();
            layoutParams1.height = statusbarHeight;
            statusBar.setLayoutParams(layoutParams1);
            statusBar.setVisibility(View.VISIBLE);
        } else {
            statusBar.setVisibility(View.GONE);
        }
        messionDialog.show();
        // When the dialog closes, the activity's own placeholder is sized again through
        // boolVersion.
        messionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                boolVersion();
            }
        });
    }

    /**
     * Adds one task to the edited scene on the server, then to tasks and to the cached scene. It
     * is reached only through the add button, which is hidden in new-scene mode, so scene and
     * position refer to an existing scene.
     */
    private void addSingleTask(final Scene_Task task) {

        dialog.setMessage(getString(R.string.submitting));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        HashMap<String, String> map = new HashMap<String, String>();
        // deviceId,delayed,taskCmd,sceneId,cmdName,handlType,sceneTaskId(添加时，不需要该参数),token
        map.put("cmdName", task.getCmdName());
        map.put("sceneId", scene.getSceneId());
        map.put("deviceId", task.getDeviceId());
        map.put("handlType", "1");//1 = add ; delete = 3；
        // Sends the task's current stId. The id the server assigns comes back in data and replaces
        // it.
        map.put("sceneTaskId", task.getStId());
        map.put("delayed", "1");
        map.put("taksCmd", task.getSceneCmd());//需要转换成json 字符串
        map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));

        HttpUtil http = new HttpUtil(getApplicationContext(), "http://smarthome.example:8080/user/handel/scene/task.do", map, new CallbackListener() {

            @Override
            public void onSuccess(final Object obj) {
                final String str = obj.toString();
                Log.i("EditScene", "add scenetask success = " + str);
                try {
                    JSONObject jo = new JSONObject(str);
                    if (jo.getString("resultCode").equals("1")) {
                        // The returned id is stored on the task so that deleteSingleTask can later
                        // send it as sceneTaskId.
                        String data = jo.getString("data");
                        task.setStId(data);
                        tasks.add(task);

                        // Rebuilds the cached scene's task list from tasks, so both hold the same
                        // tasks in the same order.
                        Scenes.getInstance().get(position).clearTask();
                        for (int i = 0; i < tasks.size(); i++) {
                            Scenes.getInstance().get(position).scene_Tasks.add(tasks.get(i));
                        }
                        mHandler.sendEmptyMessage(MsgCode.ADD_TASK_SUCCESS);
                    } else {
                        String errorMsg = jo.getString("errorMsg");
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_TASK_FAILED, errorMsg));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_TASK_FAILED, e.toString()));
                }
            }

            @Override
            public void onFailure(String message) {
                mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_TASK_FAILED, message));
            }

            @Override
            public void tokeninValid() {
                mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
            }
        });
        http.start();
    }

    /**
     * Deletes the task at index i, the row position captured when the row was bound. On success it
     * removes the task from the cached scene and then from tasks. The cached entry goes first
     * because its stId is read from tasks.get(i).
     */
    private void deleteSingleTask(final int i) {

        dialog.setMessage(getString(R.string.deleting));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        HashMap<String, String> map = new HashMap<String, String>();
        // deviceId,delayed,taskCmd,sceneId,cmdName,handlType,sceneTaskId(添加时，不需要该参数),token
        map.put("deviceId", tasks.get(i).getDeviceId());
        map.put("delayed", "1");
        map.put("taksCmd", tasks.get(i).getSceneCmd());//需要转换成json 字符串
        map.put("sceneId", scene.getSceneId());
        map.put("cmdName", tasks.get(i).getCmdName());
        map.put("sceneTaskId", tasks.get(i).getStId());
        map.put("handlType", "3");//1 = add ; delete = 3；
        map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));
        HttpUtil http = new HttpUtil(getApplicationContext(), "http://smarthome.example:8080/user/handel/scene/task.do", map, new CallbackListener() {

            @Override
            public void onSuccess(final Object obj) {
                final String str = obj.toString();
                try {
                    JSONObject jo = new JSONObject(str);
                    if (jo.getString("resultCode").equals("1")) {
                        Scenes.getInstance().get(position).removeTaskByStId(tasks.get(i).stId);
                        tasks.remove(i);
                        mHandler.sendEmptyMessage(MsgCode.DELETE_TASK_SUCCESS);
                    } else {
                        String errorMsg = jo.getString("errorMsg");
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_TASK_FAILED, errorMsg));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_TASK_FAILED, e.toString()));
                }
            }

            @Override
            public void onFailure(String message) {
                mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_TASK_FAILED, message));
            }

            @Override
            public void tokeninValid() {
                mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
            }
        });
        http.start();
    }

    /**
     * 检查设备是否存在
     */
    private boolean checkExist(String deviceId) {
        // Scans tasks in order by device id. deviceId must be non-null, since equals is called on
        // it.
        for (int i = 0; i < tasks.size(); i++) {
            if (deviceId.equals(tasks.get(i).getDeviceId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Row view holder kept in each task row's tag, so recycled rows skip findViewById.
     */
    class HoldView {
        private TextView name_tv;
        private TextView type_tv;
        private Button mDeleteB;
        private LinearLayout delete_layout;
    }

    /**
     * Grid adapter showing one icon per Type, in types order.
     */
    class TypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public Object getItem(int position) {
            return types.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(EditSceneActivity1.this).inflate(R.layout.item_type, null);
                view.setTag(R.layout.item_scene, Integer.valueOf(position));
            }
            view.setTag(R.layout.item_scene, Integer.valueOf(position));
            Type type = types.get(position);
            ImageView type_img = (ImageView) view.findViewById(R.id.type_img);
            type_img.setImageResource(type.getImg_resource());
            return view;
        }
    }

    /**
     * List adapter over tasks; whether row delete buttons show follows hideDeleteBtn.
     */
    class TaskAdapter extends BaseAdapter {
        /**
         * Refers to the holder of the row being bound, and is reassigned on every getView call.
         */
        HoldView holdView;

        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public Object getItem(int position) {
            return tasks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(EditSceneActivity1.this).inflate(R.layout.item_task, null);
                holdView = new HoldView();
                holdView.name_tv = (TextView) view.findViewById(R.id.name_tv);
                holdView.mDeleteB = (Button) view.findViewById(R.id.delete_btn);
                holdView.type_tv = (TextView) view.findViewById(R.id.type_tv);
                holdView.delete_layout = (LinearLayout) view.findViewById(R.id.delete_layout);
                view.setTag(holdView);
            } else {
                holdView = (HoldView) view.getTag();
            }
            Scene_Task task = tasks.get(position);
            // Falls back to the cached device name when the task has none. initSceneData keeps
            // only tasks whose device is cached, so the lookup finds those devices.
            if (task.getDeviceName() != null) {
                holdView.name_tv.setText(task.getDeviceName());
            } else {
                holdView.name_tv.setText(Devices.getInstance().getById(task.getDeviceId()).deviceName);
            }
            holdView.type_tv.setText(task.getCmdName());

            // Hidden mode uses a transparent background, and shown mode uses the delete background
            // drawable.
            if (hideDeleteBtn) {
                holdView.delete_layout.setBackgroundColor(Color.parseColor("#00000000"));
                holdView.mDeleteB.setVisibility(View.GONE);
            } else {
                holdView.delete_layout.setBackgroundDrawable(getDrawable(R.drawable.delete_bg1));
                holdView.mDeleteB.setVisibility(View.VISIBLE);
            }

            // 删除任务
            holdView.mDeleteB.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The listener is set again on every bind, so a recycled row deletes the
                    // position it now shows.
                    deleteSingleTask(position);
                }
            });

            return view;
        }

    }

    /**
     * Wheel text adapter over a string list. It draws each entry with the item_task_time layout
     * into its tempValue text view.
     */
    private class CalendarTextAdapter extends AbstractWheelTextAdapter {
        ArrayList<String> list;

        protected CalendarTextAdapter(Context context, ArrayList<String> list, int currentItem, int maxsize, int minsize) {
            super(context, R.layout.item_task_time, 0, currentItem, maxsize, minsize);
            this.list = list;
            setItemTextResource(R.id.tempValue);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }

        @Override
        public int getItemsCount() {
            return list.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Out-of-range indexes return null instead of throwing.
            return index < list.size() ? "" + list.get(index) : null;

        }

    }

    /**
     * Highlights every wheel text view whose text equals the given item: full size in opaque
     * white, and the others at minimum size in white with alpha 0x4d. Two devices with the same
     * name are both highlighted.
     */
    public void setTextviewSize(String curriteItemText, CalendarTextAdapter adapter) {
        ArrayList<View> arrayList = adapter.getTestViews();
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            TextView textvew = (TextView) arrayList.get(i);
            String currentText = textvew.getText().toString();
            if (curriteItemText.equals(currentText)) {
                textvew.setTextSize(maxTextSize);
                textvew.setTextColor(Color.parseColor("#ffffff"));
            } else {
                textvew.setTextSize(minTextSize);
                textvew.setTextColor(Color.parseColor("#4dffffff"));
            }
        }
    }

    /**
     * Deletes the scene on the server. The handler removes the cached entry at position only on
     * DELETE_SCENE_SUCCESS.
     */
    private void deleteScene(final String sceneId) {
        dialog.setMessage(getString(R.string.deleting));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("sceneId", sceneId);
        map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));
        HttpUtil http = new HttpUtil(getApplicationContext(), "http://smarthome.example:8080/user/delete/scene.do", map, new CallbackListener() {

            @Override
            public void onSuccess(final Object obj) {
                final String str = obj.toString();
                try {
                    JSONObject jo = new JSONObject(str);
                    if (jo.getString("resultCode").equals("1")) {
                        mHandler.sendEmptyMessage(MsgCode.DELETE_SCENE_SUCCESS);
                    } else {
                        String errorMsg = jo.getString("errorMsg");
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_SCENE_FAILED, errorMsg));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_SCENE_FAILED, e.toString()));
                }
            }

            @Override
            public void onFailure(String message) {
                mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_SCENE_FAILED, message));
            }

            @Override
            public void tokeninValid() {
                mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
            }
        });
        http.start();
    }

    /**
     * Saves the name, and currentType as the scene icon; the caller has already shown the progress
     * dialog. requestTime is the current time in milliseconds.
     */
    private void updateScene(final String name) {

        HashMap<String, String> map = new HashMap<String, String>();
        // requestTime	毫秒为单位
        map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));
        map.put("id", scene.getSceneId());
        map.put("sceneName", name);
        map.put("sceneIcon", "" + currentType);
        map.put("requestTime", System.currentTimeMillis() + "");

        HttpUtil mHttpUtil = new HttpUtil(getApplicationContext(), "http://smarthome.example:8080/user/update/scene.do", map, new CallbackListener() {
            @Override
            public void onSuccess(final Object obj) {


                final String result = obj.toString();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // On success the cached scene gets the new icon and name before the handler
                    // closes the screen, so the scene list shows them.
                    if (jsonObject.getInt("resultCode") == 1) {
                        //返回成功，刷新场景列表

                        Scenes.getInstance().get(position).setSceneIcon(currentType);
                        Scenes.getInstance().get(position).sceneName = name;
                        mHandler.sendEmptyMessage(MsgCode.UPDATE_SCENE_SUCCESS);
                    } else {//返回失败，提示重试

                        // optString gives an empty string when errorMsg is missing, so the failure
                        // toast still appears.
                        String errorMsg = jsonObject.optString("errorMsg");
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.UPDATE_SCENE_FAILED, errorMsg));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.UPDATE_SCENE_FAILED, e.toString()));
                }
            }

            @Override
            public void onFailure(String message) {
                mHandler.sendMessage(MsgCode.getMessage(MsgCode.UPDATE_SCENE_FAILED, message));
            }

            @Override
            public void tokeninValid() {
                mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
            }
        });
        mHttpUtil.start();
    }

}

/*
 * Lets the user name a new room and pick devices for it, then creates the room on the server in
 * two chained requests. The device list comes from the shared Devices singleton; if it is empty on
 * creation, it is fetched from the server first, and the list is shown once the fetch succeeds.
 * Tapping a row flips the shared device's selected flag and keeps selects, a list of copies, in
 * step with it. Saving checks the name, joins the selected IDs, posts the room, and then posts its
 * device IDs under the room id the server returned; on success the room is added to Rooms and
 * DeviceManager and the screen closes. Network callbacks run off the main thread and report back
 * only through mHandler, which dismisses the progress dialog and shows the result.
 */
package com.dradafen.usmart.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Constant;
import com.dradafen.usmart.bean.Device;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.bean.Room;
import com.dradafen.usmart.bean.Rooms;
import com.dradafen.usmart.util.DeviceManager;
import com.dradafen.usmart.util.NetUtil;
import com.dradafen.usmart.util.SPUtils;
import com.dradafen.usmart.util.ToastShow;
import com.dradafen.usmart.util.Util;

import java.io.IOException;
import java.text.DecimalFormat;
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

public class EditGroupActivity extends BaseToolBarActivity {

    private ListView device_listview;
    private LinearLayout save_layout;
    private TextView status_bar,title;
    private ProgressDialog progressDialog;
    /**
     * Copies of the picked devices holding only ID, name and address, in the order they were
     * picked; that order fixes the order of IDs in deviceIds and of the devices given to the new
     * Room.
     */
    private List<Device> selects = new ArrayList<>();
    /**
     * Comma-joined IDs of selects, reset to empty on every save tap and read later by
     * upLoadDeviceInRoom.
     */
    private String deviceIds = "";
    private OkHttpClient mOkHttpClient;
    /**
     * A name the typed name may equal without counting as a duplicate; it starts empty.
     */
    private String name = "";
    /**
     * Index into selects found by the row click handler, or -1 when the device has no copy there.
     */
    private int removeNum;
    private EditText name_ed;
    private DeviceSelectionAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_group);
        initView();
        initEvent();
        // An empty shared list means devices have not been loaded; in that case initData runs from
        // mHandler after the fetch succeeds instead of here.
        if (Devices.getInstance().size() == 0){
            getAllDevices();
        }else {
            initData();
        }
    }
    @Override
    public void initToolbar() {
        super.initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);
        // The toolbar's back arrow just closes the screen without saving anything.
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView(){
        mAdapter = new DeviceSelectionAdapter();
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(R.style.MyProgressBar);

        status_bar = (TextView) findViewById(R.id.status_bar);
        save_layout = (LinearLayout) findViewById(R.id.right);
        title = (TextView) findViewById(R.id.title);
        name_ed = (EditText) findViewById(R.id.name_ed);
        device_listview = (ListView) findViewById(R.id.devices);
        device_listview.setAdapter(mAdapter);
        // Client used by both upload requests; getAllDevices replaces it with a fresh one before
        // its own request.
        mOkHttpClient = new OkHttpClient();
    }

    private void initEvent(){
        save_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceIds = "";
                String nameEd = name_ed.getText().toString();
                // Length must be 2 to 16 characters inclusive: "A" is rejected, "Kitchen" passes.
                if (nameEd.length() < 2 || nameEd.length() > 16){
                    ToastShow.Show(getApplicationContext(),getString(R.string.room_name_not_vaild));
                    return;
                }
                // An existing room name is rejected unless it equals name; if name were null,
                // every existing name would be rejected.
                boolean exists = Rooms.getInstance().checkExist(nameEd);
                if (name != null){
                    if (exists && !name.equals(nameEd)){
                        ToastShow.Show(getApplicationContext(),getString(R.string.room_name_exsits));
                        return;
                    }
                }else {
                    if (exists){
                        ToastShow.Show(getApplicationContext(),getString(R.string.room_name_exsits));
                        return;
                    }
                }
                // At least one device must be picked; otherwise only a toast appears and no dialog
                // or request follows.
                if (selects.size() == 0){
                    ToastShow.Show(getApplicationContext(),getString(R.string.room_no_device));
                }else {
                    // The dialog cannot be cancelled by the user, so it stays until a mHandler
                    // case dismisses it.
                    progressDialog.setMessage(getString(R.string.submitting));
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    // Joins IDs with commas and no trailing comma: IDs a1, b2, c3 give "a1,b2,c3".
                    for (int i = 0;i < selects.size();i++){
                        if (i != selects.size() - 1) {
                            deviceIds += selects.get(i).deviceID + ",";
                        }else {
                            deviceIds += selects.get(i).deviceID;
                        }
                    }
                    upLoadRoom(nameEd);
                }
            }
        });
        device_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the shared Devices list directly, which is the same list the
                // adapter draws from.
                boolean select = Devices.getInstance().get(position).selected;
                Devices.getInstance().get(position).selected = !select;
                mAdapter.notifyDataSetChanged();
                // select holds the state before the toggle, so true means the device is being
                // deselected and its copy must leave selects.
                if (select){
                    removeNum = -1;
                    // The loop does not stop at the first hit, so if an ID appeared twice the last
                    // match is removed; -1 means no copy was found and nothing is removed.
                    for (int i = 0;i < selects.size();i++){
                        if (selects.get(i).deviceID.equals(Devices.getInstance().get(position).deviceID)){
                            removeNum = i;
                        }
                    }
                    // remove(int) removes by index, not by object.
                    if (removeNum >= 0) selects.remove(removeNum);
                }else {
                    // A new Device is stored rather than the shared object, so the saved list does
                    // not depend on the objects held in Devices.
                    Device device = new Device();
                    device.deviceID = Devices.getInstance().get(position).deviceID;
                    device.deviceName = Devices.getInstance().get(position).deviceName;
                    device.deviceAddress = Devices.getInstance().get(position).deviceAddress;
                    selects.add(device);
                }
            }
        });
    }

    private void initData(){
        // Clears every shared selected flag so picks left from earlier use do not show as checked,
        // matching selects, which starts empty.
        for (int i = 0;i < Devices.getInstance().size();i++){
            Devices.getInstance().get(i).selected = false;
        }
        title.setText(getString(R.string.add_group));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * On API 19 and above, makes the status bar translucent and sizes the status_bar spacer to its
     * height so content starts below it; on older versions the spacer is hidden.
     */
    public void boolVersion(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = this.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusbarHeight = Util.getStatusBarHeight(this);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) status_bar.getLayoutParams();
            layoutParams.height = statusbarHeight;
            status_bar.setLayoutParams(layoutParams);
            status_bar.setVisibility(View.VISIBLE);
        }else {
            status_bar.setVisibility(View.GONE);
        }
    }

    /**
     * Receives results posted from OkHttp callback threads and does all UI work on the main
     * thread, where the activity, and so this field, is created. Each case first dismisses the
     * progress dialog if it is showing.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MsgCode.GET_DEVICE_SUCCESS:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    initData();
                    break;
                case MsgCode.GET_DEVICE_FAILED:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // msg.obj carries the failure text: the server's errorMsg, the no-network
                    // string or a JSONException description.
                    ToastShow.Show(getApplicationContext(),getString(R.string.get_device_failed) + msg.obj.toString());
                    break;
                case MsgCode.ADD_GROUP_FAILED:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ToastShow.Show(getApplicationContext(),getString(R.string.save_failed1) + msg.obj.toString());
                    break;
                case MsgCode.ADD_GROUP_DEVICES_FAILED:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ToastShow.Show(getApplicationContext(),getString(R.string.save_failed1) + msg.obj.toString());
                    break;
                // Reached only after the response callback has already added the room to Rooms and
                // DeviceManager, so finishing here leaves the new room in place.
                case MsgCode.ADD_GROUP_DEVICES_SUCCESS:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ToastShow.Show(getApplicationContext(),getString(R.string.save_success));
                    finish();
                    break;
            }
        }
    };
    /**
     * 上传新建的房间
     */
    private void upLoadRoom(final String name){
        // A JSONException while building the body is only printed, and the request is still sent.
        JSONObject obj = new JSONObject();
        try {
            obj.put("roomName",name);
            obj.put("roomType","8");
            // hid and token are read from preferences, with "" as the default.
            obj.put("hid",SPUtils.get(getApplicationContext(),"hid",""));
            obj.put("key","10000");
            obj.put("requestTime",System.currentTimeMillis()+"");
            obj.put("token",SPUtils.get(getApplicationContext(),"token",""));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(Constant.JSON, obj.toString());
        Request request = new Request.Builder()
                .url("http://api.example:8080/user/add/room.do")
                .post(requestBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        // Callbacks run on an OkHttp thread, so results go back through mHandler rather than
        // touching views here.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_GROUP_FAILED, getString(R.string.nonetwork), 0, 0));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                try{
                    JSONObject jo = new JSONObject(str);
                    // resultCode is compared as a string; a missing resultCode or a non-integer
                    // data throws JSONException and is reported as ADD_GROUP_FAILED. On "1", data
                    // is the new room's id, and the second request starts directly from this
                    // callback thread.
                    if (jo.getString("resultCode").equals("1")){
                        upLoadDeviceInRoom(jo.getInt("data"));
                    }else {
                        String errorMsg = jo.optString("errorMsg");
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_GROUP_FAILED,errorMsg));
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_GROUP_FAILED,e.toString()));
                }
            }
        });
    }
    /**
     * Assigns the devices in deviceIds to room roomId. The room name is read from the field again
     * here, and once more when the local Room is built, rather than reusing the checked value.
     */
    private void upLoadDeviceInRoom(final int roomId){
        JSONObject obj = new JSONObject();
        try {
            // The key is "deviceIdS", and its value is the comma-joined string, not a JSON array.
            obj.put("deviceIdS",deviceIds);
            obj.put("roomId",roomId);
            obj.put("roomName",name_ed.getText().toString());
            obj.put("key","10000");
            obj.put("requestTime",System.currentTimeMillis()+"");
            obj.put("token",SPUtils.get(getApplicationContext(),"token",""));
            Log.e("wmy"," upLoadDeviceInRoom roomId = " + roomId + ", deviceIds = " + deviceIds);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(Constant.JSON, obj.toString());
        Request request = new Request.Builder()
                .url("http://api.example:8080/user/update/room/device.do")
                .post(requestBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_GROUP_DEVICES_FAILED,getString(R.string.nonetwork),0,0));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                Log.i("wmy","upLoadDeviceInRoom = " + str);
                try{
                    JSONObject jo = new JSONObject(str);
                    // The room is recorded locally only after the server accepts the devices:
                    // Rooms gets a Room holding selects, and DeviceManager maps the id string (42
                    // becomes "42") to the same list.
                    if (jo.getString("resultCode").equals("1")){
                        Room room = new Room(roomId + "",name_ed.getText().toString(),selects);
                        Rooms.getInstance().add(room);
                        DeviceManager.getInstance().setGroupChildDevices(roomId + "",selects);
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_GROUP_DEVICES_SUCCESS,"",0,0));
                    }else {
                        String errorMsg = jo.optString("errorMsg");
                        // A rejected device update still leaves the room created on the server;
                        // only the failure text is shown.
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_GROUP_DEVICES_FAILED,errorMsg,0,0));
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_GROUP_DEVICES_FAILED,e.toString(),0,0));
                }
            }
        });
    }

    /**
     * 获取所有设备
     */
    private void getAllDevices(){
        // Without network or login the method returns before showing the dialog, so no message
        // reaches mHandler and the list stays empty.
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            return;
        }
        if (!Util.isLogin(getApplicationContext())) {
            return;
        }
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Replaces the client made in initView; the later upload requests use this one.
        mOkHttpClient = new OkHttpClient();
        JSONObject obj = new JSONObject();
        try {
            obj.put("key","10000");
            obj.put("hid", SPUtils.get(getApplicationContext(),"hid",""));
            obj.put("requestTime",System.currentTimeMillis()+"");
            obj.put("token", SPUtils.get(getApplicationContext(),"token",""));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(Constant.JSON, obj.toString());
        Request request = new Request.Builder()
                .url("http://api.example:8080/user/get/device/list.do")
                .post(requestBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_FAILED,getString(R.string.nonetwork),0,0));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                try{
                    JSONObject jsonObject = new JSONObject(str);
                    String resultCode = jsonObject.getString("resultCode");
                    if (resultCode.equals("1")){
                        JSONArray data = jsonObject.getJSONArray("data");
                        // The shared list is cleared before parsing, so a JSONException partway
                        // through leaves only the devices parsed so far, and GET_DEVICE_FAILED is
                        // sent.
                        Devices.getInstance().clear();
                        if (data.length() != 0) {
                            for (int i = 0; i < data.length(); i++) {
                                // Each entry needs a deviceInfo object with versionInfo, deviceId,
                                // deviceWifiSSID, deviceType, productId and userId, plus remarks
                                // on the entry itself, or the getters throw; the opt fields fall
                                // back to "" or 0.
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
                                // optString returns "" when the key is missing
                                if (statusPackage != null && !statusPackage.isEmpty() && (pid == 2 || pid == 3)) {
                                    // Readings are parsed only for product ids 2 and 3, and all
                                    // seven keys are required, so one missing key fails the whole
                                    // load.
                                    JSONObject statusPackgeJo = new JSONObject(statusPackage);
                                    int S = statusPackgeJo.getInt("S");
                                    int V = statusPackgeJo.getInt("V");
                                    int I = statusPackgeJo.getInt("I");
                                    int P = statusPackgeJo.getInt("P");
                                    int KWh = statusPackgeJo.getInt("KWh");
                                    int runTime = statusPackgeJo.getInt("runTime");
                                    int taskCount = statusPackgeJo.getInt("taskCount");
                                    device.s = S;
                                    // V, I, P and KWh are divided by 1000 and shown with two
                                    // decimals, so 230500 becomes "230.50". DecimalFormat uses the
                                    // default locale, so the decimal separator may be a comma.
                                    DecimalFormat d = new DecimalFormat("####0.00");
                                    device.V = d.format(Math.round(V) / 1000.0);
                                    device.I = d.format(Math.round(I) / 1000.0);
                                    device.P = d.format(Math.round(P) / 1000.0);
                                    device.KWh = d.format(Math.round(KWh) / 1000.0);
                                    // runTime is divided by 3600 and shown with one decimal, so
                                    // 5400 becomes "1.5".
                                    double time = Math.round(runTime) / 3600.0;
                                    DecimalFormat decimalFormat = new DecimalFormat("####0.0");
                                    device.runTime = decimalFormat.format(time);
                                    device.taskCount = taskCount + "";
                                }
                                Devices.getInstance().add(device);
                            }
                        }
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_SUCCESS,"",0,0));
                    }else if (resultCode.equals("10003")){
                        String errorMsg = jsonObject.getString("errorMsg");
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_FAILED,errorMsg,10003,0));
                    }else {
                        String errorMsg = jsonObject.getString("errorMsg");
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_FAILED,errorMsg,0,0));
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_FAILED,e.toString(),0,0));
                }
            }
        });
    }

    /**
     * Reads the shared Devices list on every call instead of keeping its own copy, so calling
     * notifyDataSetChanged after changing Devices or a selected flag is enough to redraw.
     */
    class DeviceSelectionAdapter extends BaseAdapter {
        /**
         * Overwritten on every getView call and used only within that call.
         */
        HoldView holdView;
        @Override
        public int getCount() {
            return Devices.getInstance().size();
        }

        @Override
        public Object getItem(int position) {
            return Devices.getInstance().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through the tag holder, so each bind sets both the name and the check
         * mark visibility; leaving either out would show the values of a reused row.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null){
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_device_select,null);
                holdView = new HoldView();
                holdView.deviceTv = (TextView) view.findViewById(R.id.name_tv);
                holdView.mSelectImg = (ImageView) view.findViewById(R.id.selected_view);
                view.setTag(holdView);
            }else {
                holdView = (HoldView) view.getTag();
            }
            holdView.deviceTv.setText(Devices.getInstance().get(position).deviceName);
            if (Devices.getInstance().get(position).selected) {
                holdView.mSelectImg.setVisibility(View.VISIBLE);
            }else{
                holdView.mSelectImg.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Caches the row's name label and check mark so that recycled rows skip findViewById.
         */
        class HoldView{
            private TextView deviceTv;
            private ImageView mSelectImg;
        }
    }

}

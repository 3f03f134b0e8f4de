/*
 * Edits one existing room: it shows every known device with a check mark for those in the room,
 * lets the user toggle devices and rename the room, then saves or deletes it on the server. The
 * room is picked by the "position" intent extra, which indexes the shared Rooms list, and
 * selection state is kept both on the shared Devices entries and in the local selects list. If
 * Devices is empty, the device list is fetched first and initData runs only after that succeeds.
 * Each OkHttp callback runs off the main thread and reports back through mHandler, which closes
 * the progress dialog and updates the UI.
 */
package com.dradafen.usmart.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditGroupActivity1 extends BaseToolBarActivity {
	private LinearLayout save_layout;
	private ListView device_listview;
	private TextView title, status_bar;
	private OkHttpClient mOkHttpClient;
	/**
	 * Devices chosen for the room; initData replaces it with a copy of the room's current devices,
	 * and the save path joins their IDs.
	 */
	private List<Device> selects = new ArrayList<Device>();
	private EditText name_ed;
	private Button delete_btn;
	/**
	 * Comma-joined IDs of selects, rebuilt from empty on each save.
	 */
	private String deviceIds = "";
	/**
	 * Room name as loaded, used to tell whether the user changed it.
	 */
	private String name = "";
	private String roomId;
	private int position = 999;
	/**
	 * Set by any list tap, even one that toggles a device back, so saving then always goes to the
	 * server.
	 */
	private boolean needToSave = false;
	private ProgressDialog progressDialog;
	private DeviceSelectionAdapter mAdapter;
	private int removeNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_group);
		initView();
		initEvent();
		// The device list must be loaded before initData can mark which devices are in the room.
		if (Devices.getInstance().size() == 0) {
			getAllDevices();
		} else {
			initData();
		}
	}

	@Override
	public void initToolbar() {
		super.initToolbar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(null);
		// The toolbar back arrow closes the screen without saving.
		getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	private void initView() {
		mAdapter = new DeviceSelectionAdapter();
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(R.style.MyProgressBar);
		status_bar = (TextView) findViewById(R.id.status_bar);
		delete_btn = (Button) findViewById(R.id.delete_btn);
		save_layout = (LinearLayout) findViewById(R.id.right);
		title = (TextView) findViewById(R.id.title);
		name_ed = (EditText) findViewById(R.id.name_ed);
		device_listview = (ListView) findViewById(R.id.devices);
		mOkHttpClient = new OkHttpClient();

	}

	/**
	 * 保存
	 */
	private void initEvent() {
		// When neither the devices nor the name changed, saving just closes the screen.
		save_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (needToSave
						|| !name_ed.getText().toString().equals(name)) {
					deviceIds = "";
					String nameEd = name_ed.getText().toString();
					// Names of 2 to 16 characters pass, so "A" is rejected and "Kitchen" (7) is
					// accepted.
					if(nameEd.length()>=2&&nameEd.length()<=16){
						boolean exists=Rooms.getInstance().checkExist(nameEd);
						boolean nameChanged=!name.equals(nameEd);
						// The duplicate check only counts when the name changed, so keeping the
						// room's own name, which exists in Rooms, does not block saving.
						if(exists&&nameChanged){
							ToastShow.Show(getApplicationContext(),getString(R.string.room_name_exsits));
						}else {
							if (selects.size() == 0) {
								ToastShow.Show(getApplicationContext(),getString(R.string.room_no_device));
							}else{
								progressDialog.setMessage(getString(R.string.submitting));
								progressDialog.setCancelable(false);
								progressDialog.setCanceledOnTouchOutside(false);
								progressDialog.show();
								// Joins IDs with commas but none after the last, so IDs a, b, c
								// become "a,b,c".
								for(int i=0;i<selects.size();i++){
									if(i!=selects.size()-1){
										deviceIds =deviceIds +  selects.get(i).deviceID+",";
									}else{
										deviceIds =deviceIds  + selects.get(i).deviceID;
									}
								}
								updataRoom(nameEd,roomId,deviceIds);
							}

						}
					}else{
						ToastShow.Show(getApplicationContext(),getString(R.string.room_name_not_vaild));
					}
				}else{
					finish();
				}
			}
		});
		device_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				needToSave = true;
				// select holds the state before the tap; the list position indexes Devices
				// directly, as the adapter shows that same list.
				boolean select = Devices.getInstance().get(position).selected;
				Devices.getInstance().get(position).selected = !select;
				mAdapter.notifyDataSetChanged();
				if (select) {
					removeNum = -1;
					// Removes the selects entry with the same ID; the loop has no break, so with
					// duplicates the last match is removed.
					for (int i = 0; i < selects.size(); i++) {
						if (selects.get(i).deviceID.equals(Devices.getInstance().get(position).deviceID)) {
							removeNum = i;
						}
					}
					if (removeNum >= 0) selects.remove(removeNum);
				} else {
					// Adds a new Device holding only ID, name and address, not the shared Devices
					// object.
					Device device = new Device();
					device.deviceID = Devices.getInstance().get(position).deviceID;
					device.deviceName = Devices.getInstance().get(position).deviceName;
					device.deviceAddress = Devices.getInstance().get(position).deviceAddress;
					selects.add(device);
				}
			}
		});
		delete_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showConfirmDialog();
			}
		});
	}


	private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(EditGroupActivity1.this,R.style.my_dialog_button);
		builder.setTitle(getString(R.string.remind));
		// The current room name is appended to the question shown.
		builder.setMessage(getString(R.string.whether_delete_group)+" "+name);
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.setPositiveButton(getString(R.string.ensure),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						progressDialog.setMessage(getString(R.string.deleting));
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();
						deleteRoom(roomId);
					}
				});
		builder.show();

	}

	/**
	 * Loads the room at the intent's position and marks each Devices entry selected if its ID is
	 * among the room's devices, then attaches the adapter so the list draws those marks.
	 */
	private void initData() {
		position = getIntent().getIntExtra("position", -1);
		name = Rooms.getInstance().get(position).getRoomName();
		roomId = Rooms.getInstance().get(position).getRoomId();
		name_ed.setText(name);
		name_ed.clearFocus();
		name_ed.setSelected(false);
		name_ed.setSelection(name.length());
		// Copies the room's device list into a new ArrayList, so toggles edit the copy until a
		// save succeeds.
		selects = new ArrayList<Device>(DeviceManager.getInstance().getGroupChildDevicesById(roomId));
		delete_btn.setVisibility(View.VISIBLE);
		for (int i = 0; i < Devices.getInstance().size(); i++) {
			// Clears any earlier mark first, so only devices of this room end up selected.
			Devices.getInstance().get(i).selected = false;
			for (int j = 0; j < selects.size(); j++) {
				// Null entries or null IDs in the room's list are skipped, not matched.
				if(selects.get(j)!=null
						&&selects.get(j).deviceID!=null
						&&selects.get(j).deviceID.equals(Devices.getInstance().get(i).deviceID)){
					Devices.getInstance().get(i).selected = true;
					break;
				}
			}
			title.setText(getString(R.string.update_group));
		}
		device_listview.setAdapter(mAdapter);
	}

	/**
	 * From KitKat on, makes the status bar translucent and sizes the status_bar view to its height
	 * so content starts below it; on older versions that view is hidden.
	 */
	public void boolVersion() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			// Translucent status bar
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			int statusbarHeight = Util.getStatusBarHeight(this);
			LinearLayout.LayoutParams statusbarParams = (LinearLayout.LayoutParams) status_bar.getLayoutParams();
			statusbarParams.height = statusbarHeight;
			status_bar.setLayoutParams(statusbarParams);
			status_bar.setVisibility(View.VISIBLE);
		} else {
			status_bar.setVisibility(View.GONE);
		}
	}

	/*******************************修改房间**********************************/
	private void updataRoom(String name, final String roomId, final String deviceIds) {
		// Posts the new name and comma-joined device IDs for roomId; the result comes back as
		// UPDATE_ROOM_SUCCESS or UPDATE_ROOM_FAILED.
		JSONObject obj =new JSONObject();
		try {
			obj.put("deviceIdS",deviceIds);
			obj.put("roomId", roomId);
			obj.put("roomName", name);
			obj.put("key", "10000");
			obj.put("requestTime",System.currentTimeMillis()+"");
			obj.put("token",SPUtils.get(getApplicationContext(),"token", ""));
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		RequestBody requestBody = RequestBody.create(Constant.JSON,obj.toString());
		Request request = new Request.Builder()
				.url("http://server.example:8080/user/update/room/device.do")
				.post(requestBody)
				.build();
		Call call = mOkHttpClient.newCall(request);
		// enqueue runs the callbacks on an OkHttp thread, so the outcome is passed to mHandler
		// instead of touching views here.
		call.enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				mHandler.sendMessage(MsgCode.getMessage(MsgCode.UPDATE_ROOM_FAILED, getString(R.string.nonetwork), 0, 0));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String str =response.body().string();
				try {
					JSONObject jo = new JSONObject(str);
					String resultCode = jo.getString("resultCode");
					// Only a resultCode of "1" counts as success; any other code fails with the
					// server's errorMsg, or an empty string if it has none.
					if(resultCode.equals("1")){
						// The shared room entry is given the selects list itself, and the
						// DeviceManager group is set to the same list.
						Rooms.getInstance().get(position).devices=selects;
						DeviceManager.getInstance().setGroupChildDevices(roomId,selects);
						Rooms.getInstance().get(position).roomName=name;
						Rooms.getInstance().get(position).roomId=roomId;
						mHandler.sendMessage(MsgCode.getMessage(MsgCode.UPDATE_ROOM_SUCCESS, "", 0, 0));
					}else{
						String errorMsg = jo.optString("errorMsg");
						mHandler.sendMessage(MsgCode.getMessage(MsgCode.UPDATE_ROOM_FAILED, errorMsg, 0, 0));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendMessage(MsgCode.getMessage(MsgCode.UPDATE_ROOM_FAILED, e.toString(), 0, 0));
				}
			}
		});
	}


	/******************************************获取我的设备******************************/
	private void getAllDevices(){
		// Without a network and a login, no request is sent, the dialog is not shown and initData
		// is not reached.
		if(NetUtil.isNetworkAvailable(getApplicationContext())&& Util.isLogin(getApplicationContext())){
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
			mOkHttpClient = new OkHttpClient();
			JSONObject obj =new JSONObject();
			try {
				obj.put("key", "10000");
				obj.put("hid", SPUtils.get(getApplicationContext(), "hid", ""));
				obj.put("requestTime",System.currentTimeMillis()+"");
				obj.put("token",SPUtils.get(getApplicationContext(),"token", ""));
			} catch (JSONException e2) {
				e2.printStackTrace();
			}

			RequestBody requestBody = RequestBody.create(Constant.JSON,obj.toString());
			Request request = new Request.Builder()
					.url("http://server.example:8080/user/get/device/list.do")
					.post(requestBody)
					.build();
			Call call = mOkHttpClient.newCall(request);
			call.enqueue(new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_FAILED,getString(R.string.nonetwork),0,0));
				}
				@Override
				public void onResponse(Call call, Response response) throws IOException {

					String str =response.body().string();
					try {
						JSONObject jsonObject = new JSONObject(str);
						String resultCode = jsonObject.getString("resultCode");
						if (resultCode.equals("1")) {
							JSONArray data = jsonObject.getJSONArray("data");
							// Devices is emptied before filling, so it holds only this response's
							// devices.
							Devices.getInstance().clear();
							if (data.length() != 0) {
								for (int i = 0; i < data.length(); i++) {
									// Each item carries its own remarks and role and a nested
									// deviceInfo; fields read with get* are required, and one
									// missing throws JSONException, which fails the whole load,
									// while opt* fields fall back to empty or 0.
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
									device.versionInfo=versionInfo;

									/********************状态推送************************/
									if(statusPackage!=null&&!statusPackage.isEmpty()&&(pid==2||pid==3)){
										JSONObject statusPackgeJo = new JSONObject(statusPackage);
										int S=statusPackgeJo.getInt("S");
										int V=statusPackgeJo.getInt("V");
										int I=statusPackgeJo.getInt("I");
										int P=statusPackgeJo.getInt("P");
										int KWh=statusPackgeJo.getInt("KWh");
										int runTime=statusPackgeJo.getInt("runTime");
										int taskCount=statusPackgeJo.getInt("taskCount");
										device.s=S;
										//电压转换
										DecimalFormat d = new DecimalFormat( "####0.00");
										// Values come in thousandths and are shown with two
										// decimals, so V=220123 gives 220.123 and then "220.12".
										device.V = d.format(Math.round(V) / 1000.0);
										//电流
										device.I = d.format(Math.round(I) / 1000.0);
										//功率
										device.P = d.format(Math.round(P) / 1000.0);
										//电量
										device.KWh = d.format(Math.round(KWh) / 1000.0);
										//运行时间
										double time = Math.round(runTime) / 3600.0;
										DecimalFormat decimalFormat = new DecimalFormat("####0.0");
										device.runTime = decimalFormat.format(time);
										//命令条数
										device.taskCount=taskCount+"";
									}



									Devices.getInstance().add(device);
								}
							}

							mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_SUCCESS, "", 0, 0));
						}else if(resultCode.equals("10003")){
							String errorMsg = jsonObject.getString("errorMsg");
							// Code 10003 goes in the message's first argument; the handler below
							// treats it like any other failure.
							mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_FAILED, errorMsg,10003, 0));
						}else{
							String errorMsg = jsonObject.getString("errorMsg");
							mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_FAILED,errorMsg, 0, 0));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_FAILED, e.toString(), 0, 0));
					}
				}
			});
		}
	}

	/**
	 * Created on the main thread with no looper given, so its messages run there and can change
	 * views after a network callback.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case MsgCode.GET_DEVICE_SUCCESS://成功
					if(progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					// The device list is ready, so the room can now be loaded and its devices
					// marked.
					initData();
					break;
				case MsgCode.GET_DEVICE_FAILED://失败
					if(progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					ToastShow.Show(getApplicationContext(),getString(R.string.get_device_failed)+msg.obj.toString());
					// Without devices the screen cannot be edited, so it closes after the toast.
					finish();
					break;
				case MsgCode.UPDATE_ROOM_FAILED:
					if(progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					ToastShow.Show(getApplicationContext(),getString(R.string.save_failed1)+msg.obj.toString());
					// The screen stays open after a failed save so the user can retry.
					break;
				case MsgCode.UPDATE_ROOM_SUCCESS:
					if(progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					ToastShow.Show(getApplicationContext(),getString(R.string.save_success));
					finish();
					break;
				case MsgCode.DELETE_ROOM_SUCCESS:
					if(progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					// Removes the room at the index that was read in initData.
					Rooms.getInstance().remove(position);
					ToastShow.Show(getApplicationContext(),getString(R.string.delete_success));
					finish();
					break;
				case MsgCode.DELETE_ROOM_FAILED:
					if(progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					ToastShow.Show(getApplicationContext(),msg.obj.toString());
					break;

			}
		};
	};
	/***************************************删除房间*****************************************************/
	private void deleteRoom(final String roomId) {
		// Posts roomId for deletion; success or failure comes back through mHandler as
		// DELETE_ROOM_SUCCESS or DELETE_ROOM_FAILED.
		JSONObject obj =new JSONObject();
		try {
			obj.put("roomId", roomId);
			obj.put("key", "10000");
			obj.put("requestTime", System.currentTimeMillis()+"");
			obj.put("token",SPUtils.get(getApplicationContext(),"token", ""));
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		RequestBody requestBody = RequestBody.create(Constant.JSON,obj.toString());
		Request request = new Request.Builder()
				.url("http://server.example:8080/user/delete/room.do")
				.post(requestBody)
				.build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_ROOM_FAILED, getString(R.string.nonetwork), 0, 0));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String str =response.body().string();
				try {
					JSONObject jo = new JSONObject(str);
					String resultCode = jo.getString("resultCode");
					if(resultCode.equals("1")){
						mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_ROOM_SUCCESS, "", 0, 0));
					}else{
						String errorMsg = jo.optString("errorMsg");
						mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_ROOM_FAILED, errorMsg, 0, 0));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_ROOM_FAILED, e.toString(), 0, 0));
				}

			}
		});
	}

	/**
	 * Draws the shared Devices list directly, so notifyDataSetChanged after a toggle shows the new
	 * selected flag.
	 */
	class DeviceSelectionAdapter extends BaseAdapter{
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row already carries its HoldView in the tag, so views are looked up only
			// when a row is inflated.
			if(convertView==null){
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_device_select, null);
				holdView = new HoldView();
				holdView.deviceTv = (TextView) convertView.findViewById(R.id.name_tv);
				holdView.mSelectImg = (ImageView) convertView.findViewById(R.id.selected_view);
				convertView.setTag(holdView);
			}else{
				holdView  = (HoldView) convertView.getTag();
			}
			holdView.deviceTv.setText(Devices.getInstance().get(position).deviceName);
			// The check image shows only for devices whose selected flag is set.
			if(Devices.getInstance().get(position).selected){
				holdView.mSelectImg.setVisibility(View.VISIBLE);
			}else{
				holdView.mSelectImg.setVisibility(View.GONE);
			}
			return convertView;
		}
		class HoldView{
			private TextView deviceTv;
			private ImageView mSelectImg;
		}
	}

}

/*
 * Lets the user build a new scene by picking a type icon, typing a name and adding on/off tasks,
 * one per device, then submitting it to the server. Device names for the picker come from the
 * shared Devices list, which is fetched from the server first when it is empty. Submission has two
 * stages: the scene is created first, its returned id is stamped on every task, and the tasks are
 * then posted one at a time in list order. Network callbacks report back only through mHandler,
 * which closes the progress dialog, stores the finished Scene in the shared Scenes list and closes
 * the screen.
 */
package com.dradafen.usmart.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Device;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.EventManager;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.bean.Scene;
import com.dradafen.usmart.bean.Scene_Task;
import com.dradafen.usmart.bean.Scenes;
import com.dradafen.usmart.bean.Type;
import com.dradafen.usmart.fragment.SceneFragment1;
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

public class EditSceneActivity extends BaseToolBarActivity implements
		OnClickListener {
	/**
	 * back_l is assigned again each time the task picker dialog opens.
	 */
	private LinearLayout back_l, right, edit_layout;
	private Button add_btn, delete_btn;
	private ListView task_listview;
	private TaskAdapter mAdapter;
	/**
	 * Tasks chosen so far, in display and upload order; checkExist keeps this list to at most one
	 * task per device id.
	 */
	private List<Scene_Task> tasks = new ArrayList<Scene_Task>();
	private GridView type_gridview;
	private ImageView type_img;
	private EditText name_ed;
	/**
	 * When true, each task row hides its delete button. The edit area toggles it, and initData
	 * sets it to false, so rows start with their delete buttons shown.
	 */
	private boolean hideDeleteBtn = true;
	private WheelView wvDevice, wvMession;
	private String selectDevice = "未知设备", selectMession = "开";
	private TypeAdapter typeAdapter;
	private List<Type> types = new ArrayList<Type>();
	private int maxTextSize = 22, minTextSize = 22;
	private CalendarTextAdapter mDeviceAdapter, mMessionAdapter;
	/**
	 * Device names in the same order as Devices.getInstance(), so a device wheel index also
	 * indexes Devices.
	 */
	private ArrayList<String> arry_devices = new ArrayList<>();
	/**
	 * Index 0 holds the "on" label and index 1 the "off" label; the ok button compares the picked
	 * text with the "on" label.
	 */
	private ArrayList<String> arry_messions = new ArrayList<>();
	private ProgressDialog dialog;
	private String name;
	//当前类型默认是离家
	private int currentType=1;
    /**
     * Set by upLoadScene from the server's reply and copied into each task before the task upload
     * starts.
     */
    private String sceneId;
    private TextView statusBar;
	/**
	 * If the shared device list is empty, it is fetched first and initData runs once mHandler gets
	 * message 0. The fetch sends 0 on success and on failure alike.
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
	 * The back arrow simply finishes without saving anything.
	 */
	@Override
	public void initToolbar() {
		super.initToolbar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.add_scene));
         getToolbar().setNavigationOnClickListener(new OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 finish();
			 }
		 });

	}

	private void initView() {
		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		statusBar= (TextView) findViewById(R.id.status_bar);
		right = (LinearLayout) findViewById(R.id.right);
		type_img = (ImageView) findViewById(R.id.type_img);
		name_ed = (EditText) findViewById(R.id.name_ed);
		edit_layout = (LinearLayout) findViewById(R.id.edit_layout);
		task_listview = (ListView) findViewById(R.id.task_listview);
		add_btn = (Button) findViewById(R.id.add_btn);
		delete_btn = (Button) findViewById(R.id.delete_btn);

	}

	private void initEvent() {
		right.setOnClickListener(this);
		type_img.setOnClickListener(this);
		edit_layout.setOnClickListener(this);
		add_btn.setOnClickListener(this);
		delete_btn.setOnClickListener(this);
	}

	/**
	 * Bound to the thread that creates the activity, so network callbacks post results here and
	 * all UI and state updates happen in this one place. Each case that ends a request dismisses
	 * the progress dialog.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					if (dialog.isShowing()){
						dialog.dismiss();
					}
					initData();
					break;
				case MsgCode.ADD_TASK_SUCCESS:
					if (dialog.isShowing()){
						dialog.dismiss();
					}
					// Rebuilds the submitted scene locally from the stored user and home ids and
					// the chosen name and type. It then fills the scene with the uploaded tasks,
					// which now carry their scene and task ids.
					Scene scene=new Scene(sceneId,(String)SPUtils.get(getApplicationContext(),"userId",""),name,1,(String)SPUtils.get(getApplicationContext(),"hid",""),currentType);
					scene.clearTask();
					scene.scene_Tasks.addAll(tasks);
					// removeDiy runs before the new scene is added to the shared list.
					Scenes.getInstance().removeDiy();
					Scenes.getInstance().add(scene);
					ToastShow.Show(getApplicationContext(), getString(R.string.submit_success));
					// Refreshes the scene list screen only if its static instance is set.
					if(SceneFragment1.sceneFragment1!=null)
					{
						SceneFragment1.sceneFragment1.getAllScene();
					}
					finish();
					break;
				case MsgCode.ADD_TASK_FAILED:
					if (dialog.isShowing()){
						dialog.dismiss();
					}
					// msg.obj holds the server's error message or the exception text built in
					// uploadTask.
					ToastShow.Show(getApplicationContext(), getString(R.string.submit_failed)+msg.obj.toString());
					break;
				case MsgCode.ADD_SCENE_FAILED:
					if (dialog.isShowing()){
						dialog.dismiss();
					}
					ToastShow.Show(getApplicationContext(), getString(R.string.submit_failed)+msg.obj.toString());
					break;
				// The scene now exists on the server, and each task needs its id before
				// uploadTask(0) starts the chain. The progress dialog stays open until the chain
				// ends.
				case MsgCode.ADD_SCENE_SUCCESS:
					for (int i=0;i<tasks.size();i++){
						tasks.get(i).setSceneId(sceneId);
					}
					uploadTask(0);
					break;
				case MsgCode.TOKEN_INVALID://token rejected: the main screen signs out
					if (dialog.isShowing()){
						dialog.dismiss();
					}
					EventManager.getInsance().sendMessage(MsgCode.TOKEN_INVALID);
					finish();
					break;
			}
		};
	};
	/**
	 * Builds the lists the dialogs read. Types are added with "come home" (type 2) first, so grid
	 * position 0 maps to type 2 while currentType starts at 1. The delete button and the edit area
	 * are hidden.
	 */
	private void initData() {

		mAdapter = new TaskAdapter();
		task_listview.setAdapter(mAdapter);

		for (int i=0;i<Devices.getInstance().size();i++){
			arry_devices.add(Devices.getInstance().get(i).deviceName);
		}
		// selectDevice keeps its default label when no devices exist; the add button then shows a
		// no-device toast instead of the picker.
		if (arry_devices.size()!=0){
			selectDevice = arry_devices.get(0);
		}

		arry_messions.add(getString(R.string.on));
		arry_messions.add(getString(R.string.off));
		Type leaveHome = new Type(1, getString(R.string.leave_home),
				R.mipmap.scene1);
		Type comeHome = new Type(2, getString(R.string.come_home),
				R.mipmap.scene2);
		Type goodNight = new Type(3, getString(R.string.good_night),
				R.mipmap.scene3);
		Type goodMorning = new Type(4, getString(R.string.good_morning),
				R.mipmap.scene4);
		Type noon = new Type(5, getString(R.string.noon),
				R.mipmap.scene5);
		types.add(comeHome);
		types.add(leaveHome);
		types.add(goodNight);
		types.add(goodMorning);
		types.add(noon);
		delete_btn.setVisibility(View.GONE);
		edit_layout.setVisibility(View.GONE);
		hideDeleteBtn = false;
	}
	/**
	 * Returns with no request and no message 0 when there is no network or no login.
	 */
	private void getAllDevices() {
		if (!NetUtil.isNetworkAvailable(getApplicationContext()))
			return;
		if (!Util.isLogin(getApplicationContext()))
			return;
		dialog.setMessage(getString(R.string.loading));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		HashMap<String, String> map = new HashMap<>();
		map.put("hid", (String) SPUtils.get(getApplicationContext(), "hid", ""));
		map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));
		new HttpUtil(getApplicationContext(),
				"http://server.example:8080/user/get/device/list.do", map, new CallbackListener() {

			@Override
			public void onSuccess(Object obj) {
				String str = obj.toString();
				Log.e("EditScene", "get devices result= " + str);
				try {
					JSONObject jo = new JSONObject(str);
					String resultCode = jo.getString("resultCode");
					if (resultCode.equals("1")) {
						JSONArray ja = jo.getJSONArray("data");
						Devices.getInstance().clear();
						if (ja.length() != 0) {
							for (int i = 0; i < ja.length(); i++) {
								JSONObject jo2 = ja.getJSONObject(i)
										.getJSONObject("deviceInfo");
								String versionInfo=jo2.getString("versionInfo");
								String deviceID = jo2.getString("deviceId");
								String deviceWifiSSID = jo2.getString("deviceWifiSSID");
								// optString and optInt fields fall back to "" or 0 when absent. A
								// missing getString or getInt field throws instead, which stops
								// the loop and leaves the devices parsed so far in the shared
								// list.
								String deviceAddress = jo2.optString("deviceAddress");
								int deviceType = jo2.getInt("deviceType");
								int pid = jo2.getInt("productId");
								String deviceBrand = jo2.getString("deviceModel");
								String deviceName = ja.getJSONObject(i).getString("remarks");
								int status = jo2.optInt("deviceStatus");
								int role = ja.getJSONObject(i).optInt("role");
								String userId = jo2.getString("userId");
								String mainDeviceId=jo2.optString("mainDeviceId");
								int classification=jo2.optInt("classification");
								String statusPackage = jo2.optString("statusPackage");
								Device deviceInfo = new Device();
								deviceInfo.deviceID = deviceID;
								deviceInfo.deviceWifiSSID=deviceWifiSSID;
								deviceInfo.deviceType=deviceType;
								deviceInfo.setMainDeviceId(mainDeviceId);
								deviceInfo.setDeviceAddress(deviceAddress);
								deviceInfo.deviceBrand=deviceBrand;
								deviceInfo.deviceName=deviceName;
								deviceInfo.status=status;
								deviceInfo.role=role;
								deviceInfo.pid = pid;
								deviceInfo.userId = userId;
								deviceInfo.classification=classification;
								deviceInfo.versionInfo = versionInfo;
								// Only products 2 and 3 have their statusPackage parsed, and only
								// when it is non-empty.
								if (statusPackage!=null && statusPackage.length()!=0 && (pid == 2 || pid == 3)) {
									JSONObject statusPackgeJo=new JSONObject(statusPackage);
									int S=statusPackgeJo.getInt("S");
									int V = statusPackgeJo.getInt("V");
									int I = statusPackgeJo.getInt("I");
									int P = statusPackgeJo.getInt("P");

									int KWh = statusPackgeJo.getInt("KWh");
									int runTime = statusPackgeJo.getInt("runTime");
									int taskCount = statusPackgeJo.getInt("taskCount");
									deviceInfo.s=S;
									// V, I, P and KWh arrive scaled by 1000 and are shown with two
									// decimals, e.g. V 220500 gives "220.50". runTime is in
									// seconds and is shown in hours with one decimal, e.g. 5400
									// gives "1.5".
									DecimalFormat decimalFormat = new DecimalFormat("####0.00");
									deviceInfo.V = decimalFormat.format((Math.round(V) / 1000.0));
									deviceInfo.I = decimalFormat.format((Math.round(I) / 1000.0));
									deviceInfo.P =decimalFormat.format( (Math.round(P) / 1000.0));
									deviceInfo.KWh =decimalFormat.format( Math.round(KWh) / 1000.0);
									double time = Math.round(runTime) / 3600.0;
									decimalFormat = new DecimalFormat("####0.0");
									deviceInfo.runTime= decimalFormat.format(time);
									deviceInfo.taskCount = "" + taskCount;
								}
								Devices.getInstance().add(deviceInfo);
							}
						}
						mHandler.sendEmptyMessage(0);
					} else onFailure(jo.optString("errorMsg"));
				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(e.toString());
				}

			}

			// Toasts the error and still sends message 0, so initData runs with whatever the
			// device list holds.
			@Override
			public void onFailure(String error) {
				ToastShow.Show(getApplicationContext(), getString(R.string.get_device_failed) + error);
				mHandler.sendEmptyMessage(0);
			}

			@Override
			public void tokeninValid() {
				mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
			}
		}).start();
	}
	/**
	 * On KitKat and later this makes the status bar translucent and sizes the placeholder view to
	 * the status bar height, so the content starts below it. Earlier versions hide the
	 * placeholder. The task picker calls this again when it closes.
	 */
	public void boolVersion(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			int h= Util.getStatusBarHeight(this);
			LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) statusBar.getLayoutParams(); //取控件textView当前的布局参数
			linearParams.height = h;// 控件的高强制设成h
			statusBar.setLayoutParams(linearParams); //使设置好的布局参数应用到控件
			statusBar.setVisibility(View.VISIBLE);
		}else {
			statusBar.setVisibility(View.GONE);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			//点击标题栏 右按钮
			case R.id.right:
				// Checks run in order: the name must be 2 to 32 chars, no scene may already have
				// that name, and there must be at least one task. Only then does the progress
				// dialog show and the scene upload start.
				name = name_ed.getText().toString();
				if (name.length() < 2 || name.length() > 32) {
					ToastShow.Show(getApplicationContext(),
							getString(R.string.scene_name_length));
				} else {
					if (Scenes.getInstance().checkExistByName(name)){
						ToastShow.Show(getApplicationContext(),
								getString(R.string.device_exists1));
						break;
					}
					if (tasks.size()==0){
						ToastShow.Show(getApplicationContext(),
								getString(R.string.scene_task_null));
						break;
					}
                    dialog.setMessage(getString(R.string.submitting));
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();

					upLoadScene(name);

				}
				break;
			case R.id.type_img:
				showTypeSelectionDialog();
				break;
			case R.id.back_layout:
				finish();
				break;
			case R.id.edit_layout:
				// Flips delete-button visibility for every row; the adapter reads hideDeleteBtn
				// when the rows are redrawn.
				hideDeleteBtn = !hideDeleteBtn;
				mAdapter.notifyDataSetChanged();
				break;
			case R.id.add_btn:
				if (arry_devices.size()!=0){
					showMessionDialog();
				}else{
					ToastShow.Show(getApplicationContext(), getString(R.string.no_device));
				}
				break;
		}
	}

	/**
	 * The local dialog hides the progress dialog field. Picking a grid cell sets the header icon
	 * and currentType from the Type at that position.
	 */
	private void showTypeSelectionDialog() {
		final Dialog dialog = new Dialog(EditSceneActivity.this,
				R.style.my_wifi_list_dialog);
		dialog.setContentView(R.layout.dialog_scene_type_list);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		type_gridview = (GridView) dialog.findViewById(R.id.type_gridview);
		typeAdapter=new TypeAdapter();
		type_gridview.setAdapter(typeAdapter);
		type_gridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				type_img.setImageResource(types.get(position).getImg_resource());
				currentType=types.get(position).getType();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Shows two wheels, one for devices and one for on/off, plus an ok button. The dialog stays
	 * open when the picked device already has a task.
	 */
	private void showMessionDialog() {
		final Dialog dialog = new Dialog(EditSceneActivity.this,
				R.style.popupDialog3);
		dialog.setContentView(R.layout.dialog_mession_list);
		back_l = (LinearLayout) dialog.findViewById(R.id.back_layout1);
		Button ok_btn=(Button) dialog.findViewById(R.id.ok_btn);
		ok_btn.setVisibility(View.VISIBLE);
		wvDevice = (WheelView) dialog.findViewById(R.id.wv_device);
		wvMession = (WheelView) dialog.findViewById(R.id.wv_mession);
		back_l.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ok_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The device wheel index doubles as an index into Devices.getInstance(), since
				// arry_devices was built from it in order; e.g. wheel item 2 takes the device id
				// of Devices entry 2.
				if (wvDevice.getCurrentItem()<arry_devices.size()){
					selectDevice = arry_devices.get(wvDevice.getCurrentItem());
					selectMession = arry_messions.get(wvMession.getCurrentItem());
					if (checkExist(Devices.getInstance().get(wvDevice.getCurrentItem()).deviceID)){
						ToastShow.Show(getApplicationContext(), getString(R.string.device_exists2));
					}else{
						Scene_Task task;
						// Both commands use cmd 100 and differ only in switch, 1 for on and 0 for
						// off. The picked label is stored as the task's command name.
						if (selectMession.equals(getString(R.string.on))){
							String cmd = "{\"cmd\":100,\"switch\":1}";
							task = new Scene_Task(Devices.getInstance().get(wvDevice.getCurrentItem()).deviceID, selectDevice, selectMession, cmd);
						}else{
							String cmd = "{\"cmd\":100,\"switch\":0}";
							task = new Scene_Task(Devices.getInstance().get(wvDevice.getCurrentItem()).deviceID, selectDevice, selectMession, cmd);
						}
						tasks.add(task);
						dialog.dismiss();
						mAdapter.notifyDataSetChanged();
					}

				}else{
					ToastShow.Show(getApplicationContext(), getString(R.string.no_device));
				}

			}
		});
		// Both wheels start at item 0, which is the first device and "on".
		mDeviceAdapter = new CalendarTextAdapter(getApplicationContext(),arry_devices,
				arry_devices.size(), maxTextSize, minTextSize);
		wvDevice.setVisibleItems(4);
		wvDevice.setViewAdapter(mDeviceAdapter);
		wvDevice.setCurrentItem(0);

		mMessionAdapter = new CalendarTextAdapter(getApplicationContext(),arry_messions,
				arry_messions.size(), maxTextSize, minTextSize);
		wvMession.setVisibleItems(4);
		wvMession.setViewAdapter(mMessionAdapter);
		wvMession.setCurrentItem(0);

		// Keeps selectDevice in step with the wheel and highlights the centred label as it
		// changes.
		wvDevice.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String currentText = (String) mDeviceAdapter
						.getItemText(wheel.getCurrentItem());
				selectDevice = currentText;
				setTextviewSize(currentText, mDeviceAdapter);
			}
		});

		wvDevice.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				String currentText = (String) mDeviceAdapter
						.getItemText(wheel.getCurrentItem());
				setTextviewSize(currentText, mDeviceAdapter);
			}
		});

		wvMession.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
			}
		});

		wvMession.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
			}
		});
        // Repeats boolVersion's sizing for the dialog's own status bar placeholder.
        TextView statusBar = (TextView) dialog.findViewById(R.id.status_bar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			int h= Util.getStatusBarHeight(this);
			LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) statusBar.getLayoutParams(); //取控件textView当前的布局参数
			linearParams.height = h;// 控件的高强制设成h
			statusBar.setLayoutParams(linearParams); //使设置好的布局参数应用到控件
			statusBar.setVisibility(View.VISIBLE);
		}else {
            statusBar.setVisibility(View.GONE);
        }
		dialog.show();
		// The listener is set after show; dismissing the dialog reapplies the activity's status
		// bar setup.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				boolVersion();
			}
		});
	}

	/**
	 * Scans the tasks linearly by device id; with no tasks it returns false.
	 */
	private boolean checkExist(String deviceId) {
		boolean exists = false;
		for (int i=0;i<tasks.size();i++){
			if (deviceId.equals(tasks.get(i).getDeviceId())){
				exists=true;
				break;
			}
		}
		return exists;
	}

	/**
	 * 设置字体大小
	 */
	public void setTextviewSize(String curriteItemText,
			CalendarTextAdapter adapter) {
		// Highlights by text, so every cached label equal to the current item gets the large white
		// style and the rest get the faded one. Both sizes are 22 here, so only the colour
		// changes.
		ArrayList<View> arrayList = adapter.getTestViews();
		int size = arrayList.size();
		String currentText;
		for (int i = 0; i < size; i++) {
			TextView textvew = (TextView) arrayList.get(i);
			currentText = textvew.getText().toString();
			if (curriteItemText.equals(currentText)) {
				textvew.setTextSize(maxTextSize);
				textvew.setTextColor(Color.parseColor("#ffffff"));
			} else {
				textvew.setTextSize(minTextSize);
				textvew.setTextColor(Color.parseColor("#4dffffff"));
			}
		}
	}

	class HoldView {
		private TextView name_tv, type_tv;
		private LinearLayout delete_layout;
		private Button mDeleteB;
	}

	/**
	 * Rows show the device name and the command name. holdView is reassigned on each getView,
	 * either from a new holder or from the recycled view's tag.
	 */
	class TaskAdapter extends BaseAdapter {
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
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			View view = convertView;
			if (null == view) {
				view = LayoutInflater.from(EditSceneActivity.this).inflate(
						R.layout.item_task, null);
				holdView = new HoldView();
				holdView.name_tv = (TextView) view.findViewById(R.id.name_tv);
				holdView.mDeleteB = (Button) view.findViewById(R.id.delete_btn);
				holdView.type_tv = (TextView) view.findViewById(R.id.type_tv);
				holdView.delete_layout = (LinearLayout) view
						.findViewById(R.id.delete_layout);
				view.setTag(holdView);
			} else {
				holdView = (HoldView) view.getTag();
			}
			Scene_Task sceneTask = tasks.get(position);
			holdView.name_tv.setText(sceneTask.getDeviceName());
			holdView.type_tv.setText(sceneTask.getCmdName());
			if (hideDeleteBtn) {
				holdView.delete_layout.setBackgroundColor(Color
						.parseColor("#00000000"));
				holdView.mDeleteB.setVisibility(View.GONE);
			}else{
				holdView.delete_layout
						.setBackgroundDrawable(getDrawable(R.drawable.delete_bg1));
				holdView.mDeleteB.setVisibility(View.VISIBLE);
			}
			// A new listener is set on each bind, so a recycled row removes the task at the
			// position it now shows.
			holdView.mDeleteB.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					tasks.remove(position);
					notifyDataSetChanged();
				}
			});
			return view;
		}

	}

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
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			View view = convertView;
			if (null == view) {
				view = LayoutInflater.from(EditSceneActivity.this).inflate(
						R.layout.item_type, null);
				// The position is stored under the item_scene key and refreshed on every bind,
				// including for recycled views.
				view.setTag(R.layout.item_scene, Integer.valueOf(position));
			}
			view.setTag(R.layout.item_scene, Integer.valueOf(position));
			Type type = types.get(position);
			ImageView type_img = (ImageView) view
					.findViewById(R.id.type_img);
			type_img.setImageResource(type.getImg_resource());
			return view;
		}
	}

	/**
	 * Wheel adapter over a string list; getItemText returns null for an index past the end.
	 */
	private class CalendarTextAdapter extends AbstractWheelTextAdapter {
		ArrayList<String> list;

		protected CalendarTextAdapter(Context context,
									  ArrayList<String> list, int currentItem, int maxsize, int minsize) {
			super(context, R.layout.item_task_time, 0, currentItem,
					maxsize, minsize);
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
			return index < list.size() ? "" + list.get(index) : null;
		}
	}
	/**
	 * The home id is sent under "id" and the type number as "sceneIcon". On resultCode "1" the
	 * returned data is kept as sceneId. Every other outcome becomes ADD_SCENE_FAILED with a
	 * message, or TOKEN_INVALID.
	 */
	private void upLoadScene(String name) {
		HashMap<String, String> map = new HashMap<>();
		map.put("id", (String) SPUtils.get(getApplicationContext(), "hid", ""));
		map.put("sceneName", name);
		map.put("sceneIcon", ""+currentType);
		map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));
		new HttpUtil(getApplicationContext(),
				"http://server.example:8080/user/add/scene.do", map, new CallbackListener() {

			@Override
			public void onSuccess(Object obj) {
				String str = obj.toString();
				try {
					JSONObject jo = new JSONObject(str);
					String resultCode = jo.getString("resultCode");
					if (resultCode.equals("1")) {
						sceneId=jo.getString("data");
						mHandler.sendEmptyMessage(MsgCode.ADD_SCENE_SUCCESS);
					} else {
						String errorMsg = jo.optString("errorMsg");
						mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_SCENE_FAILED, errorMsg));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_SCENE_FAILED,e.toString()));
				}

			}

			@Override
			public void onFailure(String error) {
				mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_SCENE_FAILED,error));
			}

			@Override
			public void tokeninValid() {
				mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
			}
		}).start();
	}
	/**
	 * Posts one task and, on success, records the returned task id and calls itself for the next
	 * index, so tasks upload strictly one after another. For example, three tasks go 0, 1, 2, and
	 * only the reply for 2 sends ADD_TASK_SUCCESS. The first failure ends the chain with
	 * ADD_TASK_FAILED, and no later task is posted. It needs a non-empty task list, which the
	 * submit checks ensure.
	 */
	private void uploadTask(final int position) {
		HashMap<String, String> map = new HashMap<>();
		// delayed, handlType and sceneTaskId are sent as fixed values for every task.
		map.put("cmdName", tasks.get(position).getCmdName());
		map.put("delayed", "1");
		map.put("handlType", "1");
		map.put("sceneId", tasks.get(position).getSceneId());
		map.put("sceneTaskId", "0");
		map.put("taksCmd", tasks.get(position).getSceneCmd());
		map.put("deviceId", tasks.get(position).getDeviceId());
		map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));
		new HttpUtil(getApplicationContext(),
				"http://server.example:8080/user/handel/scene/task.do", map, new CallbackListener() {

			@Override
			public void onSuccess(Object obj) {
				String str = obj.toString();
				Log.i("EditScene", "upload scene task success = " + str);
				try {
					JSONObject jo = new JSONObject(str);
					String resultCode = jo.getString("resultCode");
					if (resultCode.equals("1")) {
						String sceneTaskId = jo.getString("data");
						tasks.get(position).setStId(sceneTaskId);
						// Compares against the current list size, so the chain ends after the task
						// at the last index.
						if (position != tasks.size() - 1) {
							uploadTask(position + 1);
						} else {
							mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_TASK_SUCCESS,"" + sceneTaskId));
						}
					} else {
						String errorMsg = jo.optString("errorMsg");
						mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_TASK_FAILED,errorMsg));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_TASK_FAILED, e.toString()));
				}

			}

			@Override
			public void onFailure(String error) {
				mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_TASK_FAILED,error));
			}

			@Override
			public void tokeninValid() {
				mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
			}
		}).start();
	}
}

/*
 * Shows the home's rooms as an expandable list, with each room as a group and its devices as
 * children, and lets the user switch devices on or off. initGroup posts the home id and the stored
 * token to a room endpoint, rebuilds the shared Rooms singleton from the reply, and reports the
 * result to mHandler as MsgCode messages. The handler stops the pull-to-refresh spinner, tells
 * NewMainActivity once that the group load has finished, and redraws the list. GroupAdapter keeps
 * no data of its own: every call indexes Rooms by position and reads live device state from
 * Devices and SocketManager, so both must be current before any notify call. The static
 * groupFragment1 field lets other classes reach the live instance and call its public refresh
 * methods.
 */
package com.dradafen.usmart.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.activity.DeviceRemoteActivity;
import com.dradafen.usmart.activity.EditGroupActivity1;
import com.dradafen.usmart.activity.LedStripLightRemoteActivity;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.bean.Device;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.EventManager;
import com.dradafen.usmart.bean.Homes;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.bean.Room;
import com.dradafen.usmart.bean.Rooms;
import com.dradafen.usmart.listener.CallbackListener;
import com.dradafen.usmart.util.DeviceManager;
import com.dradafen.usmart.util.HttpUtil;
import com.dradafen.usmart.util.NetUtil;
import com.dradafen.usmart.util.SPUtils;
import com.dradafen.usmart.util.SocketManager;
import com.dradafen.usmart.util.ToastShow;
import com.dradafen.usmart.view.CircularProgressView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupFragment1 extends Fragment {
	private ExpandableListView mListView;
	private GroupAdapter mGroupAdapter;
	private LinearLayoutManager linearLayoutManager;
	/**
	 * Set in onCreateView to the fragment whose view was created last. It is cleared in onDestroy
	 * only while it still points at that same instance.
	 */
	public static GroupFragment1 groupFragment1;
	private SwipeRefreshLayout swiperefreshlayout;
	/**
	 * Created in initView and made non-cancelable; notifyDatasetChanged dismisses it whenever it
	 * is showing.
	 */
	private ProgressDialog progressDialog;

	public GroupFragment1() {
		
		// Required empty public constructor
	}

	/**
	 * Both parameters are ignored and the arguments bundle stays empty.
	 */
	public static GroupFragment1 newInstance(String param1, String param2) {
		GroupFragment1 fragment = new GroupFragment1();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_group, container, false);
		groupFragment1 = this;
		initView(v);
		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		// The spinner is turned on through postDelayed, so the change runs from the view's message
		// queue 100 ms after resume rather than inside it.
		if(NewMainActivity.newMainActivity.needtoProgressGroup){
			swiperefreshlayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					swiperefreshlayout.setRefreshing(true);
				}
			}, 100);
		}
		// Redraws from the Rooms and Devices singletons so the rows show the state they hold at
		// resume.
		mGroupAdapter.notifyDataSetChanged();
	}
	/**
	 * Does the same work as notifyDataSetChanged below, except that it first dismisses the
	 * progress dialog if it is showing.
	 */
	public void notifyDatasetChanged(){
		if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		mListView.requestLayout();
		mGroupAdapter.notifyDataSetChanged();
	}
	/**
	 * Stops the spinner directly, then queues UPDATE_LIST so the list redraw runs through the
	 * handler.
	 */
	public void setProgressbarDismiss() {
		if (swiperefreshlayout!=null) {
			if(swiperefreshlayout.isRefreshing()){
				swiperefreshlayout.setRefreshing(false);
			}
		}
		mHandler.sendEmptyMessage(MsgCode.UPDATE_LIST);
	}

	public void setProgressbarShow() {
		if (swiperefreshlayout!=null) {
			swiperefreshlayout.setRefreshing(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	/**
	 * Only delegates; the request itself is started by HttpUtil.start inside initGroup.
	 */
	public void initGroupInBackground() {
		initGroup();
	}

	/**
	 * Created without an explicit Looper, so it binds to the thread that constructs the fragment,
	 * and all view updates from HTTP results go through it.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MsgCode.GET_GROUP_SUCCESS:
					// The spinner is cleared after a 100 ms delay, and only if it is running.
					if(swiperefreshlayout.isRefreshing()){
						swiperefreshlayout.postDelayed(new Runnable() {
							@Override
							public void run() {
								swiperefreshlayout.setRefreshing(false);
							}
						},100);
					}
					// getGroupfinish works as a one-time latch: the first success or failure sets
					// it and calls updateFinish, and later results skip that call.
					if(!NewMainActivity.newMainActivity.getGroupfinish){
						NewMainActivity.newMainActivity.getGroupfinish=true;
						NewMainActivity.newMainActivity.updateFinish();
					}
					notifyDatasetChanged();
					break;
				case MsgCode.GET_GROUP_FAILED:
					// A failure with empty text shows no toast. For example, when the server omits
					// errorMsg, optString yields an empty string and only the spinner and the
					// latch are handled.
					if(msg.obj.toString().length()!=0)
						ToastShow.Show(getActivity(),msg.obj.toString());
					if (swiperefreshlayout.isRefreshing()) {
						swiperefreshlayout.postDelayed(new Runnable() {
							@Override
							public void run() {
								swiperefreshlayout.setRefreshing(false);
							}
						},100);
					}
					if(!NewMainActivity.newMainActivity.getGroupfinish) {
						NewMainActivity.newMainActivity.getGroupfinish = true;
						NewMainActivity.newMainActivity.updateFinish();
					}
					break;
				case MsgCode.UPDATE_LIST:
					notifyDatasetChanged();
					break;
				case MsgCode.TOKEN_INVALID://token rejected: the main screen signs out
					swiperefreshlayout.setRefreshing(false);
					EventManager.getInsance().sendMessage(MsgCode.TOKEN_INVALID);
					break;
			}
		}
	};


	public void initGroup() {
		// When the device is offline, a failure carrying the no-network text is posted and no
		// request is made.
		if (!NetUtil.isNetworkAvailable(getActivity())) {
			mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_GROUP_FAILED, getString(R.string.nonetwork)));
			return;
		}
		HashMap<String, String> map = new HashMap<>();
		map.put("hid", Homes.getInstance().getHid());
		String token = (String) SPUtils.get(getActivity(), "token", "");
		map.put("token", token);
		new HttpUtil(getActivity(), "http://api.example:8080/user/get/room.do", map, new CallbackListener() {
			@Override
			public void onSuccess(Object obj) {
				String str = obj.toString();

				// Rooms is cleared before parsing starts. A non-"1" resultCode therefore leaves it
				// empty, and a JSONException partway through leaves only the rooms parsed so far.
				Rooms.getInstance().clear();
				try {
					JSONObject jsonObject = new JSONObject(str);
					String resultCode = jsonObject.getString("resultCode");
					// resultCode is compared as the string "1", not as a number.
					if (resultCode.equals("1")) {
						JSONArray data = jsonObject.getJSONArray("data");
						// With an empty data array no room is added, and only the success message
						// on the line after the loop is sent.
						if (data.length() != 0) {
							for (int i = 0; i < data.length(); i++) {
								JSONObject jo = data.getJSONObject(i);
								String roomId = jo.getString("roomId");
								String roomName = jo.optString("roomName");
								List<Device> deviceses = new ArrayList<>();
								// A missing deviceses key makes getJSONArray throw, so the catch
								// posts GET_GROUP_FAILED with the exception text.
								JSONArray ja = jo.getJSONArray("deviceses");
								for (int j = 0; j < ja.length(); j++) {
									int deviceType = ja.getJSONObject(j).getInt("deviceType");
									String deviceId = ja.getJSONObject(j).getString("deviceId");
									String deviceMac = ja.getJSONObject(j).getString("deviceMac");
									int status = ja.getJSONObject(j).getInt("nurdStatus");
									String deviceName = ja.getJSONObject(j).getString("remarks");
									// optInt gives 0 when pid is absent, and pid 0 matches no case
									// in the click or render switches, so such a row neither opens
									// a screen nor gets its icons set.
									int pid=ja.getJSONObject(j).optInt("pid");

									Device device = new Device();
									device.deviceType = deviceType;
									device.deviceID = deviceId;
									device.setDeviceAddress(deviceMac);
									device.status = status;
									device.deviceName = deviceName;
									device.pid=pid;

									// Devices that Devices does not already know are dropped from
									// the room. The kept Device object only carries the id:
									// rendering and clicks look up the Devices entry by that id
									// instead.
									if (Devices.getInstance().getById(deviceId) != null) {
										deviceses.add(device);
									}
								}
								Room room = new Room(roomId, roomName, deviceses);
								// DeviceManager receives the same filtered list, keyed by roomId.
								DeviceManager.getInstance().setGroupChildDevices(roomId, deviceses);
								Rooms.getInstance().add(room);
								// With one or more rooms, a success message is queued here on the
								// last room and again after the loop. The getGroupfinish latch
								// keeps updateFinish to a single call.
								if (i == data.length() - 1) {
									mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_GROUP_SUCCESS, "", 0, 0));
								}
							}
						}
						mHandler.sendEmptyMessage(MsgCode.GET_GROUP_SUCCESS);
					}else {
						// 错误，如果有信息给出提示信息
						String errorMsg = jsonObject.optString("errorMsg");
						mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_GROUP_FAILED, errorMsg));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_GROUP_FAILED, e.toString()));
				}

			}

			@Override
			public void onFailure(String message) {
				// getString needs the fragment to be attached. When it is attached the localized
				// no-network text is used; when it is not, the raw failure message is passed on.
				if(isAdded()){
					mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_GROUP_FAILED,getString(R.string.nonetwork)));
				}else{
					mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_GROUP_FAILED,message));
				}
			}

			@Override
			public void tokeninValid() {
				//由于token失效
				mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
			}
		}).start();
	}

	private void initView(View v) {

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		mListView = (ExpandableListView) v.findViewById(R.id.group_listview);
		// Removing the default indicator leaves the expand icon drawn by getGroupView as the only
		// one.
		mListView.setGroupIndicator(null);
		mGroupAdapter = new GroupAdapter();
		swiperefreshlayout=(SwipeRefreshLayout)v.findViewById(R.id.group_layout);
		mListView.setAdapter(mGroupAdapter);
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				// Resolves the row's id against Devices. A missing device or a closed socket shows
				// a toast. Otherwise pid 2 and 3 open DeviceRemoteActivity, pid 4 opens
				// LedStripLightRemoteActivity, and any other pid does nothing.
				Device device = Devices.getInstance().getById(Rooms.getInstance().get(groupPosition).devices.get(childPosition).deviceID);
				if (device == null) {
					ToastShow.Show(getActivity(), getString(R.string.device_no_exists));
				} else if (!SocketManager.getInstance().checkConnect(device.deviceID)) {
					ToastShow.Show(getActivity(), getString(R.string.device_offline));
				} else {
					switch (device.pid){
						case 2:
							Intent intent = new Intent(getActivity(), DeviceRemoteActivity.class);

							intent.putExtra("address", device.deviceAddress);
							intent.putExtra("id", device.deviceID);
							startActivity(intent);

							break;
						case 3:
							Intent intent1 = new Intent(getActivity(), DeviceRemoteActivity.class);
							intent1.putExtra("address", device.deviceAddress);
							intent1.putExtra("id", device.deviceID);
							startActivity(intent1);
							break;
						case 4:
							Intent intent2 = new Intent(getActivity(), LedStripLightRemoteActivity.class);
							intent2.putExtra("address", device.deviceAddress);
							intent2.putExtra("id", device.deviceID);
							startActivity(intent2);
							break;

					}
				}
				// Returning false reports the child click as not consumed.
				return false;
			}
		});

		swiperefreshlayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
		swiperefreshlayout.setColorSchemeResources(R.color.colorAccent);
		// The spinner's end offset is 24 dp converted to pixels; at a density of 2.0 that is 48
		// px.
		swiperefreshlayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
		linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		// Pull-to-refresh reruns the whole room load.
		swiperefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				initGroup();
			}
		});
	}
	/**
	 * Group positions index Rooms directly and child positions index that room's device list, so
	 * any structural change to Rooms must be followed by a notify call.
	 */
	class GroupAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int parentPos, int childPos) {
			return Rooms.getInstance().get(parentPos).getDevices().get(childPos);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are constant 0, and hasStableIds returns false.
			return 0;
		}

		@Override
		public View getChildView(final int parentPos, final int childPos, boolean b, View view, ViewGroup viewGroup) {
			ChildHoldView childHoldView;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.item_u_device1, null);
				childHoldView = new ChildHoldView();
				childHoldView.deviceTv = (TextView) view.findViewById(R.id.name);
				childHoldView.power_btn = (RelativeLayout) view.findViewById(R.id.toggle_btn1);
				childHoldView.type_img = (ImageView) view.findViewById(R.id.type_img);
				childHoldView.layout1 = (RelativeLayout) view.findViewById(R.id.layout1);
				childHoldView.status_tv = (TextView) view.findViewById(R.id.status);
				childHoldView.progressView = (CircularProgressView) view.findViewById(R.id.progressBar);

				// The position tags are written only when a row is first inflated, so a recycled
				// row keeps its first positions. The holder itself is stored as the plain tag.
				view.setTag(R.layout.item_room_u, parentPos);
				view.setTag(R.layout.item_u_device1, childPos);
				view.setTag(childHoldView);
			} else {
				childHoldView = (ChildHoldView) view.getTag();
			}

			// The row is bound to the live Devices entry, not to the copy in Rooms.
			final Device d = Devices.getInstance().getById(Rooms.getInstance().get(parentPos).devices.get(childPos).deviceID);
			if (d != null) {
				try{
						childHoldView.deviceTv.setText(d.deviceName);
						// Only pid 2 and 4 set the icon and the button. For them, a connected
						// device gets a clickable button and s == 1 picks the "on" images. For any
						// other pid the recycled row keeps whatever images it had.
						switch (d.pid){
							case 2:
								if (SocketManager.getInstance().checkConnect(d.deviceID)) {
									childHoldView.power_btn.setClickable(true);
									if ((Devices.getInstance().getById(d.deviceID)).s == 1) {
										childHoldView.power_btn.setBackgroundResource(R.mipmap.u14_3);
										childHoldView.type_img.setImageResource(R.mipmap.chazuo02);
									} else {
										childHoldView.power_btn.setBackgroundResource(R.mipmap.u14_03);
										childHoldView.type_img.setImageResource(R.mipmap.chazuo01);
									}
								}else{
									childHoldView.type_img.setImageResource(R.mipmap.chazuo03);
									childHoldView.power_btn.setClickable(false);
									childHoldView.power_btn.setBackgroundResource(R.mipmap.u14_03);
									childHoldView.progressView.setVisibility(View.GONE);
								}
								break;
							case 4:
								if (SocketManager.getInstance().checkConnect(d.deviceID)) {
									childHoldView.power_btn.setClickable(true);
									if ((Devices.getInstance().getById(d.deviceID)).s == 1) {
										childHoldView.power_btn.setBackgroundResource(R.mipmap.u14_3);
										childHoldView.type_img.setImageResource(R.mipmap.light_on);
									} else {
										childHoldView.power_btn.setBackgroundResource(R.mipmap.u14_03);
										childHoldView.type_img.setImageResource(R.mipmap.light_normal);
									}
								}else{
									childHoldView.power_btn.setClickable(false);
									childHoldView.type_img.setImageResource(R.mipmap.light_close);
									childHoldView.power_btn.setBackgroundResource(R.mipmap.u14_03);
									childHoldView.progressView.setVisibility(View.GONE);
								}
								break;
						}

						// The spinner follows isSending, which onOrOff sets. Visibility is
						// compared before being set, so an unchanged row does no view work.
						if (d.isSending) {
							if (childHoldView.progressView.getVisibility() != View.VISIBLE) {
								childHoldView.progressView.setVisibility(View.VISIBLE);
							}
						} else {
							if (childHoldView.progressView.getVisibility() != View.GONE) {
								childHoldView.progressView.setVisibility(View.GONE);
							}
						}


					// 0: local, 1: remote, 2: offline
					switch (SocketManager.getInstance().checkConnectStatus(d.deviceID)) {
						case 0:
							childHoldView.status_tv.setText(getString(R.string.local));
							childHoldView.status_tv.setTextColor(Color.parseColor("#425b93"));
							break;
						case 1:
							childHoldView.status_tv.setText(getString(R.string.remote));
							childHoldView.status_tv.setTextColor(Color.parseColor("#425b93"));
							break;
						// An offline status resets the button image and hides the spinner,
						// overriding what the pid and isSending steps set above.
						case 2:
							childHoldView.status_tv.setText(getString(R.string.offline));
							childHoldView.power_btn.setBackgroundResource(R.mipmap.u14_03);
							childHoldView.status_tv.setTextColor(Color.WHITE);
							childHoldView.progressView.setVisibility(View.GONE);
							break;
					}

				childHoldView.layout1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					});
				// The listener captures d as it was at bind time. An offline device gets a toast,
				// a tap during a pending command does nothing, and otherwise the current s decides
				// on or off.
				childHoldView.power_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!SocketManager.getInstance().checkConnect(d.deviceID)) {
								ToastShow.Show(getActivity(), getString(R.string.device_offline));
							} else if (d.isSending) {
								// a command is still in progress, ignore the tap
							} else {
								onOrOff(parentPos, childPos, d.s);
							}
						}
					});
				}catch (Exception e){

				}

			}
			return view;
		}
		class ChildHoldView {
			private TextView deviceTv;
			private RelativeLayout layout1;
			CircularProgressView progressView;
			private TextView status_tv;
			private RelativeLayout power_btn;
			private ImageView type_img;
		}
		@Override
		public int getChildrenCount(int parentPos) {
			// The count comes straight from the room's device list in Rooms.
			return Rooms.getInstance().get(parentPos).getDevices().size();
		}

		@Override
		public Object getGroup(int parentPos) {
			return Rooms.getInstance().get(parentPos);
		}

		@Override
		public int getGroupCount() {
			// The number of groups is the current size of Rooms.
			return Rooms.getInstance().size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(final int parentPos, boolean isExpanded, View view, ViewGroup viewGroup) {
			GroupHoldView groupHoldView;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.item_room_u, null);
				groupHoldView = new GroupHoldView();
				groupHoldView.name = (TextView) view.findViewById(R.id.group_tv);
				groupHoldView.biao = (ImageView) view.findViewById(R.id.biao);
				groupHoldView.percent = (TextView) view.findViewById(R.id.percent);
				groupHoldView.edit_layout = (LinearLayout) view.findViewById(R.id.edit_layout);
				view.setTag(R.layout.item_room_u, parentPos);
				view.setTag(R.layout.item_u_device1, -1);
				view.setTag(groupHoldView);
			} else {
				groupHoldView = (GroupHoldView) view.getTag();
			}
			// Positions past the end of Rooms, for example after the list has shrunk, return the
			// view without rebinding it.
			if (parentPos < Rooms.getInstance().size()) {
				Room room = Rooms.getInstance().get(parentPos);
				groupHoldView.name.setText(room.getRoomName());
				if (isExpanded) {
					groupHoldView.biao.setImageResource(R.mipmap.u21_1);
				} else {
					groupHoldView.biao.setImageResource(R.mipmap.u21_2);
				}
				// The room computes this status text itself from its devices.
				groupHoldView.percent.setText(room.checkStatus());
				groupHoldView.edit_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// position is the group index into Rooms; the editor is opened with jump
						// set to 1.
						Intent intent = new Intent(getActivity(), EditGroupActivity1.class);
						intent.putExtra("jump",1);
						intent.putExtra("position", parentPos);
						startActivity(intent);
					}
				});
			}
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
		class GroupHoldView {
			private TextView name;
			private ImageView biao;
			private TextView percent;
			private LinearLayout edit_layout;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Same redraw as notifyDatasetChanged, but the progress dialog is left alone.
	 */
	public void notifyDataSetChanged() {
		mListView.requestLayout();
		mGroupAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs the success path: it stops the spinner, may fire the one-time updateFinish, and redraws
	 * the list.
	 */
	public void updateData() {
		mHandler.sendEmptyMessage(MsgCode.GET_GROUP_SUCCESS);
	}
	/**
	 * Does nothing when sMap has no socket for the device, so isSending stays false in that case.
	 * Otherwise it marks the device as sending and redraws to show the spinner before sending. s
	 * == 0 calls open and any other value calls close.
	 */
	private void onOrOff(int groupposition,int childposition,int s){
		if (SocketManager.getInstance().sMap.get(Rooms.getInstance().get(groupposition).getDevices().get(childposition).deviceID) != null) {
			Devices.getInstance().setSending(Rooms.getInstance().get(groupposition).getDevices().get(childposition).deviceID, true);
			mGroupAdapter.notifyDataSetChanged();
			if (s == 0) {
				SocketManager.getInstance().sMap.get(Rooms.getInstance().get(groupposition).getDevices().get(childposition).deviceID).open();
			} else {
				SocketManager.getInstance().sMap.get(Rooms.getInstance().get(groupposition).getDevices().get(childposition).deviceID).close();
			}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The identity check keeps a newer instance's reference intact. Removing all callbacks and
		// messages stops queued handler work from touching views after destroy.
		if (groupFragment1 == this) groupFragment1 = null;
		mHandler.removeCallbacksAndMessages(null);
	}
}

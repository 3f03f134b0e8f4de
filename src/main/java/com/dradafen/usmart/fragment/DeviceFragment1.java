/*
 * Shows the home's devices in a pull-to-refresh RecyclerView backed by the shared Devices
 * singleton, and lets the user switch, rename, upgrade and delete each one. getAllDevice,
 * updateName, deleteDevice and getVersion send HTTP requests through HttpUtil and turn the
 * responses into MsgCode messages on mHandler, whose handleMessage does the dialog, toast and list
 * updates. Devices is changed before the matching success message is posted, so the adapter
 * rebinds from data that is already updated. Per-device socket entries in SocketManager.sMap,
 * keyed by deviceID, decide whether a row is reachable and carry the on/off and firmware commands.
 * NewMainActivity's static instance and the static GroupFragment1 and SceneFragment1 references
 * are used to report load completion and to reload scenes and groups after edits and deletions.
 */
package com.dradafen.usmart.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.activity.DeviceRemoteActivity;
import com.dradafen.usmart.activity.LedStripLightRemoteActivity;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.bean.Device;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.EventManager;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.listener.CallbackListener;
import com.dradafen.usmart.util.ConvertUtil;
import com.dradafen.usmart.util.HttpUtil;
import com.dradafen.usmart.util.NetUtil;
import com.dradafen.usmart.util.SPUtils;
import com.dradafen.usmart.util.SocketManager;
import com.dradafen.usmart.util.ToastShow;
import com.dradafen.usmart.util.Util;
import com.dradafen.usmart.view.CircularProgressView;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public methods setProgressbarShow, setProgressbarDismiss, notifyDatasetChanged and
 * getAllDevice can be called from outside through the static deviceFragment1 reference once the
 * view has been created.
 */
public class DeviceFragment1 extends Fragment {

    /**
     * Set in initView and cleared in onDestroy only while it still points at this instance, so
     * destroying an older fragment never wipes the reference to a newer one.
     */
    public static DeviceFragment1 deviceFragment1;
    private SwipeRefreshLayout swiperefreshlayout;
    private DeviceAdapter mAdapter;
    private RecyclerView devices_recyclerview;
    private LinearLayoutManager linearLayoutManager;
    /**
     * One dialog is reused for renaming, version lookup and upgrade progress, and deleteDevice
     * swaps in a new one; every handler case dismisses whichever instance the field holds when the
     * message runs.
     */
    private ProgressDialog progressDialog;
    private boolean receiving = false;
    private long sendTime;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView must run before initEvent, because initEvent configures swiperefreshlayout and
        // devices_recyclerview, which initView looks up; in the other order those fields would
        // still be null.
        View v = inflater.inflate(R.layout.fragment_device1, container, false);
        initView(v);
        initEvent();
        return v;
    }

    private void initEvent() {
        swiperefreshlayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swiperefreshlayout.setColorSchemeResources(R.color.colorAccent);
        // The end offset is 24dp converted to pixels for this screen; at a display density of 3 it
        // becomes 72 pixels.
        swiperefreshlayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));

        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        //刷新监听
        swiperefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // A user pull calls getAllDevice; the indicator is cleared later by the
            // GET_DEVICE_SUCCESS or GET_DEVICE_FAILED handler cases, not here.
            @Override
            public void onRefresh() {
                //刷新数据
                getAllDevice();
            }
        });

        //拦截上拉加载更多
        devices_recyclerview.setOnTouchListener(new View.OnTouchListener() {
            // Returning true while a refresh is running consumes the event, so the RecyclerView's
            // own touch handling, including scrolling, does not run until the indicator stops;
            // false hands the event back to the list.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //刷新时，不允许上拉加载更多
                return swiperefreshlayout.isRefreshing();
            }

        });

        devices_recyclerview.setOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean isSlidingToLast = false;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // 当不滚动时
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //获取最后一个完全显示的ItemPosition
                    int lastVisibleItem = manager.findLastCompletelyVisibleItemPosition();
                    int totalItemCount = manager.getItemCount();
                    //判断是否滚动到底部，并且是向右滚动
                    if (lastVisibleItem == (totalItemCount - 1) && isSlidingToLast) {
                    }
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dx > 0) {
                    //大于0表示，正在向右滚动
                    isSlidingToLast = true;
                } else {
                    //小于等于0 表示停止或向左滚动
                    isSlidingToLast = false;
                }
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        // Reads the activity's static instance directly, so it must already be set when this
        // fragment resumes. Calling setRefreshing(true) from code only shows the spinner and does
        // not fire onRefresh; the 100 ms post delays it until the view has been laid out.
        if (NewMainActivity.newMainActivity.needtoProgressDevice) {
            //显示刷新
            swiperefreshlayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swiperefreshlayout.setRefreshing(true);
                }
            }, 100);
        }
        // Rebinds every row on each resume, so connection or state changes made while the fragment
        // was paused appear without a new request.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //隐藏刷新栏
    public void setProgressbarDismiss() {
        // The null check covers calls made before onCreateView. The spinner is hidden after 200
        // ms, and message 8888 then rebinds the list on the handler's thread.
        if (swiperefreshlayout != null)
            swiperefreshlayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swiperefreshlayout.setRefreshing(false);

                }
            }, 200);
        //刷新数据
        mHandler.sendEmptyMessage(8888);

    }

    //显示刷新
    public void setProgressbarShow() {
        // Unlike onResume, the indicator is shown at once, with no delayed post.
        if (swiperefreshlayout != null)
            swiperefreshlayout.setRefreshing(true);

    }

    /**
     * Filled by checkupdateDevice with the socket entry's reported version, or with a placeholder
     * string when the device has no socket entry.
     */
    private String harddeviceversion;
    /**
     * Set by DELETE_DEVICE_SUCCESS and consumed by the next GET_DEVICE_SUCCESS, which then reloads
     * the group and scene fragments once and clears it.
     */
    private boolean needToRefreshOther = false;

    /**
     * A Handler made without a Looper binds to the thread that creates the fragment, so the HTTP
     * callbacks post results here instead of touching views themselves. CHECK_TIMEOUT and
     * UPGRADE_DEVICE_PROGRESS are never posted in this class; they come from holders of mHandler,
     * which GET_DEVICE_SUCCESS passes to socket entries through setHandler.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The toast appears even when no dialog was showing, so a timeout is always
                // reported.
                case MsgCode.CHECK_TIMEOUT://发送指令超时
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ToastShow.Show(getActivity(), getString(R.string.send_failed));
                    break;
                // Posted by setProgressbarDismiss to rebind the rows after the refresh indicator
                // has been scheduled to hide.
                case 8888:
                    mAdapter.notifyDataSetChanged();
                    break;
                // Nothing in the fragment changes here; the code is only relayed through
                // EventManager.
                case MsgCode.TOKEN_INVALID://token rejected: the main screen signs out
                    EventManager.getInsance().sendMessage(MsgCode.TOKEN_INVALID);
                    break;
                // Ignored unless the dialog is showing. obj is unboxed as an int, so it must hold
                // an Integer. For example, obj 0, arg1 0, arg2 40 moves the bar to 40; arg2 100
                // closes the dialog with a success toast; any non-zero obj or arg1 closes it with
                // a failure toast.
                case MsgCode.UPGRADE_DEVICE_PROGRESS:
                    if (progressDialog.isShowing()) {
                        if ((int) msg.obj == 0 && msg.arg1 == 0) {
                            progressDialog.setProgress(msg.arg2);
                            if (msg.arg2 == 100) {
                                progressDialog.dismiss();
                                ToastShow.Show(getActivity(), getString(R.string.upgrade_success));
                            }
                        } else {
                            progressDialog.dismiss();
                            ToastShow.Show(getActivity(), getString(R.string.upgrade_failed));
                        }
                    }
                    break;
                case MsgCode.GET_DEVICE_VERSION_FAILED://获取指定器件最新版本失败
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // obj carries the reason chosen in getVersion, such as the server's errorMsg,
                    // the JSON exception text or a localized string, and it is appended to the
                    // prefix.
                    ToastShow.Show(getActivity(), getString(R.string.get_device_version_failed) + msg.obj);
                    break;
                // The lookup dialog is always closed first. For NEED_TO_UPGRADE it is reopened as
                // a non-cancelable upgrade dialog that stays up until UPGRADE_DEVICE_PROGRESS
                // closes it; any other arg1 besides the two checked shows nothing more.
                case MsgCode.GET_DEVICE_VERSION_SUCCESS://新版本获取成功
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (msg.arg1 == MsgCode.NEED_TO_UPGRADE) {
                        //需要更新
                        progressDialog.setMessage(getString(R.string.upgrading));
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } else if (msg.arg1 == MsgCode.NEED_NOT_TO_UPGRADE) {
                        //不需更新
                        ToastShow.Show(getActivity(), getString(R.string.no_need_to_upgrade));
                    }
                    break;
                // deleteLocal has already removed the entry from Devices before this message, so
                // the rebind drops the row. The activity reloads scenes and groups at once, and
                // needToRefreshOther also makes the next successful list load reinitialise
                // GroupFragment1 and SceneFragment1.
                case MsgCode.DELETE_DEVICE_SUCCESS://删除器件成功
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ToastShow.Show(getActivity(), getString(R.string.delete_success));
                    needToRefreshOther = true;
                    mAdapter.notifyDataSetChanged();

                    //刷新场景界面
                    NewMainActivity.newMainActivity.initScene();
                    //刷新组界面
                    NewMainActivity.newMainActivity.initGroup();
                    break;

                case MsgCode.DELETE_DEVICE_FAILED://删除器件失败
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Calls toString on obj, so every sender must supply a non-null reason.
                    ToastShow.Show(getActivity(), getString(R.string.delete_fail) + msg.obj.toString());
                    // The list is rebound even though no local data changed, which clears any row
                    // state left from the attempt.
                    mAdapter.notifyDataSetChanged();
                    break;
                // updateName wrote the new name into Devices before posting this, so the rebind
                // shows it; scenes and groups are reloaded because they also show device names.
                case MsgCode.UPDATE_DEVICE_NAME_SUCCESS://编辑器件成功
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ToastShow.Show(getActivity(), getString(R.string.edit_success));
                    mAdapter.notifyDataSetChanged();
                    //刷新场景界面
                    NewMainActivity.newMainActivity.initScene();
                    //刷新组界面
                    NewMainActivity.newMainActivity.initGroup();
                    break;
                case MsgCode.UPDATE_DEVICE_NAME_FAILED://编辑器件失败
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ToastShow.Show(getActivity(), getString(R.string.edit_fail) + msg.obj.toString());
                    break;
                // A network check failure, a server error and a parse error all arrive here with
                // obj as the text to show. Sockets are reinitialised on a new thread only when a
                // refresh spinner is active.
                case MsgCode.GET_DEVICE_FAILED://刷新失败
                    ToastShow.Show(getActivity(), (String) msg.obj);
                    if (swiperefreshlayout.isRefreshing()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SocketManager.getInstance().initSocket(getActivity());
                            }
                        }).start();
                        swiperefreshlayout.setRefreshing(false);
                    }
                    // updateFinish is called only on the first completion while getDevicefinish is
                    // false, whether that completion is a success or a failure; the flag is
                    // flipped first so a later message won't call it again.
                    if (!NewMainActivity.newMainActivity.getDevicefinish) {
                        NewMainActivity.newMainActivity.getDevicefinish = true;
                        NewMainActivity.newMainActivity.updateFinish();
                    }
                    break;
                // Runs after getAllDevice has rebuilt Devices. It closes any dialog, restarts
                // sockets off the main thread when the refresh spinner is active, signals the
                // activity once, handles any pending group or scene reload, rebinds the list and
                // then hooks mHandler into the socket entries.
                case MsgCode.GET_DEVICE_SUCCESS://刷新数据完成
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (swiperefreshlayout.isRefreshing()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SocketManager.getInstance().initSocket(getActivity());
                            }
                        }).start();
                        swiperefreshlayout.setRefreshing(false);
                    }

                    if (!NewMainActivity.newMainActivity.getDevicefinish) {
                        NewMainActivity.newMainActivity.getDevicefinish = true;
                        NewMainActivity.newMainActivity.updateFinish();
                    }

                    if (needToRefreshOther) {
                        needToRefreshOther = false;
                        //刷新组界面
                        if (GroupFragment1.groupFragment1 != null)
                            GroupFragment1.groupFragment1.initGroup();
                        //刷新场景界面
                        if (SceneFragment1.sceneFragment1 != null)
                            SceneFragment1.sceneFragment1.initScene();

                    }
                    mAdapter.notifyDataSetChanged();
                    //连接插座/灯带
                    for (int i = 0; i < Devices.getInstance().size(); i++) {
                        // Only entries that exist and have no handler yet receive mHandler, so an
                        // entry already wired to another handler keeps it, and devices without a
                        // socket entry are skipped.
                        if (SocketManager.getInstance().sMap.get(Devices.getInstance().get(i).deviceID) != null && SocketManager.getInstance().sMap.get(Devices.getInstance().get(i).deviceID).getHandler() == null) {
                            SocketManager.getInstance().sMap.get(Devices.getInstance().get(i).deviceID).setHandler(mHandler);
                        }
                    }
                    break;

            }

        }
    };

    /**
     * Sets the static reference before anything else, so outside callers can reach this instance
     * as soon as the view exists. The dialog is made non-cancelable so it can't be dismissed while
     * a request is pending.
     */
    private void initView(View v) {
        deviceFragment1 = this;
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        swiperefreshlayout = (SwipeRefreshLayout) v.findViewById(R.id.device_layout);
        mAdapter = new DeviceAdapter();
        devices_recyclerview = (RecyclerView) v.findViewById(R.id.devices_recyclerview);
        devices_recyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));
        devices_recyclerview.setAdapter(mAdapter);
        devices_recyclerview.setItemAnimator(new DefaultItemAnimator());
        // Adds a divider decoration between the list's items.
        devices_recyclerview.addItemDecoration(new DividerItemDecoration(getActivity(),
                DividerItemDecoration.HORIZONTAL));

    }

    /**
     * Closes any open dialog before rebinding, so an outside caller that has finished an operation
     * can clear the busy state and refresh the rows in one call.
     */
    public void notifyDatasetChanged() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads Devices directly with no copy, so any change to the singleton must be followed by a
     * notify call before the list can be trusted again.
     */
    class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceHolder> {

        @Override
        public DeviceAdapter.DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_device1, parent, false);
            DeviceAdapter.DeviceHolder holder = new DeviceAdapter.DeviceHolder(view);
            // Listeners are attached once per holder, and they read the row index from the view
            // tag that onBindViewHolder sets on each bind, so a recycled view always acts on its
            // current row.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // pid 2 and 3 open DeviceRemoteActivity and pid 4 opens
                    // LedStripLightRemoteActivity, each with the deviceID as the "id" extra; any
                    // other pid does nothing on tap.
                    switch (Devices.getInstance().get((int) view.getTag()).pid) {
                        case 2:
                        case 3:
                            Intent intent = new Intent(getActivity(), DeviceRemoteActivity.class);
                            intent.putExtra("id", Devices.getInstance().get((int) view.getTag()).deviceID);
                            startActivity(intent);
                            break;

                        case 4:
                            Intent intent1 = new Intent(getActivity(), LedStripLightRemoteActivity.class);
                            intent1.putExtra("id", Devices.getInstance().get((int) view.getTag()).deviceID);
                            startActivity(intent1);
                            break;
                    }


                }
            });
            // Returning true marks the long press as handled, so it isn't followed by a normal
            // click that would also open a remote screen.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    //弹出设备选项菜单
                    showOptionListDialog((int) view.getTag());
                    return true;
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(final DeviceHolder holder, final int position) {
            // The tag is set before the size check, so the click listeners always find a position
            // even when the row is left unbound.
            holder.itemView.setTag(position);
            // Guards against a position past the end of the list, which can happen if Devices
            // shrinks before the adapter is notified.
            if (Devices.getInstance().size() > position) {
                //设置分割线Visibility
                if (position != Devices.getInstance().size() - 1) {
                    holder.line1.setVisibility(View.VISIBLE);
                } else {
                    holder.line1.setVisibility(View.GONE);
                }
                holder.name_tv.setText(Devices.getInstance().get(position).deviceName);
                if (position < Devices.getInstance().size()) {
                    // Only pid 2 and 4 get new images here; rows with any other pid keep whatever
                    // images the recycled holder last showed.
                    switch (Devices.getInstance().get(position).pid) {
                        case 2://插座
                            // A reachable device gets a clickable button, and its images depend on
                            // whether s equals 1. An unreachable one gets a disabled button, fixed
                            // images and a hidden spinner.
                            if (SocketManager.getInstance().checkConnect(Devices.getInstance().get(position).deviceID)) {
                                holder.power_btn.setClickable(true);
                                if (Devices.getInstance().get(position).s == 1) {
                                    holder.power_btn.setBackgroundResource(R.mipmap.u14_3);
                                    holder.type_img.setImageResource(R.mipmap.chazuo02);
                                } else {
                                    holder.power_btn.setBackgroundResource(R.mipmap.u14_03);
                                    holder.type_img.setImageResource(R.mipmap.chazuo01);
                                }
                            } else {
                                holder.type_img.setImageResource(R.mipmap.chazuo03);
                                holder.power_btn.setClickable(false);
                                holder.power_btn.setBackgroundResource(R.mipmap.u14_03);
                                holder.progressView.setVisibility(View.GONE);
                            }
                            break;
                        case 4://灯带
                            if (SocketManager.getInstance().checkConnect(Devices.getInstance().get(position).deviceID)) {
                                holder.power_btn.setClickable(true);
                                if (Devices.getInstance().get(position).s == 1) {
                                    holder.power_btn.setBackgroundResource(R.mipmap.u14_3);
                                    holder.type_img.setImageResource(R.mipmap.light_on);
                                } else {
                                    holder.power_btn.setBackgroundResource(R.mipmap.u14_03);
                                    holder.type_img.setImageResource(R.mipmap.light_normal);
                                }
                            } else {
                                holder.power_btn.setClickable(false);
                                holder.type_img.setImageResource(R.mipmap.light_close);
                                holder.power_btn.setBackgroundResource(R.mipmap.u14_03);
                                holder.progressView.setVisibility(View.GONE);
                            }
                            break;
                    }
                    // Runs after the pid switch, so a device still marked isSending shows its
                    // spinner again even if the branch above hid it.
                    if (Devices.getInstance().get(position).isSending) {
                        if (holder.progressView.getVisibility() != View.VISIBLE) {
                            holder.progressView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (holder.progressView.getVisibility() != View.GONE) {
                            holder.progressView.setVisibility(View.GONE);
                        }
                    }
                    // Runs last, so for status 2 its hidden spinner and fixed background override
                    // both earlier steps. Codes 0, 1 and 2 choose the local, remote and offline
                    // labels; any other value leaves the previous text.
                    switch (SocketManager.getInstance().checkConnectStatus(Devices.getInstance().get(position).deviceID)) {
                        case 0:
                            holder.status_tv.setText(getString(R.string.local));
                            holder.status_tv.setTextColor(Color.parseColor("#425b93"));
                            break;
                        case 1:
                            holder.status_tv.setText(getString(R.string.remote));
                            holder.status_tv.setTextColor(Color.parseColor("#425b93"));
                            break;
                        case 2:
                            holder.status_tv.setText(getString(R.string.offline));
                            holder.power_btn.setBackgroundResource(R.mipmap.u14_03);
                            holder.status_tv.setTextColor(Color.WHITE);
                            holder.progressView.setVisibility(View.GONE);
                            break;
                    }
                }
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                // The listener captures the position from this bind. Offline devices get a toast,
                // and a device already marked isSending ignores taps, so at most one on/off
                // command per device is waiting at a time.
                holder.power_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //控制器件开关
                        if (!SocketManager.getInstance().checkConnect(Devices.getInstance().get(position).deviceID)) {
                            ToastShow.Show(getActivity(), getString(R.string.device_offline));
                            return;
                        }
                        if (!Devices.getInstance().get(position).isSending && position < Devices.getInstance().size()) {
                            onOrOff(position, Devices.getInstance().get(position).s);
                        }
                    }
                });


            }
        }

        @Override
        public int getItemCount() {
            // Row count follows the singleton's current size, and is 0 before the first successful
            // load.
            return Devices.getInstance().size();
        }

        /**
         * Holds the row's views, looked up once so each bind avoids repeated findViewById calls.
         */
        class DeviceHolder extends RecyclerView.ViewHolder {
            RelativeLayout power_btn;
            ImageView type_img;
            TextView name_tv;
            RelativeLayout layout;
            TextView status_tv;
            CircularProgressView progressView;
            View line1;

            public DeviceHolder(View view) {
                super(view);
                power_btn = (RelativeLayout) view.findViewById(R.id.toggle_btn1);
                type_img = (ImageView) view.findViewById(R.id.type_img);
                name_tv = (TextView) view.findViewById(R.id.name);
                layout = (RelativeLayout) view.findViewById(R.id.layout1);
                status_tv = (TextView) view.findViewById(R.id.status);
                progressView = (CircularProgressView) view.findViewById(R.id.progressBar);
                line1 = view.findViewById(R.id.line1);
            }
        }
    }

    //更新设备名称
    private void updateName(final String mDeviceName, final int position) {

        // The dialog stays until an UPDATE_DEVICE_NAME message closes it. The request carries the
        // new name, the deviceID and the saved token, which is "" if none is saved.
        progressDialog.setMessage(getString(R.string.updating));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        HashMap<String, String> map = new HashMap<>();
        map.put("deviceName", mDeviceName);
        map.put("deviceId", Devices.getInstance().get(position).deviceID);
        map.put("token", (String) SPUtils.get(getActivity(), "token", ""));
        new HttpUtil(getActivity(), "http://api.smarthome.example:8080/user/update/device/info.do", map, new CallbackListener() {
            @Override
            public void onSuccess(Object obj) {
                String str = obj.toString();
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    // Only a resultCode of "1" counts as success; any other code sends the
                    // server's errorMsg, which optString turns into "" when it is missing.
                    if (jsonObject.getString("resultCode").equals("1")) {
                        // The local name changes only after the server accepts it, so a failed
                        // request leaves the list showing the old name.
                        Devices.getInstance().get(position).deviceName = mDeviceName;
                        mHandler.sendEmptyMessage(MsgCode.UPDATE_DEVICE_NAME_SUCCESS);
                    } else {
                        String errorMsg = jsonObject.optString("errorMsg");
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.UPDATE_DEVICE_NAME_FAILED, errorMsg));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.UPDATE_DEVICE_NAME_FAILED, e.toString()));

                }
            }

            @Override
            public void onFailure(String message) {
                // Fragment.getString needs an attached fragment and throws IllegalStateException
                // when it is detached, so the raw message is sent in that case.
                if (isAdded()) {
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.UPDATE_DEVICE_NAME_FAILED, getString(R.string.nonetwork)));
                } else {
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.UPDATE_DEVICE_NAME_FAILED, message));
                }
            }

            @Override
            public void tokeninValid() {
                // Every request here routes a rejected token to the same handler case.
                mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
            }
        }).start();
    }

    //删除指定器件
    private void deleteDevice(final int position) {

        // With no network or no login it returns silently, before any dialog is shown.
        if (!NetUtil.isNetworkAvailable(getActivity()))
            return;
        if (!Util.isLogin(getActivity()))
            return;
        // A new dialog replaces the shared field, and the DELETE_DEVICE handler cases close this
        // instance.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.deleting_device));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        HashMap<String, String> map = new HashMap<>();
        map.put("deviceId", Devices.getInstance().get(position).deviceID);
        map.put("token", (String) SPUtils.get(getActivity(), "token", ""));
        new HttpUtil(getActivity(), "http://api.smarthome.example:8080/user/delete/device.do", map, new CallbackListener() {
            @Override
            public void onSuccess(Object obj) {
                String str = obj.toString();
                Log.e("DeviceFragment1", "delete device result= " + str);
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    if (jsonObject.getString("resultCode").equals("1")) {
                        // The local removal happens before the message is posted, so the
                        // DELETE_DEVICE_SUCCESS rebind already sees the shorter list.
                        deleteLocal(position);
                        mHandler.sendEmptyMessage(MsgCode.DELETE_DEVICE_SUCCESS);
                    } else {
                        String errorMsg = jsonObject.optString("errorMsg");
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_DEVICE_FAILED, errorMsg));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_DEVICE_FAILED, e.toString()));
                }
            }

            @Override
            public void onFailure(String message) {
                if (isAdded()) {
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_DEVICE_FAILED, getString(R.string.nonetwork)));
                } else {
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_DEVICE_FAILED, message));
                }
            }

            @Override
            public void tokeninValid() {
                mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
            }
        }).start();
    }


    public void getAllDevice() {
        // With no network a failure message is still posted so a running refresh spinner stops;
        // the login check below returns without any message.
        if (!NetUtil.isNetworkAvailable(getActivity())) {
            mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_FAILED, getString(R.string.refresh_failed)));
            return;
        }
        if (!Util.isLogin(getActivity()))
            return;
        HashMap<String, String> map = new HashMap<>();
        // The saved hid and token are sent, each "" if not saved.
        map.put("hid", (String) SPUtils.get(getActivity(), "hid", ""));
        map.put("token", (String) SPUtils.get(getActivity(), "token", ""));
        new HttpUtil(getActivity(), "http://api.smarthome.example:8080/user/get/device/list.do", map, new CallbackListener() {
            @Override
            public void onSuccess(Object obj) {
                String str = obj.toString();
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    String resultCode = jsonObject.getString("resultCode");
                    if (resultCode.equals("1")) {

                        JSONArray data = jsonObject.getJSONArray("data");
                        // The list is cleared before the loop, so a JSONException partway through
                        // leaves only the devices parsed so far and posts GET_DEVICE_FAILED.
                        Devices.getInstance().clear();
                        if (data.length() != 0)
                            for (int i = 0; i < data.length(); i++) {
                                // Each array entry holds a deviceInfo object plus remarks, which
                                // becomes the shown name, and role, both taken from the entry
                                // itself.
                                JSONObject deviceInfo = data.getJSONObject(i).getJSONObject("deviceInfo");
                                // versionInfo is itself a JSON string and is parsed a second time.
                                // Fields read with getString or getInt must be present or parsing
                                // aborts, while the opt reads fall back to 0 or "".
                                String versionInfo = deviceInfo.getString("versionInfo");
                                JSONObject versionInfoJo = new JSONObject(versionInfo);
                                String version = versionInfoJo.optString("version");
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
                                device.mainDeviceId = mainDeviceId;
                                device.deviceAddress = deviceAddress;
                                device.deviceName = deviceName;
                                device.status = status;
                                device.role = role;
                                device.pid = pid;
                                device.userId = userId;
                                device.classification = classification;
                                device.versionInfo = versionInfo;
                                device.version = version;
                                device.status = status;
                                // An empty statusPackage leaves the status fields at their Device
                                // defaults; for a non-empty one, only pid 2 and pid 4 are parsed.
                                if (statusPackage.length() != 0) {
                                    if (pid == 2) {
                                        JSONObject statusPackageJo = new JSONObject(statusPackage);
                                        int S = statusPackageJo.optInt("S");
                                        int V = statusPackageJo.optInt("V");
                                        int I = statusPackageJo.optInt("I");
                                        int P = statusPackageJo.optInt("P");
                                        int KWh = statusPackageJo.optInt("KWh");
                                        int runTime = statusPackageJo.optInt("runTime");
                                        int taskCount = statusPackageJo.optInt("taskCount");
                                        device.s = S;
                                        DecimalFormat d = new DecimalFormat("####0.00");
                                        // Raw values are divided by 1000 and kept to two decimals;
                                        // for example V 220500 becomes "220.50" and I 1234 becomes
                                        // "1.23".
                                        device.V = d.format(Math.round(V) / 1000.0);
                                        device.I = d.format(Math.round(I) / 1000.0);
                                        device.P = d.format(Math.round(P) / 1000.0);
                                        device.KWh = d.format(Math.round(KWh) / 1000.0);
                                        // runTime is divided by 3600 and kept to one decimal; 5400
                                        // becomes "1.5" and 3700 becomes "1.0".
                                        double time = Math.round(runTime) / 3600.0;
                                        DecimalFormat decimalFormat = new DecimalFormat("####0.0");
                                        device.runTime = decimalFormat.format(time);
                                        device.taskCount = taskCount + "";
                                    } else if (pid == 4) {
                                        JSONObject statusPackageJo = new JSONObject(statusPackage);
                                        int S = statusPackageJo.optInt("S");
                                        int Hue = statusPackageJo.optInt("Hue");
                                        int Sat = statusPackageJo.optInt("Sat");
                                        int Bri = statusPackageJo.optInt("Bri");
                                        int M = statusPackageJo.optInt("M");
                                        int cmd = statusPackageJo.optInt("cmd");
                                        device.s = S;
                                        // Values are kept as strings, apart from M, which stays an
                                        // int.
                                        device.Hue = Hue + "";
                                        device.Sat = Sat + "";
                                        device.Bri = Bri + "";
                                        device.M = M;
                                        device.cmd = cmd + "";
                                    }

                                }

                                Devices.getInstance().add(device);
                            }
                        Log.e("DeviceFragment1", "847获取全部设备");
                        mHandler.sendEmptyMessage(MsgCode.GET_DEVICE_SUCCESS);
                    } else {
                        String errorMsg = jsonObject.optString("errorMsg");
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_FAILED, errorMsg));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_FAILED, e.toString()));

                }
            }

            @Override
            public void onFailure(String message) {
                if (isAdded()) {
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_FAILED, getString(R.string.refresh_failed)));
                } else {
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_FAILED, message));
                }

            }

            @Override
            public void tokeninValid() {
                mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
            }
        }).start();
    }

    /**
     * The socket entry is looked up by the deviceID at this position, so it must be stopped and
     * removed before the Devices entry; removing the device first would point the lookup at the
     * next device.
     */
    private void deleteLocal(int position) {

        if (SocketManager.getInstance().sMap.get(Devices.getInstance().get(position).deviceID) != null) {
            SocketManager.getInstance().sMap.get(Devices.getInstance().get(position).deviceID).stopLocalTcpClient();
            SocketManager.getInstance().sMap.remove(Devices.getInstance().get(position).deviceID);
        }
        Devices.getInstance().remove(position);

    }

    /**
     * Does nothing when the device has no socket entry. Otherwise the device is marked isSending
     * and the list rebound, so the spinner shows before the command goes out.
     */
    private void onOrOff(int position, int s) {

        if (SocketManager.getInstance().sMap.get(Devices.getInstance().get(position).deviceID) != null) {
            Devices.getInstance().get(position).isSending = true;
            mAdapter.notifyDataSetChanged();
            receiving = true;
            sendTime = System.currentTimeMillis();
            Devices.getInstance().get(position).checkTimeout();
            // s 0 sends open() and any other value sends close(); a row whose s is 1 gets close().
            if (s == 0) {
                SocketManager.getInstance().sMap.get(Devices.getInstance().get(position).deviceID).open();
            } else {
                SocketManager.getInstance().sMap.get(Devices.getInstance().get(position).deviceID).close();
            }
        }

    }

    //设备选项菜单
    private void showOptionListDialog(final int position) {

        // Builds a five-item menu whose index order has to match the which cases below.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.my_wifi_dialog);
        builder.setTitle(Devices.getInstance().get(position).deviceName);
        String version = "";
        // The shown version comes from Devices only when a socket entry exists; otherwise it is
        // the placeholder string, or "" when the fragment is detached and getString can't be
        // called.
        if (SocketManager.getInstance().sMap.get(Devices.getInstance().get(position).deviceID) != null) {
            version = Devices.getInstance().get(position).version;
        } else {
            if (isAdded())
                version = getString(R.string.unknow_version);
        }
        builder.setItems(new String[]{
                        getString(R.string.current_version) + version,
                        getString(R.string.edit),
                        getString(R.string.firmware_upgrade),
                        getString(R.string.delete_device),
                        getString(R.string.cancel)}
                ,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 0 is the read-only version row, 1 rename, 2 firmware check, 3 delete and
                        // 4 cancel. A list dialog built with setItems closes itself after a
                        // choice, so the explicit dismiss calls add nothing.
                        switch (which) {
                            case 0:
                                break;
                            case 1:
                                showEditDialog(position);
                                break;
                            case 2:
                                checkupdateDevice(position);
                                dialog.dismiss();
                                break;
                            case 3:
                                showDeleteDialog(position);
                                dialog.dismiss();
                                break;
                            case 4:
                                dialog.dismiss();
                                break;
                        }
                    }
                });
        builder.show();

    }

    //检查是否可更新固件
    private void checkupdateDevice(int position) {

        // Records the version the socket entry reports before asking the server for the latest one
        // for this pid.
        if (SocketManager.getInstance().sMap.get(Devices.getInstance().get(position).deviceID) != null) {
            harddeviceversion = SocketManager.getInstance().sMap.get(Devices.getInstance().get(position).deviceID).getVersion();
        } else {
            harddeviceversion = getString(R.string.unknow_version);
        }
        getVersion(Devices.getInstance().get(position).pid, Devices.getInstance().get(position).deviceID);
    }

    /**
     * Only the pid is sent, as "id", with no token, so the server's answer depends on the product
     * and not on the device.
     */
    private void getVersion(int pid, final String deviceId) {


        progressDialog.setMessage(getString(R.string.upgrading1));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        HashMap<String, String> map = new HashMap<>();
        map.put("id", "" + pid);
        new HttpUtil(getActivity(), "http://api.smarthome.example:8080/query/version/device.do", map, new CallbackListener() {
            @Override
            public void onSuccess(Object obj) {
                String str = obj.toString();
                Log.e("DeviceFragment1", "获取设备的最新版本 result= " + str);
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    if (jsonObject.getString("resultCode").equals("1")) {
                        String data = jsonObject.optString("data");
                        // An empty data field means the server has no release, and that is
                        // reported as no upgrade needed.
                        if (data.length() != 0) {
                            //有新版本
                            JSONObject jsonObject1 = new JSONObject(data);
                            String downloadUrl = jsonObject1.getString("downloadUrl");
                            String version = jsonObject1.getString("version");
                            int versionInt = Util.getVersionCode(version);
                            // The upgrade needs the device's socket entry to send the command, so
                            // a device without one gets the no_device failure instead.
                            if (SocketManager.getInstance().sMap.get(deviceId) != null) {
                                String currentVersion = Devices.getInstance().getById(deviceId).version;
                                int currentVersionInt = Util.getVersionCode(currentVersion);

                                // Compares the integer codes Util.getVersionCode returns and
                                // upgrades only when the current code is strictly lower; if those
                                // were 5 and 6, the upgrade starts, while 6 and 6 reports no
                                // upgrade.
                                if (currentVersionInt < versionInt) {
                                    //需更新固件
                                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_VERSION_SUCCESS, "", MsgCode.NEED_TO_UPGRADE, 0));
                                    // The NEED_TO_UPGRADE message is posted before the command is
                                    // sent, so the upgrade dialog is queued ahead of any progress
                                    // messages.
                                    deviceUpgrade(deviceId, version, downloadUrl);
                                } else {
                                    //不需升级
                                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_VERSION_SUCCESS, "", MsgCode.NEED_NOT_TO_UPGRADE, 0));
                                }
                            } else {
                                mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_VERSION_FAILED, getString(R.string.no_device)));
                            }

                        } else {
                            mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_VERSION_SUCCESS, "", MsgCode.NEED_NOT_TO_UPGRADE, 0));
                        }
                    } else {
                        String errorMsg = jsonObject.optString("errorMsg");
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_VERSION_FAILED, errorMsg));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_VERSION_FAILED, e.toString()));

                }
            }

            @Override
            public void onFailure(String message) {
                if (isAdded()) {
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_VERSION_FAILED, getString(R.string.nonetwork)));
                } else {
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_VERSION_FAILED, message));
                }
            }

            @Override
            public void tokeninValid() {
                mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
            }
        }).start();
    }

    //更新固定程序
    private void deviceUpgrade(String deviceId, String version, String downloadUrl) {
        // The command string is built by ConvertUtil from the id, the version and the download
        // address, then sent through the socket entry, whose presence getVersion checked.
        String cmd = ConvertUtil.getInstance().convertUpdateCmd(deviceId, version, downloadUrl);
        SocketManager.getInstance().sMap.get(deviceId).sendMqttData(cmd);
    }

    //删除设备
    private void showDeleteDialog(final int position) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.my_dialog_button);
        builder.setTitle(getString(R.string.remind));
        // The question ends with the device's current name, taken from Devices at the time the
        // dialog is built.
        builder.setMessage(getString(R.string.whether_delete_device) + Devices.getInstance().get(position).deviceName + "?");
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //删除器件
                deleteDevice(position);
            }
        });
        builder.show();
    }

    private void editDevice(String name, int position) {

        // The duplicate-name check runs first, then the length check: 2 to 16 characters are
        // allowed, so "A" or a 17-character name is rejected and "Lamp" goes on to updateName.
        if (Devices.getInstance().containsByName(name)) {
            ToastShow.Show(getActivity(), getString(R.string.device_exists1));
        } else if (name.isEmpty() || name.length() < 2 || name.length() > 16) {
            ToastShow.Show(getActivity(), getString(R.string.device_name_not_vaild));
        } else {
            updateName(name, position);
        }

    }

    //编辑器件信息
    private void showEditDialog(final int position) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.my_wifi_dialog);
        builder.setTitle(getString(R.string.remind));

        LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.edit_layout, null);
        final EditText editText = (EditText) layout.findViewById(R.id.name_ed);
        // The field is filled with the current name and the cursor placed after its last
        // character, so typing adds to the end.
        editText.setText(Devices.getInstance().get(position).deviceName);
        editText.setSelection(Devices.getInstance().get(position).deviceName.length());
        builder.setView(layout);

        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //编辑器件
                editDevice(editText.getText().toString(), position);
            }
        });

        builder.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued messages are dropped so none of them runs against this fragment's views after
        // destruction.
        if (deviceFragment1 == this) deviceFragment1 = null;
        mHandler.removeCallbacksAndMessages(null);
    }
}

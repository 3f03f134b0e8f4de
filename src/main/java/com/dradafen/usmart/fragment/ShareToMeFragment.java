/*
 * Lists the shares other users have made to the signed-in user in an expandable list, with one
 * group row per share and that share's devices as its children. getAllShare posts a JSON request
 * through OkHttp, parses the reply into ShareInfo and Device objects stored in ShareManager, and
 * sends message 0 to mHandler. On the handler's thread, initData then keeps the shares whose
 * shareUser matches the stored userId in tomeShares and refreshes the adapter. Any failure sends
 * message 1 with its text in obj. Long-pressing a group row deletes the whole share, a child's
 * delete button removes one device, and each successful delete runs getAllShare again to reload
 * the list.
 */
package com.dradafen.usmart.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dradafen.usmart.Application.MyApplication;
import com.dradafen.usmart.R;
import com.dradafen.usmart.activity.LoginActivity;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.activity.ShareManageActivity;
import com.dradafen.usmart.bean.Constant;
import com.dradafen.usmart.bean.Device;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.ShareInfo;
import com.dradafen.usmart.util.NetUtil;
import com.dradafen.usmart.util.SPUtils;
import com.dradafen.usmart.util.ShareManager;
import com.dradafen.usmart.util.SocketManager;
import com.dradafen.usmart.util.ToastShow;
import com.dradafen.usmart.util.Util;

import java.io.IOException;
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

/**
 * Depends on the static instances ShareManageActivity.shareManageActivity and
 * NewMainActivity.newMainActivity being set, because the handler and onResume write and read flags
 * on them without null checks.
 */
public class ShareToMeFragment extends Fragment {

    private ExpandableListView share_listview;

    /**
     * Set in onCreateView and cleared in onDestroy, so it is null before the view exists and after
     * the fragment is destroyed; other code can reach the live fragment through it.
     */
    public static ShareToMeFragment shareToMeFragment;
    private ShareAdapter mAdapter;
    /**
     * Replaced in initData by the list ShareManager returns, so the empty list assigned here only
     * matters before the first load.
     */
    private List<ShareInfo> shares = new ArrayList<>();
    /**
     * Backs the adapter, and group positions index into it. Only initData changes it, and initData
     * runs on the handler's thread.
     */
    private List<ShareInfo> tomeShares = new ArrayList<>();
    private SwipeRefreshLayout swiperefreshlayout;
    private LinearLayoutManager linearLayoutManager;
    private ProgressDialog dialog;
    private OkHttpClient mOkHttpClient;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * the OkHttp callbacks hand their results over to that thread through it instead of touching
     * views themselves.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // What 0 is sent only after getAllShare has parsed a successful reply.
                case 0:
                    if (swiperefreshlayout.isRefreshing()) {
                        swiperefreshlayout.setRefreshing(false);
                    }
                    // Clearing this flag stops onResume from showing the refresh spinner again on
                    // the next resume.
                    ShareManageActivity.shareManageActivity.needToShowProgressTome = false;
                    // The guard makes updateFinish run only when getSharetomefinish was still
                    // false, so repeated reloads don't call it again until something else resets
                    // the flag.
                    if (!ShareManageActivity.shareManageActivity.getSharetomefinish) {
                        ShareManageActivity.shareManageActivity.getSharetomefinish = true;
                        ShareManageActivity.shareManageActivity.updateFinish();
                    }
                    NewMainActivity.newMainActivity.needtoProgressDevice = true;
                    // The message can arrive after the fragment has been detached, and initData
                    // needs getActivity(), so it is skipped in that case.
                    if (ShareToMeFragment.this.isAdded()) initData();
                    break;
                // What 1 is sent by every failure path: a network error, a non-success resultCode,
                // or malformed JSON, from both the fetch and the delete requests.
                case 1:
                    // Dismissing here closes the progress dialog that deleteShare or deleteDevice
                    // opened when their request fails.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (swiperefreshlayout.isRefreshing()) {
                        swiperefreshlayout.setRefreshing(false);
                    }
                    ShareManageActivity.shareManageActivity.needToShowProgressTome = false;
                    if (!ShareManageActivity.shareManageActivity.getSharetomefinish) {
                        ShareManageActivity.shareManageActivity.getSharetomefinish = true;
                        ShareManageActivity.shareManageActivity.updateFinish();
                    }
                    if (ShareToMeFragment.this.isAdded()) {
                        // Only getAllShare sets arg1 to 1. Messages from the delete paths keep the
                        // default 0 and so show delete_fail, followed by the server or exception
                        // text taken from obj.
                        ToastShow.Show(getActivity(), getString(msg.arg1 == 1 ? R.string.get_share_failed : R.string.delete_fail) + msg.obj.toString());
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_share_to_me, container, false);
        // Publishes this instance through the static field once the view exists.
        shareToMeFragment = this;
        share_listview = (ExpandableListView) v.findViewById(R.id.share_listview);
        // Removes the built-in expand arrow; getGroupView draws its own biao image that reflects
        // the expanded state.
        share_listview.setGroupIndicator(null);
        mAdapter = new ShareAdapter();
        share_listview.setAdapter(mAdapter);
        swiperefreshlayout = (SwipeRefreshLayout) v.findViewById(R.id.share_layout);
        dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        mOkHttpClient = new OkHttpClient();
        // Returning false means this listener does not consume child clicks.
        share_listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return false;
            }
        });
        // Group and child rows both reach this listener. It tells them apart by the position tags
        // that getGroupView and getChildView store on each row.
        share_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Layout resource IDs serve as the keys for setTag(int, Object) because they are
                // unique app resource IDs; both tags are rewritten every time a row is bound, so
                // recycled views hold current positions.
                int groupPos = (Integer) view.getTag(R.layout.item_share);
                int childPos = (Integer) view.getTag(R.layout.item_share_device);
                Log.i("dev", groupPos + " " + childPos);
                // Group rows carry child position -1
                if (childPos == -1) {
                    showDeleteShareDialog(groupPos);
                }
                // Returning true consumes the long press even on child rows, where nothing else
                // happens.
                return true;
            }
        });
        swiperefreshlayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swiperefreshlayout.setColorSchemeResources(R.color.colorAccent);
        // The spinner's end offset is 24dp converted to pixels, for example 48 px on a screen with
        // density 2.0.
        swiperefreshlayout.setProgressViewOffset(false, 0, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources()
                        .getDisplayMetrics()));
        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Pull-to-refresh reloads the list. The spinner is stopped by handler case 0 or case 1,
        // whichever outcome arrives.
        swiperefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getAllShare();
            }
        });

        return v;
    }

    /**
     * Public entry point that lets other code start the same reload.
     */
    public void getShareInBackground(){
        getAllShare();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shareToMeFragment = null;
        // Drops queued results so that none of them reaches the handler after the fragment is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The position is captured now, but tomeShares is indexed only when the user confirms, so the
     * lookup uses the list's contents at that moment.
     */
    private void showDeleteShareDialog(final int groupPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.my_dialog_button);
        builder.setTitle(getString(R.string.remind));
        builder.setMessage(getString(R.string.whether_delete_share) + "?");
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteShare(tomeShares.get(groupPosition).getShareInfoId());
            }
        });
        builder.show();
    }

    /**
     * The device is captured by the dialog's listener, and its deviceID is what the confirm button
     * sends to deleteDevice.
     */
    private void showDeleteDialog(final Device device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.my_dialog_button);
        builder.setTitle(getString(R.string.remind));
        builder.setMessage(getString(R.string.whether_delete_device) + device.deviceName + "?");
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteDevice(device.deviceID);
            }
        });
        builder.show();
    }

    /**
     * Shows a non-cancelable progress dialog. It is closed either by initData after the reload
     * that follows a successful delete, or by handler case 1 on failure.
     */
    private void deleteShare(String sid) {
        dialog.setMessage(getString(R.string.deleting_share));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", sid);
            obj.put("key", "10000");
            // The request time is the current epoch milliseconds, sent as a string.
            obj.put("requestTime", "" + System.currentTimeMillis());
            // The token comes from preferences and defaults to an empty string when none is
            // stored.
            obj.put("token",(String) SPUtils.get(getActivity(),"token",""));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(Constant.JSON, obj.toString());
        Request request = new Request.Builder().url("http://server.example:8080/user/delete/share/list.do").post(requestBody).build();
        Call call = mOkHttpClient.newCall(request);
        // enqueue runs the callbacks on an OkHttp worker thread, so everything that touches the UI
        // goes through mHandler.
        call.enqueue(new Callback() {

            public void onFailure(Call arg0, IOException arg1) {
                Message msg = Message.obtain();
                msg.what = 1;
                // getString needs an attached fragment. When the fragment is detached, obj stays
                // null and case 1 then skips the toast.
                if (ShareToMeFragment.this.isAdded()) {
                    msg.obj = getString(R.string.nonetwork);
                }
                mHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call arg0, Response arg1) throws IOException {
                String str = arg1.body().string();
                Log.i("dev", "delete my share = " + str);
                try {
                    JSONObject jo = new JSONObject(str);
                    // A resultCode of "1" counts as success. The reload it triggers ends in
                    // message 0, which dismisses the dialog through initData.
                    if (jo.getString("resultCode").equals("1")) {
                        getAllShare();
                    } else {
                        // getString throws when errorMsg is missing, and the catch below then
                        // reports the exception text instead.
                        String errorMsg = jo.getString("errorMsg");
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = errorMsg;
                        mHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // obtainMessage(1, obj) leaves arg1 at 0, so the toast reads delete_fail.
                    mHandler.sendMessage(mHandler.obtainMessage(1, e.toString()));
                }
            }
        });
    }

    private void deleteDevice(final String deviceId) {
        // Without a network connection or a login the method returns before showing the dialog, so
        // nothing appears to happen.
        if (!NetUtil.isNetworkAvailable(getActivity())||!Util.isLogin(getActivity())) {
            return;
        }
        dialog.setMessage(getString(R.string.deleting_device));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Replaces the shared client field, so later getAllShare calls use this new client.
        mOkHttpClient = new OkHttpClient();
        JSONObject obj = new JSONObject();
        try {
            obj.put("key", "10000");
            obj.put("deviceId", deviceId);
            obj.put("requestTime", "" + System.currentTimeMillis());
            obj.put("token",(String) SPUtils.get(getActivity(),"token",""));
            Log.e("dev", " get all device = " + obj.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(Constant.JSON, obj.toString());
        Request request = new Request.Builder().url("http://server.example:8080/user/delete/device.do").post(requestBody).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call arg0, IOException arg1) {
                Message msg = Message.obtain();
                msg.what = 1;
                if (ShareToMeFragment.this.isAdded()) msg.obj = getString(R.string.nonetwork);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call arg0, Response arg1) throws IOException {
                String str = arg1.body().string();
                Log.e("dev", "delete device result= " + str);
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    String resultCode = jsonObject.getString("resultCode");
                    // On success it reloads the shares and also drops the device locally.
                    // deleteLocal runs here on the OkHttp callback thread.
                    if (resultCode.equals("1")) {
                        getAllShare();
                        deleteLocal(deviceId);
                    } else if (resultCode.equals("10003")) {
                        // Toast and navigation must run on the main thread
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), getString(R.string.login_timeout), Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(getActivity(), LoginActivity.class));
                                // Closes the hosting activity after starting the login screen.
                                getActivity().finish();
                            }
                        });
                    } else {
                        // optString returns an empty string when errorMsg is absent, so a missing
                        // message shows the bare failure text rather than failing with a parse
                        // error.
                        String errorMsg = jsonObject.optString("errorMsg");
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = errorMsg;
                        mHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendMessage(mHandler.obtainMessage(1, e.toString()));
                }
            }
        });
    }

    /**
     * Removes the device from the Devices registry, then stops the socket client entry under that
     * id and removes it from sMap if one exists; an unknown id changes nothing in sMap.
     */
    private void deleteLocal(String deviceId) {
        Devices.getInstance().removeById(deviceId);
        if (SocketManager.getInstance().sMap.get(deviceId) != null) {
            SocketManager.getInstance().sMap.get(deviceId).stopLocalTcpClient();
            SocketManager.getInstance().sMap.remove(deviceId);
        }
    }

    /**
     * Runs on the handler's thread after a successful fetch. It closes any open progress dialog,
     * rebuilds tomeShares and expands every group so the devices show without a tap.
     */
    private void initData() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        tomeShares.clear();
        shares = ShareManager.getInstance().getTomeShare();
        for (int i = 0; i < shares.size(); i++) {
            // Keeps only shares whose shareUser equals the stored userId. Parsing uses optString,
            // so a missing shareUser is an empty string rather than null, and it matches only when
            // no userId is stored either, since the default is also empty.
            if (shares.get(i).getShareUser().equals(SPUtils.get(getActivity(),"userId",""))) {
                tomeShares.add(shares.get(i));
            }
        }
        mAdapter.notifyDataSetChanged();
        // Groups are expanded after notifyDataSetChanged so that getGroupCount already reflects
        // the new tomeShares.
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            share_listview.expandGroup(i);
        }
    }


    /**
     * Reads tomeShares directly: each group is a ShareInfo and each child is one entry of that
     * share's nexusUserDevices.
     */
    class ShareAdapter extends BaseExpandableListAdapter {
        /**
         * These fields hold the holder of whichever row was bound last and are reassigned on every
         * bind.
         */
        HoldView holdView;
        ChildHoldView childHoldView;

        @Override
        public int getGroupCount() {
            return tomeShares.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The child count is the size of the share's device list, for example 3 rows for a
            // share with three devices.
            return tomeShares.get(groupPosition).getnexusUserDevices().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return tomeShares.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Child rows are built straight from tomeShares in getChildView, so no child object is
            // returned here.
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, which is consistent with hasStableIds returning false.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (view == null) {
                // Inflated without a parent, so the layout's root parameters are not applied.
                view = inflater.inflate(R.layout.item_share, null);
                holdView = new HoldView();
                holdView.typeImg = (ImageView) view.findViewById(R.id.type_img);
                holdView.typeName = (TextView) view.findViewById(R.id.name_tv);
                holdView.biao = (ImageView) view.findViewById(R.id.biao);
                holdView.countTv = (TextView) view.findViewById(R.id.count_tv);
                holdView.divider = view.findViewById(R.id.divider);
                // The holder sits in the view's untagged slot, separate from the position tags
                // stored under layout IDs below.
                view.setTag(holdView);
            } else {
                holdView = (HoldView) view.getTag();
            }
            view.setTag(R.layout.item_share, groupPosition);
            // A child position of -1 marks a group row for the long-click listener.
            view.setTag(R.layout.item_share_device, -1);
            ShareInfo share = tomeShares.get(groupPosition);
            // Hides the top divider on the first group only.
            if (groupPosition == 0) {
                holdView.divider.setVisibility(View.GONE);
            }
            holdView.typeName.setText(share.getCreateUserEmail());
            // biao2 is shown while the group is expanded and biao1 while it is collapsed.
            if (isExpanded) {
                holdView.biao.setImageResource(R.mipmap.biao2);
            } else {
                holdView.biao.setImageResource(R.mipmap.biao1);
            }
            // The icon URL comes from createUserIcon. optString makes it empty when missing, which
            // selects the bundled default image.
            if (share.getShareUserIcon() != null && !share.getShareUserIcon().isEmpty()) {
                ImageLoader.getInstance().displayImage(share.getShareUserIcon(),
                        holdView.typeImg, MyApplication.getLoaderOptions());
            } else {
                holdView.typeImg.setImageResource(R.mipmap.u08);
            }
            // Shows the quantity label followed by the number of shared devices, for example the
            // label then 3.
            holdView.countTv.setText(getString(R.string.quanity) + tomeShares.get(groupPosition).getnexusUserDevices().size());
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (view == null) {
                view = inflater.inflate(R.layout.item_share_device, null);
                childHoldView = new ChildHoldView();
                childHoldView.deviceTv = (TextView) view.findViewById(R.id.name_tv);
                childHoldView.delete_btn = (LinearLayout) view.findViewById(R.id.delete_btn);
                childHoldView.type_img = (ImageView) view.findViewById(R.id.type_img);
                childHoldView.divider = view.findViewById(R.id.divider);
                childHoldView.divider1 = view.findViewById(R.id.divider1);
                view.setTag(childHoldView);
            } else {
                childHoldView = (ChildHoldView) view.getTag();
            }
            view.setTag(R.layout.item_share, groupPosition);
            view.setTag(R.layout.item_share_device, childPosition);
            // This guard matches getChildrenCount, so every bound child gets a name, an icon and a
            // delete listener.
            if (childPosition < tomeShares.get(groupPosition).getnexusUserDevices().size()) {
                // Looks the device up in the Devices registry by id and prefers that entry. The
                // parsed share device, which getAllShare fills only with id, role and name, is
                // used when the registry has no match.
                final Device d = Devices.getInstance().getById(tomeShares.get(groupPosition).getnexusUserDevices().get(childPosition).deviceID);
                if (d == null) {
                    final Device d1 = tomeShares.get(groupPosition).getnexusUserDevices().get(childPosition);
                    childHoldView.deviceTv.setText(d1.deviceName);
                    // pid values 2, 3 and 4 each choose an icon; any other value leaves the image
                    // the recycled view already had.
                    if (d1.pid == 2) {
                        childHoldView.type_img.setImageResource(R.mipmap.chazuo03);
                    } else if (d1.pid == 3) {
                        childHoldView.type_img.setImageResource(R.mipmap.u6_1);
                    }else if (d1.pid == 4) {
                        childHoldView.type_img.setImageResource(R.mipmap.light_close);
                    }
                    // divider is shown on the first child and divider1 on the last, so a share
                    // with a single device shows both.
                    if (tomeShares.get(groupPosition).getnexusUserDevices().size() != 0 && childPosition == 0) {
                        childHoldView.divider.setVisibility(View.VISIBLE);
                    }
                    if (tomeShares.get(groupPosition).getnexusUserDevices().size() != 0 && childPosition == tomeShares.get(groupPosition).getnexusUserDevices().size() - 1) {
                        childHoldView.divider1.setVisibility(View.VISIBLE);
                    }
                    // The delete dialog receives the parsed Device, so deleteDevice uses its
                    // deviceID.
                    childHoldView.delete_btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            showDeleteDialog(d1);
                        }
                    });
                } else {
                    childHoldView.deviceTv.setText(d.deviceName);
                    if (d.pid == 2) {
                        childHoldView.type_img.setImageResource(R.mipmap.chazuo03);
                    } else if (d.pid == 3) {
                        childHoldView.type_img.setImageResource(R.mipmap.u6_1);
                    } else if (d.pid == 4) {
                        childHoldView.type_img.setImageResource(R.mipmap.light_close);
                    }
                    if (tomeShares.get(groupPosition).getnexusUserDevices().size() != 0 && childPosition == 0) {
                        childHoldView.divider.setVisibility(View.VISIBLE);
                    }
                    if (tomeShares.get(groupPosition).getnexusUserDevices().size() != 0 && childPosition == tomeShares.get(groupPosition).getnexusUserDevices().size() - 1) {
                        childHoldView.divider1.setVisibility(View.VISIBLE);
                    }
                    childHoldView.delete_btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // Here the dialog receives the registry Device, whose deviceName and
                            // deviceID come from Devices.
                            showDeleteDialog(d);
                        }
                    });
                }
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for the list's click and long-click listeners to receive
            // them.
            return true;
        }

        /**
         * Caches the group row's views so that findViewById runs only when a row is first
         * inflated.
         */
        class HoldView {
            ImageView typeImg;
            TextView typeName, countTv;
            ImageView biao;
            View divider;
        }

        /**
         * Caches the child row's views, including the two dividers that mark the first and last
         * device.
         */
        class ChildHoldView {
            View divider, divider1;
            TextView deviceTv;
            LinearLayout delete_btn;
            ImageView type_img;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner is switched on 100 ms later through the layout's message queue rather than
        // immediately; the handler switches it off once the fetch ends.
        if (ShareManageActivity.shareManageActivity.needToShowProgressTome) {
            swiperefreshlayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swiperefreshlayout.setRefreshing(true);
                }
            }, 100);
        }
        // Reloads the shares on every resume, whether or not the spinner is shown.
        getAllShare();
    }

    /**
     * Sends the stored hid as id along with the token. A successful reply replaces ShareManager's
     * to-me shares and ends in message 0; every failure sends message 1 with arg1 set to 1.
     */
    private void getAllShare() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("handelType", "2");
            obj.put("id", (String) SPUtils.get(getActivity(),"hid",""));
            obj.put("key", "10000");
            obj.put("requestTime", "" + System.currentTimeMillis());
            obj.put("token",(String) SPUtils.get(getActivity(),"token",""));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(Constant.JSON, obj.toString());
        Request request = new Request.Builder().url("http://server.example:8080/user/get/share/list.do").post(requestBody).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call arg0, IOException arg1) {
                Message msg = Message.obtain();
                msg.what = 1;
                // arg1 set to 1 makes the handler show get_share_failed instead of delete_fail.
                msg.arg1 = 1;
                if (ShareToMeFragment.this.isAdded()) {
                    msg.obj = getString(R.string.nonetwork);
                }
                mHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call arg0, Response arg1) throws IOException {
                String str = arg1.body().string();
                Log.i("dev", "get share to me = " + str);
                try {
                    JSONObject jo = new JSONObject(str);
                    String resultCode = jo.getString("resultCode");
                    if (resultCode.equals("1")) {
                        JSONArray ja = jo.getJSONArray("data");
                        // The old shares are cleared before refilling so repeated fetches replace
                        // the list instead of appending to it. If a later item throws, the list
                        // stays partly filled and the catch sends message 1.
                        ShareManager.getInstance().clearTomeShares();
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject shareInfo = ja.getJSONObject(i);
                            // getString marks shareId, createUser and createUserRemarks as
                            // required; a missing one throws and aborts the whole parse.
                            String shareId = shareInfo.getString("shareId");
                            String createUser = shareInfo.getString("createUser");
                            String createUserRemarks = shareInfo.getString("createUserRemarks");
                            // optString fields default to an empty string when the key is absent.
                            String createUserEmail = shareInfo.optString("createUserEmail");
                            String shareUser = shareInfo.optString("shareUser");
                            String shareUserRemarks = shareInfo.optString("shareUserRemarks");
                            String shareUserEmail = shareInfo.optString("shareUserEmail");
                            String shareUserIcon = shareInfo.optString("createUserIcon");
                            // Each share must carry a nexusUserDevices array, even an empty one;
                            // without it getJSONArray throws.
                            JSONArray jsonArray = shareInfo.getJSONArray("nexusUserDevices");
                            List<Device> nexusUserDevices = new ArrayList<>();
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject deviceInfo = jsonArray.getJSONObject(j);
                                String deviceId = deviceInfo.getString("deviceId");
                                int role = deviceInfo.getInt("role");
                                // The device name is taken from the reply's remarks field.
                                String deviceName = deviceInfo.getString("remarks");
                                Device device = new Device();
                                device.deviceID = deviceId;
                                device.role = role;
                                device.deviceName = deviceName;
                                nexusUserDevices.add(device);
                            }
                            // hid is required as well, and it is read after the devices are
                            // parsed.
                            String hid = shareInfo.getString("hid");

                            // The argument order matters: hid comes before the icon, and the icon
                            // value comes from createUserIcon even though its local is named
                            // shareUserIcon.
                            ShareInfo s = new ShareInfo(shareId, createUser, createUserRemarks, createUserEmail,
                                    shareUser, shareUserRemarks, shareUserEmail, hid,shareUserIcon);
                            s.setnexusUserDevices(nexusUserDevices);
                            ShareManager.getInstance().addTomeShare(s);
                        }
                        // Sent only after every item has been parsed and stored, so initData
                        // always sees the complete list.
                        Message msg = Message.obtain();
                        msg.what = 0;
                        mHandler.sendMessage(msg);
                    } else {
                        String errorMsg = jo.getString("errorMsg");
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 1;
                        msg.obj = errorMsg;
                        mHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // obtainMessage(1, 1, 0, obj) sets what to 1 and arg1 to 1, so a parse error
                    // is reported as a fetch failure.
                    mHandler.sendMessage(mHandler.obtainMessage(1, 1, 0, e.toString()));
                }
            }
        });
    }
}

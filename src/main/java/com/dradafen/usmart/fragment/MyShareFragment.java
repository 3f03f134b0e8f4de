/*
 * Lists the shares the logged-in user has created in an expandable list. Each group is one share,
 * with the recipient's remarks, icon and device count, and its children are the shared devices.
 * getAllShare posts a request on OkHttp's worker threads, rebuilds ShareManager from the reply and
 * sends a message to mHandler. On the main thread, what 0 runs initData, which filters into
 * myshares and expands the groups; what 1 shows a failure toast. Deleting a share (long press on a
 * group) or one device (its delete button) goes through a confirm dialog and a POST, and on
 * success calls getAllShare again. mHandler also stops the refresh spinner and updates flags on
 * ShareManageActivity.
 */
package com.dradafen.usmart.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dradafen.usmart.Application.MyApplication;
import com.dradafen.usmart.R;
import com.dradafen.usmart.activity.ShareManageActivity;
import com.dradafen.usmart.bean.Constant;
import com.dradafen.usmart.bean.Device;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.ShareInfo;
import com.dradafen.usmart.util.SPUtils;
import com.dradafen.usmart.util.ShareManager;
import com.dradafen.usmart.util.ToastShow;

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
 * Fragment whose list data lives in myshares and whose network results reach the UI only through
 * mHandler.
 */
public class MyShareFragment extends Fragment {

    private ExpandableListView share_listview;
    private ShareAdapter mAdapter;
    private SwipeRefreshLayout swiperefreshlayout;
    private LinearLayoutManager linearLayoutManager;
    private OkHttpClient mOkHttpClient;
    private ProgressDialog dialog;
    /**
     * Holds whatever list ShareManager returns; initData replaces it on each rebuild.
     */
    private List<ShareInfo> shares = new ArrayList<ShareInfo>();
    /**
     * Filtered subset that backs the adapter directly; group positions index into this list.
     */
    private List<ShareInfo> myshares = new ArrayList<ShareInfo>();
    /**
     * Points to the live instance from onCreateView until onDestroy, and is null outside that
     * span.
     */
    public static MyShareFragment myShareFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_share, container, false);
        myShareFragment = this;
        share_listview=(ExpandableListView)v.findViewById(R.id.share_listview);
        // Removes the default group arrow, because each group row draws its own indicator in the
        // biao image.
        share_listview.setGroupIndicator(null);
        mAdapter=new ShareAdapter();
        share_listview.setAdapter(mAdapter);
        swiperefreshlayout=(SwipeRefreshLayout)v.findViewById(R.id.share_layout);
        dialog=new ProgressDialog(getActivity());
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        mOkHttpClient=new OkHttpClient();
        // Returning false leaves child clicks unconsumed; the only child action is the delete
        // button bound in getChildView.
        share_listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return false;
            }
        });
        share_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Both positions come from keyed tags that the adapter sets on every row it binds,
                // and the casts unbox those Integers.
                int groupPos=(int)view.getTag(R.layout.item_share);
                int childPos=(int)view.getTag(R.layout.item_share_device);
                // A child position of -1 marks a group row
                if(childPos==-1){
                    showDeleteShareDialog(groupPos);
                }
                return true;
            }
        });
        swiperefreshlayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swiperefreshlayout.setColorSchemeResources(R.color.colorAccent);
        // Converts 24 dp to pixels for the spinner's end offset; at a density of 3 this gives 72
        // px.
        int offset = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24, getResources()
                        .getDisplayMetrics());
        swiperefreshlayout.setProgressViewOffset(false, 0, offset);
        linearLayoutManager=new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // A pull-to-refresh re-runs the same fetch, and mHandler stops the spinner when the result
        // arrives.
        swiperefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e("devlog", "devices onRefresh..." );
                getAllShare();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner is switched on through a 100 ms delayed post, so it runs after layout rather
        // than inside onResume; the fetch below runs on every resume either way.
        if(ShareManageActivity.shareManageActivity.needToShowProgressShare){
            swiperefreshlayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swiperefreshlayout.setRefreshing(true);
                }
            },100);
        }
        getAllShare();
    }
    /**
     * Public entry point that runs the same fetch as a refresh.
     */
    public void getShareInBackground(){
        getAllShare();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        myShareFragment=null;
        // Drops messages still queued for this fragment so they are not handled against its
        // destroyed views.
        mHandler.removeCallbacksAndMessages(null);
    }
    /**
     * Runs on the main thread from mHandler case 0. It dismisses the progress dialog that a delete
     * may have left open.
     */
    private void initData() {
        if(dialog.isShowing()){
            dialog.dismiss();
        }
        myshares.clear();
        shares= ShareManager.getInstance().getMyShares();
        // Keep only the shares that belong to the logged-in user
        for(int i=0;i<shares.size();i++) {
            if (shares.get(i).getUserId().equals(SPUtils.get(getActivity(), "userId", ""))) {
                myshares.add(shares.get(i));
            }
        }
        // Notifies the adapter first so that getGroupCount below reflects the new myshares before
        // groups are expanded.
        mAdapter.notifyDataSetChanged();
        // Expands every group so each share's devices show without a tap.
        for(int i=0;i<mAdapter.getGroupCount();i++){
            share_listview.expandGroup(i);
        }
    }


    /**
     * Reads myshares directly. A group's children are the entries of that share's
     * getnexusUserDevices list. getChild returns null because the views fetch their data by
     * position themselves.
     */
    class ShareAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return myshares.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A share with an empty device list yields zero children, so no child rows are created
            // for that group.
            return myshares.get(groupPosition).getnexusUserDevices().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return myshares.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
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

        /**
         * One holder field shared by all group views; it is reassigned on each getGroupView call
         * and is only meaningful during that call.
         */
        HoldView holdView;
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (view == null) {
                view = inflater.inflate(R.layout.item_share, null);
                holdView = new HoldView();
                holdView.typeImg=(ImageView)view.findViewById(R.id.type_img);
                holdView.typeName=(TextView)view.findViewById(R.id.name_tv);
                holdView.biao=(ImageView)view.findViewById(R.id.biao);
                holdView.countTv=(TextView)view.findViewById(R.id.count_tv);
                holdView.divider=view.findViewById(R.id.divider);
                // The view holder uses the default tag, and the positions use keyed tags, so
                // neither overwrites the other.
                view.setTag(holdView);
            } else {
                holdView = (HoldView) view.getTag();
            }
            // Set on every bind, not just on inflation, because recycled views move to new
            // positions.
            view.setTag(R.layout.item_share,groupPosition);
            view.setTag(R.layout.item_share_device,-1);
            ShareInfo share=myshares.get(groupPosition);
            // The top group gets no divider above it.
            if(groupPosition==0){
                holdView.divider.setVisibility(View.GONE);
            }
            holdView.typeName.setText(share.getShareUserRemarks());
            if(isExpanded){
                holdView.biao.setImageResource(R.mipmap.biao2);
            }else{
                holdView.biao.setImageResource(R.mipmap.biao1);
            }
            // A non-empty icon URL is loaded asynchronously by Universal Image Loader with the
            // app-wide options; a null or empty one shows the u08 placeholder.
            if (share.getShareUserIcon() != null&&!share.getShareUserIcon().isEmpty()) {
            ImageLoader.getInstance().displayImage(share.getShareUserIcon(), holdView.typeImg, MyApplication.getLoaderOptions());
            } else {
                holdView.typeImg.setImageResource(R.mipmap.u08);
            }
            // Appends the device count to the quantity label; a share with 3 devices shows the
            // label followed by "3".
            holdView.countTv.setText(getString(R.string.quanity)+myshares.get(groupPosition).getnexusUserDevices().size());
            return view;
        }

        /**
         * Same shared-holder pattern as holdView, for child rows.
         */
        ChildHoldView childHoldView;
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(view==null){
                view=inflater.inflate(R.layout.item_share_device,null);
                childHoldView=new ChildHoldView();
                childHoldView.deviceTv=(TextView)view.findViewById(R.id.name_tv);
                childHoldView.delete_btn=(LinearLayout) view.findViewById(R.id.delete_btn);
                childHoldView.type_img=(ImageView)view.findViewById(R.id.type_img);
                childHoldView.divider=view.findViewById(R.id.divider);
                childHoldView.divider1=view.findViewById(R.id.divider1);
                view.setTag(childHoldView);
            }else{
                childHoldView=(ChildHoldView)view.getTag();
            }
            view.setTag(R.layout.item_share,groupPosition);
            // A child position of 0 or more makes the long-click listener skip this row, so only
            // group rows open the delete-share dialog.
            view.setTag(R.layout.item_share_device,childPosition);
            // Shows the top divider on the first child and divider1 on the last. With 3 devices,
            // child 0 gets divider and child 2 gets divider1.
            if(myshares.get(groupPosition).getnexusUserDevices().size()!=0&&childPosition==0){
                childHoldView.divider.setVisibility(View.VISIBLE);
            }
            if(myshares.get(groupPosition).getnexusUserDevices().size()!=0&&
                    childPosition==myshares.get(groupPosition).getnexusUserDevices().size()-1){
                childHoldView.divider1.setVisibility(View.VISIBLE);
            }
            if (childPosition < myshares.get(groupPosition).getnexusUserDevices().size()) {
                // The name and type icon come from the global Devices registry by deviceID, not
                // from the share's own device entry. Only devices found there get a name, icon and
                // delete action.
                Device d=Devices.getInstance().getById(myshares.get(groupPosition).getnexusUserDevices().get(childPosition).deviceID);
                if(d!=null){
                    childHoldView.deviceTv.setText(d.deviceName);
                    // pid values 2, 3 and 4 pick the icon; any other pid leaves the image as it
                    // is.
                    if(d.pid==2){
                        childHoldView.type_img.setImageResource(R.mipmap.chazuo03);
                    }else if(d.pid==3){
                        childHoldView.type_img.setImageResource(R.mipmap.u6_1);
                    }else if(d.pid==4){
                        childHoldView.type_img.setImageResource(R.mipmap.light_close);
                    }
                    // The listener captures the positions of this bind and is replaced each time
                    // the row is rebound.
                    childHoldView.delete_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            showDeleteShareDeviceDialog(groupPosition,childPosition);
                        }
                    });
                }
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        class HoldView{
            ImageView typeImg;
            TextView typeName;
            ImageView biao;
            TextView countTv;
            View divider;
        }
        class ChildHoldView{
            TextView deviceTv;
            LinearLayout delete_btn;
            ImageView type_img;
            View divider,divider1;
        }

    }
    private void showDeleteShareDeviceDialog(final int groupPosition,final int childPosition){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.my_dialog_button);
        builder.setTitle(getString(R.string.remind));
        // Uses deviceName from the share's own device entry, which getAllShare filled from the
        // reply's remarks field.
        builder.setMessage(getString(R.string.whether_delete_share_device)+myshares.get(groupPosition).getnexusUserDevices().get(childPosition).deviceName+"?");
        builder.setNegativeButton(getString(R.string.cancel),null);
        builder.setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends the share's shareUser as the userId field, together with the share id and
                // the device id, all read when the user confirms.
                deleteShareDevice(myshares.get(groupPosition).getShareUser(),myshares.get(groupPosition).getShareInfoId(),
                        myshares.get(groupPosition).getnexusUserDevices().get(childPosition).deviceID);
            }
        });
        builder.show();
    }
    /**
     * Reached only from a long press on a group row.
     */
    private void showDeleteShareDialog(final int groupPosition){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.my_dialog_button);
        builder.setTitle(getString(R.string.remind));
        builder.setMessage(getString(R.string.whether_delete_share)+"?");
        builder.setNegativeButton(getString(R.string.cancel),null);
        builder.setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteShare(myshares.get(groupPosition).getShareInfoId());
            }
        });
        builder.show();
    }
    /**
     * Shows a non-cancelable progress dialog. It stays open until mHandler case 1 dismisses it, or
     * until a successful refetch runs initData.
     */
    private void deleteShareDevice(String userId, String shareid, String did) {
        dialog.setMessage(getString(R.string.deleting_share_device));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        JSONObject obj=new JSONObject();
        try {
            obj.put("deviceId", did);
            obj.put("shareId", shareid);
            obj.put("userId", userId);
            obj.put("key", "10000");
            // The request time is the current epoch milliseconds sent as a string, and the token
            // is read from SPUtils preferences.
            obj.put("requestTime", ""+System.currentTimeMillis());
            obj.put("token", (String)SPUtils.get(getActivity(),"token",""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(Constant.JSON, obj.toString());
        Request request = new Request.Builder().url("http://api.example:8080/user/delete/share/device.do")
                .post(requestBody).build();
        Call call = mOkHttpClient.newCall(request);
        // enqueue runs these callbacks on an OkHttp worker thread, so every UI change is passed to
        // mHandler.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg=Message.obtain();
                msg.what=1;
                // getString needs an attached fragment, so the text is set only while isAdded.
                if(isAdded()) msg.obj=getString(R.string.nonetwork);
                // arg1 stays 0 here, so mHandler shows the delete-failure text.
                mHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads the whole body as a string before parsing; the reply is logged as it
                // arrives.
                String str=response.body().string();
                Log.i("devlog","delete my share success= "+str);
                try {
                    JSONObject jo=new JSONObject(str);
                    // A resultCode of "1" starts a fresh fetch instead of editing myshares
                    // locally. That fetch's what 0 message ends in initData, which closes the
                    // dialog.
                    if(jo.getString("resultCode").equals("1")){
                        getAllShare();
                    }else{
                        // getString throws if errorMsg is absent, and the catch below then reports
                        // the exception text instead.
                        String errorMsg=jo.getString("errorMsg");
                        Message msg=Message.obtain();
                        msg.what=1;
                        msg.obj=errorMsg;
                        mHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // obtainMessage(1, obj) leaves arg1 at 0, so a parse error is shown as a
                    // delete failure.
                    mHandler.sendMessage(mHandler.obtainMessage(1, e.toString()));
                }

            }
        });
    }

    /**
     * Same request, parse and refetch flow as deleteShareDevice, but it sends only the share id.
     * Cancelability was already set in onCreateView.
     */
    private void deleteShare(String sid) {
        dialog.setMessage(getString(R.string.deleting_share));
        dialog.show();
        JSONObject obj=new JSONObject();
        try {
            obj.put("id", sid);
            obj.put("key", "10000");
            obj.put("requestTime", ""+System.currentTimeMillis());
            obj.put("token", (String)SPUtils.get(getActivity(),"token",""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(Constant.JSON, obj.toString());
        Request request = new Request.Builder().url("http://api.example:8080/user/delete/share/list.do")
                .post(requestBody).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg=Message.obtain();
                msg.what=1;
                if(isAdded()) msg.obj=getString(R.string.nonetwork);
                mHandler.sendMessage(msg);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str=response.body().string();
                Log.i("devlog","delete my share = "+str);
                try {
                    JSONObject jo=new JSONObject(str);
                    if(jo.getString("resultCode").equals("1")){
                        // On success the list is refetched, and initData then dismisses the
                        // progress dialog.
                        getAllShare();
                    }else{
                        String errorMsg=jo.getString("errorMsg");
                        Message msg=Message.obtain();
                        msg.what=1;
                        msg.obj=errorMsg;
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
     * Requests every share for the home id stored under "hid". No progress dialog is shown here;
     * the spinner and the mHandler messages report progress.
     */
    private void getAllShare(){
        JSONObject obj=new JSONObject();
        try {
            obj.put("handelType", "1");
            obj.put("id",(String)SPUtils.get(getActivity(),"hid",""));
            obj.put("key", "10000");
            obj.put("requestTime", ""+ System.currentTimeMillis());
            obj.put("token", (String)SPUtils.get(getActivity(),"token",""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(Constant.JSON, obj.toString());
        Request request = new Request.Builder().url("http://api.example:8080/user/get/share/list.do")
                .post(requestBody).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg=Message.obtain();
                msg.what=1;
                // arg1 set to 1 marks a fetch failure, so mHandler picks the get_share_failed
                // text.
                msg.arg1=1;
                if(isAdded()) {
                    msg.obj = getString(R.string.nonetwork);
                }
                mHandler.sendMessage(msg);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str=response.body().string();
                Log.i("devlog","get my share = "+str);
                try
                {
                    JSONObject jo=new JSONObject(str);
                    String resultCode=jo.getString("resultCode");
                    if(resultCode.equals("1")){
                        JSONArray ja=jo.getJSONArray("data");
                        // Clears ShareManager before adding entries, so it holds only this reply's
                        // shares. If a later entry fails to parse, the entries already added
                        // remain and a what 1 message is sent instead of what 0.
                        ShareManager.getInstance().clearMyShares();
                        for(int i=0;i<ja.length();i++){
                            JSONObject shareInfo=ja.getJSONObject(i);
                            // Fields read with getString or getJSONArray are required, and a
                            // missing one aborts the whole parse. optString fields become an empty
                            // string when absent.
                            String shareId=shareInfo.getString("shareId");
                            String createUser=shareInfo.getString("createUser");
                            String createUserRemarks=shareInfo.getString("createUserRemarks");
                            String createUserEmail=shareInfo.optString("createUserEmail");
                            String shareUser=shareInfo.optString("shareUser");
                            String shareUserRemarks=shareInfo.optString("shareUserRemarks");
                            String shareUserEmail=shareInfo.optString("shareUserEmail");
                            String hid=shareInfo.getString("hid");
                            String shareUserIcon=shareInfo.optString("shareUserIcon");
                            // Each device is built from deviceId, role and remarks; remarks
                            // becomes the deviceName used in the delete dialog.
                            JSONArray jsonArray=shareInfo.getJSONArray("nexusUserDevices");
                            List<Device> nexusUserDevices=new ArrayList<Device>();
                            for(int j=0;j<jsonArray.length();j++){
                                JSONObject deviceInfo=jsonArray.getJSONObject(j);
                                String deviceId=deviceInfo.getString("deviceId");
                                int role=deviceInfo.getInt("role");
                                String deviceName=deviceInfo.getString("remarks");
                                Device device=new Device();
                                device.deviceID=deviceId;
                                device.role=role;
                                device.deviceName=deviceName;
                                nexusUserDevices.add(device);
                            }
                            ShareInfo s = new ShareInfo(shareId, createUser, createUserRemarks,
                                    createUserEmail, shareUser, shareUserRemarks, shareUserEmail, hid,shareUserIcon);
                            s.setnexusUserDevices(nexusUserDevices);
                            ShareManager.getInstance().addMyShare(s);
                            Log.i("devlog", "add a share");
                        }
                        // Sent only after every entry has been parsed and stored.
                        Message msg=Message.obtain();
                        msg.what=0;
                        mHandler.sendMessage(msg);
                    }else{
                        // Uses optString, so a missing errorMsg yields an empty suffix on the
                        // toast.
                        String errorMsg=jo.optString("errorMsg");
                        Message msg=Message.obtain();
                        msg.what=1;
                        msg.arg1=1;
                        msg.obj=errorMsg;
                        mHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // obtainMessage(1, 1, 0, text) sets what 1 and arg1 1, so a parse error is
                    // reported as a fetch failure.
                    mHandler.sendMessage(mHandler.obtainMessage(1, 1, 0, e.toString()));
                }
            }
        });
    }
    /**
     * Created with no Looper argument, so it binds to the looper of the thread that builds the
     * fragment, and handleMessage runs there rather than on OkHttp's threads.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Successful fetch. It stops the spinner, clears the activity's progress request
                // and, if getMysharefinish was false, sets it and calls updateFinish once. It then
                // rebuilds the list.
                case 0:
                    if(swiperefreshlayout.isRefreshing()){
                        swiperefreshlayout.setRefreshing(false);
                    }
                    ShareManageActivity.shareManageActivity.needToShowProgressShare=false;
                    if(!ShareManageActivity.shareManageActivity.getMysharefinish) {
                        ShareManageActivity.shareManageActivity.getMysharefinish = true;
                        ShareManageActivity.shareManageActivity.updateFinish();
                    }
                    // initData uses getActivity, so it runs only while the fragment is attached.
                    if(isAdded()) initData();
                    break;
                // Any failure, from a fetch or a delete. It also closes the progress dialog, since
                // deletes show one, and updates the same activity flags as case 0.
                case 1:
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                    if(swiperefreshlayout.isRefreshing()){
                        swiperefreshlayout.setRefreshing(false);
                    }
                    ShareManageActivity.shareManageActivity.needToShowProgressShare=false;
                    if(!ShareManageActivity.shareManageActivity.getMysharefinish) {
                        ShareManageActivity.shareManageActivity.getMysharefinish = true;
                        ShareManageActivity.shareManageActivity.updateFinish();
                    }
                    // arg1 chooses the prefix: 1 gives get_share_failed and 0 gives delete_fail,
                    // followed by msg.obj. A fetch that fails on the network shows
                    // get_share_failed followed by the nonetwork text.
                    if(isAdded()) ToastShow.Show(getActivity(),getString(msg.arg1==1?R.string.get_share_failed:R.string.delete_fail)+msg.obj.toString());
                    break;
            }
        }
    };
}

/*
 * Shows the user's scenes in a grid, loads them from a server over HTTP and runs a chosen scene by
 * sending each task's command to its device. A pull to refresh calls initScene, whose OkHttp
 * callback parses scenes and their tasks off the UI thread and posts them to mHandler; the handler
 * replaces the contents of the shared Scenes singleton, appends a "custom" tile through
 * getAllScene and redraws the adapter. Tapping the custom tile opens the scene editor; tapping any
 * other tile asks for confirmation, then openScene shows a progress dialog, sends the commands
 * through SocketManager and schedules a 1-second dismissal check and an 8-second timeout.
 * Execution state is shared with NewMainActivity through its static instance, and other classes
 * can reach this fragment through the static sceneFragment1.
 */
package com.dradafen.usmart.fragment;

import android.app.ProgressDialog;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.activity.EditSceneActivity;
import com.dradafen.usmart.activity.EditSceneActivity1;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.bean.Constant;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.Scene;
import com.dradafen.usmart.bean.Scene_Task;
import com.dradafen.usmart.bean.Scenes;
import com.dradafen.usmart.util.ConvertUtil;
import com.dradafen.usmart.util.DeviceManager;
import com.dradafen.usmart.util.NetUtil;
import com.dradafen.usmart.util.SPUtils;
import com.dradafen.usmart.util.SocketManager;
import com.dradafen.usmart.util.ToastShow;
import com.dradafen.usmart.util.Util;
import com.dradafen.usmart.view.MyGridView;

import java.io.IOException;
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

/**
 * Every list it shows is read straight from Scenes.getInstance(), so any change another class
 * makes to that singleton appears at the next notifyDataSetChanged.
 */
public class SceneFragment1 extends Fragment {

    private MyGridView myGridView;
    private SceneAdapter mAdapter;


    /**
     * Modal progress dialog shown while a scene runs; it is closed by DISMISS_DELAY, CHECK_TIMEOUT
     * or dismissProgressdialog.
     */
    private ProgressDialog dialog;
    private SwipeRefreshLayout swiperefreshlayout;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Message codes for mHandler; the handler also accepts a bare code 6, which only stops the
     * spinner and redraws.
     */
    private static final int CHECK_TIMEOUT = 1;
    private static final int DISMISS_DELAY = 2;
    private static final int GET_SCENE_SUCCESS = 3;
    private static final int GET_SCENE_FAILED = 4;
    private OkHttpClient mOkHttpClient;
    /**
     * Static handle to the live instance so other classes can call updateData, setProgressbarShow
     * or dismissProgressdialog; onDestroy clears it.
     */
    public static SceneFragment1 sceneFragment1;
    /**
     * Time of the latest openScene call, read by that call's 8-second timeout runnable.
     */
    private long startTime;
    /**
     * Cached in onCreateView because getAllScene and the adapter need these texts, so both must
     * run only after onCreateView.
     */
    private String custom;
    private String custom_description;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scene, container, false);

        sceneFragment1 = this;
        custom = getString(R.string.custom);
        custom_description = getString(R.string.scene_custom_description);

        mOkHttpClient = new OkHttpClient();
        dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        myGridView = (MyGridView) v.findViewById(R.id.scene_gridview);
        swiperefreshlayout = (SwipeRefreshLayout) v.findViewById(R.id.scene_layout);
        mAdapter = new SceneAdapter();
        myGridView.setAdapter(mAdapter);
        myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The custom tile is recognised by its name, so any scene whose name equals the
                // custom string also opens the editor instead of running.
                if (Scenes.getInstance().get(position).getSceneName().equals(getString(R.string.custom))) {
                    //进入自定义场景编辑
                    Intent intent = new Intent(getActivity(), EditSceneActivity.class);
                    startActivity(intent);
                } else {
                    showExcuteConfirm(position);
                }
            }
        });
        swiperefreshlayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        //设置下拉刷新按钮的颜色
        swiperefreshlayout.setColorSchemeResources(R.color.colorAccent);
        //设置刷新进度圈的位置
        swiperefreshlayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        // Configured here but never attached to a view.
        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // A pull gesture triggers a full reload; the spinner is stopped again by GET_SCENE_SUCCESS
        // or GET_SCENE_FAILED from initScene.
        swiperefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initScene();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only shows the spinner when NewMainActivity asks for it; no load is started here, so
        // something else must post a result message to stop it.
        if (NewMainActivity.newMainActivity.needtoProgressScene) {
            swiperefreshlayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swiperefreshlayout.setRefreshing(true);
                }
            }, 100);
        }
        // Redraws on every return, so edits made to the shared Scenes list while this fragment was
        // hidden become visible.
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Null check because the static reference can be used before onCreateView has created the
     * layout.
     */
    public void setProgressbarShow() {
        if (swiperefreshlayout != null) {
            swiperefreshlayout.setRefreshing(true);
        }
    }

    public void dismissProgressdialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Sends GET_SCENE_SUCCESS with no obj, so the current Scenes contents are kept and only the
     * custom tile check and redraw run.
     */
    public void updateData() {
        mHandler.sendEmptyMessage(GET_SCENE_SUCCESS);
    }

    /**
     * Runs on the thread that created the fragment, the UI thread, so every view and Scenes update
     * from the network callback is routed through here.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Fires 8 s after openScene; if the dialog is still up, no completion was seen, so
                // it closes and shows a send-failed toast.
                case CHECK_TIMEOUT:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        ToastShow.Show(getActivity(), getString(R.string.send_failed));
                    }
                    break;
                case DISMISS_DELAY:
                    // Checked 1 s after sending; the dialog closes only if the scene at
                    // currentScenePosition reports checkRecStatus() true, otherwise it stays until
                    // CHECK_TIMEOUT or dismissProgressdialog.
                    if (dialog.isShowing() && Scenes.getInstance().get(NewMainActivity.newMainActivity.currentScenePosition).checkRecStatus()) {
                        dialog.dismiss();
                    }
                    break;

                case GET_SCENE_SUCCESS:
                    if (msg.obj != null) {//the list parsed on the network thread is shown here, on the UI thread
                        // The list is cleared and refilled in place rather than replaced, because
                        // the adapter and other classes read the same singleton.
                        Scenes.getInstance().clear();
                        for (Scene scene : (List<Scene>) msg.obj) Scenes.getInstance().add(scene);
                    }
                    if (swiperefreshlayout.isRefreshing()) {
                        swiperefreshlayout.setRefreshing(false);
                    }
                    // isAdded guards getAllScene, which needs getActivity() for SPUtils, against a
                    // reply arriving after the fragment has been detached.
                    if (isAdded()) getAllScene();
                    break;

                case GET_SCENE_FAILED:
                    if (swiperefreshlayout.isRefreshing()) {
                        swiperefreshlayout.setRefreshing(false);
                    }
                    break;

                case 6:
                    if (swiperefreshlayout.isRefreshing()) {
                        swiperefreshlayout.setRefreshing(false);
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    public void initScene() {
        // Without a network, GET_SCENE_FAILED is sent at once so a running refresh spinner stops.
        if (!NetUtil.isNetworkAvailable(getActivity())) {
            mHandler.sendEmptyMessage(GET_SCENE_FAILED);
            return;
        }

        // When not logged in, it returns without posting any message.
        if (!Util.isLogin(getActivity())) {
            return;
        }
        // A new client is created for each load, replacing the one from onCreateView.
        mOkHttpClient = new OkHttpClient();
        JSONObject obj = new JSONObject();
        // Request body carries the stored hid and token from SPUtils (empty strings if none are
        // stored) plus the current time in milliseconds as a string.
        try {
            obj.put("key", "10000");
            obj.put("hid", (String) SPUtils.get(getActivity(), "hid", ""));
            obj.put("requestTime", "" + System.currentTimeMillis());
            obj.put("token", (String) SPUtils.get(getActivity(), "token", ""));
            Log.e("wmy", " get all scene, hid = " + obj.optString("hid"));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(Constant.JSON, obj.toString());
        Request request = new Request.Builder()
                .url("http://scene-server.example:8080/user/get/scene.do")
                .post(requestBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        // enqueue runs the call on an OkHttp worker thread; both callbacks therefore only post
        // messages and never touch views.
        call.enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.sendEmptyMessage(GET_SCENE_FAILED);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                Log.e("wmy", "sceneFragment get scene result= " + str);
                //解析返回的json
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    // Only "1" is treated as success; "10003" and every other code, and any
                    // JSONException from a missing or mistyped field, end in GET_SCENE_FAILED and
                    // leave Scenes unchanged.
                    String resultCode = jsonObject.getString("resultCode");
                    // 通过resultCode进行业务处理
                    if (resultCode.equals("1")) {//返回成功
                        List<Scene> scenes = new ArrayList<>();
                        //解析lscene
                        JSONObject data = jsonObject.getJSONObject("data");
                        JSONArray ja = data.getJSONArray("lscene");
                        // The loop runs over the lscene array; an empty array produces an empty
                        // list, which still clears Scenes and leaves only the custom tile.
                        if (data.length() != 0) {
                            for (int i = 0; i < ja.length(); i++) {
                                String sceneId = ja.getJSONObject(i).getString("sceneId");
                                String userId = ja.getJSONObject(i).getString("userId");
                                String sceneName = ja.getJSONObject(i).getString("sceneName");
                                int status = ja.getJSONObject(i).getInt("status");
                                int sceneIcon = ja.getJSONObject(i).getInt("sceneIcon");
                                String hid = ja.getJSONObject(i).getString("hid");
                                //解析list
                                JSONArray list = ja.getJSONObject(i).getJSONArray("list");
                                List<Scene_Task> tasks = new ArrayList<>();
                                if (list.length() > 0) {
                                    for (int j = 0; j < list.length(); j++) {
                                        String stId = list.getJSONObject(j).getString("stId");
                                        String cmd = list.getJSONObject(j).getString("cmd");
                                        String cmdName = list.getJSONObject(j).getString("cmdName");
                                        String did = list.getJSONObject(j).getString("did");
                                        int delayed = list.getJSONObject(j).getInt("delayed");
                                        // Splits the delay in seconds into hours, minutes and
                                        // seconds, for example 3725 gives 3725/3600 = 1 hour,
                                        // (3725%3600)/60 = 125/60 = 2 minutes and 3725%60 = 5
                                        // seconds.
                                        int hour = delayed / 3600;
                                        int min = (delayed % 3600) / 60;
                                        int sec = delayed % 60;
                                        Scene_Task task = new Scene_Task(stId, delayed, did, cmd, sceneId, cmdName, hour, min, sec, did);
                                        tasks.add(task);
                                    }
                                }

                                Scene scene = new Scene(sceneId, userId, sceneName, status, hid, sceneIcon);
                                scene.setScene_Tasks(tasks);
                                scenes.add(scene);
                            }
                        }
                        // The parsed list travels in msg.obj and is copied into Scenes by the
                        // handler on the UI thread.
                        Message msg = Message.obtain();
                        msg.what = GET_SCENE_SUCCESS;
                        msg.obj = scenes;
                        mHandler.sendMessage(msg);
                    } else if (resultCode.equals("10003")) {
                        mHandler.sendEmptyMessage(GET_SCENE_FAILED);
                    } else {
                        jsonObject.optString("errorMsg");
                        mHandler.sendEmptyMessage(GET_SCENE_FAILED);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(GET_SCENE_FAILED);
                }
            }
        });
    }

    /**
     * Appends the custom tile (icon -1) only when the list is empty or its last item is not
     * already icon -1, so repeated calls add it once; for example, after updateData on a list
     * ending in the tile nothing is added.
     */
    public void getAllScene() {
        if (Scenes.getInstance().size() == 0 || Scenes.getInstance().get(Scenes.getInstance().size() - 1).getSceneIcon() != -1) {
            String userId = (String) SPUtils.get(getActivity(), "userId", "");
            // Built with an empty scene id, the stored userId and hid, status 9 and icon -1; the
            // adapter uses icon -1 to draw it as the custom tile.
            Scene s = new Scene("", userId, custom, 9, (String) SPUtils.get(getActivity(), "hid", ""), -1);
            s.description = custom_description;
            Scenes.getInstance().add(s);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void showExcuteConfirm(final int position) {

        // Only the positive button runs the scene; the negative button has no listener and just
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.my_wifi_dialog);
        builder.setTitle(getString(R.string.remind));
        builder.setMessage(getString(R.string.whether_excute_scene) + Scenes.getInstance().get(position).getSceneName() + "?");
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openScene(position);
            }
        });
        builder.show();

    }

    private void openScene(int position) {
        // Recorded before anything is sent so the timeout runnable below can tell whether a later
        // openScene call has superseded this one.
        startTime = System.currentTimeMillis();
        dialog.setMessage(getString(R.string.excuting) + " " + Scenes.getInstance().get(position).getSceneName());
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Shared with NewMainActivity; DISMISS_DELAY reads currentScenePosition to decide which
        // scene's receive status to check.
        NewMainActivity.newMainActivity.currentScenePosition = position;
        NewMainActivity.newMainActivity.excutingScene = true;

        // Each task is sent only if SocketManager has an entry for its device id; tasks without
        // one are skipped and keep their receive status.
        for (int i = 0; i < Scenes.getInstance().get(position).getScene_Tasks().size(); i++) {
            if (SocketManager.getInstance().sMap.get(Scenes.getInstance().get(position).getScene_Tasks().get(i).deviceId) != null) {
                String cmd = "";
                // The device's pid picks the conversion: 2 or 3 use convertSceneSocketCmd, 4 uses
                // convertSceneLightCmd; for an unknown device or any other pid cmd stays the empty
                // string and is still sent.
                if (Devices.getInstance().getById(Scenes.getInstance().get(position).getScene_Tasks().get(i).deviceId) != null && (Devices.getInstance().getById(Scenes.getInstance().get(position).getScene_Tasks().get(i).deviceId).pid == 2 || Devices.getInstance().getById(Scenes.getInstance().get(position).getScene_Tasks().get(i).deviceId).pid == 3)) {
                    cmd = ConvertUtil.convertSceneSocketCmd(Scenes.getInstance().get(position).getScene_Tasks().get(i).deviceId, Scenes.getInstance().get(position).getScene_Tasks().get(i).sceneCmd);
                } else if (Devices.getInstance().getById(Scenes.getInstance().get(position).getScene_Tasks().get(i).deviceId) != null && Devices.getInstance().getById(Scenes.getInstance().get(position).getScene_Tasks().get(i).deviceId).pid == 4) {
                    cmd = ConvertUtil.convertSceneLightCmd(Scenes.getInstance().get(position).getScene_Tasks().get(i).deviceId, Scenes.getInstance().get(position).getScene_Tasks().get(i).sceneCmd);
                }
                SocketManager.getInstance().sMap.get(Scenes.getInstance().get(position).getScene_Tasks().get(i).deviceId).sendMqttData(cmd);
                // Marked false after sending; the scene's checkRecStatus in DISMISS_DELAY is read
                // against these flags.
                Scenes.getInstance().get(position).getScene_Tasks().get(i).setRecStatus(false);
            }
        }
        mHandler.sendEmptyMessageDelayed(DISMISS_DELAY, 1000);
        // Fires only if this was the latest openScene call: with calls at t=0 and t=3000 ms, the
        // first runnable sees 5000 ms elapsed at t=8000 and does nothing, and the second fires
        // CHECK_TIMEOUT at t=11000.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - startTime >= 8000) {
                    mHandler.sendEmptyMessage(CHECK_TIMEOUT);
                }
            }
        }, 8000);
    }

    /**
     * Has no data of its own; count, items and ids all come from the Scenes singleton, with the
     * position used as the id.
     */
    class SceneAdapter extends BaseAdapter {
        /**
         * One holder field is reused for every row; getView reassigns it from the recycled view's
         * tag before each use.
         */
        HoldView holdView;

        @Override
        public int getCount() {
            return Scenes.getInstance().size();
        }

        @Override
        public Object getItem(int position) {
            return Scenes.getInstance().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // The holder is stored as the view's tag so recycled rows skip the findViewById
            // lookups.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_scene, null);
                holdView = new HoldView();
                holdView.scene_tv = (TextView) view.findViewById(R.id.name);
                holdView.devices_tv = (TextView) view.findViewById(R.id.devices);
                holdView.type_img = (ImageView) view.findViewById(R.id.type_img);
                holdView.edit_layout = (LinearLayout) view.findViewById(R.id.edit_layout);

                view.setTag(holdView);
            } else {
                holdView = (HoldView) view.getTag();
            }
            // Rows past the end of Scenes are returned unbound, which can happen if the list
            // shrinks before the grid asks again.
            if (position < Scenes.getInstance().size()) {
                Scene s = Scenes.getInstance().get(position);
                if (s == null) {
                    s = DeviceManager.getInstance().getSceneById(Scenes.getInstance().get(position).getSceneId());
                }
                holdView.scene_tv.setText(s.getSceneName());

                holdView.devices_tv.setText(s.scene_Tasks.size() + " device in the scene");
                // Icon -1 is the custom tile, which hides the edit button and shows the custom
                // texts; 0 and 1 share one image; any other value leaves the recycled row's image
                // and edit visibility as they were.
                switch (s.getSceneIcon()) {
                    case -1:
                        holdView.edit_layout.setVisibility(View.GONE);
                        holdView.scene_tv.setText(custom);
                        holdView.devices_tv.setText(custom_description);
                        holdView.type_img.setImageResource(R.mipmap.u_diy);
                        break;
                    case 0:
                        holdView.edit_layout.setVisibility(View.VISIBLE);
                        holdView.type_img.setImageResource(R.mipmap.scene1);
                        break;
                    case 1:
                        holdView.edit_layout.setVisibility(View.VISIBLE);
                        holdView.type_img.setImageResource(R.mipmap.scene1);
                        break;
                    case 2:
                        holdView.edit_layout.setVisibility(View.VISIBLE);
                        holdView.type_img.setImageResource(R.mipmap.scene2);
                        break;
                    case 3:
                        holdView.edit_layout.setVisibility(View.VISIBLE);
                        holdView.type_img.setImageResource(R.mipmap.scene3);
                        break;
                    case 4:
                        holdView.edit_layout.setVisibility(View.VISIBLE);
                        holdView.type_img.setImageResource(R.mipmap.scene4);
                        break;
                    case 5:
                        holdView.edit_layout.setVisibility(View.VISIBLE);
                        holdView.type_img.setImageResource(R.mipmap.scene5);
                        break;
                    default:
                        break;
                }

                // Set again on every bind so a recycled row's button opens EditSceneActivity1 with
                // the position it now shows.
                holdView.edit_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), EditSceneActivity1.class);
                        intent.putExtra("position", position);
                        getActivity().startActivity(intent);
                    }
                });
            }
            return view;
        }

        /**
         * Caches the row's child views so binding a recycled row needs no lookups.
         */
        class HoldView {
            private TextView scene_tv, devices_tv;
            private LinearLayout edit_layout;
            private ImageView type_img;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so a newer instance that has already registered
        // itself is not wiped.
        if (sceneFragment1 == this) sceneFragment1 = null;
        // Drops pending timeout and dismissal messages and runnables so they cannot touch this
        // fragment's dialog or views after destruction.
        mHandler.removeCallbacksAndMessages(null);
    }
}

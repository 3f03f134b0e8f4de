/*
 * Shows one question's details, taken entirely from intent extras sent by the list screen, and for
 * status 3 also posts a handling request for that question id. The request runs on OkHttp's worker
 * thread; its outcome goes to mHandler on the main thread, which dismisses the blocking progress
 * dialog and shows a toast. onCreate must find all views and create the dialog before initData
 * runs, because initData writes into the views and handleQuestion shows the dialog.
 */
package com.dradafen.usmart.activity;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Constant;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.util.SPUtils;
import com.dradafen.usmart.util.ToastShow;
import com.dradafen.usmart.util.Util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyQuestActivity1 extends BaseToolBarActivity {

    private OkHttpClient mOkHttpClient;
    private ProgressDialog dialog;
    private TextView statusBar;
    private TextView id_tv;
    private TextView type_tv;
    private TextView time_tv;
    private TextView time_tv1;
    private TextView body_tv;
    private TextView body_tv1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_quest1);
        statusBar = (TextView) findViewById(R.id.status_bar);
        mOkHttpClient = new OkHttpClient();
        dialog = new ProgressDialog(this);
        // The dialog is created here, before initData, because handleQuestion shows it straight
        // away for status 3.
        dialog.setProgressStyle(R.style.MyProgressBar);
        id_tv = (TextView) findViewById(R.id.id_tv);
        type_tv = (TextView) findViewById(R.id.type);
        time_tv = (TextView) findViewById(R.id.time);
        time_tv1 = (TextView) findViewById(R.id.time1);
        body_tv = (TextView) findViewById(R.id.body);
        body_tv1 = (TextView) findViewById(R.id.body1);
        // Runs last so every TextView it fills has already been found.
        initData();
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.problem_description));
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        // A missing string extra is null, which the concatenation below shows as "ID:null" or
        // "Type:null".
        String id = getIntent().getStringExtra("id");
        String type = getIntent().getStringExtra("type");
        long createTime = getIntent().getLongExtra("createTime", 0L);
        long replyTime = getIntent().getLongExtra("replyTime", 0L);
        String body = getIntent().getStringExtra("body");
        String reply = getIntent().getStringExtra("reply");
        // Defaults to -1 when absent, so a missing status never triggers the handling request.
        int status = getIntent().getIntExtra("status", -1);
        // Only status 3 sends the request; it is asynchronous, so the fields below are filled at
        // once without waiting for it.
        if (status == 3) {
            handleQuestion(id);
        }
        id_tv.setText("ID:" + id);
        type_tv.setText("Type:" + type);
        body_tv.setText(body);
        // A zero time means none was passed; the view then keeps whatever text the layout gives
        // it.
        if (createTime != 0L) {
            String time = Util.transQuestionTime(createTime);
            time_tv.setText(time);
        }
        if (replyTime != 0L) {
            String time1 = Util.transQuestionTime(replyTime);
            time_tv1.setText(time1);
        }
        // Null only when the extra is missing; the list screen always passes its replyBody.
        if (reply != null) {
            body_tv1.setText(reply);
        }
    }

    private void handleQuestion(String id) {
        dialog.setMessage(getString(R.string.loading));
        // Neither back nor an outside tap can close the dialog, so it stays until mHandler
        // dismisses it on success or failure.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        JSONObject obj = new JSONObject();
        try {
            // The key is sent spelled as it stands, with handelType 1 and the question id.
            obj.put("handelType", 1);
            obj.put("id", id);
            obj.put("key", "10000");
            obj.put("requestTime", System.currentTimeMillis() + "");
            obj.put("token", SPUtils.get(getApplicationContext(), "token", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(Constant.JSON, obj.toString());
        Request request = new Request.Builder()
                .url("http://app-server.example:8080/user/handle/question.do")
                .post(requestBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection failures show the no-network text through the handler.
                mHandler.sendMessage(MsgCode.getMessage(MsgCode.HANDLE_QUESTION_FAILED, getString(R.string.nonetwork)));
            }


            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                Log.i("wmy", "get my questions success= " + str);
                try {
                    JSONObject jo = new JSONObject(str);
                    String resultCode = jo.getString("resultCode");
                    // "1" is treated as success; otherwise errorMsg is read, and a missing
                    // errorMsg throws and is reported through the catch below.
                    if (resultCode.equals("1")) {
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.HANDLE_QUESTION_SUCCESS));
                    } else {
                        String errorMsg = jo.getString("errorMsg");
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.HANDLE_QUESTION_FAILED, errorMsg));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.HANDLE_QUESTION_FAILED, e.toString()));
                }
            }
        });
    }

    /**
     * Bound to the main looper because it is created as a field during construction; the network
     * callbacks reach the UI only through it.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MsgCode.HANDLE_QUESTION_SUCCESS:
                    if (dialog.isShowing()) dialog.dismiss();
                    ToastShow.Show(getApplicationContext(), getString(R.string.load_success));
                    break;
                case MsgCode.HANDLE_QUESTION_FAILED:
                    if (dialog.isShowing()) dialog.dismiss();
                    // msg.obj holds the no-network string, the server's errorMsg or the
                    // JSONException text.
                    ToastShow.Show(getApplicationContext(), getString(R.string.load_failed) + msg.obj.toString());
                    break;
            }
        }
    };


    /**
     * Same status-bar handling as the list screen: on KitKat and later the status bar is made
     * translucent and the placeholder is sized to it, otherwise the placeholder is hidden.
     */
    public void boolVersion() {
        //判断版本是否大于等于4.4(海拔版本）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //透明状态栏
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager
                    .LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusbarHeight = Util.getStatusBarHeight(this);
            //设置自定义状态栏
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBar.getLayoutParams();
            layoutParams.height = statusbarHeight;
            statusBar.setLayoutParams(layoutParams);
            statusBar.setVisibility(View.VISIBLE);
        } else {
            //不做处理或者隐藏自定义状态栏
            statusBar.setVisibility(View.GONE);
        }
    }

}

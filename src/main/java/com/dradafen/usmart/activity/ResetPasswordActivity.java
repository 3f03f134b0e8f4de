/*
 * Collects an email address, checks it locally, then runs two chained POST requests: the first
 * asks whether the address is registered, and only when the server's "data" flag is true does
 * getCode() ask for a check code to be sent to it. OkHttp callbacks run on worker threads and
 * never touch views; they report every outcome by posting a MsgCode message to mHandler. The
 * handler dismisses the progress dialog and either shows a failure toast or opens
 * ResetPasswordActivity1 with the email. next() must run before getCode(), because it assigns both
 * email and mOkHttpClient, which getCode() reuses.
 */
package com.dradafen.usmart.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Constant;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.util.SPUtils;
import com.dradafen.usmart.util.StringUtil;
import com.dradafen.usmart.util.ToastShow;
import com.dradafen.usmart.util.Util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends BaseToolBarActivity {
    /**
     * Trimmed, validated address set by next(); getCode() sends it later and the success branch
     * forwards it as the "email" extra, so it must not change between the two requests.
     */
    private String email;
    private TextView mStatusBar;
    private EditText email_ed;
    private Button next_btn;
    /**
     * Created anew by next() on each submit and reused by getCode(); getCode() relies on next()
     * having assigned it first.
     */
    private OkHttpClient mOkHttpClient;
    private ProgressDialog dialog;

    /**
     * Built with the no-argument Handler constructor while the activity is constructed, so it uses
     * that thread's looper and handleMessage runs on the main thread, where the dialog, toasts and
     * startActivity may be used.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MsgCode.GET_CODE_FAILED:
                    // Dismiss only if the dialog is still showing.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // msg.obj holds the reason chosen by the sender (no-network text, server
                    // errorMsg or parse exception text), appended to the failure prefix.
                    ToastShow.Show(getApplicationContext(), getString(R.string.change_fail) + msg.obj);
                    break;
                case MsgCode.GET_CODE_SUCCESS:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Intent intent1 = new Intent(getApplicationContext(), ResetPasswordActivity1.class);
                    intent1.putExtra("email", email);
                    startActivity(intent1);
                    // Finishing after starting the next step keeps this screen out of the back
                    // stack.
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        mStatusBar = (TextView) findViewById(R.id.status_bar);
        email_ed = (EditText) findViewById(R.id.email);
        email_ed.setText((String)SPUtils.get(getApplicationContext(), "email", ""));
        email_ed.clearFocus();
        email_ed.setSelected(false);
        email_ed.setSelection(((String)SPUtils.get(getApplicationContext(), "email", "")).length());
        next_btn = (Button) findViewById(R.id.next_btn);

        // Neither Back nor an outside touch closes the dialog, so it stays up until the handler
        // dismisses it.
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        initToolbar();

        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        // The up arrow and the navigation click both just finish this activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.resetpassword));
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void next() {
        email = email_ed.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.email_not_null, Toast.LENGTH_SHORT);
            toast.show();
        } else if (!StringUtil.isEmail(email)) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.email_not_right, Toast.LENGTH_SHORT);
            toast.show();
        } else {

            dialog.setMessage(getString(R.string.getting_code));
            dialog.setCancelable(false);// 设置是否可以通过点击Back键取消
            dialog.setCanceledOnTouchOutside(false);;// 设置在点击Dialog外是否取消Dialog进度条
            // The dialog stays shown across both chained requests; only a handler message closes
            // it.
            dialog.show();

            mOkHttpClient = new OkHttpClient();
            JSONObject obj = new JSONObject();
            try {
                obj.put("key", "10000");
                obj.put("email", email);
                // requestTime is the current epoch time in milliseconds, sent as a decimal string
                // rather than a number.
                obj.put("requestTime", System.currentTimeMillis()+"");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            RequestBody requestBody = RequestBody.create(Constant.JSON, obj.toString());
            Request request = new Request.Builder()
                    .url("http://usmart-api.example:8080/check/rgister/email.do")
                    .post(requestBody)
                    .build();
            Call call = mOkHttpClient.newCall(request);
            // enqueue returns at once and the request runs asynchronously, which is why results
            // come back through mHandler.
            call.enqueue(new okhttp3.Callback() {

                @Override
                public void onFailure(final Call call, final IOException e) {
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_CODE_FAILED, getString(R.string.nonetwork)));
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The body can be read only once, so it is kept in responseText for logging
                    // and parsing.
                    final String responseText = response.body().string();
                    Log.i("wmy", "str = " + responseText);
                    try {
                        JSONObject jsonObject = new JSONObject(responseText);
                        // getString throws JSONException if resultCode is missing, which the catch
                        // below turns into a failure message. On "1", data true chains straight
                        // into getCode() on this worker thread; data false reports the address as
                        // not signed up.
                        if (jsonObject.getString("resultCode").equals("1")) {
                            boolean data = jsonObject.getBoolean("data");
                            if (data) {
                                getCode();
                            } else {
                                mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_CODE_FAILED, getString(R.string.email_not_signup)));
                            }
                        } else {
                            // optString does not throw when errorMsg is absent, so a rejected call
                            // still yields a failure message.
                            String errorMsg = jsonObject.optString("errorMsg");
                            mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_CODE_FAILED, errorMsg));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Malformed JSON or a missing key falls through here, and the exception
                        // text becomes the toast suffix.
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_CODE_FAILED, e.toString()));
                    }
                }
            });
        }
    }

    /**
     * Second request, called only from the first request's success path. It reads the email and
     * mOkHttpClient set by next(), and posts GET_CODE_SUCCESS only when resultCode is "1", which
     * moves the user to the code entry screen.
     */
    private void getCode() {

        JSONObject obj = new JSONObject();
        try {
            obj.put("key", "10000");
            obj.put("address", email);
            obj.put("codeType", "2");
            obj.put("requestTime", System.currentTimeMillis()+"");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(Constant.JSON, obj.toString());
        Request request = new Request.Builder()
                .url("http://usmart-api.example:8080/user/get/checkCode.do")
                .post(requestBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(final Call call, final IOException e) {
                mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_CODE_FAILED, getString(R.string.nonetwork)));
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String responseText = response.body().string();
                Log.i("wmy", "str = " + responseText);
                try {
                    JSONObject jsonObject = new JSONObject(responseText);
                    if (jsonObject.getString("resultCode").equals("1")) {
                        // The success message carries no obj; the handler needs only the email
                        // field.
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_CODE_SUCCESS));
                    } else {
                        String errorMsg = jsonObject.optString("errorMsg");
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_CODE_FAILED, errorMsg));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_CODE_FAILED, e.toString()));
                }
            }
        });
    }

    /**
     * From KitKat up, makes the status bar translucent and sets mStatusBar's height to the status
     * bar height (a 24 px bar gives a 24 px spacer), so content begins below it. Below KitKat, the
     * spacer is hidden. The cast requires mStatusBar's parent to be a LinearLayout, and mStatusBar
     * must already be found by onCreate.
     */
    public void boolVersion() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);// 透明状态栏
            int statusbarHeight = Util.getStatusBarHeight(this);
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) mStatusBar.getLayoutParams();
            layoutParams1.height = statusbarHeight;
            mStatusBar.setLayoutParams(layoutParams1);
            mStatusBar.setVisibility(View.VISIBLE);
        } else {
            mStatusBar.setVisibility(View.GONE);
        }
    }
}

/*
 * Second step of a password reset: takes the email from the "email" extra, collects a check code
 * and a new password entered twice, validates them locally, then posts an update request. The
 * OkHttp callback runs on a worker thread and reports only through mHandler. On success, the
 * handler clears the cached homes, rooms, devices, scenes, tasks and the socket map, stops MQTT
 * through SocketManager, finishes the main screen if one is recorded, and opens LoginActivity with
 * the email.
 */
package com.dradafen.usmart.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Constant;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.Homes;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.bean.Rooms;
import com.dradafen.usmart.bean.Scene_Tasks;
import com.dradafen.usmart.bean.Scenes;
import com.dradafen.usmart.util.SocketManager;
import com.dradafen.usmart.util.StringUtil;
import com.dradafen.usmart.util.ToastShow;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity1 extends BaseToolBarActivity {
    /**
     * Read once from the "email" extra in onCreate; it is sent as emailAddress and passed on to
     * login as the "username" extra.
     */
    private String email;
    private EditText code_ed, pwd_ed, pwd_ed1;
    private String code, password, password1;
    private Button next_btn;
    private OkHttpClient mOkHttpClient;
    private ProgressDialog dialog;

    /**
     * Created while the activity is constructed, so its messages are handled on the main thread,
     * where dialogs, toasts and activity changes are made.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MsgCode.RESET_PWD_FAILED:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // msg.obj is the no-network text, the server errorMsg or the parse exception
                    // text.
                    ToastShow.Show(getApplicationContext(), getString(R.string.change_fail) + msg.obj);
                    break;
                case MsgCode.RESET_PWD_SUCCESS:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    ToastShow.Show(getApplicationContext(), getString(R.string.change_success));
                    // Finishes the recorded main screen, if any, so Back from the login screen
                    // cannot return to it.
                    if (NewMainActivity.newMainActivity != null) {
                        NewMainActivity.newMainActivity.finish();
                    }
                    // Clears every cached singleton and the socket map, then marks the socket
                    // manager as signed out and stops MQTT, so data from the old session does not
                    // carry into the next login.
                    Devices.getInstance().clear();
                    Homes.getInstance().clear();
                    Rooms.getInstance().clear();
                    Scenes.getInstance().clear();
                    Scene_Tasks.getInstance().clear();
                    SocketManager.getInstance().sMap.clear();
                    SocketManager.getInstance().setSignouted(true);
                    SocketManager.getInstance().stopMqtt();
                    final Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    intent.putExtra("username", email);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password1);

        email = getIntent().getStringExtra("email");

        // Default cancel settings here; next() makes the dialog non-cancelable each time before
        // showing it.
        dialog = new ProgressDialog(this);

        code_ed = (EditText) findViewById(R.id.code);
        pwd_ed = (EditText) findViewById(R.id.password);
        pwd_ed1 = (EditText) findViewById(R.id.password1);
        next_btn = (Button) findViewById(R.id.next_btn);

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
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.resetpassword));
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Validation runs in order and the first failing check shows its toast: empty code, mismatched
     * entries, length outside 6 to 12 inclusive, all digits, all letters, then
     * StringUtil.isConSpeCharacters. For example, "123456" in both fields passes the length check
     * but is rejected as all digits. Trimming means leading and trailing spaces never count toward
     * the length.
     */
    private void next() {
        code = code_ed.getText().toString().trim();
        password = pwd_ed.getText().toString().trim();
        password1 = pwd_ed1.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.code_not_null, Toast.LENGTH_SHORT);
            toast.show();
        } else if (!password.equals(password1)) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.password_not_equal, Toast.LENGTH_SHORT);
            toast.show();
        } else if (password.length() < 6 || password.length() > 12) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.pwd_length_not_right, Toast.LENGTH_SHORT);
            toast.show();
        } else if (StringUtil.isNumeric(password)) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.pwd_not_all_num, Toast.LENGTH_SHORT);
            toast.show();
        } else if (StringUtil.isChar(password)) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.pwd_not_all_letter, Toast.LENGTH_SHORT);
            toast.show();
        } else if (StringUtil.isConSpeCharacters(password)) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.pwd_not_all_character, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            dialog.setMessage(getString(R.string.submitting));
            dialog.setCancelable(false);// 设置是否可以通过点击Back键取消
            dialog.setCanceledOnTouchOutside(false);;// 设置在点击Dialog外是否取消Dialog进度条
            dialog.show();
            // A fresh client for each submission; this screen uses it for only the one request.
            mOkHttpClient = new OkHttpClient();
            JSONObject obj = new JSONObject();
            try {
                obj.put("key", "10000");
                obj.put("emailAddress", email);
                obj.put("password", password);
                obj.put("checkCode", code);
                // requestTime is the current epoch time in milliseconds as a decimal string.
                obj.put("requestTime", System.currentTimeMillis()+"");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            RequestBody requestBody = RequestBody.create(Constant.JSON, obj.toString());
            Request request = new Request.Builder()
                    .url("http://usmart-api.example:8080/user/update/password.do")
                    .post(requestBody)
                    .build();
            Call call = mOkHttpClient.newCall(request);
            // Runs asynchronously; the dialog shown above stays up until the handler gets a
            // result.
            call.enqueue(new okhttp3.Callback() {

                @Override
                public void onFailure(final Call call, final IOException e) {
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.RESET_PWD_FAILED, getString(R.string.nonetwork)));
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The body is read once into responseText for both logging and parsing.
                    final String responseText = response.body().string();
                    Log.i("wmy", "str = " + responseText);
                    try {
                        JSONObject jsonObject = new JSONObject(responseText);
                        // resultCode "1" means success. Any other code sends errorMsg, which
                        // optString leaves blank instead of throwing if it is absent. A missing
                        // resultCode or bad JSON is caught below.
                        if (jsonObject.getString("resultCode").equals("1")) {
                            mHandler.sendMessage(MsgCode.getMessage(MsgCode.RESET_PWD_SUCCESS));
                        } else {
                            String errorMsg = jsonObject.optString("errorMsg");
                            mHandler.sendMessage(MsgCode.getMessage(MsgCode.RESET_PWD_FAILED, errorMsg));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.RESET_PWD_FAILED, e.toString()));
                    }
                }
            });
        }
    }

}

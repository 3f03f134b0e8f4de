/*
 * Runs the first sign-up step. The typed email is checked for emptiness and format, the server is
 * asked whether it is already registered, and if it is not, a second request asks for a
 * verification code to be sent to it. Each HTTP callback reports only by posting a MsgCode message
 * to mHandler. The handler dismisses the progress dialog and then either shows the failure text or
 * opens SignUpActivity2 with the email. The email field is filled in checkExist and read later by
 * getVertificationCode and the handler, so the calls must run in that order.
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
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.listener.CallbackListener;
import com.dradafen.usmart.util.HttpUtil;
import com.dradafen.usmart.util.NetUtil;
import com.dradafen.usmart.util.StringUtil;
import com.dradafen.usmart.util.ToastShow;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 */
public class SignUpActivity1 extends BaseToolBarActivity implements View.OnClickListener {

    private Button back, facebook,signup;
    private EditText ed_email;
    private String email;
    /**
     * Replaced with a new dialog each time a check starts; mHandler dismisses whichever instance
     * this field holds at that moment.
     */
    private ProgressDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup1);
        initView();
        initEvent();
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.sign_up1));
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initEvent() {
        back.setOnClickListener(this);
        facebook.setOnClickListener(this);
        signup.setOnClickListener(this);
    }

    private void initView() {
        back = (Button) findViewById(R.id.back);
        facebook = (Button) findViewById(R.id.facebook);
        signup = (Button) findViewById(R.id.next_btn);
        ed_email = (EditText) findViewById(R.id.email);
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);//点击进度对话框外的其他地方时不消失
        dialog.setProgressStyle(R.style.MyProgressBar);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_btn://下一步
                checkExist();
                break;
            case R.id.facebook:
                ToastShow.Show(getApplicationContext(),getString(R.string.no_make));
                break;
            case R.id.google:
                ToastShow.Show(getApplicationContext(),getString(R.string.no_make));
                break;
            case R.id.back:
                finish();
                break;
            case R.id.userhead:
                ToastShow.Show(getApplicationContext(),getString(R.string.no_make));
                break;
            case R.id.paizhao:
                ToastShow.Show(getApplicationContext(),getString(R.string.no_make));
                break;
        }
    }

    /**
     * 检测邮箱是否已经注册
     */
    private void checkExist() {
        // With no network only a toast is shown; no dialog is opened and no request is made.
        if (NetUtil.isNetworkAvailable(this)) {
            // Trimmed before validation, so an address typed with spaces around it is accepted and
            // kept in trimmed form; that value is sent to the server and passed on to the next
            // screen.
            email = ed_email.getText().toString().trim();
            Log.i("wmy","email = " + email);
            if (TextUtils.isEmpty(email)) {
                Toast toast=Toast.makeText(getApplicationContext(), R.string.email_not_null, Toast.LENGTH_SHORT);
                toast.show();
            } else if (!StringUtil.isEmail(email)) {
                Toast toast=Toast.makeText(getApplicationContext(), R.string.email_not_right, Toast.LENGTH_SHORT);
                toast.show();
            } else {
                // This new dialog cannot be cancelled and stays up until mHandler handles a
                // success or failure message from one of the two requests.
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_code));
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);//点击进度对话框外的其他地方时不消失
                dialog.show();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("email", email);
                new HttpUtil(this, "http://api.example:8080/check/rgister/email.do", map, new CallbackListener() {
                    @Override
                    public void onSuccess(Object t) {
                        String str = t.toString();
                        try {
                            JSONObject object = new JSONObject(str);
                            // getString throws JSONException if resultCode is missing; the catch
                            // below then reports a failure with the exception text.
                            if (object.getString("resultCode").equals("1")) {
                                // data decides the next step. "true" means the address is taken
                                // and is reported as email_exists, "false" or an empty value leads
                                // to requesting a code, and any other value is also reported as
                                // email_exists. For example, {"resultCode":"1","data":"false"}
                                // calls getVertificationCode while the dialog keeps showing.
                                String data = object.optString("data");
                                if (!data.equals("") && data != null) {
                                    if (data.equals("true")) {//存在邮箱
                                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_SIGNUP_VERTIFICATIONCODE_FAILED,SignUpActivity1.this.getString(R.string.email_exists)));
                                    } else if (data.equals("false")) {//不存在邮箱
                                        // The dialog is not dismissed here; the outcome of the
                                        // second request dismisses it through mHandler.
                                        getVertificationCode();
                                    }else{
                                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_SIGNUP_VERTIFICATIONCODE_FAILED,SignUpActivity1.this.getString(R.string.email_exists)));
                                    }
                                }else{
                                    getVertificationCode();
                                }
                            } else {
                                // Any resultCode other than "1" reports the server's errorMsg,
                                // which optString turns into an empty string when the field is
                                // absent.
                                String errorMsg = object.optString("errorMsg");
                                mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_SIGNUP_VERTIFICATIONCODE_FAILED,errorMsg));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_SIGNUP_VERTIFICATIONCODE_FAILED,e.toString()));
                        }
                    }

                    @Override
                    public void onFailure(String t) {
                        // Transport failures pass their message straight to the handler, which
                        // shows it after the sign_up_get_code_failed prefix.
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_SIGNUP_VERTIFICATIONCODE_FAILED,t));
                    }

                    @Override
                    public void tokeninValid() {                    }
                }
                ).start();
            }
        } else {
            ToastShow.Show(getApplicationContext(),getString(R.string.nonetwork));
        }
    }

    /**
     * 发送邮箱获取验证码
     */
    private void getVertificationCode() {
        // Sends the checked email as address with codeType 1. Only resultCode "1" counts as
        // success; every other outcome posts the failure code with a reason string.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("address", email);
        map.put("codeType", "1");
        new HttpUtil(getApplicationContext(), "http://api.example:8080/user/get/checkCode.do", map, new CallbackListener() {
            @Override
            public void onSuccess(Object t) {
                String str = t.toString();
                try {
                    JSONObject object = new JSONObject(str);
                    if (object.getString("resultCode").equals("1")) {
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_SIGNUP_VERTIFICATIONCODE_SUCCESS));
                    }else{
                        String errorMsg = object.optString("errorMsg");
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_SIGNUP_VERTIFICATIONCODE_FAILED,errorMsg));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_SIGNUP_VERTIFICATIONCODE_FAILED,e.toString()));
                }
            }

            @Override
            public void onFailure(String t) {
                mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_SIGNUP_VERTIFICATIONCODE_FAILED,t));
            }

            @Override
            public void tokeninValid() {

            }
        }).start();
    }
    /**
     * Built as a field, so it is bound to the creating thread's looper, the main thread. Dialog
     * and navigation changes made here therefore run on the UI thread, whatever thread the
     * callbacks use.
     */
    Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MsgCode.GET_SIGNUP_VERTIFICATIONCODE_SUCCESS:
                    // On success the handler dismisses the dialog, shows a toast and starts
                    // SignUpActivity2 with the email extra; this screen stays on the back stack.
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                    ToastShow.Show(getApplicationContext(),getString(R.string.sign_up_get_code_success));
                    Intent intent = new Intent(SignUpActivity1.this,SignUpActivity2.class);
                    intent.putExtra("email",email);
                    startActivity(intent);
                    break;
                case MsgCode.GET_SIGNUP_VERTIFICATIONCODE_FAILED:
                    // Expects obj to be the reason string, which is appended to
                    // sign_up_get_code_failed; an empty errorMsg therefore leaves only the prefix.
                    String obj = (String) msg.obj;
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                    ToastShow.Show(getApplicationContext(),SignUpActivity1.this.getString(R.string.sign_up_get_code_failed)+obj);
                    break;
            }
        }
    };

}

/*
 * Lets the user type a comment, pick one of three question categories and post both as JSON to the
 * question endpoint. onCreate wires the views, then boolVersion sizes the status-bar placeholder
 * and initData fills the category list that TypeAdapter feeds to the spinner. Pressing OK checks
 * the text and calls upload, which shows a blocking progress dialog and sends the request on
 * OkHttp's background thread. Its callback reports back through mHandler on the main thread, which
 * closes the dialog and then either opens MyQuestActivity or shows the error.
 */
package com.dradafen.usmart.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Constant;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.bean.QuestionType;
import com.dradafen.usmart.util.SPUtils;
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

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity1 extends BaseToolBarActivity {

    /**
     * Non-cancelable progress dialog shown while a submission is in flight; only mHandler
     * dismisses it.
     */
    private ProgressDialog dialog;
    private OkHttpClient mOkHttpClient;
    private Spinner type_spinner;
    private EditText feedback_ed;
    private LinearLayout right;
    private Button ok_btn;
    /**
     * Category list behind the spinner; its indices match spinner positions, so the selected
     * position picks the type sent with a submission.
     */
    private List<QuestionType>types=new ArrayList<>();
    private TypeAdapter typeAdapter;
    /**
     * Placeholder view that sits under the translucent status bar; boolVersion sets its height.
     */
    private TextView statusBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback1);
        statusBar = (TextView) findViewById(R.id.status_bar);
        right=(LinearLayout)findViewById(R.id.right);
        right.setVisibility(View.VISIBLE);
        feedback_ed=(EditText)findViewById(R.id.feedback_ed);
        // Left-aligns the text while the field has focus; once focus leaves, the hint is set again
        // and the text is centered.
        feedback_ed.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    feedback_ed.setGravity(Gravity.LEFT);
                }else {
                    feedback_ed.setHint(getString(R.string.please_input_your_comments_or_suggestions));
                    feedback_ed.setGravity(Gravity.CENTER_HORIZONTAL);
                }
            }
        });
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        mOkHttpClient = new OkHttpClient();
        // The toolbar's right area opens the list of the user's submitted questions.
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(FeedbackActivity1.this,MyQuestActivity.class);
                startActivity(intent);
            }
        });

        ok_btn=(Button)findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String feedback=feedback_ed.getText().toString();
                // Only the length is checked, so any non-empty text, including spaces alone, is
                // submitted.
                if (feedback.length()==0){
                    ToastShow.Show(getApplicationContext(),getString(R.string.feedback_not_null));
                }else {
                    // The spinner position indexes types directly, and the type sent is the
                    // localized label added in initData.
                    upload(feedback,types.get(type_spinner.getSelectedItemPosition()).getType());
                }
            }
        });

        // Looked up before initData sets its adapter; the OK listener above only reads it later,
        // when clicked.
        type_spinner=(Spinner)findViewById(R.id.type_spinner);
        // Runs after statusBar is looked up, because boolVersion resizes that view.
        boolVersion();
        initData();
    }


    @Override
    public void initToolbar() {
        super.initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.ask_question1));
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FeedbackActivity1.this.finish();
            }
        });
    }

    /**
     * Adds the three category labels in display order; once the adapter is set the spinner shows
     * the first one selected. Calling this again would append duplicates.
     */
    private void initData() {
        types.add(new QuestionType(getString(R.string.product_recommendations)));
        types.add(new QuestionType(getString(R.string.program_error)));
        types.add(new QuestionType(getString(R.string.user_complaints)));
        typeAdapter=new TypeAdapter();
        type_spinner.setAdapter(typeAdapter);
        type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Exposes types to the spinner, with each row showing the QuestionType's type string.
     */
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on each call and fills its text view with the label at that
            // position.
            View view=LayoutInflater.from(FeedbackActivity1.this).inflate(R.layout.item_question_type,null);
            if (view!=null){
                 TextView type_tv=(TextView)view.findViewById(R.id.type_tv);
                type_tv.setText(types.get(position).getType());
            }
            return view;
        }
    }

    /**
     * Built on the main thread during construction, so messages sent from the OkHttp callback are
     * handled on the UI thread, where dialogs, toasts and activity starts are allowed.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Success closes this screen and replaces it with the question list.
                case MsgCode.ADD_QUESTION_SUCCESS:
                    if (dialog.isShowing()){
                        dialog.dismiss();
                    }
                    ToastShow.Show(getApplicationContext(),getString(R.string.submit_success));
                    Intent intent=new Intent(getApplicationContext(),MyQuestActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case MsgCode.ADD_QUESTION_FAILED:
                    if (dialog.isShowing()){
                        dialog.dismiss();
                    }
                    // msg.obj carries the failure text: the no-network string, the server's
                    // errorMsg, or a JSON exception's text.
                    ToastShow.Show(getApplicationContext(), getString(R.string.submit_failed)+msg.obj.toString());
                    break;

            }
        }
    };

    /**
     * Builds the JSON body from the comment, the chosen category and device and session details,
     * then posts it asynchronously; the outcome comes back as an ADD_QUESTION_SUCCESS or
     * ADD_QUESTION_FAILED message to mHandler.
     */
    private void upload(String body,String type){
        dialog.setMessage(getString(R.string.submitting));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        JSONObject obj = new JSONObject();
        try {
            obj.put("body",body);
            obj.put("os", 3);
            obj.put("question_icon", "https://baidu.com");
            obj.put("type",type);
            // Device description joined by single spaces: model, SDK level, release name, then the
            // app version held by SocketManager.
            obj.put("systemVersion", (Build.MODEL + " " + Build.VERSION.SDK + " " + Build.VERSION.RELEASE + " " + SocketManager.getInstance().appVersion));
            obj.put("key","10000");
            // Request time in epoch milliseconds, sent as a string.
            obj.put("requestTime",System.currentTimeMillis() + "");
            // Session token read from SPUtils under the key "token".
            obj.put("token",SPUtils.get(getApplicationContext(),"token",""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Constant.JSON supplies the media type of the body.
        RequestBody requestBody = RequestBody.create(Constant.JSON, obj.toString());
        Request request = new Request.Builder()
                .url("http://app-server.example:8080/user/add/question.do")
                .post(requestBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        // enqueue runs the call off the main thread, so the callbacks below post to mHandler
        // instead of touching views.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // Any transport failure is shown as the generic no-network message rather than the
                // exception text.
                mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_QUESTION_FAILED,getString(R.string.nonetwork)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseText = response.body().string();
                Log.i("wmy", "upload my question success= " + responseText);
                JSONObject jo;
                try {
                    jo = new JSONObject(responseText);
                    // Only a resultCode equal to the string "1" counts as success; any other value
                    // makes the code read errorMsg from the same object.
                    if (jo.getString("resultCode").equals("1")) {
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_QUESTION_SUCCESS));
                    } else {
                        String errorMsg = jo.getString("errorMsg");
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_QUESTION_FAILED,errorMsg));
                    }
                } catch (JSONException e) {
                    // Reached for a malformed body or a missing resultCode or errorMsg key;
                    // failure is reported with the exception's text.
                    e.printStackTrace();
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_QUESTION_FAILED, e.toString()));
                }
            }
        });
    }

    // Makes the status bar translucent and sizes the placeholder view to its height.
    public void boolVersion() {
        // The translucent flag is only applied from KitKat on; on older versions the placeholder
        // is hidden instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusbarHeight = Util.getStatusBarHeight(this);
            // The cast requires the placeholder's parent to be a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBar
                    .getLayoutParams();
            layoutParams.height = statusbarHeight;
            statusBar.setLayoutParams(layoutParams);
            statusBar.setVisibility(View.VISIBLE);
        } else {
            statusBar.setVisibility(View.GONE);
        }
    }
}

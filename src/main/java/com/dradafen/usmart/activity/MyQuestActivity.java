/*
 * Shows the user's submitted questions in a pull-to-refresh ListView whose rows are read straight
 * from the shared Questions singleton. initData posts a JSON query through OkHttp, and the
 * response is parsed on OkHttp's worker thread. Each parsed Question is added to the singleton by
 * a Runnable posted to mHandler on the main thread, followed by a success or failure message that
 * stops the loading indicators and either redraws the list or shows a toast. The singleton is
 * cleared, filled and read only on the main thread, so the adapter's counts stay in step with what
 * it draws. Tapping a row copies that question's fields into intent extras and opens
 * MyQuestActivity1.
 */
package com.dradafen.usmart.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Constant;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.bean.Question;
import com.dradafen.usmart.bean.Questions;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyQuestActivity extends BaseToolBarActivity {

    private OkHttpClient mOkHttpClient;
    private ProgressDialog dialog;
    private TextView statusBar;
    private ListView question_listview;
    /**
     * Set true in onCreate and cleared on the first onResume, so the automatic load runs once per
     * activity instance; coming back from the detail screen does not reload the list.
     */
    private boolean needToUpdate = false;
    private QuestionAdapter adapter;
    private SwipeRefreshLayout swiperefreshlayout;
    private LinearLayoutManager linearLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_quest);
        needToUpdate = true;
        dialog = new ProgressDialog(this);
        swiperefreshlayout = (SwipeRefreshLayout) findViewById(R.id.device_layout);
        dialog.setCancelable(false);
        mOkHttpClient = new OkHttpClient();
        statusBar = (TextView) findViewById(R.id.status_bar);
        question_listview = (ListView) findViewById(R.id.question_listview);
        adapter = new QuestionAdapter();
        question_listview.setAdapter(adapter);
        question_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyQuestActivity.this, MyQuestActivity1.class);
                // The click position indexes the singleton directly, the same way the adapter's
                // getItem does; the list has no header views, so positions line up one to one.
                intent.putExtra("id", Questions.getInstance().get(position).qid);
                intent.putExtra("type", Questions.getInstance().get(position).type);
                intent.putExtra("createTime", Questions.getInstance().get(position).createTime);
                intent.putExtra("replyTime", Questions.getInstance().get(position).replyTime);
                intent.putExtra("body", Questions.getInstance().get(position).body);
                intent.putExtra("reply", Questions.getInstance().get(position).replyBody);
                intent.putExtra("status", Questions.getInstance().get(position).status);
                startActivity(intent);
            }
        });
        ////下拉刷新设置
        swiperefreshlayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swiperefreshlayout.setColorSchemeResources(R.color.colorAccent);
        // The end offset is 24dp converted to pixels for this screen, e.g. 72 px at density 3.0;
        // the start offset is 0 and scaling is off.
        swiperefreshlayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        ////下拉刷新设置
        swiperefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first means the reloaded page replaces the old entries instead of being
                // appended after them.
                Questions.getInstance().clear();
                initData(1);
            }
        });
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.my_question));
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * On KitKat and later, makes the system status bar translucent and gives the statusBar
     * placeholder the system bar's height so content starts below it; on older versions the
     * placeholder is hidden. The cast requires the placeholder's parent to be a LinearLayout.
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

    @Override
    protected void onResume() {
        super.onResume();
        // Only true on the first resume after onCreate; resetting it first keeps later resumes
        // from starting another request.
        if (needToUpdate) {
            needToUpdate = false;
            Questions.getInstance().clear();
            // This load is started in code rather than by a swipe, so onRefresh never runs and the
            // spinner has to be switched on here; it is posted to the view with a 100 ms delay.
            swiperefreshlayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swiperefreshlayout.setRefreshing(true);
                }
            }, 100);
            initData(1);
        }
    }

    /**
     * Created as a field during construction on the main thread, so it is bound to the main
     * looper; network callbacks send all UI work through it.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MsgCode.GET_QUESTION_SUCCESS:
                    // Both outcomes dismiss the dialog and stop the spinner, so any finished
                    // request ends the loading state.
                    if (dialog.isShowing()) dialog.dismiss();
                    if (swiperefreshlayout.isRefreshing()) swiperefreshlayout.setRefreshing(false);
                    adapter.notifyDataSetChanged();
                    break;
                case MsgCode.GET_QUESTION_FAILED:
                    if (dialog.isShowing()) dialog.dismiss();
                    if (swiperefreshlayout.isRefreshing()) swiperefreshlayout.setRefreshing(false);
                    // msg.obj carries the reason: the no-network string, the server's errorMsg, or
                    // the JSONException text, appended to the localized prefix.
                    ToastShow.Show(getApplicationContext(), getString(R.string.get_question_list_failed) + msg.obj.toString());
                    break;
            }
        }
    };

    private void initData(int page) {
        JSONObject obj = new JSONObject();
        try {
            // Asks for at most 20 questions, with the page field set to 1.
            obj.put("limit", 20);
            obj.put("page", 1);
            obj.put("key", "10000");
            obj.put("requestTime", System.currentTimeMillis() + "");
            // The token is read from saved preferences under "token", defaulting to an empty
            // string.
            obj.put("token", SPUtils.get(getApplicationContext(), "token", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(Constant.JSON, obj.toString());
        Request request = new Request.Builder()
                .url("http://app-server.example:8080/user/query/question.do")
                .post(requestBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        // enqueue returns at once; both callbacks run on an OkHttp worker thread, so they touch no
        // views and only message mHandler.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Called when the request could not complete (no connection, timeout); the user
                // sees the no-network text.
                mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_QUESTION_FAILED, getString(R.string.nonetwork)));
            }


            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                Log.i("wmy", "get my questions success= " + str);
                try {
                    JSONObject jo = new JSONObject(str);
                    String resultCode = jo.getString("resultCode");
                    // "1" is the only result code treated as success; any other value reads
                    // errorMsg, and if that field is missing the JSONException is caught below and
                    // reported as a failure.
                    if (resultCode.equals("1")) {
                        // optString gives an empty string when "data" is absent, so a reply with
                        // no data skips parsing but still reports success with an empty list.
                        String data = jo.optString("data");
                        if (data.length() != 0) {
                            JSONObject dataJo = new JSONObject(data);
                            JSONArray ja = dataJo.optJSONArray("list");
                            if (ja != null && ja.length() != 0) {
                                for (int i = 0; i < ja.length(); i++) {
                                    // getString and getInt throw when a field is missing, ending
                                    // the loop and reporting failure; Runnables already posted for
                                    // earlier entries still add those questions.
                                    JSONObject questionJo = ja.getJSONObject(i);
                                    String qid = questionJo.getString("qid");
                                    String type = questionJo.getString("type");
                                    int os = questionJo.getInt("os");
                                    String systemVersion = questionJo.getString("systemVersion");
                                    int status = questionJo.getInt("status");
                                    String question_icon = questionJo.getString("question_icon");
                                    String body = questionJo.getString("body");
                                    // optString yields an empty string and optLong yields 0 when
                                    // the reply fields are absent, so unanswered questions carry
                                    // an empty reply and a zero time here.
                                    String replyBody = questionJo.optString("resultBody");
                                    long createTime = questionJo.optLong("createTime");
                                    long replyTime = questionJo.optLong("returnTime");
                                    Question question = new Question();
                                    question.qid = qid;
                                    question.type = type;
                                    question.os = os;
                                    question.createTime = createTime;
                                    question.systemVersion = systemVersion;
                                    question.status = status;
                                    question.question_icon = question_icon;
                                    question.body = body;
                                    if (replyBody != null)
                                        question.replyBody = replyBody;
                                    // A zero reply time is treated as absent, leaving the
                                    // Question's own initial value.
                                    if (replyTime != 0L) {
                                        question.replyTime = replyTime;
                                    }
                                    // Adds through the main-thread queue so the singleton is only
                                    // changed on the UI thread. These posts are queued before the
                                    // success message sent below on the same handler, so they all
                                    // run before notifyDataSetChanged.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Questions.getInstance().add(question);
                                        }
                                    });
                                }
                            }

                        }
                        // Sent even when the list was empty or missing, so the spinner still
                        // stops.
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_QUESTION_SUCCESS));
                    } else {
                        String errorMsg = jo.getString("errorMsg");
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_QUESTION_FAILED, errorMsg));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_QUESTION_FAILED, e.toString()));
                }
            }
        });
    }

    /**
     * Keeps no copy of the data; count, items and rows are read live from the Questions singleton.
     */
    class QuestionAdapter extends BaseAdapter {
        /**
         * Shared across getView calls and reassigned on each one, either freshly built or taken
         * from the recycled view's tag.
         */
        private HoldView holdView;

        @Override
        public int getCount() {
            return Questions.getInstance().size();
        }

        @Override
        public Object getItem(int position) {
            return Questions.getInstance().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates and looks up child views only when there is no recycled row; the holder
            // stored as the tag saves repeated findViewById calls.
            if (convertView == null) {
                // With a null parent, the root layout params of item_question are not applied.
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_question, null);
                holdView = new HoldView();
                holdView.number_tv = (TextView) convertView.findViewById(R.id.number);
                holdView.body_tv = (TextView) convertView.findViewById(R.id.body);
                holdView.status_tv = (TextView) convertView.findViewById(R.id.status);
                holdView.yuandian_img = (ImageView) convertView.findViewById(R.id.yuandian);
                convertView.setTag(holdView);
            } else {
                holdView = (HoldView) convertView.getTag();
            }
            // Numbers are 1-based: position 0 shows "1.".
            holdView.number_tv.setText((position + 1) + ".");
            holdView.body_tv.setText(Questions.getInstance().get(position).body);
            // The dot is hidden first and shown only for status 3, so a recycled row that had it
            // does not keep it.
            holdView.yuandian_img.setVisibility(View.GONE);
            // Status 0 and 2 both show the no-reply text, 1 shows read, and 3 shows replied with
            // the dot.
            switch (Questions.getInstance().get(position).status) {
                case 0:
                    holdView.status_tv.setText(getString(R.string.no_reply));
                    break;
                case 1:
                    holdView.status_tv.setText(getString(R.string.read));
                    break;
                case 2:
                    holdView.status_tv.setText(getString(R.string.no_reply));
                    break;
                case 3:
                    holdView.status_tv.setText(getString(R.string.replyed));
                    holdView.yuandian_img.setVisibility(View.VISIBLE);
                    break;
            }
            return convertView;
        }

        /**
         * Holds the four child views of one row so getView can update them without searching the
         * layout.
         */
        class HoldView {
            TextView number_tv;
            TextView body_tv;
            TextView status_tv;
            ImageView yuandian_img;
        }
    }
}

/*
 * Runs the second sign-up screen: it validates the typed code and passwords, then chains HTTP
 * calls, each started from the previous call's success callback: register with the email handed
 * over in the intent, log in, add a default home, fetch the home list, and mark the first home as
 * current. Login stores the returned token in SPUtils, and each later request reads it back from
 * there, so the order matters. Every failure, and the final success, is posted to mHandler, which
 * dismisses the progress dialog and either shows a toast or clears cached data and opens
 * NewMainActivity.
 */
package com.dradafen.usmart.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.Home;
import com.dradafen.usmart.bean.Homes;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.bean.Rooms;
import com.dradafen.usmart.bean.Scenes;
import com.dradafen.usmart.listener.CallbackListener;
import com.dradafen.usmart.util.HttpUtil;
import com.dradafen.usmart.util.NetUtil;
import com.dradafen.usmart.util.SPUtils;
import com.dradafen.usmart.util.SocketManager;
import com.dradafen.usmart.util.StringUtil;
import com.dradafen.usmart.util.ToastShow;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity2 extends BaseToolBarActivity implements View.OnClickListener {

	private EditText ed_name;
	private EditText ed_number;
	private EditText ed_password;
	private EditText ed_password1;
	private EditText vertify_ed;
	private Button signup;
	private ProgressDialog dialog;
	/**
	 * Trimmed copies of the form fields, captured each time signup runs; pwd is read again when
	 * registration succeeds and is passed to login.
	 */
	private String name;
	private String number;
	private String pwd;
	private String pwd1;
	private String vertify_code;
	/**
	 * Filled in onCreate from the "email" intent extra rather than from a text field; it is sent
	 * to both the registration and the login request.
	 */
	private String email;

	/**
	 * initView must run before initEvent, because initEvent attaches this activity as the click
	 * listener of the signup button that initView looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup2);
		initView();
		initEvent();

		email = getIntent().getStringExtra("email");
	}

	/**
	 * The toolbar's navigation arrow finishes the activity, the same effect as the back case in
	 * onClick.
	 */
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
		signup.setOnClickListener(this);
	}

	/**
	 * Creating a dialog here keeps the dialog field non-null from the start; mHandler calls
	 * isShowing on it, and signup replaces it with a message dialog before a request is sent.
	 */
	private void initView() {
		signup = (Button) findViewById(R.id.signup);
		vertify_ed = (EditText) findViewById(R.id.vertify_ed);
		ed_name = (EditText) findViewById(R.id.name);
		ed_number = (EditText) findViewById(R.id.number);
		ed_password = (EditText) findViewById(R.id.password);
		ed_password1 = (EditText) findViewById(R.id.password1);

		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setProgressStyle(R.style.MyProgressBar);
	}

	/**
	 * Dispatches on view id; the facebook, google, userhead and paizhao cases all show the same
	 * no_make toast, and unknown ids are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.signup:
			signup();
			break;
		case R.id.facebook:
			ToastShow.Show(getApplicationContext(), getString(R.string.no_make));
			break;
		case R.id.google:
			ToastShow.Show(getApplicationContext(), getString(R.string.no_make));
			break;
		case R.id.userhead:
			ToastShow.Show(getApplicationContext(), getString(R.string.no_make));
			break;
		case R.id.paizhao:
			ToastShow.Show(getApplicationContext(), getString(R.string.no_make));
			break;

			default:
				break;
		}
	}

	/**
	 * Runs only when a network is available, otherwise it just toasts nonetwork. The checks are
	 * tried in order and only the first failing one is reported: for example pwd "123456" is
	 * non-empty, then matches isNumeric, so pwd_not_all_num is shown and the length check is never
	 * reached. Name and number are sent without any check.
	 */
	private void signup() {
		if (NetUtil.isNetworkAvailable(this)) {
			vertify_code = vertify_ed.getText().toString().trim();
			name = ed_name.getText().toString().trim();
			number = ed_number.getText().toString().trim();
			pwd = ed_password.getText().toString().trim();
			pwd1 = ed_password1.getText().toString().trim();
			Log.i("wmy", "vertify_code = " + vertify_code + " name = " + name + " number = " + number);

			if (TextUtils.isEmpty(vertify_code)) {
				// 验证码不能为空
				Toast toast = Toast.makeText(getApplicationContext(), R.string.vertify_code_not_null, Toast.LENGTH_SHORT);
				toast.show();
			} else if (TextUtils.isEmpty(pwd)) {
				// 密码不能为空
				Toast toast = Toast.makeText(getApplicationContext(), R.string.pwd_not_null, Toast.LENGTH_SHORT);
				toast.show();
			} else if (StringUtil.isNumeric(pwd)) {
				// 密码不能为纯数字
				Toast toast = Toast.makeText(getApplicationContext(), R.string.pwd_not_all_num, Toast.LENGTH_SHORT);
				toast.show();
			} else if (StringUtil.isChar(pwd)) {
				// 密码不能为纯字母
				Toast toast = Toast.makeText(getApplicationContext(), R.string.pwd_not_all_letter, Toast.LENGTH_SHORT);
				toast.show();
			} else if (!(pwd.length() >= 6 && pwd.length() <= 32)) {
				// 密码长度为6-32位
				Toast toast = Toast.makeText(getApplicationContext(), R.string.pwd_length_not_right, Toast.LENGTH_SHORT);
				toast.show();
			} else if (StringUtil.isConSpeCharacters(pwd)) {
				// 字符不能包含某些特殊符号
				Toast toast = Toast.makeText(getApplicationContext(), R.string.pwd_not_all_character, Toast.LENGTH_SHORT);
				toast.show();
			} else if (!pwd.equals(pwd1)) {
				Toast.makeText(getApplicationContext(), R.string.password_not_equal, Toast.LENGTH_SHORT).show();
			} else {
				// This dialog stays up through the whole request chain; only mHandler dismisses
				// it, on a failure message or on SIGNUP_SUCCESS.
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.Registering));
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();

				HashMap<String, String> map = new HashMap<>();
				map.put("checkCode", vertify_code);
				map.put("email", email);
				map.put("password", pwd);
				map.put("userName", name);
				map.put("mobile", number);
				new HttpUtil(getApplicationContext(), "http://api.example:8080/user/rgister.do", map, new CallbackListener() {
					@Override
					public void onSuccess(Object obj) {
						String str = obj.toString();
						Log.i("wmy", "str = " + str);
						try {
							JSONObject jsonObject = new JSONObject(str);
							String resultCode = jsonObject.getString("resultCode");
							// resultCode is read as a string, so only the exact text "1" is
							// success; success does not finish the screen but logs in with the
							// same email and password.
							if (resultCode.equals("1")) {
							       login(email,pwd);
							} else {
								String errorMsg = jsonObject.optString("errorMsg");
								mHandler.sendMessage(MsgCode.getMessage(MsgCode.SIGNUP_FAILED, errorMsg));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendMessage(MsgCode.getMessage(MsgCode.SIGNUP_FAILED, e.toString()));
						}
					}

					@Override
					public void tokeninValid() {

					}

					@Override
					public void onFailure(String message) {
						mHandler.sendMessage(MsgCode.getMessage(MsgCode.SIGNUP_FAILED, message));
					}
				}).start();
			}
		} else {
			Toast.makeText(SignUpActivity2.this, getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Logs in right after registration with the values just sent; reqAddress and reqOs are fixed
	 * strings passed through as written.
	 */
	private void login(final String email, final String pwd) {
		HashMap<String, String> map = new HashMap<>();
		map.put("email", email);
		map.put("password", pwd);
		map.put("reqAddress", "unknow");
		map.put("reqOs", "3");
		new HttpUtil(getApplicationContext(), "http://api.example:8080/user/login.do", map, new CallbackListener() {
			@Override
			public void onSuccess(Object obj) {
				String str = obj.toString();
				Log.i("wmy", "login success");
				try {
					JSONObject jsonObject = new JSONObject(str);
					String resultCode = jsonObject.getString("resultCode");
					if (resultCode.equals("1")) {
						// getJSONObject throws if data, userInfo or userLogin is missing, which
						// the catch below turns into SIGNUP_FAILED.
						JSONObject data = jsonObject.getJSONObject("data");
						JSONObject userInfo = data.getJSONObject("userInfo");
						JSONObject userLogin = data.getJSONObject("userLogin");

						String userId        = userInfo.optString("userId");
						// These locals shadow the email and pwd parameters, so the values stored
						// below are the server's userInfo copy, not the typed ones.
						String email         = userInfo.optString("email");
						String userName      = userInfo.optString("userName");
						String mobile        = userInfo.optString("mobile");
						String password      = userInfo.optString("password");
						String token         = userLogin.optString("token");
						SocketManager.getInstance().setToken(token);
						String reqAddress    = userLogin.optString("reqAddress");

						// The token must be stored before addDefaultHouse runs, since it and the
						// two later requests read it back from SPUtils.
						SPUtils.put(getApplicationContext(), "email", email);
						SPUtils.put(getApplicationContext(), "password", password);
						SPUtils.put(getApplicationContext(), "token", token);
						SPUtils.put(getApplicationContext(), "mobile", mobile);
						SPUtils.put(getApplicationContext(), "userId", userId);
						SPUtils.put(getApplicationContext(), "userName", userName);
						SPUtils.put(getApplicationContext(), "reqAddress", reqAddress);

						SocketManager.getInstance().user_id = userId;
						// Continues the chain; sign-up only completes after the home calls
						// succeed.
						addDefaultHouse();
					} else {
						String errorMsg = jsonObject.optString("errorMsg");
						mHandler.sendMessage(MsgCode.getMessage(MsgCode.SIGNUP_FAILED, errorMsg));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendMessage(MsgCode.getMessage(MsgCode.SIGNUP_FAILED, e.toString()));
				}
			}

			@Override
			public void tokeninValid() {

			}

			@Override
			public void onFailure(String message) {
				mHandler.sendMessage(MsgCode.getMessage(MsgCode.SIGNUP_FAILED,message));
			}
		}).start();

	}
	/**
	 * 调用添加默认家庭接口
	 * 1.添加默认家庭
	 * 2.获取家庭列表，更新当前家庭
	 */
	private void addDefaultHouse() {
		HashMap<String, String> map = new HashMap<>();
		map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));
		map.put("homeName", "My Family");
		// handleType "1" selects the add operation noted above; changeStatus posts to the same
		// endpoint with "2".
		map.put("handleType", "1");
		new HttpUtil(SignUpActivity2.this, "http://api.example:8080/user/handel/home.do", map, new CallbackListener() {
			@Override
			public void onSuccess(Object obj) {
				String str = obj.toString();
				Log.i("wmy", "login success = " + str);
				try {
					JSONObject jsonObject = new JSONObject(str);
					// optInt returns 0 for a missing resultCode, so that case is a normal failure
					// rather than an exception; failures here use code 3000, which mHandler
					// handles like SIGNUP_FAILED.
					int resultCode = jsonObject.optInt("resultCode");
					if (resultCode == 1) {
						getHouse();
					} else {
						String errorMsg = jsonObject.getString("errorMsg");
						mHandler.sendMessage(MsgCode.getMessage(3000, errorMsg));
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendMessage(MsgCode.getMessage(3000, e.toString()));
				}
			}

			@Override
			public void tokeninValid() {
				mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
			}

			@Override
			public void onFailure(String message) {
				mHandler.sendMessage(MsgCode.getMessage(3000,message));
			}
		}).start();
	}

	/**
	 * 获取家庭列表，将第一个家庭设为当前家庭
	 */
	private void getHouse() {
		HashMap<String, String> map = new HashMap<>();
		map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));

		new HttpUtil(getApplicationContext(), "http://api.example:8080/user/get/home/list.do", map, new CallbackListener() {
			@Override
			public void onSuccess(Object obj) {
				String str = obj.toString();
				try {
					JSONObject jsonObject = new JSONObject(str);
					int resultCode = jsonObject.optInt("resultCode");
					if (resultCode == 1) {
						JSONArray ja = jsonObject.optJSONArray("data");
						// Only the first home in data is used; an empty array reports
						// SIGNUP_FAILED without a message, and a missing array throws inside the
						// try and is reported by the catch.
						if (ja.length() > 0) {
							String hid = ja.getJSONObject(0).getString("hid");
							String homeName = ja.getJSONObject(0).getString("homeName");
							// The home is added to the shared Homes list with status 1, the same
							// status then sent by changeStatus.
							Home home = new Home(hid, "",homeName, 1);
							Homes.getInstance().add(home);
							changeStatus(hid,homeName,1);

						} else {
							mHandler.sendMessage(MsgCode.getMessage(MsgCode.SIGNUP_FAILED));
						}
					} else {
						String errorMsg = jsonObject.getString("errorMsg");
						mHandler.sendMessage(MsgCode.getMessage(MsgCode.SIGNUP_FAILED, errorMsg));
					}

				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendMessage(MsgCode.getMessage(MsgCode.SIGNUP_FAILED, e.toString()));
				}
			}

			@Override
			public void tokeninValid() {

			}

			@Override
			public void onFailure(String message) {
				mHandler.sendMessage(MsgCode.getMessage(MsgCode.SIGNUP_FAILED,message));
			}
		}).start();
	}

	//修改家庭状态
	private void changeStatus( final String hid,final String homeName, int status) {
		if (NetUtil.isNetworkAvailable(this)) {
			HashMap<String, String> map = new HashMap<>();
			map.put("hid", hid);
			map.put("homeName", homeName);
			map.put("handleType", "2");
			map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));
			// status is sent as text, so 1 becomes "1".
			map.put("status", status+"");

			new HttpUtil(getApplicationContext(), "http://api.example:8080/user/handel/home.do", map, new CallbackListener() {
				@Override
				public void onSuccess(Object obj) {
					String str = obj.toString();
					Log.i("wmy", "change house state success = " + str);
					try {
						JSONObject jsonObject = new JSONObject(str);
						int resultCode = jsonObject.optInt("resultCode");
						// hid and homeName are saved before resultCode is checked, so they are
						// stored even when the server reports a failure.
						SPUtils.put(getApplicationContext(),"hid",hid);
						SPUtils.put(getApplicationContext(),"homeName",homeName);
						if (resultCode == 1) {
							mHandler.sendMessage(MsgCode.getMessage(MsgCode.SIGNUP_SUCCESS));
						} else {
							String errorMsg = jsonObject.getString("errorMsg");
							mHandler.sendMessage(MsgCode.getMessage(MsgCode.SIGNUP_FAILED, errorMsg));
						}
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendMessage(MsgCode.getMessage(MsgCode.SIGNUP_FAILED, e.toString()));
					}
				}

				@Override
				public void tokeninValid() {

				}

				@Override
				public void onFailure(String message) {
					mHandler.sendMessage(MsgCode.getMessage(MsgCode.SIGNUP_FAILED,message));
				}
			}).start();
		} else {
			ToastShow.Show(getApplicationContext(), getString(R.string.nonetwork));
		}
	}

	/**
	 * Created in a field initializer, so it binds to the looper of the thread constructing the
	 * activity, the main thread; handleMessage therefore runs its dialog and toast calls there
	 * whatever thread posted the message.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				// All failure codes share one path: dismiss the dialog if shown and toast msg.obj
				// cast to a String.
				case 3000:
				case MsgCode.TOKEN_INVALID:
				case MsgCode.SIGNUP_FAILED:
					String errorMsg = (String)msg.obj;
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					ToastShow.Show(getApplicationContext(), errorMsg);
					break;
				// Before opening NewMainActivity, the socket and MQTT connection are stopped and
				// the cached Devices, Rooms and Scenes are cleared, then finish removes this
				// screen from the back stack.
				case MsgCode.SIGNUP_SUCCESS:
					ToastShow.Show(getApplicationContext(), "Sign up success！");
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					Intent intent = new Intent(SignUpActivity2.this, NewMainActivity.class);
					SocketManager.getInstance().clearSocket();
					SocketManager.getInstance().stopMqtt();
					Devices.getInstance().clear();
					Rooms.getInstance().clear();
					Scenes.getInstance().clear();
					startActivity(intent);
					finish();
					break;
				default:
			}
		}
	};
	public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
		}
	};
}

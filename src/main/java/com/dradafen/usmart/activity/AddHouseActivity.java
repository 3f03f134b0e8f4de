/*
 * Creates a new home on the server and then makes it the selected one. addhome checks the name and
 * sends a create request; on success getHouse reads the home list, finds the new home and hands it
 * to changeStatus, which marks it with status 1 and saves its id and name locally. A second
 * getHouse pass then rebuilds the shared Homes list and reports success. Every network callback
 * posts to mHandler, which closes the progress dialog and either returns to NewMainActivity, shows
 * the error, or sends the user to log in again.
 */
package com.dradafen.usmart.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Home;
import com.dradafen.usmart.bean.Homes;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.listener.CallbackListener;
import com.dradafen.usmart.util.HttpUtil;
import com.dradafen.usmart.util.NetUtil;
import com.dradafen.usmart.util.SPUtils;
import com.dradafen.usmart.util.ToastShow;
import com.dradafen.usmart.util.TokenInvalidUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddHouseActivity extends BaseToolBarActivity {
	private EditText name_ed;
	private Button save_btn;
	/**
	 * Selects which getHouse pass runs: true while the new home is still being looked up, false
	 * once changeStatus has succeeded and the cache should be rebuilt.
	 */
	private boolean needToChange = true;
	/**
	 * homename2 holds the trimmed name last submitted, which getHouse matches against; hid2
	 * receives the id of the matching home.
	 */
	private String homename2, hid2;
	/**
	 * Created only after every check in addhome passes, so it exists before any request can post a
	 * message that dismisses it.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_house);
		name_ed = (EditText) findViewById(R.id.name);
		save_btn = (Button) findViewById(R.id.save_btn);
		save_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addhome();
			}
		});
	}


	@Override
	public void initToolbar() {
		super.initToolbar();
		//为左侧添加返回按钮
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.add_house));
		getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddHouseActivity.this, NewMainActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * The hardware back key behaves like the toolbar arrow: it opens NewMainActivity and finishes
	 * this screen instead of only popping it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, NewMainActivity.class);
			startActivity(intent);
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void addhome() {
		homename2 = name_ed.getText().toString().trim();
		// The duplicate check runs first and compares the trimmed name case-sensitively with each
		// cached home, so it can reject a name before the empty and length checks are reached.
		for (int i = 0; i < Homes.getInstance().size(); i++) {
			if (homename2.equals(Homes.getInstance().get(i).homeName)) {
				ToastShow.Show(getApplicationContext(), getString(R.string.home_name_same));
				return;
			}
		}



		if (TextUtils.isEmpty(homename2)) {
			Toast toast = Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.home_not_null), Toast.LENGTH_SHORT);
			toast.show();

		} else {
			// Lengths 2 to 16 inclusive pass; "A" (length 1) and any 17-character name both get
			// the same too-short toast.
			if (homename2.length() >= 2 &&  homename2.length() <= 16){
				if (NetUtil.isNetworkAvailable(this)) {
					dialog = new ProgressDialog(this);
					dialog.setProgressStyle(R.style.MyProgressBar);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setMessage(getString(R.string.submitting));
					dialog.show();
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("homeName", homename2);
					map.put("handleType", "1");
					map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));
					new HttpUtil(getApplicationContext(), "http://api.example:8080/user/handel/home.do",
							map, new CallbackListener() {

						@Override
						public void tokeninValid() {
							mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
						}

						@Override
						public void onSuccess(Object obj) {
							String str = obj.toString();
							try {

								JSONObject jsonObject = new JSONObject(str);
								// optInt gives 0 when resultCode is missing, so such a reply takes
								// the error path; if errorMsg is also absent, getString throws and
								// the catch reports the exception text instead.
								int code = jsonObject.optInt("resultCode");

								if (code == 1) {
									getHouse();
								} else {
									String errorMsg = jsonObject.getString("errorMsg");
									mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_HOUSE_FAILED, errorMsg));
								}
							} catch (Exception e) {
								e.printStackTrace();
								mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_HOUSE_FAILED, e.toString()));
							}
						}

						@Override
						public void onFailure(String str) {
							mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_HOUSE_FAILED, str));
						}
					}).start();
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.nonetwork));
				}
			}else{
				ToastShow.Show(getApplicationContext(), getString(R.string.home_name_short));
			}

		}

	}

	/**
	 * Built with the no-argument constructor, it is bound to the looper of the thread that creates
	 * the activity, so callbacks post here to touch the dialog, toasts and activities on that
	 * thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MsgCode.ADD_HOUSE_SUCCESS:
					ToastShow.Show(getApplicationContext(), getString(R.string.add_house_success));
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					Intent intent = new Intent(AddHouseActivity.this, NewMainActivity.class);
					startActivity(intent);
					finish();
					break;
				case MsgCode.ADD_HOUSE_FAILED:
					String errorMsg = (String) msg.obj;
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					ToastShow.Show(getApplicationContext(),
							getString(R.string.add_house_fail) + errorMsg);
					break;
				case MsgCode.TOKEN_INVALID:
					dialog.dismiss();
					TokenInvalidUtil.doFinish(AddHouseActivity.this);
					Intent loginintent = new Intent(getApplicationContext(), LoginActivity.class);
					// The saved email is read before SPUtils.clear runs so the login screen can be
					// prefilled with it.
					loginintent.putExtra("username", (String) SPUtils.get(getApplicationContext(), "email", ""));
					SPUtils.clear(getApplicationContext());
					startActivity(loginintent);
					finish();
					break;
			}

		}
	};

	private void getHouse() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));

		new HttpUtil(getApplicationContext(), "http://api.example:8080/user/get/home/list.do", map, new CallbackListener() {

			@Override
			public void tokeninValid() {
				mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
			}

			@Override
			public void onSuccess(Object obj) {
				try {
					String str = obj.toString();
					JSONObject jsonObject = new JSONObject(str);
					int code = jsonObject.optInt("resultCode");
					if (code == 1) {
						// Homes is emptied on both passes, so it stays empty from the first pass
						// until the second one fills it.
						Homes.getInstance().clear();
						JSONArray ja = jsonObject.optJSONArray("data");
						// With exactly one home on the account, it must be the one just created,
						// so it is selected without comparing names.
						if (needToChange && ja.length() == 1) {
							String hid = ja.getJSONObject(0).getString("hid");
							String homeName = ja.getJSONObject(0).getString("homeName");
							changeStatus(hid, homeName, 1);
						} else {
							for (int i = 0; i < ja.length(); i++) {
								String hid = ja.getJSONObject(i).getString("hid");
								String userId = ja.getJSONObject(i).getString("userId");
								String homeName = ja.getJSONObject(i).getString("homeName");

								int status = ja.getJSONObject(i).getInt("status");
								if (needToChange) {
									// Only the first home whose name equals homename2 is selected;
									// the loop then stops, and Homes is not filled on this pass.
									if (homeName.equals(homename2)) {
										hid2 = hid;
										changeStatus(hid2, homename2, 1);
										break;
									}
								} else {
									Home home = new Home(hid, userId, homeName, status);
									Homes.getInstance().add(home);
								}

							}
							if (!needToChange) {
								mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_HOUSE_SUCCESS));
							}
						}
					} else {
						String errorMsg = jsonObject.getString("errorMsg");
						mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_HOUSE_FAILED, errorMsg));
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_HOUSE_FAILED, e.toString()));
				}

			}

			@Override
			public void onFailure(String str) {
				mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_HOUSE_FAILED, str));
			}
		}).start();

	}

	private void changeStatus(final String hid, final String name, int status) {
		if (NetUtil.isNetworkAvailable(this)) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("hid", hid);
			map.put("homeName", name);
			map.put("handleType", "2");
			map.put("token", (String) SPUtils.get(getApplicationContext(), "token", ""));
			// The status number is sent as text, e.g. 1 becomes "1".
			map.put("status", status + "");
			new HttpUtil(getApplicationContext(), "http://api.example:8080/user/handel/home.do",
					map, new CallbackListener() {

				@Override
				public void tokeninValid() {
					mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
				}

				@Override
				public void onSuccess(Object obj) {
					String str = obj.toString();
					try {
						JSONObject jsonObject = new JSONObject(str);
						int code = jsonObject.optInt("resultCode");
						// hid 记录到本地
						SPUtils.put(getApplicationContext(), "hid", hid);
						// Together with the hid saved just above, the name is stored before
						// resultCode is checked, so both are written even when the server reports
						// failure.
						SPUtils.put(getApplicationContext(), "homeName", name);
						if (code == 1) {
							// Clearing the flag before calling getHouse makes the next pass
							// rebuild the cache and report success rather than run another status
							// change.
							needToChange = false;
							getHouse();
						} else {
							String errorMsg = jsonObject.getString("errorMsg");
							mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_HOUSE_FAILED, errorMsg));
						}
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_HOUSE_FAILED, e.toString()));
					}
				}

				@Override
				public void onFailure(String str) {
					mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_HOUSE_FAILED, str));
				}
			}).start();
		} else {
			ToastShow.Show(getApplicationContext(), getString(R.string.nonetwork));
		}
	}

}

/*
 * Hosts two tabbed pages in a ViewPager, labelled my_share and share_to_me, plus a toolbar action
 * whose effect depends on the visible page. Page 0 opens EditShareActivity. Page 1 opens
 * CaptureActivity with entry 2, first making sure the camera permission is held on Android 6.0 and
 * later. A static field holds the current instance, and the public flags can be set from outside
 * the class. Once both finish flags are true, updateFinish posts message 1001 so that mHandler
 * dismisses the progress dialog.
 */
package com.dradafen.usmart.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.adapter.ShareFragmentAdapter;
import com.dradafen.usmart.util.ToastShow;
import com.dradafen.usmart.util.Util;

/**
 * 分享管理
 */

public class ShareManageActivity extends BaseToolBarActivity {
	// 上下文和数据部分
	private ViewPager viewPager;
	private ShareFragmentAdapter pagerAdapter;
	private TabLayout tabLayout;
	private String[] tabs = new String[2];
	private LinearLayout right;
	private ProgressDialog dialog;
	private TextView status_bar;
	/**
	 * Set to this instance in onCreate; onDestroy leaves it as it is.
	 */
	public static ShareManageActivity shareManageActivity;
	public boolean needToShowProgressShare = false;
	public boolean needToShowProgressTome = false;
	/**
	 * updateFinish dismisses the dialog only while both of these are true; nothing in this class
	 * changes them after they start as true.
	 */
	public boolean getMysharefinish = true;
	public boolean getSharetomefinish = true;

	/**
	 * Created as a field, so it binds to the looper of the thread that builds the activity, the
	 * main thread, and runs the dialog changes there. Message 1000 shows the dialog with the
	 * synchronizing text and makes it impossible to cancel; message 1001 hides it if it is
	 * showing.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				if (dialog != null) {
					dialog.setMessage(getString(R.string.synchronizing_data));
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
				break;
			case 1001:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_manage);
		shareManageActivity = this;
		dialog = new ProgressDialog(this);
		status_bar = (TextView) findViewById(R.id.status_bar);
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		right = (LinearLayout) findViewById(R.id.right);
		pagerAdapter = new ShareFragmentAdapter(getSupportFragmentManager());
		LayoutInflater inflater = LayoutInflater.from(this);
		viewPager.setAdapter(pagerAdapter);
		// setupWithViewPager rebuilds the tabs from the adapter, so the custom views below must be
		// attached after it or they would be replaced.
		tabLayout.setupWithViewPager(viewPager);
		tabs[0] = getString(R.string.my_share);
		tabs[1] = getString(R.string.share_to_me);
		// Assumes the adapter yields exactly two pages; getTabAt returns null for a missing index,
		// and setCustomView would then throw.
		for (int i = 0; i < 2; i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			View view = inflater.inflate(R.layout.item_share_tab, null);
			TextView tv = (TextView) view.findViewById(R.id.main_tab);
			tv.setText(tabs[i]);
			Log.i("wmy", tabs[i]);
			tab.setCustomView(view);
			tv.setText(tabs[i]);
		}
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The page on show picks the action: 0 opens the share editor and 1 opens
				// CaptureActivity.
				switch (viewPager.getCurrentItem()) {
				case 0:
					Intent intent = new Intent(ShareManageActivity.this,
							EditShareActivity.class);
					startActivity(intent);
					break;
				case 1:
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
						boolean hasPermission = (ContextCompat
								.checkSelfPermission(getApplicationContext(),
										Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
						if (!hasPermission) {
							// When no rationale is due (checkShould returns true), askPermission
							// points the user to the app settings. Otherwise the system dialog is
							// shown with request code 0, which onRequestPermissionsResult answers.
							boolean should = checkShould();
							if (should) {
								askPermission(Manifest.permission.CAMERA);
							} else {
								requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
							}
						} else {
							Intent intent2 = new Intent(
									ShareManageActivity.this,
									CaptureActivity.class);
							intent2.putExtra("entry", 2);
							startActivity(intent2);
						}
					} else {
						// Below API 23 permissions are granted at install, so the camera screen
						// opens directly.
						Intent intent2 = new Intent(ShareManageActivity.this,
								CaptureActivity.class);
						intent2.putExtra("entry", 2);
						startActivity(intent2);
					}
					break;
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Posts a message rather than dismissing the dialog directly; sendEmptyMessage may be called
	 * from any thread, and 1001 is then handled by mHandler on the main thread.
	 */
	public void updateFinish(){
		if(getMysharefinish&&getSharetomefinish){
			mHandler.sendEmptyMessage(1001);
		}
	}

	@Override
	public void initToolbar() {
		super.initToolbar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.share));
		getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * The positive button opens this app's system details page, built from a package URI, so the
	 * user can grant the permission there by hand. The negative button only closes the dialog.
	 */
	private void askPermission(String permission) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.my_dialog_button);
		builder.setTitle(getString(R.string.remind));
		builder.setMessage(getString(R.string.request_camera_permission));

		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.setPositiveButton(getString(R.string.ensure),

		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package",
						getApplicationContext().getPackageName(), null);
				intent.setData(uri);
				startActivity(intent);
			}
		});
		builder.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both flags go true again on every resume; nothing in this class reads them.
		needToShowProgressShare=true;
		needToShowProgressTome=true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// 不需要显示权限说明时返回true，否则返回false
	@RequiresApi(api = Build.VERSION_CODES.M)
	private boolean checkShould() {
		return !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 0:
				// Checks the length first because the result arrays can be empty when the request
				// is interrupted. It then confirms that the one permission requested was the
				// camera before opening CaptureActivity with entry 2.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& permissions[0].equals(Manifest.permission.CAMERA)) {
					Intent intent2 = new Intent(getApplicationContext(),
							CaptureActivity.class);
					intent2.putExtra("entry", 2);
					startActivity(intent2);
				} else {
					ToastShow.Show(getApplicationContext(),getString(R.string.request_camera_permission1));
				}
				break;
		}
	}

	/**
	 * On API 19 and up the status bar is made translucent so the layout extends under it, and the
	 * status_bar view is sized to the bar height to fill that space. Below that level the
	 * placeholder is hidden. The cast needs status_bar's parent to be a LinearLayout.
	 */
	public void boolVersion() {
		if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			int statusbarHeight = Util.getStatusBarHeight(this);
			LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) status_bar.getLayoutParams();
			layoutParams1.height = statusbarHeight;
			status_bar.setLayoutParams(layoutParams1);
			status_bar.setVisibility(View.VISIBLE);
		}else{
			status_bar.setVisibility(View.GONE);
		}
	}

}

/*
 * Lets the user pick which kind of device to set up: each of the two choices opens ConfigActivity
 * with a type extra of 2 or 4 and closes this screen, and the toolbar's back arrow just finishes
 * it. boolVersion sizes a placeholder view to the system status bar height when translucent status
 * bars are available.
 */
package com.dradafen.usmart.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.util.Util;

public class AddDeviceActivity extends BaseToolBarActivity {
	private TextView mStatusBar;
	private LinearLayout mLayout2;
	private LinearLayout mLayout4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device);
		mStatusBar = (TextView) findViewById(R.id.status_bar);
		mLayout2 = (LinearLayout) findViewById(R.id.layout2);
		mLayout4 = (LinearLayout) findViewById(R.id.layout4);
		mLayout2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
				intent.putExtra("type", 2);
				startActivity(intent);
				// Finishing here keeps this chooser off the back stack, so leaving the config
				// screen does not return to it.
				finish();
			}
		});
		mLayout4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
				intent.putExtra("type", 4);
				startActivity(intent);
				finish();
			}
		});
	}
	@Override
	public void initToolbar() {
		super.initToolbar();
		//为左侧添加返回按钮
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Config");
		getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * On API 19 and later the status bar is made translucent, so content would slide under it; the
	 * placeholder view is stretched to the bar's height to push the layout down, and on older
	 * versions it is hidden.
	 */
	public void boolVersion() {
		if (Build.VERSION.SDK_INT >= 19) {
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			int statusbarHeight = Util.getStatusBarHeight(this);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mStatusBar.getLayoutParams();
			layoutParams.height = statusbarHeight;
			mStatusBar.setLayoutParams(layoutParams);
			mStatusBar.setVisibility(View.VISIBLE);
		} else {
			mStatusBar.setVisibility(View.GONE);
		}
	}
}

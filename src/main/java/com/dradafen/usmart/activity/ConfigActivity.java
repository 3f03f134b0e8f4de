/*
 * Shows setup instructions for the device type passed in the type extra and animates the device
 * picture until the screen is destroyed. A background thread sends a tick to mHandler every 300
 * ms, and each tick flips power and swaps between two images on the main thread. The Next button
 * forwards the same type to ConfigActivity1 and closes this screen.
 */
package com.dradafen.usmart.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.util.Util;

public class ConfigActivity extends BaseToolBarActivity {
	private LinearLayout mBacklayout;
	private ImageView mTypeImg;
	private Button mNextBtn;
	/**
	 * Defaults to 0 when no extra is present; such a type keeps the layout's default texts and
	 * image, since only 2, 3 and 4 are handled.
	 */
	private int type;
	private TextView mStatusBar,config,config1,config2;
	/**
	 * Flipped on each tick to choose which of the two images is shown.
	 */
	private boolean power=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		mBacklayout=(LinearLayout)findViewById(R.id.back_layout);
		mTypeImg=(ImageView)findViewById(R.id.type_img);
		mNextBtn=(Button)findViewById(R.id.next_btn);
		mStatusBar=(TextView)findViewById(R.id.status_bar);
		config=(TextView)findViewById(R.id.config_tv);
		config1=(TextView)findViewById(R.id.config_tv1);
		config2=(TextView)findViewById(R.id.config_tv2);
		type = getIntent().getIntExtra("type", 0);
		if(type==2){
			config1.setText(R.string.config2);
		}else if(type==3){
			config1.setText(R.string.config2);
		}else if(type==4){
			config.setText(R.string.config9);
			config1.setText(R.string.config10);
			config2.setText(R.string.config11);
		}
		mBacklayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(),ConfigActivity1.class);
				intent.putExtra("type",type);
				startActivity(intent);
				finish();
			}
		});
		check();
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
	Handler mHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 8888 is the tick from check; with a 300 ms interval the image changes about three
			// times a second, so a full blink takes 600 ms.
			case 8888:
				power=!power;
				if(type==2||type==3){
					if(power){
						mTypeImg.setImageResource(R.mipmap.chazuo04);
					}else{
						mTypeImg.setImageResource(R.mipmap.chazuo05);
					}
				}else if(type==4){
					if(power){
						mTypeImg.setImageResource(R.mipmap.light_shan);
					}else{
						mTypeImg.setImageResource(R.mipmap.light_bushan);
					}
				}
				break;

			}
		}

	};
	/**
	 * The loop exits only once isDestroyed reports true; an interrupt is just logged and the loop
	 * continues.
	 */
	private void check(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!isDestroyed()) {
					try {
						Thread.sleep(300);
						mHandler.sendEmptyMessage(8888);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Same as in AddDeviceActivity: on API 19 and later the placeholder is sized to the status bar
	 * height under a translucent bar, otherwise it is hidden.
	 */
	public void boolVersion() {
		if (Build.VERSION.SDK_INT >= 19) {
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			int statusbarHeight= Util.getStatusBarHeight(this);
			LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams) mStatusBar.getLayoutParams();
			layoutParams.height=statusbarHeight;
			mStatusBar.setLayoutParams(layoutParams);
			mStatusBar.setVisibility(View.VISIBLE);
		} else {
			mStatusBar.setVisibility(View.GONE);
		}
	}
}

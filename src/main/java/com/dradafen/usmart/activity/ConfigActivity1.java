/*
 * First step of pairing a DotStone device. It remembers the Wi-Fi network the phone was on at
 * start and sets the shared SocketManager pairing flag. A background loop then posts message 8888
 * to mHandler once a second. The handler reads the current SSID and turns the Next button on only
 * when it matches the device type's network. A confirmed Next passes both SSIDs and the type to
 * ConfigActivity4 and finishes. Polling stops when checking is cleared in onDestroy.
 */
package com.dradafen.usmart.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.util.SocketManager;
import com.dradafen.usmart.util.Util;
import com.dradafen.usmart.util.WifiAdmin;

import java.util.List;

/**
 * DotStone 设备配网第一步
 */


public class ConfigActivity1 extends BaseToolBarActivity {
    private Button mNextBtn;
    private ImageView imageView;
    private ImageView type_img;


    private WifiAdmin mWifiAdmin;
    /**
     * Network connected when the screen opened, handed on as "ssid1".
     */
    private String ssid1;
    /**
     * Refreshed on every handler tick; its last value is passed on as "ssid2".
     */
    private String ssid2;
    private TextView mStatusBar;
    private List<ApplicationInfo> mAppList;
    /**
     * Icon of the Settings app. It is written by the initData thread and read by the handler, so
     * it stays null until that scan finds a match.
     */
    private Drawable drawable;
    private LinearLayout jump_layout, next_layout;
    /**
     * Set only by the handler; Next taps do nothing while it is false.
     */
    private boolean canJump = false;
    private int type; // 跳转过来设备的类型
    /**
     * Loop condition for the checkWifi thread.
     */
    private boolean checking = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config1);
        jump_layout = (LinearLayout) findViewById(R.id.jump_layout);
        mNextBtn = (Button) findViewById(R.id.next_btn);
        next_layout = (LinearLayout) findViewById(R.id.next_layout);
        imageView = (ImageView) findViewById(R.id.imageView);
        mStatusBar = (TextView) findViewById(R.id.status_bar);
        type_img = (ImageView) findViewById(R.id.type_img);

        mWifiAdmin = new WifiAdmin(
                getApplicationContext());

        ssid1 = mWifiAdmin.getWifiConnectedSsid();

        // Missing extra gives 0, which keeps the layout's default image and leaves only the
        // "DotStone_Led" match in the handler.
        type = getIntent().getIntExtra("type", 0);

        // Types 2 and 3 share the socket image; any other type keeps the layout default.
        switch (type) {
            case 2:
            case 3:
                type_img.setImageResource(R.mipmap.socket);
                break;

            case 4:
                type_img.setImageResource(R.mipmap.light);
                break;
        }
        initData();
        //通知手机正在配网
        SocketManager.getInstance().pairing = true;
        checkWifi();

        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canJump) {
                    showTipsDialog();
                }
            }
        });

        jump_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 打开系统 WiFi 选择界面
                Intent intent = new Intent();
                // Opens the system Wi-Fi picker. When the user comes back, the next poll tick
                // reads the newly joined SSID.
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Config");
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Leaving by back ends pairing mode before the activity closes.
        SocketManager.getInstance().pairing = false;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The polling thread sees this only after its current sleep, so one more 8888 message can
        // still be posted.
        checking = false;
    }

    private void showTipsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.remind));
        builder.setMessage(getString(R.string.select_no));
        builder.setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), ConfigActivity4.class);
                intent.putExtra("ssid1", ssid1);
                intent.putExtra("ssid2", ssid2);
                intent.putExtra("type", type);
                Log.d("note", "ssid1 = [" + ssid1 + "], ssid2 = [" + ssid2 + "]");
                startActivity(intent);
                // Finishing triggers onDestroy, which stops the polling loop.
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        View tip_img = getLayoutInflater().inflate(R.layout.dialog_config_tips, null);
        builder.setView(tip_img);
        // Not cancelable, so only the two buttons close the dialog.
        builder.setCancelable(false);
        builder.show();
    }

    private void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every installed app's label is compared with both the Chinese and English name
                // of Settings; if several match, the last one's icon wins.
                mAppList = getPackageManager().getInstalledApplications(0);
                for (int i = 0; i < mAppList.size(); i++) {
                    if (mAppList.get(i).loadLabel(getPackageManager()).equals("设置") || mAppList.get(i).loadLabel(getPackageManager()).equals("Settings")) {
                        drawable = mAppList.get(i).loadIcon(getPackageManager());
                    }
                }
            }
        }).start();

    }

    /**
     * No-argument Handler uses the looper of the thread that builds the activity, so the view
     * updates below run there, not on the polling thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 8888:
                    // Checked on every tick, so the icon appears once the initData scan has stored
                    // it.
                    if (drawable != null) {
                        imageView.setImageDrawable(drawable);
                    }
                    ssid2 = mWifiAdmin.getWifiConnectedSsid();
                    String check = "";
                    if (type == 2)
                        check = "DotStone_Socket_2";
                    else if (type == 3)
                        check = "DotStone_Socket_3";
                    else if (type == 4)
                        check = "DotStone_LSL_4";


                    // The isEmpty guard is needed because contains("") is always true. For
                    // example, type 3 with SSID "DotStone_Socket_3_A1" matches, while with type 0
                    // check stays empty and only an SSID containing "DotStone_Led" enables Next.
                    if ((!check.isEmpty() && ssid2.contains(check)) || ssid2.contains("DotStone_Led")) {
                        canJump = true;
                        mNextBtn.setText(getString(R.string.next));
                        next_layout.setBackgroundResource(R.drawable.bg_button);
                    } else {
                        canJump = false;
                        mNextBtn.setText(getString(R.string.not_connect));
                        next_layout.setBackgroundResource(R.drawable.bg_btn_gray);
                    }


                    break;

            }
        }
    };

    /**
     * From API 19 it makes the status bar translucent and sizes the mStatusBar spacer to the
     * status-bar height. On older versions the spacer is hidden.
     */
    public void boolVersion() {
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusbarHeight = Util.getStatusBarHeight(this);
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) mStatusBar.getLayoutParams();
            layoutParams1.height = statusbarHeight;
            mStatusBar.setLayoutParams(layoutParams1);
            mStatusBar.setVisibility(View.VISIBLE);

        } else {
            mStatusBar.setVisibility(View.GONE);
        }


    }

    private void checkWifi() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (checking) {
                    try {
                        // Sleeps before sending, so the first check comes one second after start.
                        Thread.sleep(1000);
                        mHandler.sendEmptyMessage(8888);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }


}

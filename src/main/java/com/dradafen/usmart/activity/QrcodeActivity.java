/*
 * Builds a QR code when the screen is created and shows it in an ImageView. The encoded string
 * combines the saved token, the "dids" intent extra and the current time in milliseconds.
 * boolVersion sizes or hides a status-bar placeholder.
 */
package com.dradafen.usmart.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.qrcode.EncodingUtils;
import com.dradafen.usmart.util.BarUtils;
import com.dradafen.usmart.util.SPUtils;

public class QrcodeActivity extends BaseToolBarActivity {

    private ImageView mQrcodeImg;

    private Bitmap qrcodeBitmap;

    private TextView statusBar;

    private String content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        initView();
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.share_qrcode));
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        statusBar = (TextView) findViewById(R.id.status_bar);
        mQrcodeImg = (ImageView) findViewById(R.id.qrcode_img);
        String dids = getIntent().getStringExtra("dids");
        // The token comes from saved preferences with an empty default, and a missing "dids" extra
        // becomes the text "null". invalidTime is the current millisecond time, so each opening
        // encodes a different string.
        content = "http://www.baidu.com?masterToken=" + SPUtils.get(getApplicationContext(), "token", "") + "&dids=" + dids + "&invalidTime=" + System.currentTimeMillis();
        Log.i("wmy", "content created, dids = " + dids);
        qrcodeBitmap = createQrcode(content);
        mQrcodeImg.setImageBitmap(qrcodeBitmap);
    }

    private Bitmap createQrcode(String content) {
        // Asks EncodingUtils for a 560 by 560 code and passes the launcher icon bitmap as the last
        // argument.
        return EncodingUtils.createQRCode(content, 560, 560,
                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
    }

    public void boolVersion() {
        //判断版本是否大于等于4.4(海拔版本）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //透明状态栏
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager
                    .LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //设置自定义状态栏
            int height = BarUtils.getStatusBarHeight(this);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBar.getLayoutParams();
            layoutParams.height = height;
            statusBar.setLayoutParams(layoutParams);
            statusBar.setVisibility(View.VISIBLE);
        } else {
            statusBar.setVisibility(View.GONE);
        }
    }
}

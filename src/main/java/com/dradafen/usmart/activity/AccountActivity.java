/*
 * Shows the profile values stored in SPUtils under userName, email and mobile, each appended to
 * its localized label. It also loads the stored userIcon URL into the photo view through the
 * shared ImageLoader. The toolbar gets a back arrow that closes the screen.
 */
package com.dradafen.usmart.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dradafen.usmart.Application.MyApplication;
import com.dradafen.usmart.R;
import com.dradafen.usmart.util.SPUtils;

/**
 * Personal info: the logged-in user's name, e-mail, phone and photo, as saved at login.
 */
public class AccountActivity extends BaseToolBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating the layout calls initToolbar through BaseToolBarActivity.setContentView, so
        // the toolbar is set up before the fields are filled.
        setContentView(R.layout.activity_account);
        ((TextView) findViewById(R.id.account_name)).setText(getString(R.string.account_name) + SPUtils.get(this, "userName", ""));
        ((TextView) findViewById(R.id.account_email)).setText(getString(R.string.account_email) + SPUtils.get(this, "email", ""));
        ((TextView) findViewById(R.id.account_phone)).setText(getString(R.string.account_phone) + SPUtils.get(this, "mobile", ""));
        String icon = (String) SPUtils.get(this, "userIcon", "");
        // An empty stored URL skips the load and leaves the layout's own picture in place.
        if (icon.length() != 0) {
            ImageLoader.getInstance().displayImage(icon, (ImageView) findViewById(R.id.account_icon), MyApplication.getLoaderOptions());
        }
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.account_title));
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

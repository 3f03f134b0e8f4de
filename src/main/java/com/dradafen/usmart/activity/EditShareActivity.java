/*
 * Shows the shareable devices from DeviceManager by name in a multiple-choice list. OK builds the
 * dids extra from the ticked rows, opens QrcodeActivity and then closes this screen.
 */
package com.dradafen.usmart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Device;
import com.dradafen.usmart.util.DeviceManager;
import com.dradafen.usmart.util.ToastShow;

import java.util.ArrayList;
import java.util.List;

/**
 * New share: the owner ticks his own devices and gets the share QR code for them
 * (QrcodeActivity, extra "dids" = the device ids joined by commas).
 */
public class EditShareActivity extends BaseToolBarActivity {

    private ListView device_listview;
    private List<Device> devices = new ArrayList<Device>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_share);
        // names is filled in the same order, so list position i is always devices.get(i).
        devices = DeviceManager.getInstance().getShareableDevices();
        List<String> names = new ArrayList<String>();
        for (Device d : devices) {
            names.add(d.deviceName);
        }
        device_listview = (ListView) findViewById(R.id.device_listview);
        device_listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The empty_tv view is shown instead of the list when there is no shareable device.
        device_listview.setEmptyView(findViewById(R.id.empty_tv));
        device_listview.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, names));
        Button ok_btn = (Button) findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder dids = new StringBuilder();
                // Sparse array: positions never ticked, or unticked again, read as false.
                SparseBooleanArray checked = device_listview.getCheckedItemPositions();
                // Example: with ids a, b and c and rows 0 and 2 ticked, the result is "a,c"; a
                // comma goes before every id but the first.
                for (int i = 0; i < devices.size(); i++) {
                    if (checked.get(i)) {
                        if (dids.length() != 0) {
                            dids.append(",");
                        }
                        dids.append(devices.get(i).deviceID);
                    }
                }
                // With nothing ticked, a hint is shown and the screen stays open.
                if (dids.length() == 0) {
                    ToastShow.Show(getApplicationContext(), getString(R.string.main_choose_share_device));
                    return;
                }
                Intent intent = new Intent(EditShareActivity.this, QrcodeActivity.class);
                intent.putExtra("dids", dids.toString());
                startActivity(intent);
                // Finishing here means Back from the QR screen skips this screen.
                finish();
            }
        });
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.main_new_share));
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

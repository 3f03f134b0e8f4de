/*
 * Reads one device from the Devices store on every resume and formats its stored reading strings
 * into five string resources. The toolbar back arrow closes the screen.
 */
package com.dradafen.usmart.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Device;
import com.dradafen.usmart.bean.Devices;

/**
 * Power, voltage, current, energy used and time on of the plug given by the extra "id", as last reported.
 */
public class EnergyUsageActivity extends BaseToolBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_energy_usage);
    }

    /**
     * Reading in onResume rather than onCreate refreshes the values each time the screen comes
     * back to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Device device = Devices.getInstance().getById(getIntent().getStringExtra("id"));
        // No such device closes the screen at once; this includes a missing extra, whose null id
        // matches nothing.
        if (device == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.power_tv)).setText(getString(R.string.devices_power, device.P));
        ((TextView) findViewById(R.id.voltage_tv)).setText(getString(R.string.devices_voltage, device.V));
        ((TextView) findViewById(R.id.current_tv)).setText(getString(R.string.devices_current, device.I));
        ((TextView) findViewById(R.id.kwh_tv)).setText(getString(R.string.devices_kwh, device.KWh));
        ((TextView) findViewById(R.id.runtime_tv)).setText(getString(R.string.devices_runtime, device.runTime));
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.devices_energy_usage);
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

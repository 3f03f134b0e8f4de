package com.dradafen.usmart.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.stub.StandInDevice;
import com.dradafen.usmart.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    private final TestHost host = new TestHost();

    /** The row of the device list that shows this name, null while there is none. */
    static View row(Activity main, String name) {
        RecyclerView list = main.findViewById(R.id.devices_recyclerview);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) return row;
        }
        return null;
    }

    static String status(View row) {
        return ((TextView) row.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void showsBothDevicesOnlineAndTogglesThePlugFromTheList() {
        Activity main = host.signIn();
        StandInDevice plug = StubServer.start().plug;
        String remote = main.getString(R.string.remote);
        assertTrue(host.waitUntil(() -> row(main, "Plug") != null && row(main, "LED strip") != null
                && remote.equals(status(row(main, "Plug"))) && remote.equals(status(row(main, "LED strip"))), 20000));
        int before = plug.S;
        row(main, "Plug").findViewById(R.id.toggle_btn1).performClick();
        assertTrue(host.waitUntil(() -> plug.S != before, 10000));
        assertTrue(host.waitUntil(() -> row(main, "Plug").findViewById(R.id.progressBar).getVisibility() == View.GONE, 10000));
        assertEquals(1 - before, plug.S);
    }
}

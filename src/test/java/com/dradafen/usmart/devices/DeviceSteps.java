package com.dradafen.usmart.devices;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.stub.StubServer;
import com.dradafen.usmart.util.SPUtils;

import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** What the device tests do as the user on the device list. */
public final class DeviceSteps {
    private DeviceSteps() {
    }

    /** Signs in a new user and waits until the device list shows both stand-ins online. */
    static Activity signInWithDevices(TestHost host) {
        Activity main = host.signIn();
        String remote = main.getString(R.string.remote);
        assertTrue(host.waitUntil(() -> remote.equals(status(main, "Plug")) && remote.equals(status(main, "LED strip")), 20000));
        return main;
    }

    /** The row of the device list that shows this name, null while there is none. */
    public static View row(Activity main, String name) {
        RecyclerView list = main.findViewById(R.id.devices_recyclerview);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) return row;
        }
        return null;
    }

    public static String status(Activity main, String name) {
        View row = row(main, name);
        return row == null ? null : ((TextView) row.findViewById(R.id.status)).getText().toString();
    }

    /** The server's record of this device for the signed-in user, null when there is none. */
    static Map<String, Object> record(Activity main, String deviceId) {
        String userId = (String) SPUtils.get(main, "userId", "");
        synchronized (StubServer.start().store) {
            for (Map<String, Object> d : StubServer.start().store.devices) {
                if (userId.equals(d.get("userId")) && deviceId.equals(d.get("deviceId"))) return d;
            }
        }
        return null;
    }

    /** Long-presses the row and picks an entry of its options menu (0 version, 1 edit, 2 firmware upgrade, 3 delete). */
    static AlertDialog option(TestHost host, Activity main, String name, int item) {
        row(main, name).performLongClick();
        host.step();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, item, item);
        host.step();
        return menu;
    }
}

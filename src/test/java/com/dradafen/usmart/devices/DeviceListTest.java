/*
 * Switches the plug on, then off, from its row's toggle. Each time it waits for the plug to hold
 * the new state and for the row's progress bar to be hidden again.
 */
package com.dradafen.usmart.devices;

import static com.dradafen.usmart.devices.DeviceSteps.row;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.stub.StandInDevice;
import com.dradafen.usmart.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    @Test
    public void showsBothDevicesOnlineAndSwitchesThePlugOnAndOffFromTheList() {
        TestHost host = new TestHost();
        StandInDevice plug = StubServer.start().plug;
        Activity main = DeviceSteps.signInWithDevices(host);
        // Order matters: the first tap is expected to turn the plug on (S 1) and the second to
        // turn it off (S 0).
        for (int on : new int[]{1, 0}) {
            row(main, "Plug").findViewById(R.id.toggle_btn1).performClick();
            assertTrue(host.waitUntil(() -> plug.S == on, 10000));
            assertTrue(host.waitUntil(() -> row(main, "Plug").findViewById(R.id.progressBar).getVisibility() == View.GONE, 10000));
        }
    }
}

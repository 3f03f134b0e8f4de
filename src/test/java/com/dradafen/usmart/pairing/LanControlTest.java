package com.dradafen.usmart.pairing;

import static com.dradafen.usmart.devices.DeviceSteps.row;
import static com.dradafen.usmart.devices.DeviceSteps.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.stub.DeviceLan;
import com.dradafen.usmart.stub.StandInDevice;
import com.dradafen.usmart.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanControlTest {
    private final TestHost host = new TestHost();

    @Test
    public void aPlugOnThePhonesWifiIsFoundByUdpConnectedByTcpReconnectedAfterItHangsUpAndSwitchedOverTheLan() {
        StandInDevice plug = StubServer.start().plug;
        Activity main = PairingSteps.signInOnTheDevicesWifi(host);
        // The first message the plug received over the LAN carries cmd 19.
        assertTrue(plug.lanReceived.get(0).contains("\"cmd\":19"));
        // The plug ends the LAN connection: the app connects again within seconds, each time.
        for (int i = 0; i < 2; i++) {
            DeviceLan.hangUp(plug);
            assertTrue(host.waitUntil(() -> DeviceLan.linked(plug), 6000));
        }
        // Keeps a snapshot of the plug's S before the tap, because both waits below compare
        // against it.
        int before = plug.S;
        row(main, "Plug").findViewById(R.id.toggle_btn1).performClick();
        assertTrue(host.waitUntil(() -> plug.S != before, 10000));
        assertTrue(plug.lanReceived.stream().anyMatch(g -> g.contains("\"cmd\":100")));
        // 1 - before turns 0 into 1 and 1 into 0, so the app's stored value must become the flip
        // of the snapshot.
        assertTrue(host.waitUntil(() -> Devices.getInstance().getById(plug.id).s == 1 - before, 5000));
        // After the switch the row still shows the local status string.
        assertEquals(main.getString(R.string.local), status(main, "Plug"));
    }
}

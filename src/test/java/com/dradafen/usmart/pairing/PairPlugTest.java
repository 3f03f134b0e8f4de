package com.dradafen.usmart.pairing;

import static com.dradafen.usmart.devices.DeviceSteps.row;
import static com.dradafen.usmart.devices.DeviceSteps.status;
import static com.dradafen.usmart.pairing.PairingSteps.HOME;
import static com.dradafen.usmart.pairing.PairingSteps.onWifi;
import static com.dradafen.usmart.pairing.PairingSteps.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.stub.DeviceLan;
import com.dradafen.usmart.stub.StandInDevice;
import com.dradafen.usmart.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PairPlugTest {
    private final TestHost host = new TestHost();

    @Test
    public void aNewPlugPairedAndNamedDeskIsInTheAccountOnlineAndSwitchable() {
        onWifi(HOME);
        Activity main = host.signIn();
        StandInDevice plug = DeviceLan.reset(StubServer.start(), 2);
        Activity step2 = PairingSteps.toNamingStep(host, main, plug);
        // The plug ends the LAN connection: the app connects again within seconds, each time.
        for (int i = 0; i < 2; i++) {
            DeviceLan.hangUp(plug);
            assertTrue(host.waitUntil(() -> DeviceLan.linked(plug), 6000));
        }
        ((EditText) step2.findViewById(R.id.name)).setText("Desk");
        step2.findViewById(R.id.save_btn).performClick();
        // Saving returns to the very main activity the test signed into and shows the save_success
        // toast.
        assertEquals(main, host.waitFor(NewMainActivity.class, 10000));
        assertEquals(main.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Desk", record(plug.id).get("remarks"));
        // The router the phone joined as HOME is stored as the device's Wi-Fi.
        assertEquals(HOME, record(plug.id).get("deviceWifiSSID"));
        String offline = main.getString(R.string.offline);
        // The wait needs both the row to exist and its status to leave offline. A status read
        // before the row appears would not equal offline, which is why the row is checked for null
        // first.
        assertTrue(host.waitUntil(() -> row(main, "Desk") != null && !offline.equals(status(main, "Desk")), 10000));
        row(main, "Desk").findViewById(R.id.toggle_btn1).performClick();
        assertTrue(host.waitUntil(() -> plug.S == 1, 10000));
    }
}

package com.dradafen.usmart.pairing;

import static com.dradafen.usmart.devices.DeviceSteps.row;
import static com.dradafen.usmart.pairing.PairingSteps.HOME;
import static com.dradafen.usmart.pairing.PairingSteps.onWifi;
import static com.dradafen.usmart.pairing.PairingSteps.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CancelPairingTest {
    private final TestHost host = new TestHost();

    @Test
    public void cancellingAtTheNamingStepRemovesTheNewDeviceFromTheAccount() {
        onWifi(HOME);
        Activity main = host.signIn();
        StandInDevice plug = DeviceLan.reset(StubServer.start(), 2);
        Activity step2 = PairingSteps.toNamingStep(host, main, plug);
        String name = ((EditText) step2.findViewById(R.id.name)).getText().toString();
        assertNotNull(record(plug.id));
        step2.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(main, host.waitFor(NewMainActivity.class, 10000));
        assertNull(record(plug.id));
        assertNull(row(main, name));
    }

    /** Without a network the removal cannot be asked for: the "canceling" dialog closes and the device stays. */
    @Test
    public void cancellingAtTheNamingStepWithoutANetworkClosesTheCancelingDialog() {
        onWifi(HOME);
        Activity main = host.signIn();
        StandInDevice plug = DeviceLan.reset(StubServer.start(), 2);
        Activity step2 = PairingSteps.toNamingStep(host, main, plug);
        shadowOf((ConnectivityManager) step2.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        step2.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        ProgressDialog canceling = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(host.waitUntil(() -> !canceling.isShowing(), 5000));
        assertNotNull(record(plug.id));
    }
}

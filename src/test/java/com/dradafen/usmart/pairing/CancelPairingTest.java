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
import android.net.wifi.ScanResult;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CancelPairingTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own host and no
     * sign-in or activity carries over.
     */
    private final TestHost host = new TestHost();

    @Test
    public void cancellingAtTheNamingStepRemovesTheNewDeviceFromTheAccount() {
        onWifi(HOME);
        Activity main = host.signIn();
        StandInDevice plug = DeviceLan.reset(StubServer.start(), 2);
        Activity step2 = PairingSteps.toNamingStep(host, main, plug);
        // Reads the name the naming step proposed before cancelling, so the last check can look
        // for exactly that row on the main screen.
        String name = ((EditText) step2.findViewById(R.id.name)).getText().toString();
        // The device already has a server record at this step; without this check, the later
        // assertNull would also pass for a device that was never added.
        assertNotNull(record(plug.id));
        // Back at the naming step asks for confirmation, and the positive button of the latest
        // dialog confirms the cancel.
        step2.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cancelling returns to the same main activity instance, checked with equals against the
        // one the test signed into.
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
        // Clearing the active network info makes the app see no connection, after the device is
        // recorded and before the cancel is confirmed.
        shadowOf((ConnectivityManager) step2.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        step2.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work from the confirm click run, so the canceling progress dialog is the latest
        // dialog when it is read next.
        host.step();
        ProgressDialog canceling = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(host.waitUntil(() -> !canceling.isShowing(), 5000));
        // The record is still there, so no removal reached the stub server.
        assertNotNull(record(plug.id));
    }

    /** Only 5 GHz networks around, so no router to offer: leaving the failure dialog closes the hotspot connection too. */
    @Test
    public void leavingTheFailureDialogBeforeTheDeviceIsAddedClosesTheHotspotConnection() {
        onWifi(HOME);
        Activity main = host.signIn();
        StandInDevice plug = DeviceLan.reset(StubServer.start(), 2);
        List<ScanResult> around = new ArrayList<>();
        // A frequency of 5180 MHz lies in the 5 GHz band, so every scanned network is one the flow
        // does not offer as a router.
        for (String ssid : DeviceLan.AROUND) around.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[WPA2-PSK]", -50, 5180));
        shadowOf(PairingSteps.wifi()).setScanResults(around);
        PairingSteps.toRouterStep(host, main);
        assertTrue(host.waitUntil(() -> plug.received.stream().anyMatch(g -> g.contains("\"cmd\":16")), 10000));
        // The condition is never true, so this call only lets up to 1000 ms of real time pass.
        host.waitUntil(() -> false, 1000);
        // Advances the main looper by 10 s so that delayed main-thread tasks fire and the failure
        // dialog is the latest dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ShadowDialog.getLatestDialog().findViewById(R.id.back_layout1).performClick();
        assertEquals(main, host.waitFor(NewMainActivity.class, 5000));
        // Leaving before the device is added must drop its LAN link within 5 s.
        assertTrue(host.waitUntil(() -> !DeviceLan.linked(plug), 5000));
    }
}

/*
 * Signs in with both devices and picks delete from the plug's long-press menu, then confirms. It
 * checks that the plug's row disappears, a success toast shows, the server drops the plug's record
 * and the LED strip's row stays.
 */
package com.dradafen.usmart.devices;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeleteDeviceTest {
    @Test
    public void deletesThePlugAfterConfirming() {
        TestHost host = new TestHost();
        Activity main = DeviceSteps.signInWithDevices(host);
        // Item 3 of the options menu is delete, which opens a confirmation dialog; its positive
        // button is pressed next.
        DeviceSteps.option(host, main, "Plug", 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitUntil(() -> DeviceSteps.row(main, "Plug") == null, 10000));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.delete_success)));
        assertNull(DeviceSteps.record(main, StubServer.start().plug.id));
        assertNotNull(DeviceSteps.row(main, "LED strip"));
    }
}

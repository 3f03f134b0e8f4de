/*
 * Drives a device rename through its long-press option and edit dialog. It checks that refused
 * names leave the server record untouched and that an accepted name reaches both the device list
 * and the record. The private rename helper opens the option, types the name, confirms and steps
 * the host once. The test then reads each outcome from the latest toast and from the stub server's
 * records.
 */
package com.dradafen.usmart.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RenameDeviceTest {
    private final TestHost host = new TestHost();

    private void rename(Activity main, String from, String to) {
        // Option 1 of the device's long-press menu opens the edit dialog whose name field is
        // filled next.
        DeviceSteps.option(host, main, from, 1);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.name_ed)).setText(to);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    @Test
    public void refusesTakenTooShortAndTooLongNamesThenRenames() {
        Activity main = DeviceSteps.signInWithDevices(host);
        String plugId = StubServer.start().plug.id;
        String[][] refused = {{"LED strip", main.getString(R.string.device_exists1)},
                {"P", main.getString(R.string.device_name_not_vaild)},
                {"A plug named too long", main.getString(R.string.device_name_not_vaild)}};
        for (String[] c : refused) {
            rename(main, "Plug", c[0]);
            // The attempted name is the failure message, so a mismatch shows which case broke.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        // After all three refusals the server still holds the old name.
        assertEquals("Plug", DeviceSteps.record(main, plugId).get("remarks"));

        rename(main, "Plug", "Desk plug");
        // The renamed row appears asynchronously, so the test waits for it before checking the
        // success toast.
        assertTrue(host.waitUntil(() -> DeviceSteps.row(main, "Desk plug") != null, 10000));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.edit_success)));
        assertEquals("Desk plug", DeviceSteps.record(main, plugId).get("remarks"));
        assertNotNull(DeviceSteps.row(main, "LED strip"));
    }
}

/*
 * Disconnects the plug and checks that its row reads offline and that a toggle tap only shows a
 * toast, sending the plug nothing. The test then renames the plug in the server's records and
 * pulls to refresh to load the new name. Finally it reconnects the plug and waits until the
 * renamed row reads remote.
 */
package com.dradafen.usmart.devices;

import static com.dradafen.usmart.devices.DeviceSteps.row;
import static com.dradafen.usmart.devices.DeviceSteps.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.stub.StandInDevice;
import com.dradafen.usmart.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceOfflineTest {
    @Test
    public void showsAPlugOfflineAndPullToRefreshBringsChangesMadeElsewhere() throws Exception {
        TestHost host = new TestHost();
        StubServer server = StubServer.start();
        StandInDevice plug = server.plug;
        Activity main = DeviceSteps.signInWithDevices(host);
        String offline = main.getString(R.string.offline);
        plug.disconnect();
        assertTrue(host.waitUntil(() -> offline.equals(status(main, "Plug")), 10000));
        // The count of messages the plug has received so far; it must not grow after tapping an
        // offline device.
        int before = plug.received.size();
        row(main, "Plug").findViewById(R.id.toggle_btn1).performClick();
        assertTrue(host.waitUntil(() -> ShadowToast.showedToast(main.getString(R.string.device_offline)), 5000));
        assertEquals(before, plug.received.size());

        // record() releases the store lock before it returns, so the change to the returned map is
        // made under the lock here.
        synchronized (server.store) {
            DeviceSteps.record(main, plug.id).put("remarks", "Hall plug"); // renamed on another phone
        }
        host.pullToRefresh(main.findViewById(R.id.device_layout));
        // The row is found by its new name only once the refresh has reloaded the list, and it
        // must still read offline.
        assertTrue(host.waitUntil(() -> offline.equals(status(main, "Hall plug")), 10000));
        plug.connect();
        assertTrue(host.waitUntil(() -> main.getString(R.string.remote).equals(status(main, "Hall plug")), 10000));
    }
}

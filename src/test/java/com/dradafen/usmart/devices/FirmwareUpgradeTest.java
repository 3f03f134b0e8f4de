/*
 * Picks firmware upgrade from the plug's long-press menu. It waits until the plug reports the
 * third firmware entry in the server's store and the upgrade dialog has closed. After a refresh
 * the menu must show that version, and a second upgrade attempt must only toast that none is
 * needed.
 */
package com.dradafen.usmart.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.stub.StandInDevice;
import com.dradafen.usmart.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    @Test
    public void upgradesThePlugToTheServersFirmwareThenFindsItUpToDate() throws Exception {
        TestHost host = new TestHost();
        StubServer server = StubServer.start();
        StandInDevice plug = server.plug;
        // The plug is expected to end on this entry, index 2 of the server's firmware list.
        String newest = server.store.firmware.get(2);
        Activity main = DeviceSteps.signInWithDevices(host);
        AlertDialog menu = DeviceSteps.option(host, main, "Plug", 2);
        // The menu's first item shows the version the app holds before the upgrade.
        assertEquals(main.getString(R.string.current_version) + "V001.001", menu.getListView().getAdapter().getItem(0).toString());
        assertTrue(host.waitUntil(() -> newest.equals(plug.version), 10000));
        assertTrue(host.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));

        // The list is refreshed so the menu reads the upgraded version in the check that follows.
        host.pullToRefresh(main.findViewById(R.id.device_layout));
        menu = DeviceSteps.option(host, main, "Plug", 2);
        assertEquals(main.getString(R.string.current_version) + newest, menu.getListView().getAdapter().getItem(0).toString());
        assertTrue(host.waitUntil(() -> ShadowToast.showedToast(main.getString(R.string.no_need_to_upgrade)), 10000));
        assertEquals(newest, plug.version);
    }
}

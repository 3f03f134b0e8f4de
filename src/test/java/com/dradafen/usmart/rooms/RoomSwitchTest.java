package com.dradafen.usmart.rooms;

import static com.dradafen.usmart.rooms.RoomScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.DeviceRemoteActivity;
import com.dradafen.usmart.activity.LedStripLightRemoteActivity;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.stub.StandInDevice;
import com.dradafen.usmart.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomSwitchTest {
    private final TestHost host = new TestHost();

    @Test
    public void switchesThePlugFromItsRoomAndOpensEachDevicesRemote() throws Exception {
        Activity main = RoomScreens.signIn(host);
        StubServer s = StubServer.start();
        StandInDevice plug = s.plug;
        ExpandableListView list = RoomScreens.showRoom(host, main, "Kitchen", plug.id, s.led.id);
        assertTrue(host.waitUntil(() -> row(main, "Plug") != null, 5000));
        // The state before the tap is kept so the wait below notices a change in either direction,
        // on to off or off to on.
        int before = plug.S;
        row(main, "Plug").findViewById(R.id.toggle_btn1).performClick();
        assertTrue(host.waitUntil(() -> plug.S != before, 10000));
        // The row's progress bar goes away only when its request is done, so the icon is checked
        // only after that.
        assertTrue(host.waitUntil(() -> row(main, "Plug").findViewById(R.id.progressBar).getVisibility() == View.GONE, 10000));
        // The expected icon follows the plug's new state: S 1 gives chazuo02, and any other value
        // gives chazuo01.
        int icon = plug.S == 1 ? R.mipmap.chazuo02 : R.mipmap.chazuo01;
        assertEquals(icon, shadowOf(((ImageView) row(main, "Plug").findViewById(R.id.type_img)).getDrawable()).getCreatedFromResId());

        // The row is looked up again each time because the list may have been drawn again since
        // the last lookup.
        RoomScreens.tap(list, row(main, "Plug"));
        DeviceRemoteActivity remote = host.waitFor(DeviceRemoteActivity.class, 5000);
        assertNotNull(remote);
        assertEquals(plug.id, remote.getIntent().getStringExtra("id"));
        remote.finish();
        // The main screen must be back on top before the next tap, so that the tap reaches its
        // room list.
        host.waitFor(NewMainActivity.class, 5000);
        RoomScreens.tap(list, row(main, "LED strip"));
        LedStripLightRemoteActivity led = host.waitFor(LedStripLightRemoteActivity.class, 5000);
        assertNotNull(led);
        assertEquals(s.led.id, led.getIntent().getStringExtra("id"));
    }
}

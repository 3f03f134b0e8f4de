/*
 * Adds a room through the group tab's add screen. The first test names the room Kitchen, ticks the
 * plug, saves, and checks the stored room, its device ids and its row's count text. The second
 * test empties the app's device list first and checks that the add screen loads it again before
 * ticking. Both tests sign in through RoomScreens and open the editor from the right-hand button
 * on the group tab.
 */
package com.dradafen.usmart.rooms;

import static com.dradafen.usmart.rooms.RoomScreens.row;
import static com.dradafen.usmart.rooms.RoomScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.EditGroupActivity;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddRoomTest {
    private final TestHost host = new TestHost();

    @Test
    public void addsKitchenWithThePlug() throws Exception {
        Activity main = RoomScreens.signIn(host);
        String plug = StubServer.start().plug.id;
        RoomScreens.groupTab(host, main);
        main.findViewById(R.id.right).performClick();
        EditGroupActivity editor = host.waitFor(EditGroupActivity.class, 5000);
        // The editor's title must read add_group when it is opened from the right-hand button.
        assertEquals(main.getString(R.string.add_group), ((TextView) editor.findViewById(R.id.title)).getText().toString());
        ((EditText) editor.findViewById(R.id.name_ed)).setText("Kitchen");
        RoomScreens.tick(host, editor, plug);
        assertTrue(RoomScreens.ticked(editor, plug));
        assertEquals(main.getString(R.string.save_success), RoomScreens.save(host, editor));
        // Saving must return to the same main activity, checked by identity with ==.
        assertTrue(host.waitFor(NewMainActivity.class, 5000) == main);
        assertNotNull(RoomScreens.stored(main, "Kitchen"));
        // The stored room lists exactly one id, the ticked plug's.
        assertEquals(List.of(plug), RoomScreens.stored(main, "Kitchen").get("deviceIds"));
        assertTrue(host.waitUntil(() -> row(main, "Kitchen") != null, 5000));
        // The row's percent view shows 1/1 for this one-device room.
        assertEquals("1/1", text(row(main, "Kitchen"), R.id.percent));
    }

    /** The app has no device list yet (its load still on the way): the add screen loads it, the LED strip's status too. */
    @Test
    public void loadsTheDeviceListWhenTheAppHasNone() throws Exception {
        Activity main = RoomScreens.signIn(host);
        StubServer s = StubServer.start();
        RoomScreens.groupTab(host, main);
        // Clearing the singleton device list after the tab is shown makes the editor open with no
        // devices in the app.
        Devices.getInstance().clear();
        main.findViewById(R.id.right).performClick();
        EditGroupActivity editor = host.waitFor(EditGroupActivity.class, 5000);
        // Waits for the latest dialog to close before ticking, so the device rows the tick needs
        // are present.
        assertTrue(host.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        RoomScreens.tick(host, editor, s.led.id);
        assertTrue(RoomScreens.ticked(editor, s.led.id));
        // Only the ticked LED strip is checked; the reloaded plug row stays unticked.
        assertFalse(RoomScreens.ticked(editor, s.plug.id));
    }
}

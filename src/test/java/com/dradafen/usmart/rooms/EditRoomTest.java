/*
 * Edits an existing room in three passes on the same main activity. First it ticks a device and
 * leaves by up, which must change nothing. Then it ticks a device, renames the room to Kitchen 2
 * and saves. Last it deletes the room with confirmation. RoomScreens.showRoom sets up Kitchen with
 * only the plug, and each pass reopens the editor through RoomScreens.edit.
 */
package com.dradafen.usmart.rooms;

import static com.dradafen.usmart.rooms.RoomScreens.row;
import static com.dradafen.usmart.rooms.RoomScreens.stored;
import static com.dradafen.usmart.rooms.RoomScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.EditGroupActivity1;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditRoomTest {
    private final TestHost host = new TestHost();

    @Test
    public void addsTheLedStripToKitchenAndRenamesItOnlyOnSaveThenDeletesIt() throws Exception {
        Activity main = RoomScreens.signIn(host);
        String plug = StubServer.start().plug.id, led = StubServer.start().led.id;
        RoomScreens.showRoom(host, main, "Kitchen", plug);
        EditGroupActivity1 editor = RoomScreens.edit(host, main, "Kitchen");
        // The editor opens filled from the stored room: its name, the plug ticked and the LED
        // strip not.
        assertEquals("Kitchen", ((EditText) editor.findViewById(R.id.name_ed)).getText().toString());
        assertTrue(RoomScreens.ticked(editor, plug));
        assertFalse(RoomScreens.ticked(editor, led));
        RoomScreens.tick(host, editor, led);
        RoomScreens.up(host, editor); // leaves without saving: the room list is as before
        // The count is still 1/1 and there is no LED strip row, so the unsaved tick was dropped.
        assertEquals("1/1", text(row(main, "Kitchen"), R.id.percent));
        assertNull(row(main, "LED strip"));

        editor = RoomScreens.edit(host, main, "Kitchen");
        // The tick is made again because the earlier one was never saved.
        RoomScreens.tick(host, editor, led);
        ((EditText) editor.findViewById(R.id.name_ed)).setText("Kitchen 2");
        assertEquals(main.getString(R.string.save_success), RoomScreens.save(host, editor));
        assertTrue(host.waitFor(NewMainActivity.class, 5000) == main);
        // The rename replaces the room, so no room named Kitchen is left.
        assertNull(stored(main, "Kitchen"));
        // List.equals depends on order, so the ids must be stored as plug then LED strip.
        assertEquals(List.of(plug, led), stored(main, "Kitchen 2").get("deviceIds"));
        assertEquals("2/2", text(row(main, "Kitchen 2"), R.id.percent));
        assertTrue(host.waitUntil(() -> row(main, "LED strip") != null, 5000));

        editor = RoomScreens.edit(host, main, "Kitchen 2");
        // Clearing the toasts means the latest toast read below can only come from the delete.
        ShadowToast.reset();
        editor.findViewById(R.id.delete_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitUntil(() -> main.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(host.waitFor(NewMainActivity.class, 5000) == main);
        // After the delete the room is gone from storage and from the room list.
        assertNull(stored(main, "Kitchen 2"));
        assertNull(row(main, "Kitchen 2"));
    }
}

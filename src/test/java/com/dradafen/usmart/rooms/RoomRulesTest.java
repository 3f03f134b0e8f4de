/*
 * Checks the room editor's save rules on both the add and the edit screens. A one-character name
 * is refused, a name Kitchen already uses is refused, and a room with no ticked device is refused,
 * each with its own message. The edit screen is checked on Porch, whose only stored id matches
 * none of the account's devices, so no row is ticked. The refused saves must leave that stored id
 * unchanged.
 */
package com.dradafen.usmart.rooms;

import static com.dradafen.usmart.rooms.RoomScreens.save;
import static com.dradafen.usmart.rooms.RoomScreens.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.EditText;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.EditGroupActivity;
import com.dradafen.usmart.activity.EditGroupActivity1;
import com.dradafen.usmart.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoomRulesTest {
    private final TestHost host = new TestHost();

    /** A name of 2 to 16 characters, no other room's name, at least one device; the editor ticks only the room's devices. */
    @Test
    public void refusesBadNamesAndRoomsWithoutDevices() throws Exception {
        Activity main = RoomScreens.signIn(host);
        String plug = StubServer.start().plug.id;
        RoomScreens.storeRoom(main, "Porch", "4242"); // its only device has left the account
        RoomScreens.showRoom(host, main, "Kitchen", plug);
        String notValid = main.getString(R.string.room_name_not_vaild), exists = main.getString(R.string.room_name_exsits),
                noDevice = main.getString(R.string.room_no_device);

        main.findViewById(R.id.right).performClick();
        EditGroupActivity add = host.waitFor(EditGroupActivity.class, 5000);
        EditText name = add.findViewById(R.id.name_ed);
        // The plug is ticked first so that only the name rules can refuse the first two saves.
        RoomScreens.tick(host, add, plug);
        // K has one character, below the two-character minimum.
        name.setText("K");
        assertEquals(notValid, save(host, add));
        name.setText("Kitchen");
        assertEquals(exists, save(host, add));
        name.setText("Bedroom");
        // A second tick on the plug unticks it, which leaves Bedroom with no device.
        RoomScreens.tick(host, add, plug);
        assertEquals(noDevice, save(host, add));
        // The plug is ticked again, then the editor is left by up without saving, so Bedroom must
        // not be stored.
        RoomScreens.tick(host, add, plug);
        RoomScreens.up(host, add);
        assertNull(stored(main, "Bedroom"));

        EditGroupActivity1 edit = RoomScreens.edit(host, main, "Porch");
        // Porch's stored id matches no row, so the plug is not ticked.
        assertFalse(RoomScreens.ticked(edit, plug));
        name = edit.findViewById(R.id.name_ed);
        name.setText("Kitchen");
        assertEquals(exists, save(host, edit));
        name.setText("Veranda");
        // Veranda passes the name rules, so this refusal comes from the empty device selection.
        assertEquals(noDevice, save(host, edit));
        // The refused saves leave Porch's stored device ids as they were.
        assertEquals(List.of("4242"), stored(main, "Porch").get("deviceIds"));
    }
}

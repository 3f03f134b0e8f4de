package com.dradafen.usmart.rooms;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.EditGroupActivity1;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.Homes;
import com.dradafen.usmart.stub.Store;
import com.dradafen.usmart.stub.StubServer;
import com.dradafen.usmart.util.SPUtils;
import com.dradafen.usmart.util.SocketManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The Group tab and the room records as the rooms tests use them. */
final class RoomScreens {
    private RoomScreens() {
    }

    /**
     * Signs a new user in as in a fresh process (no homes left from earlier tests, and an EventBus whose main-thread
     * poster does not wait on a message the last test's looper dropped), and waits until both devices are online.
     */
    static Activity signIn(TestHost host) throws ReflectiveOperationException {
        Homes.getInstance().clear();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Activity main = host.signIn();
        StubServer s = StubServer.start();
        assertTrue(host.waitUntil(() -> Devices.getInstance().getById(s.plug.id) != null && Devices.getInstance().getById(s.led.id) != null
                && SocketManager.getInstance().checkConnect(s.plug.id) && SocketManager.getInstance().checkConnect(s.led.id), 20000));
        return main;
    }

    /** Opens the Group tab. */
    static ExpandableListView groupTab(TestHost host, Activity main) {
        // The tab's spinner comes on 100 ms after it resumes; let that time pass (a user's taps take longer).
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        host.step();
        return main.findViewById(R.id.group_listview);
    }

    /** Puts a room with these devices into the server's store, opens the Group tab, pulls to refresh and opens the room. */
    static ExpandableListView showRoom(TestHost host, Activity main, String name, String... deviceIds) throws ReflectiveOperationException {
        storeRoom(main, name, deviceIds);
        ExpandableListView list = groupTab(host, main);
        host.pullToRefresh(main.findViewById(R.id.group_layout));
        assertTrue(host.waitUntil(() -> row(main, name) != null, 10000));
        tap(list, row(main, name));
        host.step();
        return list;
    }

    /** Taps the row of the editor's device list that shows this device. */
    static void tick(TestHost host, Activity editor, String deviceId) {
        ListView list = editor.findViewById(R.id.devices);
        for (int i = 0; i < Devices.getInstance().size(); i++) {
            if (Devices.getInstance().get(i).deviceID.equals(deviceId)) list.performItemClick(list.getChildAt(i), i, i);
        }
        host.step();
    }

    /** Whether the editor shows this device ticked. */
    static boolean ticked(Activity editor, String deviceId) {
        ListView list = editor.findViewById(R.id.devices);
        for (int i = 0; i < Devices.getInstance().size(); i++) {
            if (Devices.getInstance().get(i).deviceID.equals(deviceId)) {
                return list.getChildAt(i).findViewById(R.id.selected_view).getVisibility() == View.VISIBLE;
            }
        }
        return false;
    }

    /** Taps the room's Edit and returns the room editor. */
    static EditGroupActivity1 edit(TestHost host, Activity main, String room) {
        row(main, room).findViewById(R.id.edit_layout).performClick();
        return host.waitFor(EditGroupActivity1.class, 5000);
    }

    /** Taps the editor's toolbar arrow (leaves without saving). */
    static void up(TestHost host, Activity editor) {
        Toolbar bar = editor.findViewById(R.id.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        host.waitFor(NewMainActivity.class, 5000);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // a frame: the room list is drawn again
    }

    /** Saves in the editor and returns the toast it shows. */
    static String save(TestHost host, Activity editor) {
        ShadowToast.reset();
        editor.findViewById(R.id.right).performClick();
        host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The shown row (a room's or a device's) whose name is this, null while none is. */
    static View row(Activity activity, String name) {
        ExpandableListView list = activity.findViewById(R.id.group_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(R.id.group_tv) != null ? row.findViewById(R.id.group_tv) : row.findViewById(R.id.name);
            if (name.equals(t.getText().toString())) return row;
        }
        return null;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a row of the room list. */
    static void tap(ExpandableListView list, View row) {
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
    }

    /** Puts a room of the signed-in user's home into the server's store, as another phone of the user would. */
    static void storeRoom(Activity main, String name, String... deviceIds) {
        Store st = StubServer.start().store;
        Map<String, Object> r = new LinkedHashMap<>();
        synchronized (st) {
            r.put("userId", SPUtils.get(main, "userId", ""));
            r.put("hid", SPUtils.get(main, "hid", ""));
            r.put("roomName", name);
            r.put("roomId", st.newId());
            r.put("deviceIds", new ArrayList<>(Arrays.asList(deviceIds)));
            st.rooms.add(r);
        }
    }

    /** The signed-in user's room of this name in the server's store, null when there is none. */
    static Map<String, Object> stored(Activity main, String name) {
        Store st = StubServer.start().store;
        synchronized (st) {
            for (Map<String, Object> r : st.rooms) {
                if (r.get("userId").equals(SPUtils.get(main, "userId", "")) && r.get("roomName").equals(name)) return r;
            }
        }
        return null;
    }
}

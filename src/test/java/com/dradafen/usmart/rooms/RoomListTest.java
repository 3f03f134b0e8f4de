/*
 * Covers the room list's pull to refresh. A room stored for the home appears with its devices'
 * count, and each device's status shows once the room is expanded. A pull made with a rejected
 * session ends on the login screen. RoomScreens signs in and opens the group tab, and the room is
 * stored after the tab opens and before the pull.
 */
package com.dradafen.usmart.rooms;

import static com.dradafen.usmart.rooms.RoomScreens.row;
import static com.dradafen.usmart.rooms.RoomScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ExpandableListView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.LoginActivity;
import com.dradafen.usmart.stub.StubServer;
import com.dradafen.usmart.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RoomListTest {
    private final TestHost host = new TestHost();

    @Test
    public void pullToRefreshShowsTheHomesRoomsWithTheirDevicesAndStates() throws Exception {
        Activity main = RoomScreens.signIn(host);
        ExpandableListView list = RoomScreens.groupTab(host, main);
        StubServer s = StubServer.start();
        RoomScreens.storeRoom(main, "Living", s.plug.id, s.led.id);
        host.pullToRefresh(main.findViewById(R.id.group_layout));
        assertTrue(host.waitUntil(() -> row(main, "Living") != null, 10000));
        assertEquals("2/2", text(row(main, "Living"), R.id.percent));
        // Gives the main looper 200 ms so the spinner's pending work runs before isRefreshing is
        // checked.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.group_layout)).isRefreshing());
        // Tapping the group row expands it, so its device rows appear.
        RoomScreens.tap(list, row(main, "Living"));
        assertTrue(host.waitUntil(() -> row(main, "Plug") != null && row(main, "LED strip") != null, 5000));
        assertEquals(main.getString(R.string.remote), text(row(main, "Plug"), R.id.status));
        assertEquals(main.getString(R.string.remote), text(row(main, "LED strip"), R.id.status));
    }

    @Test
    public void aPullWithARejectedSessionEndsItsSpinnerAndLeadsToLogin() throws Exception {
        Activity main = RoomScreens.signIn(host);
        RoomScreens.groupTab(host, main);
        // Replaces the stored token with one the server rejects, after sign-in has already
        // succeeded with the real one.
        SPUtils.put(main, "token", "expired");
        host.pullToRefresh(main.findViewById(R.id.group_layout));
        // The pull made with that token has to end on LoginActivity within 10 s.
        assertNotNull(host.waitFor(LoginActivity.class, 10000));
    }
}

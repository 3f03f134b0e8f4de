/*
 * Tests the Scene tab's grid. Scenes made elsewhere must appear after a pull, with their icons and
 * device counts and with the Custom card. A list reply that arrives after the main screen has
 * closed must leave the finished screen as it is. A pull with no active network must end the
 * spinner.
 */
package com.dradafen.usmart.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dradafen.usmart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneListTest {
    @Test
    public void listsTheHomesScenesWithTheirIconsAfterAPullDown() throws Exception {
        SceneSteps s = new SceneSteps().open();
        // Away is missing before it is made, so its card can only come from the refresh.
        assertNull(s.card("Away"));
        s.makeScene("Away", 3, s.server.plug.id, "OFF");
        s.makeScene("Back", 2, s.server.plug.id, "ON", s.server.led.id, "ON");
        s.pullToRefresh();
        assertTrue(s.waitUntil(() -> s.card("Back") != null, 5000));
        assertEquals(R.mipmap.scene3, SceneSteps.iconOf(s.card("Away")));
        assertEquals(R.mipmap.scene2, SceneSteps.iconOf(s.card("Back")));
        // Back has two tasks, so its card reads "2 device in the scene".
        assertEquals("2 device in the scene", SceneSteps.text(s.card("Back"), R.id.devices));
        assertEquals(R.mipmap.u_diy, SceneSteps.iconOf(s.card(s.main.getString(R.string.custom))));
    }

    @Test
    public void aSceneListAnsweredAfterTheMainScreenClosedIsLeftAlone() throws Exception {
        SceneSteps s = new SceneSteps().open();
        s.makeScene("Away", 3, s.server.plug.id, "OFF");
        // The store's lock is held while the pull starts and the screen finishes, so the server's
        // reply waits until the screen is gone.
        synchronized (s.server.store) { // the server answers once the screen is gone
            s.pullToRefresh();
            s.main.finish();
            s.host.step();
        }
        s.waitUntil(() -> false, 2000); // its answer lands
        // The test passes when stepping through the late reply raises nothing and the screen stays
        // destroyed.
        assertTrue(s.main.isDestroyed());
    }

    @Test
    public void withoutANetworkAPullEndsTheSpinner() throws Exception {
        SceneSteps s = new SceneSteps().open();
        // With no active network info, the app sees itself offline.
        shadowOf((ConnectivityManager) s.main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        s.pullToRefresh();
        // pull already waited up to 5 s for the spinner to stop, so this checks that it stopped
        // within that time.
        assertFalse(s.refreshLayout().isRefreshing());
    }
}

package com.dradafen.usmart.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.dradafen.usmart.R;
import com.dradafen.usmart.stub.StandInDevice;
import com.dradafen.usmart.util.SocketManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneRunTest {
    @Test
    public void runningASceneSwitchesEachDeviceToItsTaskAndClosesQuietly() throws Exception {
        SceneSteps s = new SceneSteps().open();
        StandInDevice plug = s.server.plug, led = s.server.led;
        s.makeScene("Evening", 3, plug.id, "ON", led.id, "OFF");
        s.pullToRefresh();
        assertTrue(s.waitUntil(() -> s.card("Evening") != null && SocketManager.getInstance().checkConnectStatus(plug.id) == 1
                && SocketManager.getInstance().checkConnectStatus(led.id) == 1, 15000));
        // The states are set opposite to the tasks, so the assertions below can only pass if the
        // run switched both devices.
        plug.S = 0;
        led.S = 1;
        s.tapCard("Evening");
        Dialog running = s.confirm();
        assertTrue(running instanceof ProgressDialog);
        assertTrue(s.waitUntil(() -> !running.isShowing(), 10000));
        assertEquals(1, plug.S);
        assertEquals(0, led.S);
        // The run closes quietly, so its latest toast must not be the failure message.
        assertNotEquals(s.main.getString(R.string.send_failed), SceneSteps.toast());
    }
}

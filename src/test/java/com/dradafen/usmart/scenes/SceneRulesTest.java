/*
 * Tests the scene editors' rules. On the add screen, saves are refused in turn for a short name, a
 * name already in use, no tasks and a second task for the same device. Saving a new or an edited
 * scene after the session ended elsewhere leads to the login screen. Other tests check that the
 * editor fetches the device list when the app has none, that an icon alone can be saved but
 * another scene's name cannot, and that a scene whose device does not answer reports send_failed.
 */
package com.dradafen.usmart.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dradafen.usmart.R;
import com.dradafen.usmart.activity.EditSceneActivity;
import com.dradafen.usmart.activity.EditSceneActivity1;
import com.dradafen.usmart.activity.LoginActivity;
import com.dradafen.usmart.bean.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SceneRulesTest {
    @Test
    public void addRefusesABadOrTakenNameNoTasksAndASecondTaskForADevice() throws Exception {
        SceneSteps s = new SceneSteps().open();
        s.makeScene("Evening", 3, s.server.plug.id, "ON");
        s.pullToRefresh();
        assertTrue(s.waitUntil(() -> s.card("Evening") != null, 5000));
        EditSceneActivity add = s.openAdd();
        EditText name = add.findViewById(R.id.name_ed);
        // A one-letter name fails the length check before anything else is looked at.
        name.setText("E");
        assertEquals(add.getString(R.string.scene_name_length), s.save(add));
        name.setText("Evening");
        // Evening already exists in this home, so the name is refused.
        assertEquals(add.getString(R.string.device_exists1), s.save(add));
        name.setText("Morning");
        // A new name with no tasks is still refused.
        assertEquals(add.getString(R.string.scene_task_null), s.save(add));
        s.addTask(add, 0, true);
        // OK is tapped without turning the wheels, so the dialog adds whatever its wheels show at
        // first; the expected toast says that device already has a task.
        add.findViewById(R.id.add_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        assertTrue(s.waitUntil(() -> add.getString(R.string.device_exists2).equals(SceneSteps.toast()), 2000));
        // The refused task adds no row, nothing reaches the server, and the editor stays open.
        assertEquals(List.of("Plug ON"), SceneSteps.rows(add));
        assertNull(s.scene("Morning"));
        assertSame(add, s.host.top());

        // The editor opened with no scene (the add form) hides Add task and closes on Save
        EditSceneActivity1 bare = (EditSceneActivity1) s.host.start(new Intent(add, EditSceneActivity1.class));
        // Opened with no scene in its intent, the editor hides Add task.
        assertEquals(View.GONE, bare.findViewById(R.id.add_btn).getVisibility());
        bare.findViewById(R.id.right).performClick();
        assertTrue(bare.isFinishing());
    }

    @Test
    public void savingANewSceneAfterTheSessionEndedGoesToTheLoginScreen() throws Exception {
        SceneSteps s = new SceneSteps().open();
        EditSceneActivity add = s.openAdd();
        ((EditText) add.findViewById(R.id.name_ed)).setText("Evening");
        s.addTask(add, 0, true);
        // Logging out with the user's token ends the session that the app still holds.
        s.call("/auth/user/out/login.do"); // signed out elsewhere
        add.findViewById(R.id.right).performClick();
        assertTrue(s.waitUntil(() -> s.host.top() instanceof LoginActivity, 10000));
    }

    @Test
    public void savingAnEditedSceneAfterTheSessionEndedGoesToTheLoginScreen() throws Exception {
        SceneSteps s = new SceneSteps().open();
        s.makeScene("Evening", 3, s.server.plug.id, "ON");
        s.pullToRefresh();
        assertTrue(s.waitUntil(() -> s.card("Evening") != null, 5000));
        EditSceneActivity1 edit = s.openEdit("Evening");
        ((EditText) edit.findViewById(R.id.name_ed)).setText("Night");
        // The session ends only after the editor has opened, so the save is the first request to
        // be refused.
        s.call("/auth/user/out/login.do"); // signed out elsewhere
        edit.findViewById(R.id.right).performClick();
        assertTrue(s.waitUntil(() -> s.host.top() instanceof LoginActivity, 10000));
    }

    /** The app has no device list yet (its load still on the way): the editor loads it, the LED strip's status too. */
    @Test
    public void editorLoadsTheDeviceListWhenTheAppHasNone() throws Exception {
        SceneSteps s = new SceneSteps().open();
        s.makeScene("Evening", 3, s.server.plug.id, "ON", s.server.led.id, "OFF");
        s.pullToRefresh();
        assertTrue(s.waitUntil(() -> s.card("Evening") != null, 5000));
        // Emptying the device list makes the editor fetch it itself, along with the LED strip's
        // status.
        Devices.getInstance().clear();
        EditSceneActivity1 edit = s.openEdit("Evening");
        // The editor's loading dialog closes once the fetch is done.
        assertTrue(s.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals(List.of("Plug ON", "LED strip OFF"), SceneSteps.rows(edit));
    }

    @Test
    public void editorShowsTheIconAndSavesANewIconAloneButNotAnotherScenesName() throws Exception {
        SceneSteps s = new SceneSteps().open();
        s.makeScene("Evening", 4, s.server.plug.id, "ON");
        s.makeScene("Away", 1, s.server.plug.id, "OFF");
        s.pullToRefresh();
        assertTrue(s.waitUntil(() -> s.card("Away") != null, 5000));
        EditSceneActivity1 edit = s.openEdit("Evening");
        // Stored icon 4 must show as scene4 in the editor.
        assertEquals(R.mipmap.scene4, SceneSteps.iconOf(edit.getWindow().getDecorView()));
        EditText name = edit.findViewById(R.id.name_ed);
        // Away belongs to the other scene, so this name is refused.
        name.setText("Away");
        assertEquals(edit.getString(R.string.device_exists1), s.save(edit));
        name.setText("Evening");
        // Only the icon changes; place 0 is expected to be stored as sceneIcon 2.
        s.pickIcon(edit, 0);
        assertEquals(edit.getString(R.string.save_success), s.save(edit));
        assertEquals(2, s.scene("Evening").get("sceneIcon"));
        // Once the editor closes, the card must show scene2.
        assertTrue(s.waitUntil(() -> s.host.top() == s.main && SceneSteps.iconOf(s.card("Evening")) == R.mipmap.scene2, 5000));
    }

    @Test
    public void runReportsSendFailedWhenADeviceDoesNotAnswer() throws Exception {
        SceneSteps s = new SceneSteps().open();
        s.makeScene("Fan", 2, s.pairFanPlug(), "ON");
        s.pullToRefresh();
        assertTrue(s.waitUntil(() -> s.card("Fan") != null, 5000));
        s.tapCard("Fan");
        Dialog running = s.confirm();
        assertTrue(running.isShowing());
        // The app measures the real clock, so real time must pass before the looper is moved on 8
        // s to let its check run.
        Thread.sleep(8000); // the app gives up after 8 s of the wall clock, checked when its looper's clock has passed 8 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(s.waitUntil(() -> !running.isShowing(), 5000));
        assertEquals(s.main.getString(R.string.send_failed), SceneSteps.toast());
    }
}

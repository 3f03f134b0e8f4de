/*
 * Adds a scene through the add screen that the Custom card opens. It names the scene, picks the
 * icon at place 2, and adds an ON task for the device at wheel place 0 and an OFF task for place
 * 1. After saving, it checks the new card, the success toast, the card's icon and the server's
 * scene and task records.
 */
package com.dradafen.usmart.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dradafen.usmart.R;
import com.dradafen.usmart.activity.EditSceneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SceneAddTest {
    @Test
    public void addsANamedSceneWithAnIconAndOnOffTasksAndListsIt() throws Exception {
        SceneSteps s = new SceneSteps().open();
        EditSceneActivity add = s.openAdd();
        ((EditText) add.findViewById(R.id.name_ed)).setText("Evening");
        s.pickIcon(add, 2);
        // Place 2 of the icon dialog is expected to show scene3 on the add screen and to be stored
        // as sceneIcon 3.
        assertEquals(R.mipmap.scene3, SceneSteps.iconOf(add.getWindow().getDecorView()));
        s.addTask(add, 0, true);
        s.addTask(add, 1, false);
        assertEquals(List.of("Plug ON", "LED strip OFF"), SceneSteps.rows(add));
        add.findViewById(R.id.right).performClick();
        assertTrue(s.waitUntil(() -> s.card("Evening") != null, 10000));
        assertEquals(add.getString(R.string.submit_success), SceneSteps.toast());
        assertEquals(R.mipmap.scene3, SceneSteps.iconOf(s.card("Evening")));
        Map<String, Object> scene = s.scene("Evening");
        assertEquals(3, scene.get("sceneIcon"));
        // Tasks come back as "deviceId cmdName cmd", in the order they were added.
        assertEquals(List.of(s.server.plug.id + " ON " + SceneSteps.ON, s.server.led.id + " OFF " + SceneSteps.OFF),
                s.tasks(scene));
    }
}

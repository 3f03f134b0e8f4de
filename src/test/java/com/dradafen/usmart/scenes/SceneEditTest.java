/*
 * Two editor tests built on SceneSteps. The first edits a scene made from another phone: it
 * renames it, changes its icon, deletes both of its tasks and adds two new ones, then checks the
 * grid, the toast and the server records. The second deletes a scene and checks that its record
 * and its tasks are gone from the server.
 */
package com.dradafen.usmart.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;

import com.dradafen.usmart.R;
import com.dradafen.usmart.activity.EditSceneActivity1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SceneEditTest {
    @Test
    public void renamesChangesTheIconAndAddsRemovesAndChangesTasks() throws Exception {
        SceneSteps s = new SceneSteps().open();
        // The fan plug becomes the third device, so the task wheel reaches it at place 2.
        String plug = s.server.plug.id, fan = s.pairFanPlug();
        s.makeScene("Evening", 3, plug, "ON", s.server.led.id, "OFF");
        s.pullToRefresh();
        assertTrue(s.waitUntil(() -> s.card("Evening") != null, 5000));
        EditSceneActivity1 edit = s.openEdit("Evening");
        assertEquals(List.of("Plug ON", "LED strip OFF"), SceneSteps.rows(edit));
        // Tapping edit_layout turns on the delete mode that deleteRow needs.
        edit.findViewById(R.id.edit_layout).performClick();
        s.waitUntil(() -> false, 200); // the rows show their delete buttons
        // Row 1 is deleted before row 0 so that the second index still points at a row.
        s.deleteRow(edit, 1);
        assertEquals(List.of("Plug ON"), SceneSteps.rows(edit));
        s.deleteRow(edit, 0);
        s.addTask(edit, 0, false);
        s.addTask(edit, 2, true);
        assertEquals(List.of("Plug OFF", "Fan plug ON"), SceneSteps.rows(edit));
        ((EditText) edit.findViewById(R.id.name_ed)).setText("Night");
        // Place 4 of the icon dialog is expected to save as sceneIcon 5 and show scene5.
        s.pickIcon(edit, 4);
        edit.findViewById(R.id.right).performClick();
        assertTrue(s.waitUntil(() -> s.card("Night") != null, 10000));
        assertEquals(edit.getString(R.string.save_success), SceneSteps.toast());
        assertEquals(R.mipmap.scene5, SceneSteps.iconOf(s.card("Night")));
        Map<String, Object> scene = s.scene("Night");
        assertEquals(5, scene.get("sceneIcon"));
        assertEquals(List.of(plug + " OFF " + SceneSteps.OFF, fan + " ON " + SceneSteps.ON), s.tasks(scene));
    }

    @Test
    public void deletesASceneWithItsTasks() throws Exception {
        SceneSteps s = new SceneSteps().open();
        s.makeScene("Evening", 3, s.server.plug.id, "ON");
        s.pullToRefresh();
        assertTrue(s.waitUntil(() -> s.card("Evening") != null, 5000));
        // The record is kept before deleting so that its sceneId can still be used to look for
        // tasks once the scene is gone.
        Map<String, Object> scene = s.scene("Evening");
        EditSceneActivity1 edit = s.openEdit("Evening");
        // The first child of the content view is the editor's root layout, and its last child is
        // taken as the delete button.
        ViewGroup screen = (ViewGroup) ((ViewGroup) edit.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(screen.getChildCount() - 1).performClick(); // "Delete scene" below the task rows' own buttons
        s.confirm();
        assertTrue(s.waitUntil(() -> s.host.top() == s.main && s.card("Evening") == null, 10000));
        assertEquals(edit.getString(R.string.delete_success), SceneSteps.toast());
        assertNull(s.scene("Evening"));
        // An empty list shows that the server removed the scene's tasks together with the scene.
        assertEquals(List.of(), s.tasks(scene));
    }
}

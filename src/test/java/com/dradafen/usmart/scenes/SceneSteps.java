package com.dradafen.usmart.scenes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.EditSceneActivity;
import com.dradafen.usmart.activity.EditSceneActivity1;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.fragment.SceneFragment1;
import com.dradafen.usmart.stub.StubServer;
import com.dradafen.usmart.timepicker.WheelView;
import com.dradafen.usmart.util.SPUtils;
import com.dradafen.usmart.util.SocketManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What a signed-in user does on the Scene tab and in the scene editors, and what the stand-in server holds. */
class SceneSteps {
    static final String ON = "{\"cmd\":100,\"switch\":1}", OFF = "{\"cmd\":100,\"switch\":0}";
    final TestHost host = new TestHost();
    final StubServer server = StubServer.start();
    NewMainActivity main;

    /** Signs a new user in (the home has the stand-in "Plug" and "LED strip"), opens the Scene tab and pulls it down. */
    SceneSteps open() throws ReflectiveOperationException {
        main = host.signIn();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        assertTrue(waitUntil(() -> SceneFragment1.sceneFragment1 != null && SceneFragment1.sceneFragment1.getView() != null, 10000));
        waitUntil(() -> false, 300);
        // On a phone the tab exists long before the first list arrives; here the clock stood still while it came, so
        // the tab may have missed it and spins until pulled: the user pulls it down.
        pullToRefresh();
        assertTrue(waitUntil(() -> card(main.getString(R.string.custom)) != null, 5000));
        return this;
    }

    /** Steps the app until the condition holds, its clock running along (layout, short delays); false after ms. */
    boolean waitUntil(BooleanSupplier condition, long ms) {
        return host.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        }, ms);
    }

    static String sp(String key) {
        return (String) SPUtils.get(RuntimeEnvironment.getApplication(), key, "");
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Calls the stand-in server as the signed-in user would from another phone; returns the reply's data. */
    Object call(String path, String... keyValues) {
        Map<String, String> p = new HashMap<>();
        p.put("token", sp("token"));
        for (int i = 0; i < keyValues.length; i += 2) p.put(keyValues[i], keyValues[i + 1]);
        synchronized (server.store) {
            return ((Map<?, ?>) server.routes.get(path).handle(server.store, p)).get("data");
        }
    }

    /** Makes a scene in the current home from another phone: tasks are pairs of device id and ON/OFF. */
    void makeScene(String name, int icon, String... tasks) {
        Object id = call("/user/add/scene.do", "id", sp("hid"), "sceneName", name, "sceneIcon", "" + icon);
        for (int i = 0; i < tasks.length; i += 2) {
            call("/user/handel/scene/task.do", "sceneId", "" + id, "deviceId", tasks[i], "handlType", "1",
                    "cmdName", tasks[i + 1], "taksCmd", tasks[i + 1].equals("ON") ? ON : OFF, "delayed", "1");
        }
    }

    /** The server's scene record with this name in the current home, or null. */
    Map<String, Object> scene(String name) {
        synchronized (server.store) {
            for (Map<String, Object> s : server.store.scenes) {
                if (s.get("sceneName").equals(name) && s.get("hid").equals(sp("hid"))) return s;
            }
        }
        return null;
    }

    /** The server's tasks of that scene as "deviceId cmdName cmd". */
    List<String> tasks(Map<String, Object> scene) {
        List<String> l = new ArrayList<>();
        synchronized (server.store) {
            for (Map<String, Object> t : server.store.sceneTasks) {
                if (t.get("sceneId").equals(scene.get("sceneId"))) l.add(t.get("did") + " " + t.get("cmdName") + " " + t.get("cmd"));
            }
        }
        return l;
    }

    SwipeRefreshLayout refreshLayout() {
        return SceneFragment1.sceneFragment1.getView().findViewById(R.id.scene_layout);
    }

    GridView grid() {
        return SceneFragment1.sceneFragment1.getView().findViewById(R.id.scene_gridview);
    }

    /** The card the grid shows with this name, or null. */
    View card(String name) {
        GridView g = grid();
        for (int i = 0; i < g.getChildCount(); i++) {
            if (text(g.getChildAt(i), R.id.name).equals(name)) return g.getChildAt(i);
        }
        return null;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static int iconOf(View cardOrScreen) {
        return shadowOf(((ImageView) cardOrScreen.findViewById(R.id.type_img)).getDrawable()).getCreatedFromResId();
    }

    /** Pulls the scene list down: the layout shows its spinner and calls its refresh listener, as at the end of a pull. */
    void pullToRefresh() throws ReflectiveOperationException {
        pull(refreshLayout());
    }

    void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        waitUntil(() -> !layout.isRefreshing(), 5000);
    }

    /** Pairs a third device, a plug "Fan plug" that no stand-in answers for, and pulls the Device tab to list it. */
    String pairFanPlug() throws ReflectiveOperationException {
        String id = (String) call("/user/add/device.do", "hid", sp("hid"), "deviceName", "Fan plug", "productId", "2");
        pull(main.findViewById(R.id.device_layout));
        assertTrue(waitUntil(() -> Devices.getInstance().getById(id) != null && SocketManager.getInstance().sMap.get(id) != null, 10000));
        return id;
    }

    /** Taps a card: "Custom" opens the add screen, another asks whether to run the scene. */
    void tapCard(String name) {
        GridView g = grid();
        View card = card(name);
        int position = g.indexOfChild(card) + g.getFirstVisiblePosition();
        g.performItemClick(card, position, position);
        waitUntil(() -> false, 200);
    }

    /** Taps the editor's Save and waits for its toast. */
    String save(Activity editor) {
        ShadowToast.reset();
        editor.findViewById(R.id.right).performClick();
        waitUntil(() -> toast() != null, 10000);
        return toast();
    }

    /** Answers the question the app shows with its positive button; returns the dialog the app shows next, if any. */
    Dialog confirm() {
        Dialog question = ShadowDialog.getLatestDialog();
        ((AlertDialog) question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !question.isShowing(), 2000);
        return ShadowDialog.getLatestDialog();
    }

    EditSceneActivity openAdd() {
        tapCard(main.getString(R.string.custom));
        return host.waitFor(EditSceneActivity.class, 5000);
    }

    EditSceneActivity1 openEdit(String name) {
        card(name).findViewById(R.id.edit_layout).performClick();
        return host.waitFor(EditSceneActivity1.class, 5000);
    }

    /** Picks the icon at this place of the icon dialog (come home, leave home, good night, good morning, noon). */
    void pickIcon(Activity editor, int place) {
        editor.findViewById(R.id.type_img).performClick();
        GridView icons = ShadowDialog.getLatestDialog().findViewById(R.id.type_gridview);
        icons.performItemClick(icons.getAdapter().getView(place, null, icons), place, place);
        waitUntil(() -> false, 100);
    }

    /** Adds a task: turns the wheels to the device at this place and to ON or OFF, then taps OK. */
    void addTask(Activity editor, int device, boolean on) {
        editor.findViewById(R.id.add_btn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((WheelView) d.findViewById(R.id.wv_device)).setCurrentItem(device);
        ((WheelView) d.findViewById(R.id.wv_mession)).setCurrentItem(on ? 0 : 1);
        d.findViewById(R.id.ok_btn).performClick();
        waitUntil(() -> !d.isShowing(), 5000);
    }

    /** The task rows the editor shows, as "device name label". */
    static List<String> rows(Activity editor) {
        ListView list = editor.findViewById(R.id.task_listview);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            l.add(text(row, R.id.name_tv) + " " + text(row, R.id.type_tv));
        }
        return l;
    }

    /** Taps the row's delete button (the editor's delete mode must be on) and waits until the editor is done. */
    void deleteRow(Activity editor, int i) {
        ListView list = editor.findViewById(R.id.task_listview);
        list.getAdapter().getView(i, null, list).findViewById(R.id.delete_btn).performClick();
        Dialog deleting = ShadowDialog.getLatestDialog();
        waitUntil(() -> !deleting.isShowing(), 5000);
        waitUntil(() -> false, 100);
    }
}

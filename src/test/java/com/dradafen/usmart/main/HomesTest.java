/*
 * Covers the home list dialog on the main screen: adding, switching, renaming and deleting homes,
 * the name rules for add and rename, and what happens when the server no longer accepts the
 * session. Tests drive the dialog through openHomeList, addHome and option, and compare the
 * server's side through homes(), which lists each of the user's homes with its status; in the
 * checks the current home has status 1 and the others 9. toast() waits for a message and then
 * clears the toast record, so a message repeated in a later step must appear anew. Two tests
 * register an Answers listener to wait until the main screen's lists have reloaded.
 */
package com.dradafen.usmart.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.AddHouseActivity;
import com.dradafen.usmart.activity.LoginActivity;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.stub.Store;
import com.dradafen.usmart.stub.StubServer;
import com.dradafen.usmart.util.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomesTest {
    private final TestHost host = new TestHost();
    /**
     * Registered only by the tests that wait on list reloads; unregister runs after every test.
     */
    private final MainScreenTest.Answers answers = new MainScreenTest.Answers();

    @After
    public void unregister() {
        EventBus.getDefault().unregister(answers);
    }

    @Test
    public void addSwitchRenameAndDeleteAHome() {
        EventBus.getDefault().register(answers);
        NewMainActivity main = host.signIn();
        Store.User user = user(main);
        ListView list = openHomeList(main);
        assertEquals("My Family", row(list, 0));
        // The current home's row is marked.
        assertTrue(marked(list, 0));

        // After saving, the new home becomes current: the title and the server statuses both
        // switch to it.
        main = addHome(list, "Beach House");
        assertEquals("Beach House", title(main));
        assertEquals("[My Family 9, Beach House 1]", homes(user));

        list = openHomeList(main);
        assertTrue(marked(list, 1));
        assertTrue(host.waitUntil(() -> answers.listsAnswered(2), 10000)); // signed in, then back from Add
        // Clicking position 0 switches back to My Family; the saved hid preference then holds its
        // id.
        list.performItemClick(null, 0, 0);
        toast(R.string.switch_house_success);
        assertEquals("My Family", title(main));
        assertEquals("[My Family 1, Beach House 9]", homes(user));
        assertEquals(homeId(user, "My Family"), SPUtils.get(main, "hid", ""));
        assertTrue(host.waitUntil(() -> answers.listsAnswered(3), 10000)); // the lists of the home switched to

        list = openHomeList(main);
        // Long-press row 1 and pick option 0, the edit dialog.
        option(list, 1, 0);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.name_ed)).setText("Lake House");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.edit_success);
        // The row updates in the open dialog without reopening it.
        assertEquals("Lake House", row(list, 1));
        assertEquals("[My Family 1, Lake House 9]", homes(user));

        // Option 1 deletes; the confirmation dialog's positive button confirms.
        option(list, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.delete_success);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("[My Family 1]", homes(user));
    }

    @Test
    public void homeNamesMustBeNewNonEmptyAndTwoToSixteenLong() {
        NewMainActivity main = host.signIn();
        Store.User user = user(main);
        ListView list = openHomeList(main);
        // The Add button lives in the dialog's root view, not in the list.
        list.getRootView().findViewById(R.id.add_house).performClick();
        AddHouseActivity add = host.waitFor(AddHouseActivity.class, 5000);
        // Each pair is a refused name and its toast. "Seventeen letters" has 17 characters, one
        // past the limit; "My Family" already exists.
        String[][] refused = {{"", str(R.string.home_not_null)}, {"A", str(R.string.home_name_short)},
                {"Seventeen letters", str(R.string.home_name_short)}, {"My Family", str(R.string.home_name_same)}};
        for (String[] name : refused) {
            ((EditText) add.findViewById(R.id.name)).setText(name[0]);
            add.findViewById(R.id.save_btn).performClick();
            toast(name[1]);
        }
        assertEquals("[My Family 1]", homes(user));

        // The add screen is still open after the refusals, so addHome gets no list and skips the
        // Add click. "Sixteen letters!" is exactly 16 characters, the longest allowed.
        main = addHome(null, "Sixteen letters!");
        list = openHomeList(main);
        for (String[] name : refused) {
            option(list, 0, 0);
            AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) edit.findViewById(R.id.name_ed)).setText(name[0].equals("My Family") ? "Sixteen letters!" : name[0]);
            edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            toast(name[1]);
        }
        // No rename reached the server: both names remain and the added home stays current.
        assertEquals("[My Family 9, Sixteen letters! 1]", homes(user));
    }

    @Test
    public void addsAFirstHomeAndAnEndedSessionOpensLogin() {
        NewMainActivity main = host.signIn();
        Store.User user = user(main);
        ListView list = openHomeList(main);
        Store store = StubServer.start().store;
        synchronized (store) {
            // All of the user's homes are removed on the server while the dialog is open.
            store.homes.removeIf(h -> h.userId.equals(user.userId)); // deleted on another phone
        }
        // With no homes left, the added Cabin is the only one and is current.
        main = addHome(list, "Cabin");
        assertEquals("[Cabin 1]", homes(user));

        openHomeList(main).getRootView().findViewById(R.id.add_house).performClick();
        AddHouseActivity add = host.waitFor(AddHouseActivity.class, 5000);
        synchronized (store) {
            // With the token cleared on the server, the next save is refused and the app returns
            // to the login screen.
            user.token = null; // the session ended
        }
        ((EditText) add.findViewById(R.id.name)).setText("Garage");
        add.findViewById(R.id.save_btn).performClick();
        toast(R.string.login_timeout);
        assertTrue(host.waitFor(LoginActivity.class, 5000) != null);
    }

    @Test
    public void aSwitchWithARejectedSessionLeadsToLogin() {
        EventBus.getDefault().register(answers);
        NewMainActivity main = addHome(openHomeList(host.signIn()), "Beach House");
        ListView list = openHomeList(main);
        assertTrue(host.waitUntil(() -> answers.listsAnswered(2), 10000));
        // Only the app's saved token changes, so the switch request carries a token the server
        // rejects.
        SPUtils.put(main, "token", "expired");
        list.performItemClick(null, 0, 0);
        assertNotNull(host.waitFor(LoginActivity.class, 10000));
    }

    static Store.User user(NewMainActivity main) {
        // Users are keyed by the user id the app saved at sign-in.
        return StubServer.start().store.users.get((String) SPUtils.get(main, "userId", ""));
    }

    private ListView openHomeList(NewMainActivity main) {
        // home_layout opens the home list dialog; one step lets it show before its ListView is
        // read.
        main.findViewById(R.id.home_layout).performClick();
        host.step();
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.houses);
    }

    /** From the home list: Add, type the name, Save; the main screen comes back. */
    private NewMainActivity addHome(ListView list, String name) {
        if (list != null) {
            list.getRootView().findViewById(R.id.add_house).performClick();
        }
        AddHouseActivity add = host.waitFor(AddHouseActivity.class, 5000);
        ((EditText) add.findViewById(R.id.name)).setText(name);
        add.findViewById(R.id.save_btn).performClick();
        toast(R.string.add_house_success);
        return host.waitFor(NewMainActivity.class, 5000);
    }

    /** Long-press a home and pick an option (0 edit, 1 delete). */
    private void option(ListView list, int position, int item) {
        // Calls the long-click listener directly with a null view; position doubles as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        host.step();
    }

    private String row(ListView list, int position) {
        // Builds the row view afresh from the adapter, so rows need not be laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.home_tv)).getText().toString();
    }

    private boolean marked(ListView list, int position) {
        ImageView mark = list.getAdapter().getView(position, null, list).findViewById(R.id.home_img);
        // Marked means the image background is not a ColorDrawable; the tests assert it only for
        // the current home.
        return !(mark.getBackground() instanceof ColorDrawable);
    }

    private static String title(NewMainActivity main) {
        return ((TextView) main.findViewById(R.id.home_tv)).getText().toString();
    }

    static String homes(Store.User user) {
        List<String> l = new ArrayList<>();
        for (Store.Home h : StubServer.start().store.homesOf(user.userId)) {
            l.add(h.homeName + " " + h.status);
        }
        // For example "[My Family 9, Beach House 1]".
        return l.toString();
    }

    private static String homeId(Store.User user, String name) {
        for (Store.Home h : StubServer.start().store.homesOf(user.userId)) {
            if (h.homeName.equals(name)) return h.hid;
        }
        // Null when the user has no home of that name.
        return null;
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void toast(int id) {
        toast(str(id));
    }

    private void toast(String text) {
        assertTrue("toast " + text, host.waitUntil(() -> ShadowToast.showedToast(text), 5000));
        // Clearing after each match lets the refused-name loop wait for home_name_short twice in a
        // row.
        ShadowToast.reset();
    }
}

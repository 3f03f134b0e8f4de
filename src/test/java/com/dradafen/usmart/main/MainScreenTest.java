/*
 * Checks the main screen after sign-in: its tabs, drawer, data loading, store and settings pages,
 * pushes from the server, and how Back behaves. The nested Answers class listens on the EventBus
 * for the Message objects the app posts as server replies arrive; signIn registers it before
 * signing in so no reply is missed, and unregister removes it after each test. Other helpers pick
 * the bottom TabLayout, click tabs, send Back as a key event and wait for toasts. One test swaps
 * the security manager for a single Back press, so the app's exit call becomes an exception the
 * test can catch.
 */
package com.dradafen.usmart.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.AccountActivity;
import com.dradafen.usmart.activity.FeedbackActivity1;
import com.dradafen.usmart.activity.IntegrationActivity;
import com.dradafen.usmart.activity.LoginActivity;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.bean.HttpURL;
import com.dradafen.usmart.fragment.NewHomeFragment;
import com.dradafen.usmart.fragment.StoreFragment;
import com.dradafen.usmart.stub.MainscreenRoutes;
import com.dradafen.usmart.stub.Store;
import com.dradafen.usmart.util.SocketManager;
import com.dradafen.usmart.view.CustomViewPager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final TestHost host = new TestHost();
    private final Answers answers = new Answers();

    /** Sees what the server's answers post to the main screen (0/1 devices, 70/71 rooms, 80/81 scenes). */

    public static class Answers {
        /**
         * A copy-on-write list, so the test can stream it while subscribers keep adding.
         */
        final List<Integer> seen = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(Message m) {
            // Only the message code is kept.
            seen.add(m.what);
        }

        private int count(int a, int b) {
            // Counts codes equal to either argument; count(0, 0) counts only the code 0.
            return (int) seen.stream().filter(w -> w == a || w == b).count();
        }

        /** The device list was answered n times; each time it was served, the rooms and scenes were answered too. */
        boolean listsAnswered(int n) {
            // Example: seen [0, 70, 80, 1] gives count(0, 1) = 2 and count(0, 0) = 1 with one room
            // and one scene reply, so listsAnswered(2) holds; seen [0, 0, 70, 80] leaves rooms and
            // scenes one behind and fails.
            return count(0, 1) >= n && count(70, 71) >= count(0, 0) && count(80, 81) >= count(0, 0);
        }
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(answers);
    }

    private NewMainActivity signIn() {
        // Registering before the sign-in catches the first list replies.
        EventBus.getDefault().register(answers);
        NewMainActivity main = host.signIn();
        assertNotNull(main);
        return main;
    }

    @Test
    public void mainScreenOpensWithTabsDrawerListsAndMqttAndBackTwiceExits() {
        NewMainActivity main = signIn();
        TabLayout tabs = tabs(main);
        assertEquals(3, tabs.getTabCount());
        assertEquals("My Family", ((TextView) main.findViewById(R.id.home_tv)).getText().toString());
        // The swipe below, from x 400 to 10 over four events 20 ms apart, must leave the pager on
        // page 0, so pages do not change by swiping.
        CustomViewPager pager = (CustomViewPager) main.viewPager;
        long t = SystemClock.uptimeMillis();
        for (int[] move : new int[][]{{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 10}, {MotionEvent.ACTION_UP, 10}}) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, move[0], move[1], 300, 0));
        }
        assertEquals(0, pager.getCurrentItem());

        main.findViewById(R.id.left).performClick();
        // Up to 20 rounds of 50 ms of main-looper time, each followed by computeScroll, until the
        // drawer reports open.
        for (int i = 0; i < 20 && !main.drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            main.drawer.computeScroll(); // a frame of the slide (Robolectric draws no frames)
        }
        assertTrue(main.drawer.isDrawerOpen(GravityCompat.START));
        assertNotNull(((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.ivMenuUserProfilePhoto));

        assertTrue(host.waitUntil(() -> answers.listsAnswered(1), 10000));
        // Waits for the socket manager to report its remote link as connected.
        assertTrue(host.waitUntil(() -> SocketManager.getInstance().isRemoteSuccess(), 10000));

        // The first Back only shows the press-again toast and leaves the activity running.
        pressBack(main);
        assertTrue(ShadowToast.showedToast(str(R.string.press_exit)));
        assertFalse(main.isFinishing());
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything so installing and restoring the manager keep working;
        // checkExit throws, turning the app's System.exit into an exception that carries the
        // status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            pressBack(main);
            fail("the second Back should exit");
        } catch (SecurityException e) {
            // Status 0 marks a normal exit; the activity is checked as finishing afterwards.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored whatever happens, so later tests run under the previous manager.
            System.setSecurityManager(before);
        }
        assertTrue(main.isFinishing());
    }

    @Test
    public void shopTabShowsTheStoreAndBackGoesBackInIt() {
        NewMainActivity main = signIn();
        clickTab(main, NewMainActivity.SHOP);
        assertEquals(NewMainActivity.SHOP, main.viewPager.getCurrentItem());
        // The store fragment is reached through its static field.
        WebView web = StoreFragment.storeFragment.webview;
        assertEquals(HttpURL.SHOP, shadowOf(web).getLastLoadedUrl());
        // Two history entries make going back possible, so Back navigates the web view instead of
        // counting toward exit.
        shadowOf(web).pushEntryToHistory(HttpURL.SHOP);
        shadowOf(web).pushEntryToHistory(HttpURL.SHOP + "/deals"); // a link followed inside the shop
        // Earlier toasts are cleared so the check below sees only what this Back showed.
        ShadowToast.reset();
        pressBack(main);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(HttpURL.SHOP, web.getUrl());
        assertFalse(ShadowToast.showedToast(str(R.string.press_exit)));
        assertFalse(main.isFinishing());
    }

    @Test
    public void settingsTabShowsVersionUpdateHelpAndFeedback() {
        SocketManager.getInstance().setV(0);
        NewMainActivity main = signIn();
        online();
        clickTab(main, NewMainActivity.SETTING);
        TextView version = main.findViewById(R.id.version_tv);
        View dot = main.findViewById(R.id.yuandian);
        assertEquals("Version:1.0 Build 1", version.getText().toString());
        version.performClick();
        // With no newer release announced, tapping the version reports up to date and the dot
        // stays hidden.
        toast(str(R.string.is_up_to_date));
        assertEquals(View.GONE, dot.getVisibility());

        // Announcing version 2 to the user, above the installed build 1, shows the update dot.
        MainscreenRoutes.announceRelease(HomesTest.user(main), main.getPackageName(), 2);
        assertTrue(host.waitUntil(() -> dot.getVisibility() == View.VISIBLE, 10000));
        version.performClick();
        // Tapping the version now starts an ACTION_VIEW intent for the package's market details
        // page.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dradafen.usmart", store.getDataString());

        // setting1 opens the help screen, which loads its page in a web view.
        main.findViewById(R.id.setting1).performClick();
        IntegrationActivity help = host.waitFor(IntegrationActivity.class, 5000);
        assertEquals(str(R.string.presentation), help.getSupportActionBar().getTitle());
        assertEquals("http://app-server.example/alexa_help/index.html",
                shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
        pressBack(help);
        // Back returns to the same main activity instance.
        assertTrue(host.waitFor(NewMainActivity.class, 5000) == main);

        main.findViewById(R.id.setting2).performClick();
        assertNotNull(host.waitFor(FeedbackActivity1.class, 5000));
    }

    @Test
    public void personalInfoShowsTheSignedInUser() {
        NewMainActivity main = signIn();
        Store.User user = HomesTest.user(main);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.gerenziliao, 0);
        AccountActivity account = host.waitFor(AccountActivity.class, 5000);
        String shown = TestHost.describe(account);
        assertTrue(shown, shown.contains(user.name) && shown.contains(user.email) && shown.contains(user.mobile));
    }

    @Test
    public void pushesReachTheMainScreenAndAKickOutLeadsToLogin() {
        NewMainActivity main = signIn();
        Store.User user = HomesTest.user(main);
        online();

        MainscreenRoutes.notice(user, "10002", "1"); // a question answered
        TabLayout tabs = tabs(main);
        // The unread count shows on the Settings tab's custom view.
        assertTrue(host.waitUntil(() -> "1".equals(((TextView) tabs.getTabAt(NewMainActivity.SETTING).getCustomView()
                .findViewById(R.id.count_tv)).getText().toString()), 10000));
        // Of all broadcasts, only those with the badge update action are kept, and reduce keeps
        // the last of them.
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(1, badge.getIntExtra("badge_count", -1));

        // Waiting for the first load makes the reload after the next notice count as the second.
        assertTrue(host.waitUntil(() -> answers.listsAnswered(1), 10000));
        MainscreenRoutes.notice(user, "10003", "2"); // devices shared with the user changed: the lists reload
        assertTrue(host.waitUntil(() -> answers.listsAnswered(2), 10000));

        // A sign-in elsewhere ends this session: the app opens Login, shows the user_login toast
        // and finishes the main screen.
        MainscreenRoutes.signInElsewhere(user);
        assertNotNull(host.waitFor(LoginActivity.class, 10000));
        toast(str(R.string.user_login));
        assertTrue(main.isFinishing());
    }

    @Test
    public void theHomePagesNetworkCheckStopsWhileAnotherScreenIsOnTop() {
        NewMainActivity main = signIn();
        long before = checkers();
        assertTrue(before > 0);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.gerenziliao, 0);
        AccountActivity account = host.waitFor(AccountActivity.class, 5000);
        // Covering the main screen with another activity stops exactly one checker thread;
        // finishing that activity brings the count back.
        assertTrue(host.waitUntil(() -> checkers() == before - 1, 5000));
        account.finish();
        assertTrue(host.waitUntil(() -> host.top() == main && checkers() == before, 5000));
    }

    /** The threads that check the network for a Home page. */
    private static long checkers() {
        // Matches class names that begin with the fragment's name plus "$", so frames of the
        // fragment class itself do not count. Each thread counts once however many matching frames
        // it has.
        return Thread.getAllStackTraces().values().stream().filter(trace -> Stream.of(trace)
                .anyMatch(f -> f.getClassName().startsWith(NewHomeFragment.class.getName() + "$"))).count();
    }

    @Test
    public void withoutANetworkAPullOnTheDeviceOrGroupTabEndsItsSpinner() throws Exception {
        NewMainActivity main = signIn();
        assertTrue(host.waitUntil(() -> answers.listsAnswered(1), 10000));
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the app sees itself offline before the pulls.
        shadowOf(cm).setActiveNetworkInfo(null);
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Each pair is a tab index and the refresh layout pulled on that tab.
        int[][] pulls = {{0, R.id.device_layout}, {2, R.id.group_layout}};
        for (int[] pull : pulls) {
            // Lets 300 ms of main-looper time pass before each tab change.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            tabs.getTabAt(pull[0]).select();
            // Nothing is asserted after the pulls; the test requires only that each one returns.
            host.pullToRefresh(main.findViewById(pull[1]));
        }
    }

    /** Waits until the app's MQTT link is up and subscribed. */
    private void online() {
        // Fails at once if the host does not report the link up.
        assertTrue(host.online());
    }

    private void clickTab(NewMainActivity main, int position) {
        TabLayout tabs = tabs(main);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(position).performClick();
        host.step();
    }

    /** The bottom tabs (the Home page has a TabLayout of the same id above them). */
    private static TabLayout tabs(NewMainActivity main) {
        ViewGroup column = (ViewGroup) main.viewPager.getParent();
        // The last child of the pager's parent.
        return (TabLayout) column.getChildAt(column.getChildCount() - 1);
    }

    /** The Back key as the window hands it to the activity. */
    private static void pressBack(Activity activity) {
        // Only the key-down is sent; no key-up follows.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static String str(int id) {
        // Shares the resource lookup with HomesTest.
        return HomesTest.str(id);
    }

    private void toast(String text) {
        // Unlike HomesTest's toast, this one does not reset the toast record, so an earlier
        // matching toast also satisfies it.
        assertTrue("toast " + text, host.waitUntil(() -> ShadowToast.showedToast(text), 5000));
    }
}

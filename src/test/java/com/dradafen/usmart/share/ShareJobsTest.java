/*
 * Runs the share screens end to end against a stub HTTP server. The tests cover making a share QR
 * code and decoding it, scanning it on a second phone, and removing devices or whole shares from
 * both the owner's tab (0) and the receiver's tab (1). They also cover a list reply that lands
 * after its screen closed, and replies that are not JSON objects. Other phones are played by
 * ShareSteps.post requests. Results are read back from the server's store through shareOf and from
 * a user's device list through deviceNames. Each test starts with a fresh event bus.
 */
package com.dradafen.usmart.share;

import static com.dradafen.usmart.share.ShareSteps.my;
import static com.dradafen.usmart.share.ShareSteps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.support.design.widget.TabLayout;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.CaptureActivity;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.activity.ShareManageActivity;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.fragment.ShareToMeFragment;
import com.dradafen.usmart.stub.Store;
import com.dradafen.usmart.stub.StubServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    private final TestHost host = new TestHost();

    @Before
    public void newProcess() {
        TestHost.freshEventBus();
    }
    private final StubServer server = StubServer.start();

    /**
     * Returns the first share whose createUser equals creator, or null. It walks the list under
     * the store's lock, the same lock one test holds to keep the server's answers waiting.
     */
    private Map<String, Object> shareOf(String creator) {
        synchronized (server.store) {
            for (Map<String, Object> s : server.store.shares) if (s.get("createUser").equals(creator)) return s;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static String deviceNames(String token) throws Exception {
        StringBuilder names = new StringBuilder();
        for (Object d : (List<Object>) ShareSteps.post("/user/get/device/list.do", Map.of("token", token)).get("data")) {
            names.append(((Map<?, ?>) d).get("remarks")).append(';');
        }
        return names.toString();
    }

    @Test
    public void pickingDevicesShowsTheQrCodeOfThem() throws Exception {
        NewMainActivity main = host.signIn();
        Bitmap code = ShareSteps.makeCode(host, main, "Plug");
        // The ARGB pixels are copied row by row, with stride equal to the width, so ZXing can
        // binarize the picture and decode its text.
        int[] px = new int[code.getWidth() * code.getHeight()];
        code.getPixels(px, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), px)))).getText();
        // The code must carry the owner's token, the one ticked device id and an invalidTime
        // parameter; on failure the message shows the decoded text.
        assertTrue(text, text.contains("masterToken=" + my("token") + "&dids=" + server.plug.id + "&invalidTime="));
        // Showing the code alone must not create a share on the server.
        assertEquals(null, shareOf(my("userId")));
    }

    @Test
    public void scanningTheCodeOnAnotherPhoneAddsTheDevicesThere() throws Exception {
        NewMainActivity main = host.signIn();
        // These are read before switching phones, because my() reads the stored values of whoever
        // signed in last.
        String owner = my("userId"), ownerEmail = my("email");
        String plug = server.plug.id, led = server.led.id;
        Bitmap code = ShareSteps.makeCode(host, main, "Plug", "LED strip");
        // From here the app runs as a second user on another phone, scanning the first user's
        // code.
        host.otherPhone();
        NewMainActivity mainB = host.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShareManageActivity shares = ShareSteps.openShares(host, mainB, 1);
        // The right button on the shares screen opens the capture screen, which needs the camera
        // permission granted just above.
        shares.findViewById(R.id.right).performClick();
        ShareSteps.show(host, host.waitFor(CaptureActivity.class, 5000), code);
        assertTrue(host.waitUntil(() -> host.top() == shares, 10000));
        assertTrue(ShadowToast.showedToast("Shared devices added"));
        assertTrue(host.waitUntil(() -> row(1, ownerEmail, "Plug") != null && row(1, ownerEmail, "LED strip") != null, 10000));
        // The stored share keeps both device ids in the order they were ticked, with the owner as
        // createUser and the scanning user as shareUser.
        assertEquals(List.of(plug, led), shareOf(owner).get("deviceIds"));
        assertEquals(my("userId"), shareOf(owner).get("shareUser"));
        shares.finish();
        // Back on the main screen, the LED must be known to Devices and each name must appear
        // exactly twice in the screen's description, before both devices are checked for role 2.
        assertTrue(host.waitUntil(() -> host.top() == mainB && Devices.getInstance().getById(led) != null
                && ShareSteps.shown(host, "Plug") == 2 && ShareSteps.shown(host, "LED strip") == 2, 10000));
        assertEquals(2, Devices.getInstance().getById(plug).role);
        assertEquals(2, Devices.getInstance().getById(led).role);
    }

    @Test
    public void myShares_listRemoveADeviceAndDeleteAShare() throws Exception {
        NewMainActivity main = host.signIn();
        // The ids are joined with a comma, the form the dids field takes.
        String both = server.plug.id + "," + server.led.id;
        Store.User b1 = TestHost.newUser(), b2 = TestHost.newUser();
        String t1 = ShareSteps.login(b1.email), t2 = ShareSteps.login(b2.email);
        // Two new users each accept a share of both devices through share.do; the signed-in user's
        // token goes as masterToken.
        ShareSteps.post("/user/handel/share.do", Map.of("token", t1, "masterToken", my("token"), "dids", both, "invalidTime", "1"));
        ShareSteps.post("/user/handel/share.do", Map.of("token", t2, "masterToken", my("token"), "dids", both, "invalidTime", "1"));
        assertEquals("Plug;LED strip;", deviceNames(t1));
        ShareManageActivity shares = ShareSteps.openShares(host, main, 0);
        assertTrue(host.waitUntil(() -> row(0, b1.name, "Plug") != null && row(0, b2.name, "LED strip") != null, 10000));

        // Removing Plug from b1's share must leave b1's LED and b2's Plug in place, both on screen
        // and in b1's device list.
        row(0, b1.name, "Plug").findViewById(R.id.delete_btn).performClick();
        ShareSteps.confirm(host);
        assertTrue(host.waitUntil(() -> row(0, b1.name, "Plug") == null && row(0, b1.name, "LED strip") != null, 10000));
        assertEquals("LED strip;", deviceNames(t1));
        assertNotNull(row(0, b2.name, "Plug"));

        // A long press on b2's group row deletes that whole share, so b2 is left with no devices
        // while b1's share remains: one share by this user.
        ShareSteps.longPressAndConfirm(host, row(0, b2.name, null));
        assertTrue(host.waitUntil(() -> row(0, b2.name, null) == null, 10000));
        assertEquals("", deviceNames(t2));
        assertEquals(1, server.store.shares.stream().filter(s -> s.get("createUser").equals(my("userId"))).count());
    }

    @Test
    public void sharedWithMe_listAndDeleteAShare() throws Exception {
        NewMainActivity main = ShareSteps.signInOnline(host);
        Store.User a = TestHost.newUser();
        String ta = ShareSteps.login(a.email);
        String plug = ShareSteps.pairPlug(ta, "", "Hall plug");
        // Here the signed-in user is the receiver, so their token is sent as token and a's as
        // masterToken for a's newly paired plug.
        ShareSteps.post("/user/handel/share.do", Map.of("token", my("token"), "masterToken", ta, "dids", plug, "invalidTime", "1"));
        assertTrue(host.waitUntil(() -> Devices.getInstance().getById(plug) != null, 10000));
        ShareSteps.openShares(host, main, 1);
        assertTrue(host.waitUntil(() -> row(1, a.email, "Hall plug") != null, 10000));

        // Deleting a received share removes it from the server and the plug from Devices, but the
        // plug stays in its owner's list.
        ShareSteps.longPressAndConfirm(host, row(1, a.email, null));
        assertTrue(host.waitUntil(() -> row(1, a.email, null) == null, 10000));
        assertEquals(null, shareOf(a.userId));
        assertTrue(host.waitUntil(() -> Devices.getInstance().getById(plug) == null, 10000));
        assertTrue(deviceNames(ta).contains("Hall plug"));
    }

    @Test
    public void aShareListAnsweredAfterTheScreenClosedIsLeftAlone() throws Exception {
        NewMainActivity main = host.signIn();
        String t = ShareSteps.login(TestHost.newUser().email);
        ShareSteps.post("/user/handel/share.do", Map.of("token", t, "masterToken", my("token"), "dids", server.plug.id, "invalidTime", "1"));
        // host.step() lets the finish take effect while the lock still keeps the server's handlers
        // waiting.
        synchronized (server.store) { // the server answers once the screen is gone
            ShareSteps.openShares(host, main, 0).finish();
            host.step();
        }
        host.waitUntil(() -> false, 2000); // its answers land
        // The late answers must not open any screen or leave one above main.
        assertSame(main, host.top());
    }

    @Test
    public void unreadableRepliesCloseTheDialogAndTheSpinner() throws Exception {
        NewMainActivity main = ShareSteps.signInOnline(host);
        Store.User a = TestHost.newUser(), b = TestHost.newUser();
        String ta = ShareSteps.login(a.email), tb = ShareSteps.login(b.email);
        String plug = ShareSteps.pairPlug(ta, "", "Hall plug");
        ShareSteps.post("/user/handel/share.do", Map.of("token", my("token"), "masterToken", ta, "dids", plug, "invalidTime", "1"));
        ShareSteps.post("/user/handel/share.do", Map.of("token", tb, "masterToken", my("token"), "dids", server.plug.id, "invalidTime", "1"));
        ShareManageActivity shares = ShareSteps.openShares(host, main, 1);
        assertTrue(host.waitUntil(() -> row(1, a.email, "Hall plug") != null, 10000));
        // The original routes are copied before four are replaced, so the finally block can put
        // them back even when an assertion fails.
        Map<String, StubServer.Handler> routes = new HashMap<>(server.routes);
        for (String path : List.of("/user/get/share/list.do", "/user/delete/share/list.do", "/user/delete/device.do", "/user/delete/share/device.do")) {
            server.routes.put(path, (st, p) -> "busy"); // a reply that is no JSON object
        }
        try {
            row(1, a.email, "Hall plug").findViewById(R.id.delete_btn).performClick();
            ShareSteps.confirm(host);
            // Each delete path must end with the progress dialog closed and a toast naming the
            // reply. The paths are a device of a received share, a whole received share, a device
            // of my share, and a whole share of mine.
            closes();
            ShareSteps.longPressAndConfirm(host, row(1, a.email, null));
            closes();
            // The refresh of the received tab also meets the failing list route; tab 0 must still
            // show b's Plug row afterwards.
            host.pullToRefresh(ShareToMeFragment.shareToMeFragment.getView().findViewById(R.id.share_layout));
            ((TabLayout) shares.findViewById(R.id.tabs)).getTabAt(0).select();
            assertTrue(host.waitUntil(() -> row(0, b.name, "Plug") != null, 5000));
            row(0, b.name, "Plug").findViewById(R.id.delete_btn).performClick();
            ShareSteps.confirm(host);
            closes();
            ShareSteps.longPressAndConfirm(host, row(0, b.name, null));
            closes();
        } finally {
            server.routes.putAll(routes);
        }
    }

    /** The progress dialog shown closes, with a failure toast. */
    private void closes() {
        // The dialog is captured before waiting, so a later dialog cannot stand in for it. The
        // toasts are then reset so the next call cannot pass on this one's toast.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(host.waitUntil(() -> !progress.isShowing(), 5000));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("busy"));
        ShadowToast.reset();
    }
}

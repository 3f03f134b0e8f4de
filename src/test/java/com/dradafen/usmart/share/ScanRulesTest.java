/*
 * Signs a user in, makes a share QR code for the Plug and closes back to the main screen, then
 * shows the camera screen two pictures. A QR code holding plain text must leave the scanner open
 * with a toast. The user's own share code must return to the main screen with a refusal. After the
 * refusal, the stub server's store must hold no share created by that user.
 */
package com.dradafen.usmart.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.support.design.widget.NavigationView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.CaptureActivity;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {
    private final TestHost host = new TestHost();

    @Before
    public void newProcess() {
        TestHost.freshEventBus();
    }

    @Test
    public void theScannerSkipsOtherCodesAndTheServerRefusesMyOwnShare() throws Exception {
        NewMainActivity main = host.signIn();
        Bitmap mine = ShareSteps.makeCode(host, main, "Plug");
        host.top().finish(); // the code's screen, then the share manager
        host.step().finish();
        // Only the main screen is left, so the scanner is opened from its navigation menu.
        assertEquals(main, host.step());

        // The permission is granted before the erweima menu item opens the capture screen, whose
        // camera ShareSteps.show then feeds frames.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.erweima, 0);
        CaptureActivity scan = host.waitFor(CaptureActivity.class, 5000);
        ShareSteps.show(host, scan, ShareSteps.qr("hello there"));
        // A readable code that is not a share code is only reported, and the scanner stays on top
        // for the next frame.
        assertTrue(host.waitUntil(() -> ShadowToast.showedToast("This is not a share QR code"), 5000));
        assertEquals(scan, host.top());

        ShareSteps.show(host, scan, mine);
        assertTrue(host.waitUntil(() -> host.top() == main, 5000));
        assertTrue(ShadowToast.showedToast("Could not add the share. this is your own share code"));
        // The refusal must come before anything is stored: no share in the stub server's store
        // names this user as createUser.
        assertTrue(StubServer.start().store.shares.stream().noneMatch(s -> s.get("createUser").equals(ShareSteps.my("userId"))));
    }
}

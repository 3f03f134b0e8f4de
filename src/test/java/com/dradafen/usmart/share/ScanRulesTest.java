package com.dradafen.usmart.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.design.widget.NavigationView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.CaptureActivity;
import com.dradafen.usmart.activity.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {
    private final TestHost host = new TestHost();

    @Test
    public void aFrameWithoutAShareCodeKeepsTheScannerLooking() throws Exception {
        NewMainActivity main = host.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.erweima, 0);
        CaptureActivity scan = host.waitFor(CaptureActivity.class, 5000);
        assertNotNull(scan);
        Frames.show(host, scan, Frames.qr("hello there"));
        assertTrue(host.waitUntil(() -> "This is not a share QR code".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(scan, host.top());
    }
}

/*
 * Opens the LED strip's remote screen and drives power, the brightness buttons and bar, the colour
 * wheel, eight colour swatches, six scenes and the speed buttons. After each step it checks both
 * the strip's state and what the screen shows. tap() waits for a new message at the strip and a
 * matching screen, then lets a second of main-looper time pass and checks the screen again.
 * previewShowsTheStrip() compares the preview swatch's colour with the strip's hue, saturation and
 * brightness. created() reads which resource a view's image or background was built from.
 */
package com.dradafen.usmart.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.LedStripLightRemoteActivity;
import com.dradafen.usmart.stub.StandInDevice;
import com.dradafen.usmart.stub.StubServer;
import com.dradafen.usmart.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LedRemoteTest {
    private final TestHost host = new TestHost();
    /**
     * The stub server's LED strip, whose state the test reads and also sets directly.
     */
    private final StandInDevice led = StubServer.start().led;
    private Activity remote;

    private static boolean created(View v, int res) {
        // ImageViews are checked by their image, and all other views by their background.
        Drawable d = v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground();
        return d != null && shadowOf(d).getCreatedFromResId() == res;
    }

    /** Taps the view, waits until the strip has answered and the screen shows it, and still shows it a second later. */
    private void tap(View v, BooleanSupplier shown) {
        // Taken before the click, so that only a message sent after it counts as the strip's
        // answer.
        int before = led.received.size();
        v.performClick();
        assertTrue(host.waitUntil(() -> led.received.size() > before && shown.getAsBoolean(), 10000));
        // Runs a second of main-looper time so that work the screen posts later has run before the
        // second check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(host.waitUntil(shown, 5000));
    }

    private void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, and the meta state is 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** The preview swatch shows the strip's colour. */
    private boolean previewShowsTheStrip() {
        // Converts the strip's hue, saturation and brightness to red, green and blue; the swatch
        // colour must match exactly.
        int[] rgb = Util.hsb2rgb(led.Hue, (float) led.Sat, (float) led.Bri);
        int shown = ((GradientDrawable) remote.findViewById(R.id.selector_color_layout).getBackground()).getColor().getDefaultColor();
        return shown == Color.rgb(rgb[0], rgb[1], rgb[2]);
    }

    @Test
    public void drivesTheStripsPowerColourBrightnessScenesAndSpeed() {
        Activity main = DeviceSteps.signInWithDevices(host);
        // Set before the remote opens, so the screen starts from brightness 0.7.
        led.Bri = 0.7;
        DeviceSteps.row(main, "LED strip").performClick();
        remote = host.waitFor(LedStripLightRemoteActivity.class, 5000);
        TextView speed = remote.findViewById(R.id.speed_tv);
        // A shown speed of 7 matches a strip speed of 6, as the speed checks at the end of the
        // test confirm.
        assertTrue(host.waitUntil(() -> "7".equals(speed.getText().toString()) && previewShowsTheStrip(), 10000));
        // The condition is never met, so this only steps the app for 300 ms and the result is
        // ignored.
        host.waitUntil(() -> false, 300);

        tap(remote.findViewById(R.id.power_btn), () -> led.S == 1 && created(remote.findViewById(R.id.power_btn), R.mipmap.u14_3));
        // Brightness steps a tenth from the strip's own and keeps its colour (red at 0.7 to begin with).
        tap(remote.findViewById(R.id.up_tv), () -> Math.abs(led.Bri - 0.8) < 0.001 && previewShowsTheStrip());
        assertEquals(0, led.Hue);
        assertEquals(1.0, led.Sat, 0.001);
        tap(remote.findViewById(R.id.down_tv), () -> Math.abs(led.Bri - 0.7) < 0.001 && previewShowsTheStrip());
        led.Bri = 0.3; // set on the strip itself, which tells the app
        led.pushState();
        assertTrue(host.waitUntil(this::previewShowsTheStrip, 5000));
        // Stepping down from 0.3 must give 0.2, not 0.6, which would be one step below the last
        // value the screen sent.
        tap(remote.findViewById(R.id.down_tv), () -> Math.abs(led.Bri - 0.2) < 0.001 && previewShowsTheStrip());
        View bar = remote.findViewById(R.id.ness_bar);
        // Releasing at the bar's right end sets full brightness and at its left end sets zero;
        // both values are compared exactly.
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth(), 5);
        assertTrue(host.waitUntil(() -> led.Bri == 1.0, 10000));
        touch(bar, MotionEvent.ACTION_UP, 0, 5);
        assertTrue(host.waitUntil(() -> led.Bri == 0.0, 10000));

        remote.findViewById(R.id.tiaosepan_layout).performClick();
        Dialog wheel = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the wheel is ready to pick from after 200 ms
        View disc = wheel.findViewById(R.id.rl_father);
        int before = led.received.size();
        // A press and release 60 px right of the disc's centre picks a colour. The strip must then
        // hold M 0 and the preview must follow the new colour.
        touch(disc, MotionEvent.ACTION_DOWN, disc.getWidth() / 2f + 60, disc.getHeight() / 2f);
        touch(disc, MotionEvent.ACTION_UP, disc.getWidth() / 2f + 60, disc.getHeight() / 2f);
        assertTrue(host.waitUntil(() -> led.received.size() > before && led.M == 0 && previewShowsTheStrip(), 10000));

        int[] swatches = {R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4, R.id.layout5, R.id.layout6, R.id.layout7, R.id.layout8};
        int[] frames = {R.id.color_layout1, R.id.color_layout2, R.id.color_layout3, R.id.color_layout4,
                R.id.color_layout5, R.id.color_layout6, R.id.color_layout7, R.id.color_layout8};
        // The hue expected for each swatch in order. The eighth swatch also leaves saturation 0 at
        // brightness 1, which is white in HSB, as the check after the loop shows.
        int[] hues = {0, 22, 60, 120, 180, 240, 276, 0};
        for (int i = 0; i < 8; i++) {
            View frame = wheel.findViewById(frames[i]);
            // The frame around the tapped swatch must switch to the selected drawable.
            tap(wheel.findViewById(swatches[i]), () -> created(frame, R.drawable.selector_color));
            assertEquals(hues[i], led.Hue);
        }
        assertArrayEquals(new double[]{0, 1}, new double[]{led.Sat, led.Bri}, 0.001);

        int[] scenes = {R.id.scene_layout1, R.id.scene_layout2, R.id.scene_layout3, R.id.scene_layout4, R.id.scene_layout5, R.id.scene_layout6};
        int[] images = {R.id.scene_img1, R.id.scene_img2, R.id.scene_img3, R.id.scene_img4, R.id.scene_img5, R.id.scene_img6};
        int[] lit = {R.mipmap.music1, R.mipmap.jump1, R.mipmap.jianbian1, R.mipmap.xintiao1, R.mipmap.flashing1, R.mipmap.huxi1};
        for (int i = 0; i < 6; i++) {
            // Fresh copies are made on each pass because the lambda needs values that don't
            // change. Scene i sets M to i + 1.
            int m = i + 1, img = images[i], on = lit[i];
            tap(remote.findViewById(scenes[i]), () -> led.M == m && created(remote.findViewById(img), on));
        }

        // Speed up lowers the strip's speed from 6 to 5, and the screen shows 13 minus it, which
        // is 8.
        tap(remote.findViewById(R.id.jia_layout), () -> led.speed == 5 && "8".equals(speed.getText().toString()));
        // Speed down raises the strip's speed back to 6, and the screen back to 7.
        tap(remote.findViewById(R.id.jian_layout), () -> led.speed == 6 && "7".equals(speed.getText().toString()));
        // Powering off must set S 0 and swap the button back to the off image.
        tap(remote.findViewById(R.id.power_btn), () -> led.S == 0 && created(remote.findViewById(R.id.power_btn), R.mipmap.u14_03));
    }
}

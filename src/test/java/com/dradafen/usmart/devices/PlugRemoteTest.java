/*
 * Opens the plug's remote screen from the list and checks its name, usage and run time. It
 * switches the plug on and off, reads the figures on the energy screen, and opens the schedule and
 * timer screens. The threads present before the test are recorded first. screenLoops() finds new
 * threads running code nested in the remote or timer screen classes, and the test ends by
 * requiring all of them to stop within five seconds of closing the remote.
 */
package com.dradafen.usmart.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.DeviceRemoteActivity;
import com.dradafen.usmart.activity.EnergyUsageActivity;
import com.dradafen.usmart.activity.ScheduleActivity1;
import com.dradafen.usmart.activity.TimerActivity1;
import com.dradafen.usmart.stub.StandInDevice;
import com.dradafen.usmart.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class PlugRemoteTest {
    private final TestHost host = new TestHost();

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity remote, int powerImage) {
        // Compares the resource the power button's background was built from: u14_3 once switched
        // on and u14_03 when off, as this test checks.
        return shadowOf(remote.findViewById(R.id.power_btn).getBackground()).getCreatedFromResId() == powerImage;
    }

    /** Taps the entry, checks that screen opened and read its task list, and goes back to the remote. */
    private void opens(Activity remote, int entry, Class<? extends Activity> screen, int list) {
        remote.findViewById(entry).performClick();
        Activity opened = host.waitFor(screen, 5000);
        assertNotNull(screen.getSimpleName(), opened);
        // The list stops refreshing once the screen has read its tasks.
        assertTrue(host.waitUntil(() -> !((SwipeRefreshLayout) opened.findViewById(list)).isRefreshing(), 10000));
        opened.finish();
        // Closing the opened screen brings the remote back to the top before the next tap.
        host.waitFor(DeviceRemoteActivity.class, 5000);
    }

    /** The threads started since before that run the remote's or the countdown list's own loops. */
    private static List<Thread> screenLoops(Set<Thread> before) {
        // Keeps only threads that are not in before and have a frame from a class nested in either
        // screen, whose names carry a $.
        return Thread.getAllStackTraces().entrySet().stream().filter(e -> !before.contains(e.getKey()) && Stream.of(e.getValue())
                .anyMatch(f -> f.getClassName().matches(".*\\.(DeviceRemoteActivity|TimerActivity1)\\$.*"))).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    @Test
    public void switchesThePlugAndShowsItsFiguresAndScreens() {
        // Taken before sign-in, so every thread the app starts afterwards counts as new.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        StandInDevice plug = StubServer.start().plug;
        Activity main = DeviceSteps.signInWithDevices(host);
        DeviceSteps.row(main, "Plug").performClick();
        Activity remote = host.waitFor(DeviceRemoteActivity.class, 5000);
        assertEquals("Plug", text(remote, R.id.type_tv));
        // The remote must show the plug's energy as 1.23 and its run time as 2.00.
        assertTrue(host.waitUntil(() -> "1.23".equals(text(remote, R.id.usage_tv)) && "2.00".equals(text(remote, R.id.runtime_tv)), 5000));
        // The power button starts with the off image.
        assertTrue(shows(remote, R.mipmap.u14_03));

        remote.findViewById(R.id.power_btn).performClick();
        assertTrue(host.waitUntil(() -> plug.S == 1 && shows(remote, R.mipmap.u14_3), 10000));
        remote.findViewById(R.id.usage).performClick();
        Activity energy = host.waitFor(EnergyUsageActivity.class, 5000);
        // The power figure equals voltage times current: 230.00 × 0.50 gives 115.00.
        assertEquals(energy.getString(R.string.devices_power, "115.00"), text(energy, R.id.power_tv));
        assertEquals(energy.getString(R.string.devices_voltage, "230.00"), text(energy, R.id.voltage_tv));
        assertEquals(energy.getString(R.string.devices_current, "0.50"), text(energy, R.id.current_tv));
        assertEquals(energy.getString(R.string.devices_kwh, "1.23"), text(energy, R.id.kwh_tv));
        assertEquals(energy.getString(R.string.devices_runtime, "2.00"), text(energy, R.id.runtime_tv));
        energy.finish();
        host.waitFor(DeviceRemoteActivity.class, 5000);

        remote.findViewById(R.id.power_btn).performClick();
        assertTrue(host.waitUntil(() -> plug.S == 0 && shows(remote, R.mipmap.u14_03), 10000));
        opens(remote, R.id.schedule, ScheduleActivity1.class, R.id.schedule_layout);
        opens(remote, R.id.timer, TimerActivity1.class, R.id.timer_layout);
        // Closing the remote must end its loops and the timer screen's; the failure message names
        // any thread still running.
        remote.finish();
        assertTrue("loops left running: " + screenLoops(before), host.waitUntil(() -> screenLoops(before).isEmpty(), 5000));
    }
}

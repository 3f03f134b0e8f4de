package com.dradafen.usmart;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host (Robolectric) with the stand-ins, and prints each screen it shows:
 * mvn test -Dtest=AppLauncher [-Dlaunch.seconds=20]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() {
        TestHost.startServer();
        TestHost.bindMqttService();
        TestHost host = new TestHost();
        host.launch();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launch.seconds", 20);
        String shown = "";
        while (System.currentTimeMillis() < end) {
            Activity top = host.top();
            String now = TestHost.describe(top);
            if (!now.equals(shown)) {
                System.out.println("== screen: " + now);
                shown = now;
            }
            host.waitUntil(() -> false, 250);
        }
    }
}

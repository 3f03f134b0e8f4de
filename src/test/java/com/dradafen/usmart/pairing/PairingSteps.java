package com.dradafen.usmart.pairing;

import static com.dradafen.usmart.devices.DeviceSteps.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.AddDeviceActivity;
import com.dradafen.usmart.activity.ConfigActivity;
import com.dradafen.usmart.activity.ConfigActivity1;
import com.dradafen.usmart.activity.ConfigActivity4;
import com.dradafen.usmart.stub.DeviceLan;
import com.dradafen.usmart.stub.StandInDevice;
import com.dradafen.usmart.stub.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Map;

/** What the pairing and LAN tests do as the user, and what they do as Android (the phone's Wi-Fi). */
final class PairingSteps {
    /** The user's home router, one of the networks the stand-in devices see. */
    static final String HOME = DeviceLan.AROUND.get(0);
    /** The Wi-Fi network the server lists for its stand-in plug and LED strip (their deviceWifiSSID). */
    static final String DEVICES_NET = "StandInDeviceNet";

    private PairingSteps() {
    }

    static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** The phone is on the Wi-Fi network ssid. */
    static void onWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi()).setConnectionInfo(info);
    }

    /** The server's record of the device, null when there is none. */
    static Map<String, Object> record(String deviceId) {
        Map<String, Object> found = null;
        for (Map<String, Object> d : StubServer.start().store.devices) if (deviceId.equals(d.get("deviceId"))) found = d;
        return found;
    }

    /** Plug and LED strip on their Wi-Fi, the phone too: after sign-in both rows say "Local". */
    static Activity signInOnTheDevicesWifi(TestHost host) {
        StubServer server = StubServer.start();
        DeviceLan.join(server.plug, DEVICES_NET);
        DeviceLan.join(server.led, DEVICES_NET);
        onWifi(DEVICES_NET);
        Activity main = host.signIn();
        String local = main.getString(R.string.local);
        assertTrue(host.waitUntil(() -> local.equals(status(main, "Plug")) && local.equals(status(main, "LED strip")), 20000));
        return main;
    }

    /** From the main screen (phone on HOME): add → plug → reset done → on its hotspot → the router step. */
    static Activity toRouterStep(TestHost host, Activity main) {
        main.findViewById(R.id.right).performClick();
        host.waitFor(AddDeviceActivity.class, 5000).findViewById(R.id.layout2).performClick();
        host.waitFor(ConfigActivity.class, 5000).findViewById(R.id.next_btn).performClick();
        Activity step1 = host.waitFor(ConfigActivity1.class, 5000);
        onWifi("DotStone_Socket_2");
        Button next = step1.findViewById(R.id.next_btn);
        assertTrue(host.waitUntil(() -> step1.getString(R.string.next).equals(next.getText().toString()), 5000));
        next.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return host.waitFor(ConfigActivity4.class, 5000);
    }

    /** From the main screen (phone on HOME): the router step → router and password → naming. */
    static Activity toNamingStep(TestHost host, Activity main, StandInDevice plug) {
        Activity step2 = toRouterStep(host, main);
        assertTrue(host.waitUntil(() -> step2.findViewById(R.id.layout2).getVisibility() == View.VISIBLE, 10000));
        assertEquals(HOME, ((TextView) step2.findViewById(R.id.wifi)).getText().toString());
        ((EditText) step2.findViewById(R.id.password)).setText("router-pw");
        step2.findViewById(R.id.next_btn).performClick();
        assertTrue(host.waitUntil(() -> HOME.equals(plug.wifiSsid), 5000));
        host.waitUntil(() -> false, 1000);
        // The phone does not go back to the router by itself: after 12 s the app asks Android to join it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(host.waitUntil(() -> {
            Pair<Integer, Boolean> asked = shadowOf(wifi()).getLastEnabledNetwork();
            if (asked != null) onWifi(shadowOf(wifi()).getWifiConfiguration(asked.first).SSID.replace("\"", ""));
            return step2.findViewById(R.id.layout4).getVisibility() == View.VISIBLE;
        }, 25000));
        return step2;
    }
}

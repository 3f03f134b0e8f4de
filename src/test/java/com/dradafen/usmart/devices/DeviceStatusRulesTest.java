/*
 * Publishes status frames on the signed-in user's topic through the stub server and checks what
 * the app stores on its Device objects for the plug and the LED strip. frame() builds each message
 * with either a plain or an encrypted payload. parsing() spots the app's parse thread, so that
 * checks read only finished frames. Before sending its own frames, the test waits for the devices'
 * own messages to stop arriving. It then checks the plug's scaled figures, the strip's colour and
 * speed, and a pair of frames that take the strip offline and back.
 */
package com.dradafen.usmart.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.bean.Device;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.stub.Json;
import com.dradafen.usmart.stub.StubServer;
import com.dradafen.usmart.util.Encryption;
import com.dradafen.usmart.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatusRulesTest {
    /** A message from device id to the user, g encrypted when h is 1.0.0. */
    private static String frame(String a, String id, String user, String h, String g) {
        // f is written into the frame and also into the encryption key, so both carry the same
        // time.
        long f = System.currentTimeMillis();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("a", a);
        m.put("b", 0);
        m.put("c", "20," + id);
        m.put("d", "10," + user);
        m.put("e", 1);
        m.put("f", f);
        m.put("h", h);
        m.put("i", "0");
        // The key is the fixed prefix followed by f; any h other than 1.0.0 leaves g as plain JSON
        // text.
        m.put("g", h.equals("1.0.0") ? Encryption.enc("666" + f, g) : g);
        return Json.write(m);
    }

    /** Whether a frame is still being parsed: the app stores its fields one by one, on a thread of its own. */
    private static boolean parsing() {
        return Thread.getAllStackTraces().values().stream()
                .anyMatch(trace -> Stream.of(trace).anyMatch(frame -> frame.getMethodName().equals("parseRecData")));
    }

    @Test
    public void storesPlugAndLedStatusPlainOrEncryptedAndFollowsOnlineOffline() {
        TestHost host = new TestHost();
        StubServer server = StubServer.start();
        Activity main = DeviceSteps.signInWithDevices(host);
        String user = (String) SPUtils.get(main, "userId", ""), topic = "u/" + user;
        Device plug = Devices.getInstance().getById(server.plug.id), led = Devices.getInstance().getById(server.led.id);
        // These values appear only once both devices have answered after sign-in, which shows the
        // Device objects have been filled.
        assertTrue(host.waitUntil(() -> "230.00".equals(plug.V) && "0.5".equals(led.Bri), 5000)); // the stand-ins have answered
        // each frame is parsed on a thread of its own: let the stand-ins' answers land before the test sends its own
        long[] quiet = {-1, System.currentTimeMillis()};
        host.waitUntil(() -> {
            long seen = server.plug.received.size() + server.led.received.size(), now = System.currentTimeMillis();
            if (seen != quiet[0]) {
                quiet[0] = seen;
                quiet[1] = now;
            }
            return now - quiet[1] > 2000;
        }, 20000);

        server.publish(topic, frame("20002", plug.deviceID, user, "0.0.1",
                "{\"S\":1,\"V\":231500,\"I\":1250,\"P\":289375,\"KWh\":20500,\"runTime\":5400,\"taskCount\":3}"));
        // Waiting on V alone could read the other fields in the middle of parsing, hence the added
        // parsing() check.
        assertTrue(host.waitUntil(() -> "231.50".equals(plug.V) && !parsing(), 5000));
        // Figures arrive as thousandths and are stored with two decimals: 1250 gives 1.25, 289375
        // gives 289.38 and 20500 gives 20.50. runTime 5400 gives 1.50, which is hours, and s
        // follows S.
        assertEquals("1.25|289.38|20.50|1.50|3|1", plug.I + "|" + plug.P + "|" + plug.KWh + "|" + plug.runTime + "|" + plug.taskCount + "|" + plug.s);
        // The encrypted frame must be handled the same way: 229000 gives 229.00, runTime 7200
        // gives 2.00, and S 0 clears s.
        server.publish(topic, frame("20000", plug.deviceID, user, "1.0.0",
                "{\"cmd\":101,\"S\":0,\"V\":229000,\"I\":0,\"P\":0,\"KWh\":20600,\"runTime\":7200,\"taskCount\":2}"));
        assertTrue(host.waitUntil(() -> "229.00".equals(plug.V) && !parsing(), 5000));
        assertEquals("0.00|20.60|2.00|2|0", plug.P + "|" + plug.KWh + "|" + plug.runTime + "|" + plug.taskCount + "|" + plug.s);

        server.publish(topic, frame("20002", led.deviceID, user, "0.0.1",
                "{\"cmd\":23,\"S\":1,\"Hue\":120,\"Sat\":0.5,\"Bri\":0.25,\"M\":3,\"speed\":10}"));
        assertTrue(host.waitUntil(() -> led.M == 3 && !parsing(), 5000));
        // Hue is stored as a float, while Sat and Bri are stored as sent. The expected Speed fits
        // 13 minus speed, so 10 gives 3.
        assertEquals("120.0|0.5|0.25|3|1", led.Hue + "|" + led.Sat + "|" + led.Bri + "|" + led.Speed + "|" + led.s);
        server.publish(topic, frame("20000", led.deviceID, user, "1.0.0",
                "{\"cmd\":101,\"code\":0,\"S\":0,\"Hue\":240,\"Sat\":1,\"Bri\":0.75,\"M\":0,\"speed\":1}"));
        assertTrue(host.waitUntil(() -> led.M == 0 && !parsing(), 5000));
        // By the same rule, speed 1 gives Speed 12, and Sat 1 reads back as 1.0.
        assertEquals("240.0|1.0|0.75|12|0", led.Hue + "|" + led.Sat + "|" + led.Bri + "|" + led.Speed + "|" + led.s);

        String offline = main.getString(R.string.offline), remote = main.getString(R.string.remote);
        // An empty frame of this kind must turn the strip's row offline, and the 20001 frame below
        // must bring it back to remote.
        server.publish(topic, frame("20009", led.deviceID, user, "0.0.1", "{}"));
        assertTrue(host.waitUntil(() -> offline.equals(DeviceSteps.status(main, "LED strip")), 5000));
        server.publish(topic, frame("20001", led.deviceID, user, "0.0.1", "{}"));
        assertTrue(host.waitUntil(() -> remote.equals(DeviceSteps.status(main, "LED strip")), 5000));
    }
}

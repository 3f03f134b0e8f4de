package com.dradafen.usmart.pairing;

import static org.junit.Assert.assertTrue;

import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.bean.MySocket;
import com.dradafen.usmart.stub.DeviceLan;
import com.dradafen.usmart.stub.Json;
import com.dradafen.usmart.stub.StandInDevice;
import com.dradafen.usmart.stub.StubServer;
import com.dradafen.usmart.util.SocketManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LanFramingTest {
    private final TestHost host = new TestHost();
    private final StandInDevice plug = StubServer.start().plug;

    /** A version report (cmd 1) from the plug, g last. */
    private String versionFrame(String version) {
        Map<String, Object> g = new LinkedHashMap<>(), env = new LinkedHashMap<>();
        g.put("cmd", 1);
        g.put("code", 0);
        g.put("version", version);
        env.put("a", "20000");
        env.put("c", "20," + plug.id);
        env.put("f", System.currentTimeMillis());
        env.put("h", "0.0.1");
        env.put("g", Json.write(g));
        return Json.write(env);
    }

    /**
     * The app joins a frame read in pieces (dropping line breaks) until it ends in "}, also when a piece ends inside g
     * (at its escaped \"}); of two frames in one read it takes both.
     */
    @Test
    public void framesSplitAcrossReadsAreJoinedAndTwoJoinedFramesBothCount() {
        PairingSteps.signInOnTheDevicesWifi(host);
        MySocket socket = SocketManager.getInstance().sMap.get(plug.id);
        String frame = versionFrame("V002.001") + "\r\n";
        DeviceLan.sendRaw(plug, frame.substring(0, 40), frame.substring(40));
        assertTrue(host.waitUntil(() -> "V002.001".equals(socket.getVersion()), 5000));
        String inG = versionFrame("V002.002");
        DeviceLan.sendRaw(plug, inG.substring(0, inG.length() - 2), inG.substring(inG.length() - 2));
        assertTrue(host.waitUntil(() -> "V002.002".equals(socket.getVersion()), 5000));
        DeviceLan.sendRaw(plug, versionFrame("V002.003") + versionFrame("V002.004"));
        assertTrue(host.waitUntil(() -> "V002.004".equals(socket.getVersion()), 5000));
    }
}

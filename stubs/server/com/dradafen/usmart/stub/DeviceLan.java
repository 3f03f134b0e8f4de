// Stand-in for the devices' Wi-Fi side: a reset device's hotspot (TCP 6000), discovery on UDP 3000 (one listener for all, each device answering its own MAC) and each device's LAN TCP port; loopback only.
package com.dradafen.usmart.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DeviceLan {
    /** The Wi-Fi networks a device sees around it (its answer to cmd 16). */
    public static final List<String> AROUND = List.of("HomeNet", "Office");
    private static final Map<String, StandInDevice> onLan = new ConcurrentHashMap<>(); // by MAC
    private static final Map<StandInDevice, Link> links = new ConcurrentHashMap<>();  // its newest app connection
    private static DatagramSocket udp;
    private static ServerSocket hotspot;
    private static StandInDevice inHotspot;

    private DeviceLan() {
    }

    /** A device fresh from a reset, bound to nobody, waiting in hotspot mode on the address the app dials (usmart.device.ap.host). */
    public static synchronized StandInDevice reset(StubServer s, int pid) {
        StandInDevice d = new StandInDevice(s, s.store.newId(), pid);
        close();
        hotspot = serve(loopback(System.getProperty("usmart.device.ap.host", "127.0.0.1")), 6000, d);
        inHotspot = d;
        return d;
    }

    /** The device has joined the network ssid: it leaves hotspot mode, answers discovery and takes the app on its LAN port. */
    public static synchronized void join(StandInDevice d, String ssid) {
        if (inHotspot == d) close();
        d.wifiSsid = ssid;
        if (d.lanPort == 0) d.lanPort = serve(loopback("127.0.0.1"), 0, d).getLocalPort();
        onLan.put(d.mac.toUpperCase(), d);
        if (udp == null) {
            try {
                udp = new DatagramSocket(new InetSocketAddress(loopback("127.0.0.1"), 3000));
            } catch (IOException e) {
                throw new IllegalStateException("UDP 3000 is taken", e);
            }
            daemon(DeviceLan::discovery);
        }
    }

    /** Writes text to the device's newest app connection as it is, one write per piece (test use: framing). */
    public static void sendRaw(StandInDevice d, String... pieces) {
        links.get(d).write(pieces);
    }

    /** The device drops its newest app connection, as when it is switched off and on (test use). */
    public static void hangUp(StandInDevice d) {
        try {
            links.remove(d).s.close();
        } catch (IOException ignored) {
        }
    }

    /** Whether the app has a connection to the device open. */
    public static boolean linked(StandInDevice d) {
        return links.containsKey(d);
    }

    /** Answers cmd 19 for the device whose MAC it names, by unicast to the asker. */
    private static void discovery() {
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                udp.receive(p);
                if (!p.getAddress().isLoopbackAddress()) continue;
                Map<?, ?> env = (Map<?, ?>) Json.parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                Object mac = ((Map<?, ?>) Json.parse(String.valueOf(env.get("g")))).get("mac");
                StandInDevice d = onLan.get(String.valueOf(mac).toUpperCase());
                if (d == null) continue;
                @SuppressWarnings("unchecked")
                List<String> replies = d.handle((Map<String, Object>) env, true);
                for (String r : replies) {
                    byte[] b = r.getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                }
            } catch (IOException | RuntimeException e) {
                StubServer.log("discovery: " + e);
            }
        }
    }

    private static InetAddress loopback(String host) {
        try {
            InetAddress a = InetAddress.getByName(host);
            if (!a.isLoopbackAddress()) throw new IllegalStateException(host + " is not loopback: stand-in devices stay on this machine");
            return a;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void close() {
        try {
            if (hotspot != null) hotspot.close();
        } catch (IOException ignored) {
        }
        hotspot = null;
        inHotspot = null;
    }

    /** A TCP port of the device: each app connection is a Link. */
    private static ServerSocket serve(InetAddress addr, int port, StandInDevice d) {
        try {
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(addr, port));
            daemon(() -> {
                try {
                    while (true) new Link(d, ss.accept());
                } catch (IOException closed) {
                    StubServer.log("device " + d.id + " stops listening on " + port);
                }
            });
            return ss;
        } catch (IOException e) {
            throw new IllegalStateException("device " + d.id + " cannot listen on " + port, e);
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in device");
        t.setDaemon(true);
        t.start();
    }

    /**
     * One connection: the app writes envelopes back to back, so the stream is split where the braces close (strings
     * and escapes minded); each reply goes out in its own write, 200 ms apart, as the app's reader needs.
     */
    private static final class Link {
        private final Socket s;
        private final ExecutorService out = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "stand-in device writer");
            t.setDaemon(true);
            return t;
        });

        Link(StandInDevice d, Socket s) {
            this.s = s;
            links.put(d, this);
            daemon(() -> {
                StringBuilder obj = new StringBuilder();
                int depth = 0;
                boolean str = false, esc = false;
                try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                    for (int ch; (ch = in.read()) >= 0; ) {
                        char c = (char) ch;
                        if (depth == 0 && c != '{') continue;
                        obj.append(c);
                        if (esc) esc = false;
                        else if (str) {
                            esc = c == '\\';
                            str = c != '"';
                        } else if (c == '"') str = true;
                        else if (c == '{') depth++;
                        else if (c == '}' && --depth == 0) {
                            String text = obj.toString();
                            obj.setLength(0);
                            try {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> env = (Map<String, Object>) Json.parse(text);
                                write(d.handle(env, true).toArray(new String[0]));
                            } catch (RuntimeException e) {
                                StubServer.log("device " + d.id + " could not answer " + text + ": " + e);
                            }
                        }
                    }
                } catch (IOException closed) {
                    // the app hung up
                }
                try {
                    s.close();
                } catch (IOException ignored) {
                }
                links.remove(d, this);
                out.shutdown();
            });
        }

        void write(String... pieces) {
            out.execute(() -> {
                try {
                    OutputStream o = s.getOutputStream();
                    for (String p : pieces) {
                        o.write(p.getBytes(StandardCharsets.UTF_8));
                        o.flush();
                        Thread.sleep(200);
                    }
                } catch (IOException | InterruptedException e) {
                    StubServer.log("device link closed: " + e);
                }
            });
        }
    }
}

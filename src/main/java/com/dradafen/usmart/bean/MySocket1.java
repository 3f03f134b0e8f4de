/*
 * Keeps one LAN TCP link open to a single device, identified by MAC, manufacturer and product id,
 * and reads that device's JSON replies. The constructor starts three looping threads: a
 * connect-and-read loop, a sender that drains queue_local every 300 ms, and a heartbeat watchdog.
 * When no IP is known, the connect loop broadcasts a UDP discovery packet, takes the first reply's
 * sender address and tcp_port, connects by TCP and passes each received frame to parseData. The
 * threads share localSuccess, socket_local, out_local, queue_local and receiveHeartBeatTime
 * without locks. Setting stop ends the three main loops, and stopLocalTcpClient also closes the
 * streams so that a blocked read can return.
 */
package com.dradafen.usmart.bean;

import android.content.Context;
import android.util.Log;

import com.dradafen.usmart.util.ConvertUtil;
import com.dradafen.usmart.util.DeviceManager;
import com.dradafen.usmart.util.SocketManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one device; every listener except the bind listener is called with this
 * instance's mac, and every callback runs on a worker thread, not the caller's.
 */
public class MySocket1 {

    /**
     * 本地lan连接状态，true：已连接，可以发送消息和接收消息，false：未连接，不可以发送消息和接收消息
     */
    private boolean localSuccess = false;

    private boolean remoteSuccess = false;


    /**
     * Cleared by startLocalTcpClient and set by stopLocalTcpClient; when true, the connect loop
     * sleeps 2 s and then leaves for good.
     */
    private boolean isStopByUser = false;

    /**
     * true：停止连接局域网当前socket，false：连接当前局域网socket
     */
    private boolean stop = false;


    /**
     * While empty, the connect loop only sleeps 3 s and retries, so no discovery or connection is
     * attempted.
     */
    private String mac = "";

    private String manufacturer = "";

    private String productId = "";

    /**
     * 心跳消息
     */
    private String heartBeatCmd;
    /**
     * Written each time the heartbeat thread queues a heartbeat, then compared against
     * receiveHeartBeatTime.
     */
    private long sendHeartBeatTime;
    /**
     * Refreshed on every connect and on every frame passed to parseData, so any incoming data, not
     * only heartbeat replies, keeps the link alive.
     */
    private long receiveHeartBeatTime;

    /**
     * 发送UDP或局域网连接出现异常时回调
     */
    private SendUDPException_Listener sendUDPException_listener;

    /**
     * Called after each successful TCP connect, including reconnects, so it may fire more than
     * once per instance.
     */
    private OnConnectSuccessListener listener_ConnectSuccess;

    private RecDataCallBackListener_Bind listener_Bind;  // 配对回调

    private boolean receiving = false;

    /**
     * Holds text across reads until a complete message has arrived; parsed text is removed, and it
     * is not reset when a new connection starts.
     */
    private StringBuffer sb = new StringBuffer();

    /**
     * 通过本地lan连接，发送控制数据队列
     */
    private LinkedList<String> queue_local = new LinkedList<String>();

    /**
     * Last command that the sender thread took from queue_local.
     */
    private String command_local;

    /**
     * 通过local连接，socket发送消息
     */
    private Socket socket_local;

    private OutputStream out_local;

    private InputStream in_local;


    /**
     * Null or empty sends the connect loop into UDP discovery; once discovery has set it, later
     * reconnects skip discovery and connect to this address directly.
     */
    public String tcpIp;

    /**
     * A value of 0 is replaced by 5000 before each connect.
     */
    public int tcpPort;

    /**
     * Discovery socket; it is closed and set to null after a TCP connect, and the broadcast thread
     * only sends while it is non-null.
     */
    private DatagramSocket udpclient;

    /**
     * The heartbeat thread only checks the link while this is true; otherwise it sleeps 5 s per
     * pass.
     */
    private boolean isNotReceiving = true;
    /**
     * Set true when parseTCPPort reads a port from a discovery reply.
     */
    private boolean receiveTcp_port = false;

    private Context c;
    /**
     * Decides how sendMqttData writes: above 23 it writes on a new thread after 100 ms, otherwise
     * on the caller's thread.
     */
    private int mSDKVersion;

    /**
     * Copies the device identity, then starts the worker threads from a separate thread so that
     * the constructor returns at once. The heartbeat timestamps are set after the heartbeat thread
     * starts; this does no harm, because the thread compares them only once localSuccess is true,
     * and the connect step resets receiveHeartBeatTime.
     */
    public MySocket1(WlanInfo wlanInfo, Context c) {
        mac = wlanInfo.getMac();
        manufacturer = wlanInfo.getManufacturer();
        productId = wlanInfo.getProductId();

        this.c = c;
        mSDKVersion = DeviceManager.getInstance().getmSDKVersion();
        Log.e("wmy", "创建一个socket111" + mac);

        // 开启数据通信线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each of these calls starts its own thread and returns, so all three loops run
                // concurrently.
                startLocalTcpClient(c);
                startCommandThread();

                startHeartBeat();
                sendHeartBeatTime = System.currentTimeMillis();
                receiveHeartBeatTime = System.currentTimeMillis();
            }
        }).start();
    }

    /**
     * 判断局域网socket状态是否是连接状态。是，返回true，否，返回false；
     *
     * @return
     */
    public boolean isLocalSuccess() {
        return localSuccess;
    }

    /**
     * 判断当前socket是否已停止。是，返回true，否，返回false；
     *
     * @return
     */
    public boolean isStop() {
        return stop;
    }


    /**
     * Setting true makes each loop exit at its next check but closes nothing, so a blocked read
     * keeps waiting until data, an error or a close arrives. The first log line shows the old
     * value and the second the new one.
     */
    public void setStop(boolean stop) {
        Log.i("wmy", "设置stop为" + this.stop);
        this.stop = stop;
        Log.i("wmy", "设置stop为" + this.stop);
    }


    /**
     * 该函数是开启局域网通信tcp线程，用来存放和转发数据
     *
     * @param c
     */
    private void startLocalTcpClient(final Context c) {
        // Each pass of the loop below either waits while the link is up, exits on a user stop,
        // waits for a mac, discovers and connects, or connects directly. Any I/O failure clears
        // localSuccess, and the pass retries after 2 s.
        isStopByUser = false;

        // 开启局域网tcp socket连接
        new Thread() {
            @Override
            public void run() {
                while (!stop) {
                    try {
                        // While the link is marked up, polling every 2 s avoids opening a second
                        // connection.
                        if (localSuccess)
                        {
                            sleep(2000);
                            continue;
                        }
                        if (isStopByUser)
                        {
                            sleep(2000);
                            break;
                        } else if (mac.equals("")) {
                            sleep(3000);
                            continue;
                        } else if (tcpIp == null || tcpIp == "") {

                            /**
                             * 通过UDP发送局域网广播包，寻找局域网设备，并获取设备的IP地址和tcp端口号。
                             */
                            int min = 1000, max = 9999;
                            Random random = new Random();
                            int dd = random.nextInt(max);
                            // Picks the local UDP port in the range 1000 to 9999, since
                            // nextInt(9999) % 9000 is 0 to 8998; for example dd = 9500 gives 500 +
                            // 1000 = 1500. If the bind fails, the IOException is handled by the
                            // outer catch and the pass is retried.
                            int s = dd % (9000) + min;
                            udpclient = new DatagramSocket(s);//绑定一个随机UDP端口

                            byte[] sendBuf = ConvertUtil.convertUDPCmd(mac.toUpperCase(),
                                    manufacturer, productId).getBytes();

                            // The broadcast target comes from the system property
                            // usmart.broadcast.host, defaulting to the limited broadcast address;
                            // the packet goes to UDP port 3000.
                            InetAddress addr = InetAddress.getByName(System.getProperty("usmart.broadcast.host", "255.255.255.255"));//使用广播

                            final DatagramPacket sendPacket = new DatagramPacket(sendBuf, sendBuf.length, addr, 3000);//定义一个数据包，固定传输字节数组长度的数据
                            // Resends the discovery packet once a second, stopping after 20 sends,
                            // on connect, or when SocketManager reports that pairing has ended.
                            // Each send failure notifies the exception listener but does not end
                            // the loop.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    int count = 0;

                                    while (!localSuccess && count < 20 && SocketManager.getInstance().isPairing()) {
                                        try {
                                            if (udpclient != null) {
                                                udpclient.send(sendPacket);//循环发送广播信息，最多20次
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            Log.i("wmy", "211发送UDP异常" + e.toString());
                                            if (sendUDPException_listener != null) {
                                                sendUDPException_listener.onReceiveData(mac);
                                            }
                                        }

                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        count++;
                                    }
                                }
                            }).start();

                            boolean udpFlag = true;

                            while (udpFlag) {
                                byte[] recvBuf = new byte[2048];
                                DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);//定义接收数据的数据包，长度为2048个字节
                                // Blocks with no timeout, so if no device answers, this thread
                                // waits until the UDP socket is closed, which makes receive throw.
                                // The first datagram to arrive is taken as the device's answer.
                                udpclient.receive(recvPacket);//等待接收对方应答数据的到来
                                String recvStr = new String(recvPacket.getData(), 0, recvPacket.getLength());//将接收的byte数据转换为string。

                                /**
                                 * 获取应答设备的IP地址和tcp端口号，然后建立tcp连接。
                                 */
                                tcpIp = recvPacket.getAddress().toString().substring(1);
                                // The sender address prints as "/a.b.c.d", so substring(1) drops
                                // the slash. Tabs are stripped before the JSON parse; a reply
                                // without a readable tcp_port yields 0, and 5000 is then used.
                                tcpPort = parseTCPPort(recvStr.replace("\t", ""));
                                socket_local = new Socket();

                                if (tcpPort == 0) tcpPort = 5000;

                                // Times out after 5000 ms. On failure, tcpIp stays set, so the
                                // next pass connects directly without rediscovery.
                                socket_local.connect(new InetSocketAddress(tcpIp, tcpPort), 5000);
                                socket_local.setTcpNoDelay(true);
                                in_local = socket_local.getInputStream();
                                out_local = socket_local.getOutputStream();
                                Log.i("wmy", mac + " local connect = " + socket_local.isConnected());
                                // Discovery ends here; localSuccess also stops the broadcast
                                // thread's loop.
                                udpclient.close();
                                localSuccess = true;
                                udpclient = null;
                                if (listener_ConnectSuccess != null) {
                                    listener_ConnectSuccess.onReceiveData(mac);
                                }
                                // Restarts the liveness clock so that the heartbeat check does not
                                // time out a fresh link at once.
                                receiveHeartBeatTime = System.currentTimeMillis();
                                udpFlag = false;

                                BufferedReader br = new BufferedReader(new InputStreamReader(in_local, "ASCII"));
                                receiving = true;
                                // isConnected stays true once a socket has connected, even after
                                // close, so this loop ends only when read throws or end of stream
                                // is reached.
                                while (socket_local.isConnected()) {
                                    if (br != null) {
                                        char[] cha = new char[2048];
                                        int len = br.read(cha);
                                        // End of stream is turned into an IOException, so the
                                        // outer catch marks the link down and the loop reconnects.
                                        if (len < 0) {
                                            socket_local.close();
                                            throw new IOException("end of stream");
                                        }
                                        // Only a read shorter than the 2048-char buffer is parsed.
                                        // A full buffer is skipped; end of stream (-1) throws above.
                                        if (len < 2048 && len >= 0 && len <= cha.length) {
                                        } else {
                                            continue;
                                        }

                                        String str = new String(cha, 0, len);
                                        if (str != null) {
                                            // Reads are joined until they end a message with "}
                                            // (not the escaped \"} inside g); one may hold several.
                                            sb.append(str.replace("\t", "").replace("\r", "").replace("\n", ""));
                                            if (sb.toString().endsWith("\"}") && !sb.toString().endsWith("\\\"}")) {
                                                // The split cuts at each boundary where an unescaped
                                                // "} is followed by {. For example,
                                                // {"g":"a"}{"g":"b"} becomes {"g":"a"} and
                                                // {"g":"b"}, and each frame is parsed on its own.
                                                for (String frame : sb.toString().split("(?<=[^\\\\]\"\\})(?=\\{)")) parseData(frame);
                                                sb.delete(0, sb.length());
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // 已知IP地址时直接建立tcp连接
                            socket_local = new Socket();

                            // Reached when tcpIp is already known. It matches the discovery path
                            // after the UDP step, except that there is no UDP socket to close.
                            if (tcpPort == 0) tcpPort = 5000;

                            socket_local.connect(new InetSocketAddress(tcpIp, tcpPort), 5000);
                            socket_local.setTcpNoDelay(true);
                            in_local = socket_local.getInputStream();
                            out_local = socket_local.getOutputStream();
                            Log.i("wmy", mac + " local connect = " + socket_local.isConnected());
                            localSuccess = true;
                            udpclient = null;
                            if (listener_ConnectSuccess != null) {
                                listener_ConnectSuccess.onReceiveData(mac);
                            }
                            receiveHeartBeatTime = System.currentTimeMillis();

                            BufferedReader br = new BufferedReader(new InputStreamReader(in_local, "ASCII"));
                            receiving = true;
                            while (socket_local.isConnected()) {
                                if (br != null) {
                                    char[] cha = new char[2048];
                                    int len = br.read(cha);
                                    if (len < 0) {
                                        socket_local.close();
                                        throw new IOException("end of stream");
                                    }
                                    // Uses the same framing as the discovery branch: a read that
                                    // fills all 2048 chars is dropped, and shorter reads are
                                    // joined and split.
                                    if (len < 2048 && len >= 0 && len <= cha.length) {
                                        String str = new String(cha, 0, len);
                                        if (str != null) {
                                            sb.append(str.replace("\t", "").replace("\r", "").replace("\n", ""));
                                            if (sb.toString().endsWith("\"}") && !sb.toString().endsWith("\\\"}")) {
                                                for (String frame : sb.toString().split("(?<=[^\\\\]\"\\})(?=\\{)")) parseData(frame);
                                                sb.delete(0, sb.length());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        // Raised by address lookup; the link is marked down without notifying the
                        // exception listener.
                        localSuccess = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Covers bind, connect and read failures, a closed socket, and end of
                        // stream; each one notifies the exception listener with the mac.
                        localSuccess = false;
                        Log.i("wmy", "socket11111 " + mac + " 249局域网连接被中断错误");
                        if (sendUDPException_listener != null) {
                            sendUDPException_listener.onReceiveData(mac);
                        }

                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        Log.i("wmy", "socket " + mac + " 259局域网连接被中断错误");
                        localSuccess = false;
                    }

                    try {
                        // A 2 s pause after every failed or finished pass keeps the loop from
                        // spinning.
                        sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.i("wmy", "socket " + mac + " 267局域网连接被中断错误");
                        localSuccess = false;
                    }
                }
            }
        }.start();

    }

    /**
     * Every 9 s while connected, this queues a heartbeat. If nothing was received for over 11000
     * ms, it marks the link lost and closes the socket, so that the reader reconnects. For example,
     * with last data at t=0 and a heartbeat at t=12000, 12000 > 11000, so localSuccess becomes
     * false. While disconnected it polls every 5 s.
     */
    public void startHeartBeat() {
        heartBeatCmd = ConvertUtil.getInstance().convertHeartCmd();
        new Thread() {
            @Override
            public void run() {
                while (!stop) {
                    try {
                        if (isNotReceiving) {
                            if (localSuccess) {
                                if (socket_local.isConnected()) {
                                    // The heartbeat is only queued; the sender thread writes it
                                    // within about 300 ms.
                                    queue_local.add(heartBeatCmd);
                                    sendHeartBeatTime = System.currentTimeMillis();
                                    if (sendHeartBeatTime - receiveHeartBeatTime > 11000) {
                                        Log.i("wmy", mac + "超时！！" + (sendHeartBeatTime - receiveHeartBeatTime));
                                        localSuccess = false;
                                        // Closing the socket makes the connect thread's blocked
                                        // read throw, which ends its read loop and lets it
                                        // reconnect. Any exception here is swallowed by the catch
                                        // below and the loop continues.
                                        socket_local.close();
                                    }
                                }

                                Thread.sleep(9000);
                            } else {
                                Thread.sleep(5000);
                            }
                        } else {
                            Thread.sleep(5000);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }.start();
    }

    /**
     * 开启消息分发线程
     */
    public void startCommandThread() {
        // Sends at most one queued command per 300 ms pass, and only while connected, so commands
        // queued while the link is down stay queued and go out after a reconnect. A failed write
        // drops that command; link state is left to the read and heartbeat threads.
        new Thread() {
            @Override
            public void run() {
                while (!stop) {
                    try {
                        if (queue_local.size() > 0 && localSuccess) {
                            command_local = queue_local.removeFirst();
                            out_local.write(command_local.getBytes());
                            out_local.flush();
                        }

                        sleep(300);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();

    }

    /**
     * Writes straight to the socket, bypassing queue_local and its 300 ms pacing, and does nothing
     * unless the link is up and cmd is non-null. Only the synchronous path clears localSuccess
     * when a write fails.
     */
    public void sendMqttData(final String cmd) {
        if (localSuccess && socket_local.isConnected() && cmd != null
                && out_local != null) {

            if (mSDKVersion > 23) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);

                            out_local.write(cmd.getBytes());
                            out_local.flush();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                try {
                    out_local.write(cmd.getBytes());
                    out_local.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    localSuccess = false;
                }
            }
        }
    }

    /**
     * 清空所有对象
     */
    public void stopLocalTcpClient() {
        // Closing the sockets makes a blocked read or discovery receive in the connect thread
        // throw, which ends its read loop. stop and isStopByUser then end all loops. If a close
        // throws, the flags below are not set.
        try {
            if (udpclient != null) {
                udpclient.close();
            }

            if (in_local != null) {
                in_local.close();
                in_local = null;
            }

            if (out_local != null) {
                out_local.close();
                out_local = null;
            }

            if (socket_local != null) {
                socket_local.close();
                socket_local = null;
            }
            localSuccess = false;

            isStopByUser = true;
            stop = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析数据
     *
     * @param recData
     */
    private void parseData(String recData) {

        // Runs before parsing, so even a frame that fails to parse counts as liveness.
        receiveHeartBeatTime = System.currentTimeMillis();
        try {
            // The outer object's g field is a string that holds nested JSON; if g is missing or is
            // not JSON, a JSONException is logged and the frame is ignored.
            String g = new JSONObject(recData).optString("g");
            JSONObject jo1 = new JSONObject(g);
            // optInt gives 0 when cmd is absent, which falls to the default case.
            int cmd = jo1.optInt("cmd");
            switch (cmd) {
                case 21:
                    // Only cmd 21 is acted on. getInt throws if code is missing, and code 0
                    // forwards the whole raw frame, not just g, to the bind listener.
                    int code = jo1.getInt("code");
                    if (code == 0 && listener_Bind != null) {
                        listener_Bind.onReceiveData(recData);
                    }
                    break;

                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the same nested format; for example, a g of {"tcp_port":6000} yields 6000. If any part
     * is missing, it returns 0, and the caller then connects to 5000.
     */
    public int parseTCPPort(String data) {

        int port = 0;
        try {
            String g = new JSONObject(data).getString("g");

            JSONObject jo2 = new JSONObject(g);
            Log.i("wmy", "parseTCPPort 解析jo2 = " + jo2.toString());
            port = jo2.getInt("tcp_port");
            receiveTcp_port = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return port;

    }

    public void setSendUDPException_Listener(MySocket1.SendUDPException_Listener sendUDPException_listener) {
        this.sendUDPException_listener = sendUDPException_listener;
    }

    public void setOnConnectSuccessListener(OnConnectSuccessListener onConnectSuccessListener) {
        this.listener_ConnectSuccess = onConnectSuccessListener;
    }

    public void setRecDataCallBackListener_Bind(
            RecDataCallBackListener_Bind recDataCallBackListener_Bind) {
        listener_Bind = recDataCallBackListener_Bind;
    }

    /**
     * Called with the mac on each UDP send failure and on each failure of the connection loop.
     */
    public interface SendUDPException_Listener {
        void onReceiveData(String data);
    }

    /**
     * Called with the mac after each successful TCP connect.
     */
    public interface OnConnectSuccessListener {
        void onReceiveData(String data);
    }

    /**
     * Called with the complete received frame when a cmd 21 reply carries code 0.
     */
    public interface RecDataCallBackListener_Bind {
        void onReceiveData(String data); // 配对回调
    }
}

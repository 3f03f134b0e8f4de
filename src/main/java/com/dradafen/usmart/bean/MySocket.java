/*
 * Keeps one smart device reachable, either over a direct LAN TCP link found by UDP broadcast
 * discovery or, while that link is down, through SocketManager's remote route. Construction builds
 * the device's on, off and status commands and starts three looping threads: a connect-and-read
 * loop, a command thread that sends one queued command every 500 ms, and a heartbeat that queues
 * pings and drops the link after 10 s of silence. The shared localSuccess flag decides whether
 * each send goes over TCP or remote. Incoming text is buffered into JSON frames and passed to
 * parseData, which updates Devices and notifies the MySocketListener. stopLocalTcpClient ends all
 * three loops.
 */
package com.dradafen.usmart.bean;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dradafen.usmart.R;
import com.dradafen.usmart.listener.MySocketListener;
import com.dradafen.usmart.util.ConvertUtil;
import com.dradafen.usmart.util.DeviceManager;
import com.dradafen.usmart.util.Encryption;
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
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MySocket {
	/**
	 * Filled in by UDP discovery; once tcpIp is non-empty, later reconnects go straight to this
	 * address and port without broadcasting again.
	 */
	public int tcpPort;
	public String tcpIp;

	private Socket socket_local;
	private InputStream in_local;
	private OutputStream out_local;


	/**
	 * True while the LAN TCP link is up; every send path and the heartbeat read it to choose TCP
	 * over the remote route, and each failure path sets it back to false.
	 */
	private boolean localSuccess = false;
	private MySocketListener mySocketListener;

	private boolean isStopByUser = false;
	/**
	 * Once set, the connect loop, the command thread and the heartbeat thread each exit at their
	 * next loop check, and nothing in this class restarts them.
	 */
	private boolean stop = false;
	private String heartBeatCmd;
	private String mac = "";
	private String manufacturer = "";
	private String productId = "";
	private String deviceId = "";
	private String ssid = "";
	/**
	 * Commands waiting for the command thread, which takes one from the head every 500 ms; the
	 * heartbeat thread also appends here.
	 */
	private LinkedList<String> queue_local = new LinkedList<String>();
	private int status;
	private boolean isNotReceiving = true;
	private String version = "";//当前版本号
	private int code;
	/**
	 * Holds text gathered across several TCP reads until it ends a complete frame set; it is
	 * emptied after each dispatch.
	 */
	private StringBuffer sb = new StringBuffer();

	private Context c;
	private int mSDKVersion;
	/**
	 * Millisecond timestamps compared by the heartbeat; receiveHeartBeatTime is refreshed on each
	 * connect and on every frame handed to parseData.
	 */
	private long sendHeartBeatTime;
	private long receiveHeartBeatTime;
	private Handler mHandler;


	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	/**
	 * Requires deviceId to be a decimal integer when productId is "2", "3" or "4", because
	 * Integer.parseInt throws otherwise; for any other productId openCmd and closeCmd stay null.
	 * The worker threads are started from a separate thread, so the constructor returns before any
	 * connection attempt.
	 */
	public MySocket(WlanInfo wlanInfo, Context c) {
		mac = wlanInfo.getMac();
		manufacturer = wlanInfo.getManufacturer();
		productId = wlanInfo.getProductId();
		status = wlanInfo.getStatus();
		deviceId = wlanInfo.getDeviceId();
		ssid = wlanInfo.getSsid();
		this.c = c;
		mSDKVersion = DeviceManager.getInstance().getmSDKVersion();

		if (productId.equals("2") || productId.equals("3")){
			openCmd = ConvertUtil.getInstance().convertSocketPowerCmd(Integer.parseInt(deviceId), true);
			closeCmd = ConvertUtil.getInstance().convertSocketPowerCmd(Integer.parseInt(deviceId), false);
		}else if(productId.equals("4")){
			openCmd = ConvertUtil.getInstance().convertLedPowerCmd(Integer.parseInt(deviceId), true);
			closeCmd = ConvertUtil.getInstance().convertLedPowerCmd(Integer.parseInt(deviceId), false);
		}
		// Only productId "4" gets the LED status query; every other product, unknown ones
		// included, gets the socket form.
		if(productId.equals("4")){
			statusCmd = ConvertUtil.getInstance().converLedStatusCmd(deviceId);
		}else{
			statusCmd = ConvertUtil.getInstance().converSocketStatusCmd(deviceId);
		}

		Log.e("usmart", "创建socket" + deviceId + " " + mac + " " + productId);
		new Thread(new Runnable() {
			@Override
			public void run() {

				startLocalTcpClient(c);
				startCommandThread();
				startHeartBeat();
				// Both timestamps are set after the loops start, so the heartbeat's first silence
				// check measures from about this moment.
				sendHeartBeatTime = System.currentTimeMillis();
				receiveHeartBeatTime = System.currentTimeMillis();
			}
		}).start();

	}

	/**
	 * Returns the placeholder text when version is null or empty, so callers never receive an
	 * empty string.
	 */
	public String getVersion() {
		if(version != null){
			if(version.length() > 0){
				return version;
			}else{
				return "Unknow version";
			}
		}else{
			return "Unknow version";
		}
	}

	public String getId() {
		return deviceId;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isLocalSuccess() {
		return localSuccess;
	}

	public String getMac() {
		return mac;
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public void setHandler(Handler handler) {

		mHandler = handler;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public int getStatus() {
		return status;
	}


	public void setStatus(int status) {
		this.status = status;
	}



	/*升级固件*/
	private String updateCmd;
	/**
	 * Sent at once rather than queued, so it goes over TCP when the LAN link is up and through
	 * SocketManager otherwise.
	 */
	public void normalUpdate(String version1 , String url) {
		updateCmd = ConvertUtil.getInstance().convertNormalUpdateCmd(deviceId, version1, url);
		sendMqttData(updateCmd);
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * Discovery socket; closing it from closeLocalConnection makes a pending receive throw, which
	 * aborts that discovery attempt.
	 */
	private DatagramSocket udpclient;
	/**
	 * 启动局域网热请求客户端
	 */
	private void startLocalTcpClient(final Context c) {
		// Runs a background loop until stop: it waits while already connected, while SocketManager
		// is pairing, or while the phone's current SSID is missing or differs from the device's,
		// and a blank mac ends the loop for good. Otherwise it discovers the device over UDP or
		// reconnects to the known tcpIp, then reads frames until an exception, after which it
		// pauses 2 s and tries again.
		isStopByUser = false;

		new Thread() {
			public void run() {
				while (!stop) {
					try {
						if(localSuccess){
							sleep(10000);
							continue;
						}
						if(SocketManager.getInstance().pairing){
							sleep(10000);
							continue;
						}
						if(mac.equals("")){
							break;
						}
						if(SocketManager.getInstance().getCurrentSSID() == null){
							sleep(2000);
							continue;
						}
						if(!SocketManager.getInstance().getCurrentSSID().equals(ssid)){
							sleep(2000);
							continue;
						}

						if (tcpIp == null || tcpIp == "") {
							// Picks the local UDP port: nextInt(9999) gives 0 to 9998, the modulo
							// by 9000 folds that into 0 to 8999, and adding 1000 gives 1000 to
							// 9999; for example 9500 becomes 500 and then 1500.
							int max = 9999;
							int min = 1000;
							Random random = new Random();
							int port = (random.nextInt(max)%(max-min+1) + min);
							udpclient = new DatagramSocket(port);
							String cmd = ConvertUtil.convertUDPCmd(mac.toUpperCase(), manufacturer, productId, deviceId);
							final byte[] sendBuf = cmd.getBytes();
							// The broadcast target can be overridden through the
							// usmart.broadcast.host system property; the request goes to UDP port
							// 3000.
							final InetAddress addr = InetAddress.getByName(System.getProperty("usmart.broadcast.host", "255.255.255.255"));
							final int sport = 3000;
							final DatagramPacket sendPacket = new DatagramPacket(sendBuf, sendBuf.length, addr, sport);

							// Sender thread: broadcasts up to 20 times, 500 ms apart, stopping
							// early once connected; if all 20 pass without a connection it closes
							// the UDP socket, which makes the blocked receive below throw and
							// sends the outer loop into its retry.
							new Thread(new Runnable() {
								@Override
								public void run() {
									int count = 0;
									while(!localSuccess && count < 20){
										try {
											count++;
											if(udpclient != null){
												udpclient.send(sendPacket);
												Thread.sleep(500);
											}
										} catch (InterruptedException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
									if(!localSuccess){
										if(count == 20){
											closeLocalConnection();
										}
									}
								}
							}).start();

							boolean udpFlag = true;
							// udpFlag is never cleared, so this loop is left only by an exception
							// from receive, connect or read.
							while (udpFlag) {
								byte[] recvBuf = new byte[2048];
								DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
								udpclient.receive(recvPacket);

								/*解析回复的数据*/
								String recvStr = new String(recvPacket.getData(), 0, recvPacket.getLength());
								tcpIp = recvPacket.getAddress().toString().substring(1);
								tcpPort = parseTCPPort(recvStr.replace("\t", ""));
								socket_local = new Socket();
								// parseTCPPort returns 0 when the reply has no readable tcp_port,
								// so 5000 serves as the fallback port.
								if(tcpPort == 0){
									tcpPort = 5000;
								}
								// Here 5000 is the connect timeout in milliseconds.
								socket_local.connect(new InetSocketAddress(tcpIp, tcpPort), 5000);
								socket_local.setTcpNoDelay(true);
								in_local = socket_local.getInputStream();
								out_local = socket_local.getOutputStream();
								udpclient.close();
								udpclient = null;
								localSuccess = true;

								// The status query and the SOCKET_CONNECTED notice go out only
								// when a listener is already registered.
								if (mySocketListener != null) {
									Log.i("usmart", "285 " + mac + "= " + tcpIp + " " + socket_local.isConnected() + " 查询设备状态");
									sendMqttData(statusCmd);
									mySocketListener.onMySocketNotify("SOCKET_CONNECTED", "", deviceId);
								} else {
									Log.i("usmart", "288mySocketListener为空 不查询");
								}
								// Resets the silence timer so the heartbeat measures from the
								// moment of connection.
								receiveHeartBeatTime = System.currentTimeMillis();
								BufferedReader br = new BufferedReader(new InputStreamReader(in_local, "ASCII"));
								// isConnected stays true after the socket is closed; this loop is
								// left when read throws on a closed socket or the end-of-stream
								// check throws.
								while (socket_local.isConnected()) {
									if (br == null)
										continue;
									char[] cha = new char[2048];
									int len = br.read(cha);
									if (len < 0) throw new IOException("end of stream");
									if(len < 2048){
										if(len >= 0 && len <= cha.length){
											String str = new String(cha, 0, len);
											if (str == null)
												continue;
											str = str.replace("\t", "");
											str = str.replace("\n", "");
											str = str.replace("\r", "");
											// Every tab, newline, carriage return and space is
											// removed, spaces inside JSON string values included,
											// before the text is buffered.
											str = str.replace(" ", "").trim();
											sb.append(str);
											// The buffer counts as complete when it is over 10
											// chars and ends in a quote and brace not preceded by
											// a backslash; the split cuts between such a
											// quote-brace and a following opening brace, so
											// {"a":"1"}{"b":"2"} yields two frames.
											if (sb.toString().endsWith("\"}") && !sb.toString().endsWith("\\\"}") && sb.toString().length() > 10) {
												for (String frame : sb.toString().split("(?<=[^\\\\]\"\\})(?=\\{)")) parseData(frame);
												if (sb.length() > 0) {
													sb.delete(0, sb.length());
												}
											} else if (sb.toString().endsWith("\"}") && sb.toString().length() < 10) {
												if (sb.length() > 0) {
													sb.delete(0, sb.length());
												}
											}
										}
									}
								}
							}
						} else {

							// Known-address path: the same connect, status query and read loop as
							// after discovery, without broadcasting.
							socket_local = new Socket();
							socket_local.connect(new InetSocketAddress(tcpIp, tcpPort), 5000);
							socket_local.setTcpNoDelay(true);
							in_local = socket_local.getInputStream();
							out_local = socket_local.getOutputStream();
							localSuccess = true;
							if (mySocketListener != null) {
								Log.i("usmart", "336 " + mac + "= " + tcpIp + " " + socket_local.isConnected());
								sendMqttData(statusCmd);
								mySocketListener.onMySocketNotify("SOCKET_CONNECTED", "", deviceId);
							} else {
								Log.i("usmart", "340mySocketListener为空 不查询");
							}
							receiveHeartBeatTime = System.currentTimeMillis();
							BufferedReader br = new BufferedReader(new InputStreamReader(in_local, "ASCII"));
							while (socket_local.isConnected()) {
								if (br == null)
									continue;
								char[] cha = new char[2048];
								int len = br.read(cha);
								if (len < 0) throw new IOException("end of stream");
								if(len < 2048){
									if(len >= 0 && len <= cha.length){
										String str = new String(cha, 0, len);
										if (str == null)
											continue;
										str = str.replace("\t", "");
										str = str.replace("\n", "");
										str = str.replace("\r", "");
										str = str.replace(" ", "").trim();

										sb.append(str);
										if (sb.toString().endsWith("\"}") && !sb.toString().endsWith("\\\"}") && sb.toString().length() > 10) {
											for (String frame : sb.toString().split("(?<=[^\\\\]\"\\})(?=\\{)")) parseData(frame);
											if (sb.length() > 0) {
												sb.delete(0, sb.length());
											}
										} else if (sb.toString().endsWith("\"}") && sb.toString().length() < 10) {
											if (sb.length() > 0) {
												sb.delete(0, sb.length());
											}
										}
									}
								}
							}
						}

					} catch (UnknownHostException e) {
						e.printStackTrace();
						Log.i("usmart", "socket " + mac + " 361局域网连接被中断");
						localSuccess = false;
					} catch (IOException e) {
						e.printStackTrace();
						Log.i("usmart", "socket " + mac + " 366局域网连接被中断");
						localSuccess = false;
						closeLocalConnection();
					} catch (InterruptedException e) {
						e.printStackTrace();
						Log.i("usmart", "socket " + mac + " 372局域网连接被中断");
						localSuccess = false;
					}

					// The 2 s pause between attempts keeps a failing device from being retried in
					// a tight loop.
					try {
						sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Log.i("usmart", "socket " + mac + " 379局域网连接被中断");
						localSuccess = false;
					}
				}
			}

		}.start();

	}

	/**
	 * Every 9 s while connected it queues a heartbeat and checks for silence: if more than 10 s
	 * have passed since the last frame or connect, for example queued at 20000 ms with the last
	 * receive at 9000 ms giving 11000, it closes the link and reports SOCKET_DISCONNECTED. When
	 * not connected it polls every 5 s, and any exception is caught so the loop keeps running.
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
								if(socket_local.isConnected()){
									queue_local.add(heartBeatCmd);
									// The timestamp is taken when the heartbeat is queued, not
									// when the command thread writes it.
									sendHeartBeatTime = System.currentTimeMillis();
									if(sendHeartBeatTime - receiveHeartBeatTime > 10000){
										Log.i("usmart", mac + "超时！！" + (sendHeartBeatTime - receiveHeartBeatTime));
										localSuccess = false;
										closeLocalConnection();
										if (mySocketListener != null) {
											mySocketListener.onMySocketNotify("SOCKET_DISCONNECTED", "", deviceId);
										}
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
	 * Sends one queued command per 500 ms, so a backlog of 4 takes about 2 s; each goes over TCP
	 * while localSuccess is true and otherwise through SocketManager. A write failure is only
	 * logged, and that command has already left the queue.
	 */
	public void startCommandThread() {
		new Thread() {

			@Override
			public void run() {
				while (!stop) {
					try {
						if (queue_local.size() > 0) {
							// Stored in the command field rather than a local; only this thread
							// writes that field.
							command = queue_local.removeFirst();
							if (localSuccess) {
								out_local.write(command.getBytes());
								out_local.flush();
							} else {
								SocketManager.getInstance().sendRemoteData(deviceId, command);
							}
						}
						sleep(500);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	private String openCmd;
	/**
	 * openCmd and closeCmd are null for products other than "2", "3" and "4"; over TCP a null
	 * command is skipped, while the remote route is handed it as is.
	 */
	public void open()
	{
		sendMqttData(openCmd);
	}

	private String command;
	private String closeCmd;
	public void close()
	{
		sendMqttData(closeCmd);
	}


	private String statusCmd = "";
	//发送数据到单个设备
	public void sendMqttData(String command) {
		// Sends at once rather than through the queue: over TCP each call spawns a thread that
		// waits 100 ms and then writes, and a write failure clears localSuccess so later sends
		// take the remote route. The two SDK branches run the same steps. While the link is down
		// the command goes to SocketManager.sendRemoteData for this deviceId.
		if (localSuccess) {
			if(socket_local.isConnected()){
				if (command != null && out_local != null) {
					final String cmd = command;
					if (mSDKVersion >= 23) {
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
									localSuccess = false;
								}
							}
						}).start();
					} else {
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
									localSuccess = false;
								}

							}
						}).start();
					}
				}
			}
		} else {
			SocketManager.getInstance().sendRemoteData(deviceId, command);
		}
	}

	/**
	 * Queued variant: the command thread sends it after every command ahead of it, at one per 500
	 * ms.
	 */
	public void sendMqttDataDelay(String command){
		queue_local.add(command);
	}

	/**
	 * Ends the session for good: setting stop makes all three loops exit, unlike
	 * closeLocalConnection, after which the connect loop reconnects.
	 */
	public void stopLocalTcpClient() {
		try {
			stop = true;
			isStopByUser = true;
			if (in_local != null) {
				in_local.close();
			}
			if (out_local != null) {
				out_local.close();
			}
			if (socket_local != null){
				socket_local.close();
			}
			localSuccess = false;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Closes the UDP and TCP resources but leaves stop untouched, so the connect loop retries
	 * after its pause. An exception from one close skips the closes after it and the reset of
	 * localSuccess.
	 */
	public void closeLocalConnection() {
		try {
			if(udpclient != null){
				udpclient.close();
				udpclient = null;
				
			}
			if (in_local != null) {
				in_local.close();
			}
			if (out_local != null) {
				out_local.close();
			}
			if (socket_local != null){
				socket_local.close();
			}
			localSuccess = false;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every frame, even one that fails to parse, counts as a sign of life for the heartbeat. The
	 * frame is JSON with fields f, h and g: for h "1.0.0" g is decrypted with a key built from f,
	 * for "0.0.1" g is itself JSON, and any other h is ignored. A missing cmd reads as 0 and
	 * matches no case. A JSONException, such as a missing field, is reported as DEVICE_VERSION_LOW
	 * with the raw frame.
	 */
	private void parseData(String data) {
		receiveHeartBeatTime = System.currentTimeMillis();
		try {
			JSONObject jo = new JSONObject(data);
			String f = jo.getString("f");
			String h = jo.getString("h");
			if (h.equals("1.0.0")) { //1.0.0版本
				String dec = Encryption.dec("666" + f, jo.getString("g"));
				// A null result from decryption drops the frame without any notice.
				if (dec != null) {
					JSONObject jo1 = new JSONObject(dec);
					int cmd = jo1.optInt("cmd");
					switch (cmd) {
						case 1:
							// cmd 1 is a version reply: code 0 carries the version, and any other
							// code stores the localized unknown-version text.
							this.code = jo1.getInt("code");
							if (this.code == 0) {
								version = jo1.optString("version");
							} else {
								version = c.getString(R.string.unknow_version);
							}

							break;

						case 6:
							if (mySocketListener != null) {
								mySocketListener.onMySocketNotify("DEVICE_UPGRADE_PROGRESS", data, deviceId);
							}
							break;

						case 100:
							if (mySocketListener != null) {
								int code = jo1.optInt("code");
								if (code == 0) {
									if (mySocketListener != null) {
										mySocketListener.onMySocketNotify("SEND_SUCCESS_NOTIFY", data, deviceId);
									}
								} else {
									if (mySocketListener != null) {
										mySocketListener.onMySocketNotify("SEND_FAIL_NOTIFY", data, deviceId);
									}
								}
							}
							break;

						case 101:
							if (mySocketListener != null) {
								Log.i("usmart", "返回 设备状态 " + mac + " " + dec);
								if (productId.equals("2") || productId.equals("3")) {
									// Socket readings arrive as integers divided by 1000 and shown
									// with two decimals, so V 220500 becomes "220.50"; runTime is
									// divided by 3600, so 5400 gives "1.50".
									DecimalFormat parser = new DecimalFormat("####0.00");
									Devices.getInstance().setS(deviceId, jo1.getInt("S"));
									Devices.getInstance().setV(deviceId, parser.format(Math.round(jo1.getInt("V")) / 1000.0));
									Devices.getInstance().setI(deviceId, parser.format(Math.round(jo1.getInt("I")) / 1000.0));
									Devices.getInstance().setP(deviceId, parser.format(Math.round(jo1.getInt("P")) / 1000.0));
									Devices.getInstance().setKWh(deviceId, parser.format(Math.round(jo1.getInt("KWh")) / 1000.0));
									Devices.getInstance().setRunTime(deviceId, parser.format(Math.round(jo1.getInt("runTime")) / 3600.0));
									Devices.getInstance().setTaskCount(deviceId, jo1.getInt("taskCount") + "");

								} else {
									Devices.getInstance().setS(deviceId, jo1.getInt("S"));
									Devices.getInstance().setHue(deviceId, jo1.getDouble("Hue") + "");
									Devices.getInstance().setSat(deviceId, jo1.getDouble("Sat") + "");
									Devices.getInstance().setBri(deviceId, jo1.getDouble("Bri") + "");
									Devices.getInstance().setM(deviceId, jo1.getInt("M"));
									// Speed is stored inverted against 13, so a reported speed of
									// 3 is stored as 10.
									Devices.getInstance().setSpeed(deviceId, 13 - jo1.getInt("speed"));
								}

								mySocketListener.onMySocketNotify("DEVICE_STATUS", data, deviceId);
							}
							break;

						/*设备定时数据相关*/
						case 102:
							// cmd 102 and 103 are routed by the pid cached in Devices: 2 or 3
							// gives a task notice, 4 a speed notice, and any other pid nothing.
							if (Devices.getInstance().getById(deviceId).pid == 2 || Devices.getInstance().getById(deviceId).pid == 3) {
								if (mySocketListener != null){
									mySocketListener.onMySocketNotify("DEVICE_TASK_NOTIFY", data, deviceId);
								}
							} else if (Devices.getInstance().getById(deviceId).pid == 4) {
								if (mySocketListener != null)
									mySocketListener.onMySocketNotify("DEVICE_SPEED_NOTIFY", data, deviceId);
							}
							break;

						case 103:
							if (Devices.getInstance().getById(deviceId).pid == 2 || Devices.getInstance().getById(deviceId).pid == 3) {
								if (mySocketListener != null)
									mySocketListener.onMySocketNotify("DEVICE_TASK_NOTIFY", data, deviceId);
							} else if (Devices.getInstance().getById(deviceId).pid == 4) {
								if (mySocketListener != null)
									mySocketListener.onMySocketNotify("DEVICE_SPEED_NOTIFY", data, deviceId);
							}
							break;

						case 104:
							if (mySocketListener != null) {
								mySocketListener.onMySocketNotify("DEVICE_TASK_UPDATE_NOTIFY", data, deviceId);
							}
							break;

						case 105:
							if (mySocketListener != null) {
								mySocketListener.onMySocketNotify("DEVICE_TASK_PAGE_NOTIFY", data, deviceId);
							}
							break;

						case 106:
							if (mySocketListener != null) {
								mySocketListener.onMySocketNotify("DEVICE_TASK_DETAIL_NOTIFY", data, deviceId);
							}
							break;

					}
				}
			} else if (h.equals("0.0.1")) { //0.0.1版本
				// In this protocol version g is plain JSON text and is parsed without decryption.
				String g = jo.getString("g");
				if (g != null) {
					JSONObject jo1 = new JSONObject(g);
					int cmd = jo1.optInt("cmd");
					switch (cmd) {
						case 1:
							this.code = jo1.getInt("code");
							if (this.code == 0) {
								version = jo1.optString("version");
							} else {
								version = c.getString(R.string.unknow_version);
							}
							break;

						case 6:
							if (mySocketListener != null) {
								mySocketListener.onMySocketNotify("DEVICE_UPGRADE_PROGRESS", data, deviceId);
							}
							break;

						case 100:
							if (mySocketListener != null) {
								int code = jo1.optInt("code");
								if (code == 0) {
									if (mySocketListener != null) {
										mySocketListener.onMySocketNotify("SEND_SUCCESS_NOTIFY", data, deviceId);
									}
								} else {
									if (mySocketListener != null) {
										mySocketListener.onMySocketNotify("SEND_FAIL_NOTIFY", data, deviceId);
									}
								}
							}
							break;

						case 101:
							if (mySocketListener != null) {
								Log.i("usmart", "返回 101 " + data);
								Log.i("usmart", "返回 设备状态 " + mac + " " + g);
								if (productId.equals("2") || productId.equals("3")) {
									DecimalFormat parser = new DecimalFormat("####0.00");
									Devices.getInstance().setS(deviceId, jo1.getInt("S"));
									Devices.getInstance().setV(deviceId, parser.format(Math.round(jo1.getInt("V")) / 1000.0));
									Devices.getInstance().setI(deviceId, parser.format(Math.round(jo1.getInt("I")) / 1000.0));
									Devices.getInstance().setP(deviceId, parser.format(Math.round(jo1.getInt("P")) / 1000.0));
									Devices.getInstance().setKWh(deviceId, parser.format(Math.round(jo1.getInt("KWh")) / 1000.0));
									Devices.getInstance().setRunTime(deviceId, parser.format(Math.round(jo1.getInt("runTime")) / 3600.0));
									Devices.getInstance().setTaskCount(deviceId, jo1.getInt("taskCount") + "");

								} else {
									Devices.getInstance().setS(deviceId, jo1.getInt("S"));
									Devices.getInstance().setHue(deviceId, jo1.getDouble("Hue") + "");
									Devices.getInstance().setSat(deviceId, jo1.getDouble("Sat") + "");
									Devices.getInstance().setBri(deviceId, jo1.getDouble("Bri") + "");
									Devices.getInstance().setM(deviceId, jo1.getInt("M"));
									Devices.getInstance().setSpeed(deviceId, 13 - jo1.getInt("speed"));
								}

								mySocketListener.onMySocketNotify("DEVICE_STATUS", data, deviceId);
							}
							break;

						/*设备定时数据相关*/
						case 102:
							if (Devices.getInstance().getById(deviceId).pid == 2 || Devices.getInstance().getById(deviceId).pid == 3) {
								if (mySocketListener != null){
									mySocketListener.onMySocketNotify("DEVICE_TASK_NOTIFY", data, deviceId);
								}
							} else if (Devices.getInstance().getById(deviceId).pid == 4) {
								if (mySocketListener != null)
									mySocketListener.onMySocketNotify("DEVICE_SPEED_NOTIFY", data, deviceId);
							}
							break;

						case 103:
							if (Devices.getInstance().getById(deviceId).pid == 2 || Devices.getInstance().getById(deviceId).pid == 3) {
								if (mySocketListener != null)
									mySocketListener.onMySocketNotify("DEVICE_TASK_NOTIFY", data, deviceId);
							} else if (Devices.getInstance().getById(deviceId).pid == 4) {
								if (mySocketListener != null)
									mySocketListener.onMySocketNotify("DEVICE_SPEED_NOTIFY", data, deviceId);
							}
							break;

						case 104:
							if (mySocketListener != null) {
								mySocketListener.onMySocketNotify("DEVICE_TASK_UPDATE_NOTIFY", data, deviceId);
							}
							break;

						case 105:
							if (mySocketListener != null) {
								mySocketListener.onMySocketNotify("DEVICE_TASK_PAGE_NOTIFY", data, deviceId);
							}
							break;

						case 106:
							if (mySocketListener != null) {
								mySocketListener.onMySocketNotify("DEVICE_TASK_DETAIL_NOTIFY", data, deviceId);
							}
							break;

					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (mySocketListener != null) {
				mySocketListener.onMySocketNotify("DEVICE_VERSION_LOW", data, deviceId);
			}
		}
	}

	/**
	 * Reads tcp_port from the JSON text held in the reply's g field, so a g of {"tcp_port":6000}
	 * gives 6000; any parse failure returns 0.
	 */
	public int parseTCPPort(String jsonString) {
		int port = 0;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			String g = jsonObject.getString("g");
			JSONObject jo1 = new JSONObject(g);
			port = jo1.getInt("tcp_port");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return port;
	}

	/**
	 * The listener is read at connect time and on every frame; it must be set before the link
	 * comes up to receive the first status and SOCKET_CONNECTED notice.
	 */
	public void setMySocketEventListener(MySocketListener listener) {
		this.mySocketListener = listener;
	}

}

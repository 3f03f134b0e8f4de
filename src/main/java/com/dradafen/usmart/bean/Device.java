package com.dradafen.usmart.bean;

/**
 * A plug (pid 2/3) or LED strip (pid 4) of the user, with the state it last reported.
 */
public class Device {
	public String deviceID;
	public String deviceName;
	public String deviceWifiSSID;
	public String deviceAddress;
	public String mainDeviceId;
	public int deviceType;
	public int status;
	public int role;
	public int pid;
	public String userId;
	public int classification;
	public String versionInfo;
	public String version = "";
	public String deviceBrand;
	public int s;
	public String V = "0.00";
	public String I = "0.00";
	public String P = "0.00";
	public String KWh = "0.00";
	public String runTime = "0.00";
	public String taskCount = "0";
	public String Hue = "0";
	public String Sat = "0";
	public String Bri = "0";
	public int M;
	public int Speed;
	public String cmd;
	public boolean isSending;
	public boolean selected;

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public void setMainDeviceId(String mainDeviceId) {
		this.mainDeviceId = mainDeviceId;
	}

	/**
	 * Clears the sending spinner when no reply has done so within 10 s.
	 */
	public void checkTimeout() {
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					return;
				}
				if (isSending) {
					isSending = false;
					EventManager.getInsance().sendMessage(MsgCode.UPDATE_LIST);
				}
			}
		}.start();
	}
}

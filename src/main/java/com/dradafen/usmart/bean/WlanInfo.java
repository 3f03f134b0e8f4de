package com.dradafen.usmart.bean;

/**
 * What a device's LAN link needs to find it: maker, product, MAC, device id, online state and the Wi-Fi it is on.
 */
public class WlanInfo {
	private String manufacturer;
	private String productId;
	private String mac;
	private String deviceId;
	private int status;
	private String ssid;

	public WlanInfo(String manufacturer, String productId, String mac, String deviceId, int status, String ssid) {
		this.manufacturer = manufacturer;
		this.productId = productId;
		this.mac = mac;
		this.deviceId = deviceId;
		this.status = status;
		this.ssid = ssid;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getProductId() {
		return productId;
	}

	public String getMac() {
		return mac;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public int getStatus() {
		return status;
	}

	public String getSsid() {
		return ssid;
	}
}

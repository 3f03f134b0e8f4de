package com.dradafen.usmart.bean;

/**
 * One Wi-Fi router as scanned and reported by a device in pairing mode (cmd 16).
 */
public class Router {
    private int encryption;
    private String ssid;
    private int rssi;
    private String mac;
    private int channel;

    public Router(int encryption, String ssid, int rssi, String mac, int channel) {
        this.encryption = encryption;
        this.ssid = ssid;
        this.rssi = rssi;
        this.mac = mac;
        this.channel = channel;
    }

    public String getSsid() {
        return ssid;
    }
}

package com.dradafen.usmart.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi: the network it is connected to and the networks around it.
 */
public class WifiAdmin {
    private WifiManager mWifiManager;

    public WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** SSID of the connected network without Android's quotes; "" when not connected. */
    public String getWifiConnectedSsid() {
        WifiInfo info = mWifiManager == null ? null : mWifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public void startScan() {
        if (mWifiManager != null) {
            mWifiManager.startScan();
        }
    }

    /** True when the scanned network with that SSID is on the 5 GHz band. */
    public boolean is5G(String ssid) {
        List<ScanResult> results = null;
        try {
            results = mWifiManager == null ? null : mWifiManager.getScanResults();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (results != null) {
            for (ScanResult r : results) {
                if (ssid.equals(r.SSID)) {
                    return r.frequency > 4900;
                }
            }
        }
        return false;
    }
}

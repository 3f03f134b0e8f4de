/*
 * Each connect call starts its own thread, so two calls can run at once. The thread turns Wi-Fi
 * on, waits while it is still enabling, then removes every saved network with the same SSID. It
 * adds a new WPA-PSK entry and switches to it.
 */
package com.dradafen.usmart.util;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

/**
 * Joins the phone to a WPA/WPA2-PSK network (the home router after pairing). Works on a
 * background thread, so it may be called from the UI thread and called again at any time.
 */
public class WifiAutoConnectManager {

    public enum WifiCipherType {
        WIFICIPHER_WPA
    }

    private WifiManager wifiManager;

    public WifiAutoConnectManager(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    public void connect(final String ssid, final String password, final WifiCipherType type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(true);
                    }
                    // Waits at most 50 × 100 ms = 5 s and stops early once the state leaves
                    // ENABLING; it goes on even if Wi-Fi is still enabling.
                    for (int i = 0; i < 50 && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING; i++) {
                        Thread.sleep(100);
                    }
                    List<WifiConfiguration> existing = wifiManager.getConfiguredNetworks();
                    if (existing != null) {
                        for (WifiConfiguration c : existing) {
                            // Saved SSIDs are kept in quotes, so the plain ssid is quoted before
                            // comparing.
                            if (("\"" + ssid + "\"").equals(c.SSID)) {
                                wifiManager.removeNetwork(c.networkId);
                            }
                        }
                    }
                    WifiConfiguration config = new WifiConfiguration();
                    config.SSID = "\"" + ssid + "\"";
                    // The quoted key is taken as a text passphrase, not as a hex key.
                    config.preSharedKey = "\"" + password + "\"";
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    int netId = wifiManager.addNetwork(config);
                    // addNetwork returns -1 when the entry is refused; then nothing is enabled and
                    // the caller is not told.
                    if (netId != -1) {
                        // true asks to connect to this network and disables the other saved ones.
                        wifiManager.enableNetwork(netId, true);
                        wifiManager.reconnect();
                    }
                } catch (InterruptedException | SecurityException e) {
                    // Failures are only logged; the caller gets no result either way.
                    Log.i("wmy", "connect " + ssid + " failed: " + e);
                }
            }
        }).start();
    }
}

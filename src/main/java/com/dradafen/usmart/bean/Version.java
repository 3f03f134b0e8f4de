/*
 * Holds an announced app release's display version, numeric version code, download URL and size
 * text, all fixed at construction.
 */
package com.dradafen.usmart.bean;

/**
 * A newer app release announced over MQTT.
 */
public class Version {
    private String version;
    private int versionCode;
    private String downloadUrl;
    private String size;

    public Version(String version, int versionCode, String downloadUrl, String size) {
        this.version = version;
        this.versionCode = versionCode;
        this.downloadUrl = downloadUrl;
        this.size = size;
    }
}

/*
 * Immutable record of a firmware update: the release's display name and code, the code it is
 * compared against, and the download URL. toString gives a one-line summary; for example,
 * newVersion "1.2" with codes 12 and 10 gives "Firmware 1.2 available (12 > 10)".
 */
package com.dradafen.usmart.bean;

/**
 * A firmware release newer than the one a device runs.
 */
public class DeviceVersion {
    private String newVersion;
    private int newVersionCode;
    private int socketVersionCode;
    private String downloadUrl;

    public DeviceVersion(String newVersion, int newVersionCode, int socketVersionCode, String downloadUrl) {
        this.newVersion = newVersion;
        this.newVersionCode = newVersionCode;
        this.socketVersionCode = socketVersionCode;
        this.downloadUrl = downloadUrl;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public int getNewVersionCode() {
        return newVersionCode;
    }

    public int getSocketVersionCode() {
        return socketVersionCode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    @Override
    public String toString() {
        return "Firmware " + newVersion + " available (" + newVersionCode + " > " + socketVersionCode + ")";
    }
}

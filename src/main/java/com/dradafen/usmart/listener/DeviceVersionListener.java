/*
 * Delivers a DeviceVersion whenever a device version is reported.
 */
package com.dradafen.usmart.listener;

import com.dradafen.usmart.bean.DeviceVersion;

public interface DeviceVersionListener {
    public void newVersion(DeviceVersion deviceVersion);
}

/*
 * Argument-free callback signalling an update to device data.
 */
package com.dradafen.usmart.listener;

public interface UpdateDeviceDataListener {
    public void onUpdate();
}

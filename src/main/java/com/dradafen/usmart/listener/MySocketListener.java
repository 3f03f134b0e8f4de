package com.dradafen.usmart.listener;

/**
 * Notified with the event type (a MySocketEventType name), the frame it came with ("" if none) and the device id.
 */
public interface MySocketListener {

    void onMySocketNotify(String type, String data, String deviceId);
}

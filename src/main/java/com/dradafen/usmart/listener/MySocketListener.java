package com.dradafen.usmart.listener;

/**
 * Notified with a service ID, property name and new value.
 */
public interface MySocketListener {

    void onMySocketNotify(String serviceID, String property, String value);
}

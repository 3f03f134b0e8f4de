/*
 * Receives LED light status updates as a single message string.
 */
package com.dradafen.usmart.listener;

public interface LedLightStatusListener {
    public void updateStatus(String message);
}

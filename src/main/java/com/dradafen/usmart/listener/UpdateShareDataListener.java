/*
 * Argument-free callback signalling an update to shared data.
 */
package com.dradafen.usmart.listener;

public interface UpdateShareDataListener {
    public void onUpdate();
}

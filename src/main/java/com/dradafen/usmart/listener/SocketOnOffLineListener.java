/*
 * Notifies when the socket identified by a uuid goes online or offline.
 */
package com.dradafen.usmart.listener;

public interface SocketOnOffLineListener {
    void online(String uuid);

    void offline(String uuid);
}

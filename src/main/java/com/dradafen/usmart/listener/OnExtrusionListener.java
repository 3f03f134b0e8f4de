/*
 * Single argument-free callback fired when an extrusion event occurs.
 */
package com.dradafen.usmart.listener;

/**
 * Extrusion
 */

public interface OnExtrusionListener {
    void OnExtrusion();
}

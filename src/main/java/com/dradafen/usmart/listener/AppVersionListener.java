/*
 * Receives a newer app version's number, name, feature notes and api5 value.
 */
package com.dradafen.usmart.listener;

public interface AppVersionListener {
    public void newVersion(String api5, int v, String version, String newFeatures);
}

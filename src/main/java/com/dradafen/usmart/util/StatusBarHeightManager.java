package com.dradafen.usmart.util;

/**
 * Keeps the status bar height that the splash screen measured.
 */
public class StatusBarHeightManager {
    private static StatusBarHeightManager mThis;
    private int h;

    public static StatusBarHeightManager getInstance() {
        if (mThis == null) {
            mThis = new StatusBarHeightManager();
        }
        return mThis;
    }

    public void setH(int h) {
        this.h = h;
    }
}

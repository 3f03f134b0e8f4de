package com.dradafen.usmart.util;

import android.app.Activity;

public class BarUtils {

    /** Height of the system status bar in px. */
    public static int getStatusBarHeight(Activity activity) {
        return Util.getStatusBarHeight(activity);
    }
}

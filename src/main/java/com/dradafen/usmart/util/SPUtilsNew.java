package com.dradafen.usmart.util;

import android.content.Context;

/**
 * Values kept across sign-outs (the last e-mail), in a file of their own that SPUtils.clear leaves alone.
 */
public class SPUtilsNew {
    private static final String FILE_NAME = "usmart_keep";

    public static void put(Context context, String key, Object object) {
        SPUtils.put(context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE), key, object);
    }

    public static Object get(Context context, String key, Object defaultObject) {
        return SPUtils.get(context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE), key, defaultObject);
    }
}

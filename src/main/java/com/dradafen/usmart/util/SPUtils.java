/*
 * Reads and writes typed values in one private SharedPreferences file. The put overload picks the
 * editor method from the value's runtime type, and get picks the getter from the default's type.
 * SPUtilsNew calls the package-private overloads with its own file.
 */
package com.dradafen.usmart.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session's saved values (token, user, current home); cleared on sign-out.
 */
public class SPUtils {
    private static final String FILE_NAME = "usmart_data";

    public static void put(Context context, String key, Object object) {
        put(context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE), key, object);
    }

    public static Object get(Context context, String key, Object defaultObject) {
        return get(context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE), key, defaultObject);
    }

    public static void clear(Context context) {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Integer, Boolean, Float and Long keep their type; anything else is stored as its toString
     * text, so a Double 1.5 is saved as the string "1.5".
     */
    static void put(SharedPreferences sp, String key, Object object) {
        SharedPreferences.Editor editor = sp.edit();
        if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            // Putting a null string removes the key in SharedPreferences.
            editor.putString(key, object == null ? null : object.toString());
        }
        // apply writes to disk in the background; the new value can be read back right away from
        // the same SharedPreferences.
        editor.apply();
    }

    /**
     * The default must match the stored type: reading an int key with a String default makes
     * SharedPreferences throw ClassCastException.
     */
    static Object get(SharedPreferences sp, String key, Object defaultObject) {
        if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // A null or String default reads a string; any other default type fails this cast.
        return sp.getString(key, (String) defaultObject);
    }
}

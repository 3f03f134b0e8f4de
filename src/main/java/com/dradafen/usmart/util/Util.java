/*
 * Static helpers for screen sizes, login and foreground checks, version parsing, color and bit
 * formats, and local time.
 */
package com.dradafen.usmart.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Util {

    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the system has no such dimension, so the height is then 0
        // px.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static boolean isLogin(Context context) {
        // A missing token gives the "" default, which counts as signed out.
        return context != null && !"".equals(SPUtils.get(context, "token", ""));
    }

    public static boolean isRunningForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // The first process whose name matches decides; only IMPORTANCE_FOREGROUND counts, so
            // a visible but not foreground process gives false.
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * The digits of a version text as a number: "V001.002" gives 1002, a text without digits 0.
     */
    public static int getVersionCode(String version) {
        String digits = version == null ? "" : version.replaceAll("[^0-9]", "");
        if (digits.length() == 0) {
            return 0;
        }
        try {
            // More digits than an int holds, such as eleven nines, throw here and give 0.
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** {hue 0..360, saturation 0..1, brightness 0..1} */
    public static float[] rgb2hsb(int r, int g, int b) {
        float[] hsv = new float[3];
        // RGBToHSV expects each component in 0..255.
        Color.RGBToHSV(r, g, b, hsv);
        return hsv;
    }

    /** {r, g, b} 0..255 */
    public static int[] hsb2rgb(float hue, float saturation, float brightness) {
        int color = Color.HSVToColor(new float[]{hue, saturation, brightness});
        return new int[]{Color.red(color), Color.green(color), Color.blue(color)};
    }

    /** Two hex digits. */
    public static String IntToHex(int n) {
        // Only the low byte is kept: 255 gives "FF", 256 gives "00", -1 gives "FF".
        return String.format(Locale.US, "%02X", n & 0xFF);
    }

    /** Eight 0/1 characters, the highest bit first. */
    public static String byteToBit(byte b) {
        StringBuilder bits = new StringBuilder();
        for (int i = 7; i >= 0; i--) {
            // b is sign-extended to int, but shifts of 7 down to 0 read only its low eight bits,
            // so (byte) 0xA5 gives "10100101".
            bits.append((b >> i) & 1);
        }
        return bits.toString();
    }

    public static int getCurrentHour() {
        // Uses the device's time zone; the hour is 0..23.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static int getCurrentMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    /**
     * True when the text holds characters that are neither printable ASCII nor letters of a script (a wrongly decoded name).
     */
    public static boolean isMessyCode(String text) {
        for (char c : text.toCharArray()) {
            // Tab or another control character, U+FFFD, or a non-ASCII symbol such as U+00A0 gives
            // true; "Café" gives false because é is a letter. A null text throws.
            if (c == '\uFFFD' || (Character.isISOControl(c)) || (c > 0x7F && !Character.isLetterOrDigit(c))) {
                return true;
            }
        }
        return false;
    }

    public static String transQuestionTime(long time) {
        // A new formatter is made on each call, in the device's time zone: 0 gives "1970-01-01
        // 00:00" on a UTC device.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }
}

package com.dradafen.usmart.util;

import android.content.Context;
import android.content.Intent;

/**
 * Puts the unread count on the launcher icon through the badge broadcast that launchers with
 * badges listen for (count 0 clears it). Launchers without badges ignore it.
 */
public class BadgeUtil {

    public static void setBadgeCount(Context context, int count, int iconResId) {
        try {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch == null || launch.getComponent() == null) {
                return;
            }
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", Math.max(count, 0));
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Posts each toast to the main looper so callers on any thread may use it, and cancels the one
 * still shown so toasts never queue up.
 */
package com.dradafen.usmart.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a short toast from any thread; one toast at a time.
 */
public class ToastShow {
    /**
     * Only read and written inside the posted runnable, so only on the main thread.
     */
    private static Toast toast;

    public static void Show(final Context context, final String text) {
        if (context == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
}

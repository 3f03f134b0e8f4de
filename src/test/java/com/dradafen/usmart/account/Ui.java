package com.dradafen.usmart.account;

import android.app.Activity;
import android.widget.EditText;

import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.stub.Store;
import com.dradafen.usmart.stub.StubServer;
import com.dradafen.usmart.util.SPUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the account tests do on a screen: type into fields, tap, wait for a toast. */
final class Ui {
    private Ui() {
    }

    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    static String text(Activity screen, int field) {
        return ((EditText) screen.findViewById(field)).getText().toString();
    }

    static void tap(Activity screen, int view) {
        screen.findViewById(view).performClick();
    }

    /** Steps the app until the latest toast reads text; returns the latest toast either way. */
    static String toast(TestHost host, String text) {
        host.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
        return ShadowToast.getTextOfLatestToast();
    }

    /** A captive portal's page in place of a reply (as a JSON string); false unless a toast then reads prefix and why the reply was unread. */
    static final String PORTAL = "<html>Sign in to the Wi-Fi</html>";

    static boolean unreadable(TestHost host, String prefix) {
        boolean shown = host.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches("\\Q" + prefix + "\\E.*Exception.*"), 10000);
        ShadowToast.reset();
        return shown;
    }

    static String saved(String key) {
        return (String) SPUtils.get(RuntimeEnvironment.getApplication(), key, "");
    }

    /** The stand-in server's record of the signed-in user. */
    static Store.User signedInUser() {
        Store store = StubServer.start().store;
        synchronized (store) {
            return store.users.get(saved("userId"));
        }
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}

/*
 * Shows the login-timeout toast, stops the socket and MQTT connections held by SocketManager,
 * blanks its token, and empties the in-memory device, home, room, scene and scene-task lists.
 */
package com.dradafen.usmart.util;

import android.app.Activity;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.Homes;
import com.dradafen.usmart.bean.Rooms;
import com.dradafen.usmart.bean.Scene_Tasks;
import com.dradafen.usmart.bean.Scenes;

/**
 * Ends a session whose token the server no longer accepts; the caller then shows the login screen.
 */
public class TokenInvalidUtil {
    public static void doFinish(Activity activity) {
        ToastShow.Show(activity, activity.getString(R.string.login_timeout));
        SocketManager.getInstance().clearSocket();
        SocketManager.getInstance().setSignouted(true);
        SocketManager.getInstance().stopMqtt();
        SocketManager.setToken("");
        Devices.getInstance().clear();
        Homes.getInstance().clear();
        Rooms.getInstance().clear();
        Scenes.getInstance().clear();
        Scene_Tasks.getInstance().clear();
    }
}

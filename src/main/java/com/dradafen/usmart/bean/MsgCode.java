/*
 * Defines the integer codes placed in an Android Message's what field, which tell a handler which
 * result or event arrived, and offers three helpers that fill a pooled Message with a code and an
 * optional payload. Codes are grouped by feature: most come as a success and failed pair, a few
 * stand alone, and the larger values mark timers, timeouts, upgrades, network state and similar
 * events. A sender builds the Message with getMessage and hands it to a Handler, and the receiver
 * switches on what against these constants.
 */
package com.dradafen.usmart.bean;

import android.os.Message;

/**
 * Keeps no state, only constants and static helpers, so the helpers can be called from any thread.
 */
public class MsgCode {
    /**
     * These codes, from 5555 up to 10000, sit apart from most of the request result codes below.
     */
    public static final int CHECK_STATUS = 8888;
    public static final int UPDATE_LIST = 8887;
    public static final int CHECK_TIMER = 8889;
    public static final int CHECK_TIMER_FINISH = 8890;
    public static final int CHECK_TIMEOUT = 9999;
    public static final int REQUEST_NONE_NET_WORK = 9998;
    public static final int ON_EXTRUSION = 10000;
    public static final int UPGRADE_DEVICE_PROGRESS = 5555;
    public static final int UPDATE_DEVICE_VERSION = 6666;
    public static final int UPDATE_APP_VERSION = 7777;
    public static final int UPDATE_APP_VERSION_PROGRESS = 7778;
    public static final int UPDATE_APP_VERSION_FINISH = 7779;

    /**
     * The success and failure codes for one request sit next to each other, but which of the pair
     * is even is not fixed: here success is 0 and failure 1, while for rooms success is 21 and
     * failure 20. Always compare against the named constant, not against parity or order.
     */
    public static final int GET_DEVICE_SUCCESS = 0;
    public static final int GET_DEVICE_FAILED = 1;
    public static final int UPDATE_SCENE_SUCCESS = 10;
    public static final int UPDATE_SCENE_FAILED = 11;
    public static final int UPDATE_ROOM_SUCCESS = 21;
    public static final int UPDATE_ROOM_FAILED = 20;
    public static final int ADD_GROUP_SUCCESS = 51;
    public static final int ADD_GROUP_FAILED = 50;
    public static final int ADD_GROUP_DEVICES_SUCCESS = 61;
    public static final int ADD_GROUP_DEVICES_FAILED = 60;
    public static final int ADD_SCENE_SUCCESS = 41;
    public static final int ADD_SCENE_FAILED = 40;
    public static final int GET_GROUP_SUCCESS = 70;
    public static final int GET_GROUP_FAILED = 71;
    public static final int GET_SCENE_SUCCESS = 80;
    public static final int GET_SCENE_FAILED = 81;
    public static final int GET_SCENE_TASK_SUCCESS = 90;
    public static final int GET_SCENE_TASK_FAILED = 91;
    public static final int ADD_TASK_SUCCESS = 100;
    public static final int ADD_TASK_FAILED = 101;
    public static final int DELETE_TASK_SUCCESS = 110;
    public static final int DELETE_TASK_FAILED = 111;
    public static final int DELETE_SCENE_SUCCESS = 120;
    public static final int DELETE_SCENE_FAILED = 121;
    public static final int DELETE_ROOM_SUCCESS = 130;
    public static final int DELETE_ROOM_FAILED = 131;
    public static final int ADD_DEVICE_SUCCESS = 31;
    public static final int ADD_DEVICE_FAILED = 30;
    public static final int UPDATE_DEVICE_NAME_SUCCESS = 190;
    public static final int UPDATE_DEVICE_NAME_FAILED = 191;
    public static final int DELETE_DEVICE_SUCCESS = 180;
    public static final int DELETE_DEVICE_FAILED = 181;
    public static final int ADD_HOUSE_SUCCESS = 160;
    public static final int ADD_HOUSE_FAILED = 161;
    public static final int ADD_SHARE_SUCCESS = 171;
    public static final int ADD_SHARE_FAILED = 170;
    public static final int UPDATE_USER_INFO_SUCCESS = 141;
    public static final int UPDATE_USER_INFO_FAILED = 140;
    public static final int UPDATE_USER_HEAD_SUCCESS = 151;
    public static final int UPDATE_USER_HEAD_FAILED = 150;
    public static final int GET_SHARE_SUCCESS = 320;
    public static final int GET_SHARE_FAILED = 321;
    public static final int DELETE_SHARE_SUCCESS = 330;
    public static final int DELETE_SHARE_FAILED = 331;
    public static final int DELETE_HOME_SUCCESS = 310;
    public static final int DELETE_HOME_FAILED = 311;
    public static final int TAB_HOME_SUCCESS = 300;
    public static final int TAB_HOME_FAILED = 301;
    public static final int EDIT_HOME_SUCCESS = 251;
    public static final int EDIT_HOME_FAILED = 250;

    /**
     * Account and version codes; NEED_TO_UPGRADE and NEED_NOT_TO_UPGRADE are the two outcomes of a
     * check rather than a success and a failure.
     */
    public static final int GET_CODE_SUCCESS = 220;
    public static final int GET_CODE_FAILED = 221;
    public static final int SIGNUP_SUCCESS = 241;
    public static final int SIGNUP_FAILED = 240;
    public static final int RESET_PWD_SUCCESS = 230;
    public static final int RESET_PWD_FAILED = 231;
    public static final int GET_DEVICE_VERSION_SUCCESS = 261;
    public static final int GET_DEVICE_VERSION_FAILED = 260;
    public static final int NEED_TO_UPGRADE = 270;
    public static final int NEED_NOT_TO_UPGRADE = 271;
    public static final int GET_SIGNUP_VERTIFICATIONCODE_SUCCESS = 280;
    public static final int GET_SIGNUP_VERTIFICATIONCODE_FAILED = 281;

    public static final int BIND_MESH_SUCCESS = 350;
    public static final int BIND_MESH_FAILED = 351;
    public static final int DELETE_SHARE_MESH_SUCCESS = 340;
    public static final int DELETE_SHARE_MESH_FAILED = 341;
    public static final int CHECK_PHONE_EXISTS_SUCCESS = 290;
    public static final int CHECK_PHONE_EXISTS_FAILED = 291;
    public static final int PRIVACY_SUCCESS = 400;
    public static final int PRIVACY_FAILED = 401;
    public static final int ADD_QUESTION_SUCCESS = 200;
    public static final int ADD_QUESTION_FAILED = 201;
    public static final int HANDLE_QUESTION_SUCCESS = 210;
    public static final int HANDLE_QUESTION_FAILED = 211;
    public static final int GET_QUESTION_SUCCESS = 1010;
    public static final int GET_QUESTION_FAILED = 1011;
    public static final int GET_HOUSE_SUCCESS = 1020;
    public static final int GET_HOUSE_FAILED = 1021;
    public static final int SIGNOUT_SUCCESS = 1030;
    public static final int SIGNOUT_FAILED = 1031;
    public static final int SOCKET_ONLINE = 1040;
    public static final int SOCKET_OFFLINE = 1041;

    /**
     * A start and finish pair, one apart, for updates taken from MQTT data.
     */
    public static final int UPDATE_DATA_FROM_MQTT = 1000;
    public static final int UPDATE_DATA_FROM_MQTT_FINISH = 1001;

    public static final int SAVE_TIMER_SUCCESS = 2000;
    public static final int SAVE_TIMER_FAILED = 2001;
    public static final int UPDATE_MAIN_HOMENAME = 2002;
    public static final int SCAN_STOP = 1999;

    public static final int GET_SCHEDULE_TOTALITEM_SUCCESS = 2010;
    public static final int GET_SCHEDULE_TOTALITEM_FAILED = 2011;
    public static final int DELETE_SCHEDULE_SUCCESS = 2020;
    public static final int DELETE_SCHEDULE_FAILED = 2021;
    public static final int CHANGE_SCHEDULE_SUCCESS = 2030;
    public static final int CHANGE_SCHEDULE_FAILED = 2031;
    /**
     * These three, and BIND_ID_SUCCESS below, have no failure partner, so a handler has only the
     * success case to match.
     */
    public static final int CONNECT_SOCKET_SUCCESS = 380;
    public static final int GET_SSID_SUCCESS = 360;
    public static final int GET_DEVICE_ID_SUCCESS = 370;

    public static final int BIND_ID_SUCCESS = 390;
    /**
     * TOKEN_INVALID sits outside the request ranges; the login and register pairs that follow put
     * failure on the lower, round value.
     */
    public static final int TOKEN_INVALID = 10006;
    public static final int LOGIN_SUCCESS = 3001;
    public static final int LOGIN_FAILED = 3000;

    public static final int REGISTER_SUCCESS = 3011;
    public static final int REGISTER_FAILED = 3010;
    /**
     * Here success, 4444, is the lower of the pair and failure is 4445, the reverse of the login
     * pair above.
     */
    public static final int SEND_FAILED = 4445;
    public static final int SEND_SUCCESS = 4444;
    public static final int POWER_CONTROL_CALLBACK = 3000;
    public static final int GET_DEVICE_STATUS_SUCCESS = 4666;
    public static final int GET_DEVICE_STATUS_FAILED = 4667;


    public static final int SET_DEVICE_STATUS_SUCCESS = 4777;
    public static final int SET_DEVICE_STATUS_FAILED = 4778;


    public static final int SET_DEVICE_SPEED_SUCCESS = 4888;
    public static final int SET_DEVICE_SPEED_FAILED = 4889;

    /**
     * Two standalone codes, not paired as success and failure.
     */
    public static final int DO_LIGHT_DB = 1888;
    public static final int DO_WLAN_DB = 1889;

    /**
     * Message.obtain reuses an instance from the global pool when one is free instead of
     * allocating a new one. Once the Message is sent to a Handler it is recycled after dispatch,
     * so the caller must not keep or resend it.
     */
    public static Message getMessage(int what, Object obj, int arg1, int arg2) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        message.arg1 = arg1;
        message.arg2 = arg2;
        return message;
    }

    /**
     * Leaves arg1 and arg2 at 0, the value a pooled Message is cleared to, so a receiver cannot
     * tell an unset argument from a real 0.
     */
    public static Message getMessage(int what, Object obj) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        return message;
    }

    /**
     * Only what is set and obj stays null, so a receiver must not expect a payload for codes sent
     * this way.
     */
    public static Message getMessage(int what) {
        Message message = Message.obtain();
        message.what = what;
        return message;
    }


}

/*
 * Holds the network endpoints the app talks to as string constants. Most are full HTTP addresses
 * for actions on one shared host and port, a few point to other hosts or to static pages, and two
 * hold only a host for code that builds its own addresses. None carries query parameters, so any
 * request data must be added by the caller.
 */
package com.dradafen.usmart.bean;

/**
 * Fields of an interface are implicitly public, static and final; as compile-time constants they
 * are copied into every class that reads them, so changing a value needs those classes rebuilt
 * too.
 */
public interface HttpURL {
    
    String SIGN_OUT = "http://smarthome.example:8080/auth/user/out/login.do";
    /**
     * Host and port with no scheme or path, for code that assembles an address itself.
     */
    String BASE = "smarthome.example:8080";
    /**
     * Host alone, with no scheme and no port; whatever port the MQTT client uses must come from
     * the code that reads this.
     */
    String BASE_MQTT = "smarthome.example";

    String REG_CODE_URL = "http://smarthome.example:8080/user/get/checkCode.do";
    String CHECK_EMAIL_URL = "http://smarthome.example:8080/check/rgister/email.do";
    /**
     * Unlike the action endpoints, these two do not use the shared host and port: the first names
     * another host on port 80, the second a numeric address and a PHP script.
     */
    String HARD_DEVICE_UPDATE_URL = "http://firmware.example:80/Firmware_USB";
    String UPGRADE_DEVICE_URL = "http://smarthome.example:8080/query/version/device.do";
    String URL_GET_CAMERA_RECORD = "http://203.0.113.10/camera.php";

    /**
     * From here to the end of this block every endpoint sits under the same host, port and user
     * path, differing only in the trailing action name.
     */
    String LOGIN_URL = "http://smarthome.example:8080/user/login.do";
    String REG_URL = "http://smarthome.example:8080/user/rgister.do";
    String UPLOAD_ICON_URL = "http://smarthome.example:8080/user/upload/icon.do";
    String UPLOAD_INFO_URL = "http://smarthome.example:8080/user/update/info.do";
    String UPDATE_PWD_URL = "http://smarthome.example:8080/user/update/password.do";
    String GET_HOME_URL = "http://smarthome.example:8080/user/get/home/list.do";
    String UPLOAD_DEVICE_URL = "http://smarthome.example:8080/user/add/device.do";
    String GET_DEVICE_URL = "http://smarthome.example:8080/user/get/device/list.do";
    String UPDATE_DEVICE_URL = "http://smarthome.example:8080/user/update/device/info.do";
    String ADD_ROOM_URL = "http://smarthome.example:8080/user/add/room.do";
    String GET_ROOM_URL = "http://smarthome.example:8080/user/get/room.do";
    String DELETE_ROOM_URL = "http://smarthome.example:8080/user/delete/room.do";
    String DELETE_DEVICE_URL = "http://smarthome.example:8080/user/delete/device.do";
    String UPDATE_ROOM_URL = "http://smarthome.example:8080/user/update/room/device.do";
    String ADD_SCENE_URL = "http://smarthome.example:8080/user/add/scene.do";
    String GET_SCENE_LIST = "http://smarthome.example:8080/user/get/scene.do";
    String HANDLE_SCENE_URL = "http://smarthome.example:8080/user/handel/scene/task.do";
    String UPDATE_SCENE_URL = "http://smarthome.example:8080/user/update/scene.do";
    String DELETE_SCENE_URL = "http://smarthome.example:8080/user/delete/scene.do";
    String ADD_SHARE_URL = "http://smarthome.example:8080/user/handel/share.do";
    String GET_SHARE_INFO_URL = "http://smarthome.example:8080/user/get/share/list.do";
    String DELETE_SHARE_DEVICE_URL = "http://smarthome.example:8080/user/delete/share/device.do";
    String DELETE_SHARE_URL = "http://smarthome.example:8080/user/delete/share/list.do";
    String HANDLE_HOME_URL = "http://smarthome.example:8080/user/handel/home.do";
    String HANDLE_QUESTION_URL = "http://smarthome.example:8080/user/handle/question.do";
    String ADD_QUESTION_URL = "http://smarthome.example:8080/user/add/question.do";
    String GET_QUESTION_LIST = "http://smarthome.example:8080/user/query/question.do";

    /**
     * These point to HTML pages on the default HTTP port and to an outside storefront rather than
     * to .do actions.
     */
    String HELP = "http://smarthome.example/alexa_help/index.html";
    String SHOP = "http://www.amazon.com/shops/example-store";
    String FEEDBACK = "http://smarthome.example/alexa_help/question.html";


}

/*
 * Names the kinds of events passed around for the MQTT link, device and share updates, questions,
 * alarms, upgrades and send results as string constants. Each value equals its own constant name,
 * so a received string can be matched with equals or a string switch and still reads clearly in
 * logs.
 */
package com.dradafen.usmart.bean;

public class MQTTEventType {
    public static final String MQTT_CONNECTED = "MQTT_CONNECTED";
    public static final String MQTT_DISCONNECTED = "MQTT_DISCONNECTED";
    public static final String DEVICE_STATUS = "DEVICE_STATUS";
    public static final String LIGHT_STATUS_NOTIFY = "LIGHT_STATUS_NOTIFY";
    public static final String MQTT_TASK = "MQTT_TASK";
    public static final String MQTT_LIMIT_DEVICE = "MQTT_LIMIT_DEVICE";
    public static final String MQTT_TASK_STATUS = "MQTT_TASK_STATUS";
    public static final String MQTT_SHARES_UPDATE = "MQTT_SHARES_UPDATE";
    public static final String MQTT_SHARE_DEVICE_UPDATE = "MQTT_SHARE_DEVICE_UPDATE";
    public static final String DELETE_SHARE_TO_ME = "DELETE_SHARE_TO_ME";
    public static final String DELETE_SHARE_TO_OTHER = "DELETE_SHARE_TO_OTHER";
    public static final String MQTT_QUESTION_NOTIFY = "MQTT_QUESTION_NOTIFY";
    public static final String GET_GROUP_DEVICES = "GET_GROUP_DEVICES";
    public static final String SCAN_FINISH = "SCAN_FINISH";
    public static final String APP_EXTRUSION_NOTIFY = "APP_EXTRUSION_NOTIFY";
    public static final String GET_ALARMS = "GET_ALARMS";
    public static final String GET_ALARMS_COUNT = "GET_ALARMS_COUNT";
    public static final String APP_UPGRADE_NOTIFY = "APP_UPGRADE_NOTIFY";
    public static final String DEVICE_UPGRADE_NOTIFY = "DEVICE_UPGRADE_NOTIFY";
    public static final String DEVICE_UPGRADE_PROGRESS_NOTIFY = "DEVICE_UPGRADE_PROGRESS_NOTIFY";

    /**
     * The send outcome pair; like every other value here, each string is distinct, so a single
     * switch over all of them has no clashing cases.
     */
    public static final String SEND_FAIL_NOTIFY = "SEND_FAIL_NOTIFY";
    public static final String SEND_SUCCESS_NOTIFY = "SEND_SUCCESS_NOTIFY";
}

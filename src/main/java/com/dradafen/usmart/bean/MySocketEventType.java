/*
 * Holds only static String constants naming event kinds: connection changes, device status, task
 * notices, alarms, speed, version and upgrade progress, send results and light status. Each value
 * equals its own field name, so an event name received as text can be matched against the constant
 * with equals. The class has no behaviour of its own.
 */
package com.dradafen.usmart.bean;

public class MySocketEventType {
	
	public static final String DEVICE_STATUS = "DEVICE_STATUS";
	
	public static final String SOCKET_CONNECTED = "SOCKET_CONNECTED";
	public static final String SOCKET_DISCONNECTED = "SOCKET_DISCONNECTED";
	
	public static final String DEVICE_TASK_DETAIL_NOTIFY = "DEVICE_TASK_DETAIL_NOTIFY";
	public static final String DEVICE_TASK_PAGE_NOTIFY = "DEVICE_TASK_PAGE_NOTIFY";


	public static final String GET_ALARMS = "GET_ALARMS";
	public static final String GET_ALARMS_COUNT = "GET_ALARMS_COUNT";
	

	
	public static final String DEVICE_TASK_NOTIFY = "DEVICE_TASK_NOTIFY";
	
	public static final String DEVICE_TASK_UPDATE_NOTIFY = "DEVICE_TASK_UPDATE_NOTIFY";

	public static final String DEVICE_SPEED_NOTIFY = "DEVICE_SPEED_NOTIFY";
	
	public static final String DEVICE_VERSION_LOW = "DEVICE_VERSION_LOW";
	public static final String DEVICE_UPGRADE_PROGRESS = "DEVICE_UPGRADE_PROGRESS";
	
	public static final String DEVICE_UPGRADE_NOTIFY = "DEVICE_UPGRADE_NOTIFY";
	public static final String SEND_SUCCESS_NOTIFY = "SEND_SUCCESS_NOTIFY";
	public static final String SEND_FAIL_NOTIFY = "SEND_FAIL_NOTIFY";

	public static final String LIGHT_STATUS_NOTIFY = "LIGHT_STATUS_NOTIFY";


}

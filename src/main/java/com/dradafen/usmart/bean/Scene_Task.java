/*
 * Describes one step of a scene: the target device, the command to send and its display names,
 * plus an stId, a delay, an hour, minute and second, and a received flag that starts false.
 */
package com.dradafen.usmart.bean;

public class Scene_Task {
	
	public String stId;
	private int delayed;
	public String deviceId;//设备ID
	public String sceneCmd;
	private String sceneId;
	public String deviceName; //设备名称
	public String cmdName; //命令名 
	private String mid ;
	
	private int hour;
	private int  min;
	private int sec;

	/**
	 * Set through Scene.changeRecStatus and combined across a scene by Scene.checkRecStatus.
	 */
	private boolean recStatus = false;
	
	public String getStId() {
		return stId;
	}

	public void setStId(String stId) {
		this.stId = stId;
	}
	
	/**
	 * Full form; deviceName stays null and recStatus false.
	 */
	public Scene_Task(String stId,int delayed,String deviceId, String sceneCmd,String sceneId,String cmdName,int hour,int min,int sec,String mid){
		this.stId = stId;
		this.delayed =delayed;
		this.deviceId = deviceId ;
		this.sceneCmd = sceneCmd;
		this.sceneId =sceneId;
		this.cmdName = cmdName;
		this.hour =hour;
		this.min =min;
		this.sec = sec;
		this.mid =mid;
	}
	
	/**
	 * Short form built from a device and a command; stId, sceneId, mid, delay and the time fields
	 * keep their defaults of null or 0 until set, and setStId supplies the ID that stId-based
	 * lookups rely on.
	 */
	public Scene_Task(String deviceId,String deviceName,String cmdName,String sceneCmd){
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		this.cmdName = cmdName;
		this.sceneCmd = sceneCmd;
	}
	
	public void setRecStatus(boolean status){
		recStatus = status;
	}
	
	public boolean getRecStatus(){
		return recStatus;
	}
	
	
	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getSceneCmd() {
		return sceneCmd;
	}
	
	public String getSceneId() {
		return sceneId;
	}

	public void setSceneId(String sceneId) {
		this.sceneId = sceneId;
	}
	
	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public String getCmdName() {
		return cmdName;
	}
	
	public int getHour(){
		return hour;
	}
	
	public void setHour(int hour){
		this.hour =hour;
	}
	
	public int getMin(){
		return min;
	}
	
	public void setMin(int min){
		this.min = min;
	}
	
	
}

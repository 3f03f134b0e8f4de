/*
 * Models one scene with identifiers, name, status, icon, two angle bounds and a public list of
 * Scene_Task entries that each carry a received flag. changeRecStatus marks tasks by device ID and
 * checkRecStatus then combines the flags, so marking comes before checking.
 */
package com.dradafen.usmart.bean;

import java.util.ArrayList;
import java.util.List;

public class Scene {
	public String sceneId;//场景ID
	private String userId;//用户ＩＤ
	public String sceneName;//场景名
	private int status;
	private String hid;
	private int type;
	private float Angle1;//亮度角度起点
	private float Angle2;//亮度角度终点
	private long  createTime;
	public String description = "0 device in the scene";//场景描述
	private boolean isSelect = false;
	private List<String> mMids = new ArrayList<String>();
	private int sceneIcon;
	
	/**
	 * Starts empty, not null; setScene_Tasks swaps in the caller's own list object, which later
	 * calls then modify.
	 */
	public List<Scene_Task> scene_Tasks = new ArrayList<Scene_Task>();
	
	public List<Scene_Task> getScene_Tasks() {
		return scene_Tasks;
	}

	public void setScene_Tasks(List<Scene_Task> scene_Tasks) {
		this.scene_Tasks = scene_Tasks;
	}

	public float getAngle1(){
		return Angle1;
	}
	public void setAngle1(float angle){
		this.Angle1 = angle;
	}
	public float getAngle2(){
		return Angle2;
	}
	public void setAngle2(float angle){
		this.Angle2 = angle;
	}
	
	private boolean select;
	
	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean select) {
		isSelect = select;
	}
	
	public Scene(){
		
	}

	/**
	 * type, both angles, createTime and the task list keep their defaults of 0 and empty.
	 */
	public Scene(String sceneId, String userId, String sceneName, int status, String hid,int sceneIcon){
	    this.sceneId = sceneId;
	    this.userId = userId;
		this.sceneName = sceneName;
		this.status = status;
		this.hid = hid;
		this.sceneIcon = sceneIcon;
	}
	
	public String getSceneId() {
		return sceneId;
	}

	public void setSceneId(String sceneId) {
		this.sceneId = sceneId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSceneName() {
		return sceneName;
	}

	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}


	public long getCreateTime(){
		return createTime;
	}

	public void setCreateTime(long createTime){
		this.createTime = createTime;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getHid() {
		return hid;
	}

	public void setHid(String hid) {
		this.hid = hid;
	}
	
	/**
	 * Removes every task whose stId equals stid, not only the first; stepping i back rechecks the
	 * slot the next task moved into. Every stored stId must be non-null, since equals is called on
	 * it.
	 */
	public void removeTaskByStId(String stid){
		for (int i=0 ;i < scene_Tasks.size();i++){
			if ( scene_Tasks.get(i).stId.equals(stid)){
				scene_Tasks.remove(i);
				i--;
			}
		}
	}
	
	public void setType(int type){
		this.type=type;
	}
	public int getType(){
		return type;
	}

	public int getSceneIcon() {
		return sceneIcon;
	}

	public void setSceneIcon(int sceneIcon) {
		this.sceneIcon = sceneIcon;
	}
	
	public void clearTask(){
		scene_Tasks.clear();
	}
	
	/**
	 * id must be non-null because equals is called on it; all tasks for that device are updated,
	 * and tasks with a null device ID are skipped.
	 */
	public void changeRecStatus(String id,boolean status){
		for (int i=0;i<scene_Tasks.size();i++){
			if ( id.equals(scene_Tasks.get(i).getDeviceId())){
				scene_Tasks.get(i).setRecStatus(status);
			}
		}
	}
	
	// true only if every task has been received
	public boolean checkRecStatus(){
		// An empty task list leaves the result true.
		boolean isSucc = true;
		for (int i=0;i<scene_Tasks.size();i++){
				isSucc = isSucc && scene_Tasks.get(i).getRecStatus();
		}
		return isSucc;
	}
}

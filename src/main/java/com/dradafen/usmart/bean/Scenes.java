/*
 * Single, lazily created store of Scene objects with linear lookups by sceneId, by name, or by
 * both on the same scene; each lookup returns on the first match.
 */
package com.dradafen.usmart.bean;

public class Scenes extends DataStorageImpl<Scene>{
	private Scenes() {}

	private static Scenes mThis;

	public static Scenes getInstance() {
		if (mThis == null) {
			mThis = new Scenes();
		}
		return mThis;
	}


	public boolean contains(String sceneId) {
		synchronized (this) {
			return contains("sceneId", sceneId);
		}
	}
	
	public boolean checkExist(String id,String name) {
		for (int i = 0; i < size(); i++) {
			if (id.equals(get(i).sceneId)  && name.equals(get(i).sceneName)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean checkExistById(String sceneId) {
		for (int i = 0; i < size(); i++) {
			if (sceneId.equals(get(i).sceneId)) {
				return true;
			}
		}
		return false;
	}
	
	//判断场景名是否已存在
	public boolean checkExistByName(String sceneName) {
		for (int i = 0; i < size(); i++) {
			if (sceneName.equals(get(i).sceneName)) {
				return true;
			}
		}
		return false;
	}
	
	public Scene getById(String id){
		for ( int i=0;i <size() ;i++){
			// Calls equals on each stored sceneId, so stored scenes need a non-null ID; a null id
			// simply finds nothing and returns null.
			if ( get(i).sceneId.equals(id) ){
				return get(i);
			}
		}
		return null;
	}
	
	/**
	 * 按场景ID查询，区分大小写
	 * @param sceneId
	 * @return
	 */
	public Scene getBySceneId(String sceneId){
		for( int i=0;i<size();i++){
			if ( get(i).sceneId.equals(sceneId)){
				return get(i);
			}
		}
		return null;
	}
	
	public void removeDiy(){
		// Removes every scene whose icon is -1; stepping i back after a removal rechecks the slot
		// the next scene moved into.
		for ( int i=0;i<size() ;i++){
			if (get(i).getSceneIcon() == -1){
				remove(i);
				i--;
			}
		}
	}
	
	
}

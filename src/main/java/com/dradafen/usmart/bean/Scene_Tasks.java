/*
 * Single, lazily created store of Scene_Task objects, identified by stId.
 */
package com.dradafen.usmart.bean;

public class Scene_Tasks extends DataStorageImpl<Scene_Task>{
	
	private Scene_Tasks() {}

	private static Scene_Tasks mThis;

	public static Scene_Tasks getInstance() {
		if (mThis == null) {
			mThis = new Scene_Tasks();
		}
		return mThis;
	}

	@Override
	public boolean contains(Scene_Task datas) {
		synchronized (this) {
			// Passes the field name "stId" and the task's value to the inherited field-based
			// contains while holding this store's lock.
			return contains("stId", datas.stId);
		}

	}
	
	/**
	 * 按stId查找是否存在
	 * @param id
	 * @return
	 */
	public boolean checkExistById(String id) {
		for (int i = 0; i < size(); i++) {
			if (id.equals(get(i).stId)) {
				return true;
			}
		}
		return false;
	}
	
	public Scene_Task getById(String id){
		for ( int i=0;i <size() ;i++){
			// Returns the first match or null; equals is called on each stored stId, so none may
			// be null.
			if ( get(i).stId.equals(id)){
				return get(i);
			}
		}
		return null;
	}
}

/*
 * Single, lazily created store of Schedule objects, checked and looked up by sn through linear
 * scans that stop at the first match.
 */
package com.dradafen.usmart.bean;

public class Schedules extends DataStorageImpl<Schedule>{
	private Schedules() {}

	private static Schedules mThis;

	public static Schedules getInstance() {
		if (mThis == null) {
			mThis = new Schedules();
		}
		return mThis;
	}


	@Override
	public boolean contains(Schedule datas) {
		synchronized (this) {
			// Passes the field name "sn" and the autoboxed number to the inherited field-based
			// contains while holding this store's lock.
			return contains("sn", datas.sn);
		}
	}

	public boolean checkExistBySn(int sn) {
		for (int i = 0; i < size(); i++) {
			if (sn == get(i).sn) {
				return true;
			}
		}
		return false;
	}
	
	public Schedule getBySn(int sn){
		for ( int i=0;i <size() ;i++){
			if ( get(i).sn == sn){
				return get(i);
			}
		}
		return null;
	}
}

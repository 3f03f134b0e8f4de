/*
 * Singleton store of the user's homes. The first home with status 1 counts as current, and its hid
 * and name are exposed, falling back to empty strings.
 */
package com.dradafen.usmart.bean;

public class Homes extends DataStorageImpl<Home> {
	private Homes() {}

	private static Homes mThis;

	public static Homes getInstance() {
		if (mThis == null) {
			mThis = new Homes();
		}
		return mThis;
	}

	private synchronized Home getCurrent() {
		for (int i = 0; i < size(); i++) {
			if (get(i).status == 1) {
				return get(i);
			}
		}
		return null;
	}

	/**
	 * The hid of the current home, "" when there is none.
	 */
	public String getHid() {
		Home home = getCurrent();
		return home == null || home.hid == null ? "" : home.hid;
	}

	/**
	 * Same empty-string fallback as getHid, applied to the name.
	 */
	public String getHomeName() {
		Home home = getCurrent();
		return home == null || home.homeName == null ? "" : home.homeName;
	}
}

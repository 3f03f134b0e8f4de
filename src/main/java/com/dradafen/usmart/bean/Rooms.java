/*
 * Lazily created single store of Room records, built on DataStorageImpl, with lookups by room id
 * and by name. The checks differ in where equals is called: some call it on the argument, others
 * on the stored value.
 */
package com.dradafen.usmart.bean;

public class Rooms extends DataStorageImpl<Room> {

	private static Rooms mThis;

	private Rooms() {
	}

	public static Rooms getInstance() {
		if (mThis == null) {
			mThis = new Rooms();
		}
		return mThis;
	}

	/**
	 * Matches on the roomId field, delegating the field lookup to the superclass.
	 */
	public boolean contains(String roomId) {
		synchronized (this) {
			return super.contains("roomId", roomId);
		}
	}

	/**
	 * True only when one room matches both id and name; the arguments must be non-null, because
	 * equals is called on them.
	 */
	public boolean checkExist(String roomId, String name) {
		for (int i = 0; i < size(); i++) {
			if (roomId.equals(get(i).roomId) && name.equals(get(i).roomName)) {
				return true;
			}
		}
		return false;
	}

	public boolean checkExist(String name) {
		for (int i = 0; i < size(); i++) {
			if (name.equals(get(i).roomName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tolerates rooms whose stored roomId is null, since equals is called on the argument.
	 */
	public boolean checkExistById(String roomId) {
		for (int i = 0; i < size(); i++) {
			if (roomId.equals(get(i).roomId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first match or null; unlike checkExistById, it calls equals on the stored
	 * roomId, so stored ids must be non-null.
	 */
	public Room getById(String roomId)
	{
		for (int i = 0; i < size(); i++) {
			if (get(i).roomId.equals(roomId)) {
				return get(i);
			}
		}
		return null;
	}
}

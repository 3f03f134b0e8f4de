/*
 * Singleton list of the user's devices built on DataStorageImpl, with lookups by id, name and MAC.
 * Per-field setters write reported state into the matching Device. Lookups return the first match.
 */
package com.dradafen.usmart.bean;

public class Devices extends DataStorageImpl<Device> {
	private Devices() {}

	private static Devices mThis;

	/**
	 * Created lazily on the first call; every caller after that shares the one instance.
	 */
	public static Devices getInstance() {
		if (mThis == null) {
			mThis = new Devices();
		}
		return mThis;
	}

	/**
	 * Returns the first device with this id, or null if there is none.
	 */
	public synchronized Device getById(String id) {
		// Calls the synchronized size and get while holding the same lock, which Java allows
		// because its locks are reentrant.
		for (int i = 0; i < size(); i++) {
			if (get(i).deviceID != null && get(i).deviceID.equals(id)) {
				return get(i);
			}
		}
		return null;
	}

	/**
	 * name must not be null, since it is the receiver of equals; devices with a null name simply
	 * do not match.
	 */
	public synchronized boolean containsByName(String name) {
		for (int i = 0; i < size(); i++) {
			if (name.equals(get(i).deviceName)) {
				return true;
			}
		}
		return false;
	}

	public boolean checkExist(String name) {
		return containsByName(name);
	}

	/**
	 * Removes every device with this id; i-- rechecks the slot the next element moved into.
	 * Example: with ids a, a, b, removing index 0 sets i to -1, the loop raises it to 0, and the
	 * second a is found.
	 */
	public synchronized void removeById(String id) {
		for (int i = 0; i < size(); i++) {
			if (get(i).deviceID != null && get(i).deviceID.equals(id)) {
				remove(i);
				i--;
			}
		}
	}

	/**
	 * Removes the device with this MAC and returns its id, null if there is none.
	 */
	public synchronized String removeByMac(String mac) {
		for (int i = 0; i < size(); i++) {
			// Compared ignoring case, so "AA:BB" matches "aa:bb"; only the first match is removed.
			if (get(i).deviceAddress != null && get(i).deviceAddress.equalsIgnoreCase(mac)) {
				String id = get(i).deviceID;
				remove(i);
				return id;
			}
		}
		return null;
	}

	/**
	 * This setter and the ones below change nothing when no device has the id.
	 */
	public void setSending(String id, boolean sending) {
		Device device = getById(id);
		if (device != null) device.isSending = sending;
	}

	public void resetSendStatus(String id) {
		setSending(id, false);
	}

	public void setConnectStatus(String id, int status) {
		Device device = getById(id);
		if (device != null) device.status = status;
	}

	public void setS(String id, int s) {
		Device device = getById(id);
		if (device != null) device.s = s;
	}

	public void setV(String id, String v) {
		Device device = getById(id);
		if (device != null) device.V = v;
	}

	public void setI(String id, String i) {
		Device device = getById(id);
		if (device != null) device.I = i;
	}

	public void setP(String id, String p) {
		Device device = getById(id);
		if (device != null) device.P = p;
	}

	public void setKWh(String id, String kWh) {
		Device device = getById(id);
		if (device != null) device.KWh = kWh;
	}

	public void setRunTime(String id, String runTime) {
		Device device = getById(id);
		if (device != null) device.runTime = runTime;
	}

	public void setTaskCount(String id, String taskCount) {
		Device device = getById(id);
		if (device != null) device.taskCount = taskCount;
	}

	public void setHue(String id, String hue) {
		Device device = getById(id);
		if (device != null) device.Hue = hue;
	}

	public void setSat(String id, String sat) {
		Device device = getById(id);
		if (device != null) device.Sat = sat;
	}

	public void setBri(String id, String bri) {
		Device device = getById(id);
		if (device != null) device.Bri = bri;
	}

	public void setM(String id, int m) {
		Device device = getById(id);
		if (device != null) device.M = m;
	}

	public void setSpeed(String id, int speed) {
		Device device = getById(id);
		if (device != null) device.Speed = speed;
	}
}

package com.dradafen.usmart.bean;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A thread-safe list store, the base of the app's singleton stores (Devices, Homes, Rooms, Scenes ...).
 */
public class DataStorageImpl<T> {
	private final List<T> datas = new ArrayList<T>();

	public synchronized int size() {
		return datas.size();
	}

	public synchronized T get(int index) {
		return index >= 0 && index < datas.size() ? datas.get(index) : null;
	}

	public synchronized void add(T data) {
		datas.add(data);
	}

	public synchronized void remove(int index) {
		if (index >= 0 && index < datas.size()) {
			datas.remove(index);
		}
	}

	public synchronized void clear() {
		datas.clear();
	}

	public synchronized boolean contains(T data) {
		return datas.contains(data);
	}

	/**
	 * True when an element's field of this name equals value.
	 */
	public synchronized boolean contains(String fieldName, Object value) {
		for (T data : datas) {
			try {
				Field field = data.getClass().getField(fieldName);
				Object fieldValue = field.get(data);
				if (fieldValue == null ? value == null : fieldValue.equals(value)) {
					return true;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
}

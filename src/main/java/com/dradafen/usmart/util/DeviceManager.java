package com.dradafen.usmart.util;

import android.util.Log;

import com.dradafen.usmart.bean.Device;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.Scene;
import com.dradafen.usmart.bean.Scenes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 数据管理类
 *
 */
public class DeviceManager {

	public static DeviceManager mDeviceManager = null;
    private HashMap<String, Scene> scenesMap = new HashMap<String, Scene>();// Id 对应一个场景
    private HashMap<String, List<Device>> groupChildDevicesMap = new HashMap<String, List<Device>>();// Id 对应群组的设备
	private int mSDKVersion;//手机sdk的版本号
	private int DEVICE_DENSITY_DPI;  //屏幕密度
	/**
	 * @return the dEVICE_DENSITY_DPI
	 */
	public int getDEVICE_DENSITY_DPI() {
		return DEVICE_DENSITY_DPI;
	}
	/**
	 * @param dEVICE_DENSITY_DPI 屏幕密度
	 */
	public void setDEVICE_DENSITY_DPI(int dEVICE_DENSITY_DPI) {
		DEVICE_DENSITY_DPI = dEVICE_DENSITY_DPI;
		Log.i("wmy", "dEVICE_DENSITY_DPI = "+DEVICE_DENSITY_DPI);
	}
	/**
	 * @return the mSDKVersion
	 */
	public int getmSDKVersion() {
		return mSDKVersion;
	}
	/**
	 * @param mSDKVersion the mSDKVersion to set
	 */
	public void setmSDKVersion(int mSDKVersion) {
		this.mSDKVersion = mSDKVersion;
	}
	private DeviceManager() {

	}

	/**
	 * Created on first call; later calls return the same instance.
	 */
	public static DeviceManager getInstance() {
		if (mDeviceManager == null) {
			mDeviceManager = new DeviceManager();

			return mDeviceManager;
		} else {

			return mDeviceManager;
		}
	}

    /**
     * The scene of this id in the app's scene list (Scenes), null when there is none.
     */
    public Scene getSceneById(String id) {
        return Scenes.getInstance().getById(id);
    }
    /**
     * <p>Description: 设置群组对应子设备列表</p>
     * @param id 群组id
     * @param childDevices 子设备列表
     */
    public void setGroupChildDevices(String id, List<Device> childDevices) {
        // Stores the caller's list itself, not a copy, so later changes by the caller show up
        // here. It replaces any list already stored under id.
        groupChildDevicesMap.put(id, childDevices);
    }

    /**
     * <p>Description: 获取群组对应子设备列表</p>
     * @param id 群组id
     * @return
     */
    public List<Device> getGroupChildDevicesById(String id) {
        // Returns null for an id that was never set.
        return groupChildDevicesMap.get(id);
    }

    /**
	 * <p>Description: 获取可分享设备列表</p>
	 * @return
	 */
	public List<Device> getShareableDevices() {
		// Builds a new list on each call, holding only devices whose role is 1. The list is empty
		// when none match.
		List<Device> shares = new ArrayList<Device>();
		for (int i = 0; i < Devices.getInstance().size(); i++) {
			if (Devices.getInstance().get(i).role == 1) {
				shares.add(Devices.getInstance().get(i));
			}
		}
		return shares;
	}
}

/*
 * Data holder for one sharing record: the creator's ID, the share name, the shared scene and
 * device ID strings, hours until it expires, status, type, hid, and the remarks, e-mail and icon
 * of both users. The three constructors fill different subsets and leave every other field null or
 * 0, so a reader must know which one built the object. Beyond getters and setters there is only a
 * device list, which starts empty.
 */
package com.dradafen.usmart.bean;

import java.util.ArrayList;
import java.util.List;

public class ShareInfo {
	private String shareInfoId; //共享信息Id
	private String userId;  //用户Id
	private String shareName;
	private String sceneIds;
	private String deviceIds;
	/**
	 * Held as an int and set by no constructor, so it reads 0 until setCreateTime runs.
	 */
	private int createTime;
	private int invalidHour; //失效时间 小时
	private int status; //失效状态
	private int type; //用户类型
	private String hid;
	/**
	 * Starts as an empty list, not null; the getter returns this list object and the setter
	 * replaces it, so callers share and change the same instance.
	 */
	private List<Device> nexusUserDevices =  new ArrayList<Device>();
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public List<Device> getnexusUserDevices() {
		return nexusUserDevices;
	}

	public void setnexusUserDevices(List<Device> nexusUserDevices) {
		this.nexusUserDevices = nexusUserDevices;
	}

	/**
	 * Filled only by setUserName; no constructor sets it.
	 */
	private String userName;
	private String shareUserIcon;
	
	/**
	 * Short form without scene and device IDs; those, the remarks, e-mails, shareUser, userName
	 * and icon stay null.
	 */
	public ShareInfo(String shareInfoId,String userId, String shareName,int invalidHour,int status,int type,String hid){
		this.shareInfoId = shareInfoId;
		this.userId = userId;
		this.shareName = shareName;
		this.invalidHour = invalidHour;
		this.status = status;
		this.type = type;
		this.hid = hid;
	}
	
	/**
	 * Same as the short form, plus the sceneIds and deviceIds strings stored as given.
	 */
	public ShareInfo(String shareInfoId,String userId, String shareName,String sceneIds,String deviceIds,int invalidHour,int status,int type,String hid){
		this.shareInfoId = shareInfoId;
		this.userId = userId;
		this.shareName = shareName;
		this.sceneIds = sceneIds;
		this.deviceIds = deviceIds;
		this.invalidHour = invalidHour;
		this.status = status;
		this.type = type;
		this.hid = hid;
	}
	/**
	 * Person-to-person form: createUserId goes into userId and shareUserId into shareUser, while
	 * shareName, sceneIds, deviceIds, invalidHour, status and type keep their defaults of null or
	 * 0.
	 */
	public ShareInfo(String shareInfoId, String createUserId, String createUserRemarks, String createUserEmail,
					 String shareUserId, String shareUserRemarks, String shareUserEmail, String hid, String shareUserIcon){
		this.shareInfoId = shareInfoId;
		this.userId = createUserId;
		this.createUserRemarks = createUserRemarks;
		this.createUserEmail = createUserEmail;
		this.shareUser = shareUserId;
		this.shareUserRemarks = shareUserRemarks;
		this.shareUserEmail = shareUserEmail;
		this.hid = hid;
		this.shareUserIcon = shareUserIcon;
	}

	public String getShareInfoId() {
		return shareInfoId;
	}

	public void setShareInfoId(String shareInfoId) {
		this.shareInfoId = shareInfoId;
	}

	/**
	 * Holds the creator's ID when the third constructor was used.
	 */
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getShareName() {
		return shareName;
	}

	public void setShareName(String shareName) {
		this.shareName = shareName;
	}

	public String getSceneIds() {
		return sceneIds;
	}

	public void setSceneIds(String sceneIds) {
		this.sceneIds = sceneIds;
	}

	public String getDeviceIds() {
		return deviceIds;
	}

	public void setDeviceIds(String deviceIds) {
		this.deviceIds = deviceIds;
	}

	public int getCreateTime() {
		return createTime;
	}

	public void setCreateTime(int createTime) {
		this.createTime = createTime;
	}

	public int getInvalidHour() {
		return invalidHour;
	}

	public void setInvalidHour(int invalidHour) {
		this.invalidHour = invalidHour;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getHid() {
		return hid;
	}

	public void setHid(String hid) {
		this.hid = hid;
	}

	public String getShareUserIcon() {
		return shareUserIcon;
	}

	public void setShareUserIcon(String shareUserIcon) {
		this.shareUserIcon = shareUserIcon;
	}

	public String getCreateUserRemarks() {
		return createUserRemarks;
	}

	public void setCreateUserRemarks(String createUserRemarks) {
		this.createUserRemarks = createUserRemarks;
	}

	public String getCreateUserEmail() {
		return createUserEmail;
	}

	public void setCreateUserEmail(String createUserEmail) {
		this.createUserEmail = createUserEmail;
	}

	public String getShareUserRemarks() {
		return shareUserRemarks;
	}

	public void setShareUserRemarks(String shareUserRemarks) {
		this.shareUserRemarks = shareUserRemarks;
	}

	public String getShareUser() {
		return shareUser;
	}

	public void setShareUser(String shareUser) {
		this.shareUser = shareUser;
	}

	public String getShareUserEmail() {
		return shareUserEmail;
	}

	public void setShareUserEmail(String shareUserEmail) {
		this.shareUserEmail = shareUserEmail;
	}

	private String createUserRemarks;//创建用户备注
	private String createUserEmail;//创建者邮箱
	private String shareUserRemarks;//共享用户备注
	/**
	 * The sharing user's ID, taken from shareUserId in the third constructor and null otherwise.
	 */
	private String shareUser;
	private String shareUserEmail;//共享用户邮箱
}

package com.dradafen.usmart.bean;

/**
 * A home of the user; status 1 is the current home, 9 another one.
 */
public class Home {
	public String hid;
	public String userId;
	public String homeName;
	public int status;

	public Home(String hid, String userId, String homeName, int status) {
		this.hid = hid;
		this.userId = userId;
		this.homeName = homeName;
		this.status = status;
	}
}

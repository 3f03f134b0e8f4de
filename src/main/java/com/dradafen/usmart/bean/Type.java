package com.dradafen.usmart.bean;

/**
 * A scene type shown in the icon picker: its id (the sceneIcon sent to the server), its name and its picture.
 */
public class Type {
	private int type;
	private String name;
	private int img_resource;

	public Type(int type, String name, int img_resource) {
		this.type = type;
		this.name = name;
		this.img_resource = img_resource;
	}

	public int getType() {
		return type;
	}

	public int getImg_resource() {
		return img_resource;
	}
}

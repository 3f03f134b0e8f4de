/*
 * Immutable EventBus payload of an int code and an optional text, built by
 * EventManager.sendEventMessage.
 */
package com.dradafen.usmart.bean;

public class MessageEvent {
	private int what;
	private String message;

	public MessageEvent(int what, String message) {
		this.what = what;
		this.message = message;
	}

	public int getWhat() {
		return what;
	}

	public String getMessage() {
		return message;
	}
}

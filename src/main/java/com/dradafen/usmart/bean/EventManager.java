package com.dradafen.usmart.bean;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts the app's events on EventBus: MessageEvent for the login screen, Message for the main screen.
 */
public class EventManager {
	private static EventManager mThis;

	private EventManager() {}

	public static EventManager getInsance() {
		if (mThis == null) {
			mThis = new EventManager();
		}
		return mThis;
	}

	public void sendEventMessage(int what) {
		sendEventMessage(what, null);
	}

	public void sendEventMessage(int what, String message) {
		EventBus.getDefault().post(new MessageEvent(what, message));
	}

	public void sendMessage(int what) {
		EventBus.getDefault().post(MsgCode.getMessage(what));
	}
}

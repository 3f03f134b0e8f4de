/*
 * Holds the JSON media type used for the app's OkHttp request bodies.
 */
package com.dradafen.usmart.bean;

import okhttp3.MediaType;

public class Constant {
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
}

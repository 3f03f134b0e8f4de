/*
 * Builds a form from params, posts it to url with one OkHttpClient shared by all instances, and
 * reads the reply's JSON resultCode to pick the callback. The caller starts the thread. A request
 * gets exactly one callback: a non-2xx status, an I/O error or a body that is not a JSON object
 * all end in onFailure.
 */
package com.dradafen.usmart.util;

import android.content.Context;

import com.dradafen.usmart.listener.CallbackListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a form to the cloud API on its own thread and reports the reply to the listener on that thread:
 * onSuccess with the body, tokeninValid when the server answers resultCode 10003, onFailure otherwise.
 */
public class HttpUtil extends Thread {
    private static final int TOKEN_INVALID = 10003;
    /**
     * Created by the first run() through initClient, which is synchronized so two threads starting
     * at once build only one client.
     */
    private static OkHttpClient client;

    private final String url;
    private final Map<String, String> params;
    private final CallbackListener listener;

    /**
     * The context is not kept.
     */
    public HttpUtil(Context context, String url, Map<String, String> params, CallbackListener listener) {
        this.url = url;
        this.params = params;
        this.listener = listener;
    }

    public static synchronized void initClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();
        }
    }

    @Override
    public void run() {
        initClient();
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // A null value would make FormBody.Builder.add fail, so such keys are left out of the
            // form.
            if (entry.getValue() != null) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        String body;
        // try-with-resources closes the response on every path, including the early failure
        // return.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                listener.onFailure("HTTP " + response.code());
                return;
            }
            // The body is read inside the try because it can only be read while the response is
            // open.
            body = response.body().string();
        } catch (Exception e) {
            listener.onFailure(e.getMessage() == null ? e.toString() : e.getMessage());
            return;
        }
        int resultCode;
        try {
            // optInt gives 0 when resultCode is missing or not a number, so a JSON object without
            // it still reaches onSuccess.
            resultCode = new JSONObject(body).optInt("resultCode");
        } catch (JSONException e) {
            listener.onFailure(e.getMessage());
            return;
        }
        if (resultCode == TOKEN_INVALID) {
            listener.tokeninValid();
        } else {
            listener.onSuccess(body);
        }
    }
}

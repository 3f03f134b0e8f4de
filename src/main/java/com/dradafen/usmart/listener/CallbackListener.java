/*
 * Reports an asynchronous result, an error message, or an invalid token.
 */
package com.dradafen.usmart.listener;

public interface CallbackListener {
    public void onSuccess(Object result);
    public void onFailure(String errorMsg);
    public void tokeninValid();
}

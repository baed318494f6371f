/*
 * Receives the result of RequestCall.request: an exception, or the response.
 */
package com.selmero.okhttp.callbacks;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 请求回调
 */
public interface OkHttpCallback {

    void onError(Call call, Exception e);

    void onResponse(Class<?> c, Response response, Call call);
}

/*
 * Sends GET requests through one shared OkHttpClient that is created lazily inside a singleton.
 * originGet returns a builder that collects the URL and headers into a GET Request and wraps it in
 * a RequestCall. RequestCall.request enqueues that request on the shared client. An I/O failure
 * goes to OkHttpCallback.onError, and every response goes to onResponse together with the class
 * passed in.
 */
package com.selmero.okhttp;

import com.selmero.okhttp.callbacks.OkHttpCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求入口，所有请求共用一个OkHttpClient
 */
public class OkHttpUtils {

    private static OkHttpUtils mInstance;
    private OkHttpClient mOkHttpClient;

    private OkHttpUtils() {
        mOkHttpClient = new OkHttpClient();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance, and so only one
     * client.
     */
    public static synchronized OkHttpUtils getInstance() {
        if (mInstance == null) {
            mInstance = new OkHttpUtils();
        }
        return mInstance;
    }

    /**
     * GET请求，响应体原样交给回调
     */
    public GetBuilder originGet() {
        return new GetBuilder();
    }

    /**
     * Inner, non-static classes, so every builder and call uses the enclosing singleton's client.
     */
    public class GetBuilder {
        private Request.Builder mBuilder = new Request.Builder();

        public GetBuilder url(String url) {
            mBuilder.url(url);
            return this;
        }

        public GetBuilder addHeader(String name, String value) {
            mBuilder.addHeader(name, value);
            return this;
        }

        public RequestCall build() {
            // OkHttp's Request.Builder.build throws IllegalStateException if url was never called.
            return new RequestCall(mBuilder.get().build());
        }
    }

    public class RequestCall {
        private Request mRequest;

        RequestCall(Request request) {
            mRequest = request;
        }

        /**
         * 异步执行；回调在OkHttp的线程上运行，响应体由回调读取并关闭
         */
        public void request(final Class<?> c, final OkHttpCallback callback) {
            mOkHttpClient.newCall(mRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onError(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // OkHttp calls onResponse for any HTTP status, 404 included. Only transport
                    // failures reach onFailure.
                    callback.onResponse(c, response, call);
                }
            });
        }
    }
}

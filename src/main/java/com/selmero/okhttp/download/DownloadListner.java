/*
 * Reports byte progress against a total, then finish, error, pause, cancel or MD5 mismatch.
 */
package com.selmero.okhttp.download;

/**
 * 下载回调
 */
public interface DownloadListner {

    void onProgress(String url, long progress, long total);

    void onFinished(String path);

    void onError(String url);

    void onPause(String url);

    void onCancel(String url);

    void onMd5Error(String path);
}

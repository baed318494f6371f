package com.selmero.okhttp.download;

/**
 * 下载结果回调
 */
public interface DownloadResultListener {

    /**
     * @param result DownloadConfig.DOWNLOAD_*
     */
    void downloadResult(int result, String url, boolean isRepeat);
}

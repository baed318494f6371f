/*
 * Controls and queries a running download: pause, cancel, execution count, size, progress and
 * config.
 */
package com.selmero.okhttp.download;

/**
 * 下载任务
 */
public interface DownloadTask {

    boolean isDownloading();

    void cancel();

    void pause();

    /**
     * @return 存在本地文件返回true，否则返回false
     */
    boolean isCacheSd();

    int execNum();

    void addExecNum();

    long getFileSize();

    /**
     * The tests expect 100 after success.
     */
    int getDownloadProgress();

    DownloadConfig getDownloadConfig();
}

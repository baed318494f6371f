/*
 * Holds the fields of one download log line. FileUtils.writeDownloadLog joins them with spaces as
 * time, message, url=, size= and path=.
 */
package com.selmero.okhttp.download;

/**
 * 一条下载日志
 */
public class DownloadLogInfo {

    private String time;
    /**
     * The tests expect 下载完成 in the log after a successful download.
     */
    private String log;
    private String url;
    private long size;
    private String filePath;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}

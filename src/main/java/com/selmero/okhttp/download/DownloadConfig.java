/*
 * Holds mutable settings for one download, and the integer result codes that
 * DownloadResultListener receives. Every field is a plain getter and setter pair with no checks.
 */
package com.selmero.okhttp.download;

/**
 * 下载配置
 */
public class DownloadConfig {

    /**
     * 下载结果
     */
    public static final int DOWNLOAD_SUCCESS = 0;
    /**
     * The codes are compared by value, so renumbering them changes what listeners and tests see.
     */
    public static final int DOWNLOAD_FAILE = 1;
    public static final int DOWNLOAD_CANCEL = 2;
    /**
     * The tests expect 3 for a pause when the server honours RANGE and the partial file is kept.
     * They expect 4 when RANGE is ignored and the partial file is removed.
     */
    public static final int DOWNLOAD_PAUSE_CONTINUITY = 3;
    public static final int DOWNLOAD_PAUSE_NOT_CONTINUITY = 4;
    /**
     * The tests expect this code when the target folder cannot be created, for example a path
     * beneath a regular file.
     */
    public static final int DOWNLOAD_CREATE_FILE_FAILE = 5;

    private String url;
    /**
     * 保存目录
     */
    private String filePath;
    /**
     * The tests expect the partial and marker files next to this name with the suffixes ".tmp" and
     * ".complete".
     */
    private String fileName;
    /**
     * The tests pass null for no MD5, or the 32-digit lowercase hex form that FileUtils.getFileMD5
     * returns.
     */
    private String md5;
    /**
     * 下载日志文件
     */
    private String logPath;
    private DownloadListner listner;
    private boolean repeat;
    /**
     * 下载完成后生成 文件名.complete
     */
    private boolean generateComplete;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public DownloadListner getListner() {
        return listner;
    }

    public void setListner(DownloadListner listner) {
        this.listner = listner;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public boolean isGenerateComplete() {
        return generateComplete;
    }

    public void setGenerateComplete(boolean generateComplete) {
        this.generateComplete = generateComplete;
    }
}

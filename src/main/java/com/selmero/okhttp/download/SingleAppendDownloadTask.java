/*
 * Downloads one URL into a ".tmp" file beside its final name, resuming from a partial ".tmp" when
 * the server honours byte ranges, then renames it, optionally writes a ".complete" marker and
 * checks an MD5. start() first sends a plain GET only to read the content length, closes that body
 * and picks the starting offset from the existing ".tmp". download() then sends the ranged GET and
 * copies the body in 4 KB chunks, appending on 206 and rewriting from zero on 200. pause() and
 * cancel() only set volatile flags that the copy loops check before writing each chunk. Every path
 * that ends a request calls resetStutus so the task can be started again. Request outcomes go to
 * the DownloadListner and to the DownloadResultListener as a DownloadConfig code, and a log entry
 * is written through FileUtils to the configured log path.
 */
package com.selmero.okhttp.download;

import android.text.TextUtils;

import com.selmero.okhttp.OkHttpUtils;
import com.selmero.okhttp.callbacks.OkHttpCallback;
import com.selmero.okhttp.utils.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 文件下载
 */
public class SingleAppendDownloadTask implements DownloadTask {

    /**
     * 下载配置
     */
    private DownloadConfig mPoint;
    /**
     * 下载回调
     */
    private DownloadListner mListner;
    /**
     * 下载结果回调
     */
    private DownloadResultListener mResultListener;
    /**
     * Built by plain string concatenation of directory and name, and used only in log entries and
     * in the onFinished and onMd5Error callbacks; the files themselves are opened with new
     * File(dir, name).
     */
    private String mDownloadFilePath;

    /**
     * True once the ranged request got a 206; the exception handlers use it to keep the ".tmp" for
     * a later resume instead of deleting it.
     */
    private boolean mDownloadContinuity;
    /**
     * The ".tmp" file being written; set after the probe in start() and again in each download()
     * branch, and stays null until the probe succeeds.
     */
    private File mDownLoadFile;
    /**
     * Assigned only in start(), so cancel() and every log write rely on start() having run first.
     */
    private String mLogPath;

    /**
     * Changed only by addExecNum and read only by execNum; nothing else in this class uses it.
     */
    private int mDownloadNum;
    /**
     * 下载文件的大小
     */
    private long mFileLength;
    /**
     * Only read inside the copy loops and cleared by resetStutus, so a pause takes effect at the
     * next chunk read.
     */
    private volatile boolean pause;
    /**
     * Set by download() and cleared by resetStutus; it lets a second download() call return at
     * once while a transfer is active.
     */
    private boolean isDownloading = false;
    private volatile boolean cancel;

    /**
     * @param listner     下载结果回调
     */
    public SingleAppendDownloadTask(DownloadConfig filePathConfig, DownloadResultListener listner) {
        // The per-file progress listener comes from the config, while the result listener is
        // supplied separately and gets only the final result code.
        mPoint = filePathConfig;
        mListner = filePathConfig.getListner();
        mResultListener = listner;
    }

    /**
     * No running check is done here; a repeat call probes again, and only download() refuses to
     * start a second transfer.
     */
    public synchronized void start() {

        mLogPath = mPoint.getLogPath();

        OkHttpUtils.getInstance()
                .originGet()
                .url(mPoint.getUrl())
                .build()
                .request(null, new OkHttpCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // Clears any pause or cancel flag set before the probe answered, so it
                        // cannot abort a later run.
                        resetStutus();
                        writeLogToSd(e.getMessage(), mPoint.getUrl(), 0, "");
                        if (mResultListener != null) {
                            mResultListener.downloadResult(DownloadConfig.DOWNLOAD_FAILE, mPoint.getUrl(), mPoint.isRepeat());
                        }
                        if (mListner != null) {
                            mListner.onError(mPoint.getUrl());
                        }
                    }

                    @Override
                    public void onResponse(Class<?> c, Response response, Call call) {
                        // Only a 200 is accepted for the probe; any other status, 206 included,
                        // fails the task before a ranged request is sent.
                        if (response.code() != 200) {
                            writeLogToSd("请求码不等于200，取消下载", mPoint.getUrl(), 0, "");
                            close(response.body());
                            resetStutus();
                            if (mListner != null) {
                                mListner.onError(mPoint.getUrl());
                            }
                            if (mResultListener != null) {
                                mResultListener.downloadResult(DownloadConfig.DOWNLOAD_FAILE, mPoint.getUrl(), mPoint.isRepeat());
                            }
                            return;
                        }

                        // The probe carries no Range header, so this is the full file size, which
                        // becomes the end of the requested range.
                        mFileLength = response.body().contentLength();
                        close(response.body());
                        mDownLoadFile = new File(mPoint.getFilePath(), mPoint.getFileName() + ".tmp");

                        if (mDownLoadFile.exists() && mDownLoadFile.length() < mFileLength) {
                            // The probe's body was closed without reading, and an existing .tmp
                            // shorter than the file is treated as the bytes already received. With
                            // a total of 1000 and a 400-byte .tmp, the header is "bytes=400-999";
                            // with no .tmp it is "bytes=0-999".
                            download(mDownLoadFile.length(), mFileLength - 1);
                        } else {
                            // A .tmp as long as the file would ask for a range past its end.
                            cleanFile(mDownLoadFile);
                            download(0L, mFileLength - 1);
                        }
                    }
                });
    }

    /**
     * 开始下载，请求指定字节范围
     */

    private void download(final long startIndex, final long endIndex) {
        // A call during an active transfer returns silently, without any callback.
        if (isDownloading) return;
        isDownloading = true;
        mDownloadFilePath = mPoint.getFilePath()+mPoint.getFileName();
        OkHttpUtils.getInstance()
                .originGet()
                .addHeader("RANGE", "bytes=" + startIndex + "-" + endIndex)
                .url(mPoint.getUrl())
                .build()
                .request(null, new OkHttpCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // Failure of the ranged request itself; no ".tmp" is touched, so a partial
                        // file stays for the next attempt.
                        resetStutus();
                        writeLogToSd("下载失败：" + e.getMessage(), mPoint.getUrl(), 0, mDownloadFilePath);
                        if (mListner != null) {
                            mListner.onError(mPoint.getUrl());
                        }
                        if (mResultListener != null) {
                            mResultListener.downloadResult(DownloadConfig.DOWNLOAD_FAILE, mPoint.getUrl(), mPoint.isRepeat());
                        }
                    }

                    @Override
                    public void onResponse(Class<?> c, Response response, Call call) {
                        OutputStream out = null;
                        try {
                            //响应码206，续传
                            if (response.code() == 206) {
                                // A 206 means the server sent only the requested slice, so the
                                // bytes must be appended to the existing ".tmp".
                                mDownloadContinuity = true;
                                writeLogToSd("请求码206，开始续传", mPoint.getUrl(), 0, mDownloadFilePath);
                                // For a partial reply this is only the remaining bytes: with a
                                // 1000-byte file and a 400-byte ".tmp" the body is 600 and the
                                // total is fixed up below.
                                mFileLength = response.body().contentLength();
                                mDownLoadFile = new File(mPoint.getFilePath(), mPoint.getFileName() + ".tmp");

                                boolean isExistFile = true;

                                // The parent is the configured directory; isExistFile turns false
                                // only when it is missing and mkdirs fails.
                                if (!mDownLoadFile.getParentFile().exists()) {
                                    isExistFile = mDownLoadFile.getParentFile().mkdirs();
                                }

                                if (!isExistFile) {
                                    // A directory that cannot be created is reported to the
                                    // listener as a cancel, with its own result code, rather than
                                    // as an error.
                                    close(response.body().byteStream(), response.body());
                                    resetStutus();
                                    if (mListner != null) {
                                        mListner.onCancel(mPoint.getUrl());
                                    }
                                    if (mResultListener != null) {
                                        mResultListener.downloadResult(DownloadConfig.DOWNLOAD_CREATE_FILE_FAILE, mPoint.getUrl(), mPoint.isRepeat());
                                    }
                                    writeLogToSd("创建文件失败", mPoint.getUrl(), mDownLoadFile.length(), mDownloadFilePath);
                                    return;
                                }

                                if (mDownLoadFile.exists()) {
                                    // Restores the full size for progress reporting: 600 remaining
                                    // plus the 400 already on disk gives 1000.
                                    mFileLength = mFileLength + mDownLoadFile.length();
                                }
                                InputStream is = response.body().byteStream();
                                // Append mode, so the new bytes land after those already in the
                                // ".tmp".
                                out = new FileOutputStream(mDownLoadFile, true);

                                byte buffer[] = new byte[1024 * 4];
                                int length = -1;
                                // Runs until read returns -1 at end of stream; each pass checks
                                // cancel and pause before the chunk is written.
                                while ((length = is.read(buffer)) > 0) {
                                    // 取消下载
                                    if (cancel) {

                                        // The chunk just read is dropped; a cancel deletes both
                                        // the ".tmp" and the log file, so nothing is left to
                                        // resume.
                                        close(out, is, response.body());

                                        if (mListner != null) {
                                            mListner.onCancel(mPoint.getUrl());
                                        }
                                        resetStutus();
                                        if (mResultListener != null) {
                                            mResultListener.downloadResult(DownloadConfig.DOWNLOAD_CANCEL, mPoint.getUrl(), mPoint.isRepeat());
                                        }
                                        cleanFile(mDownLoadFile, new File(mLogPath)/*下载日志*/);
                                        return;
                                    }

                                    if (pause) {  //暂停
                                        // The chunk just read is not written, so the ".tmp" length
                                        // equals the bytes actually stored and the next start()
                                        // asks the server for exactly the rest.
                                        close(out, is, response.body());

                                        resetStutus();
                                        if (mListner != null) {
                                            mListner.onPause(mPoint.getUrl());
                                        }

                                        if (mResultListener != null) {
                                            mResultListener.downloadResult(DownloadConfig.DOWNLOAD_PAUSE_CONTINUITY, mPoint.getUrl(), mPoint.isRepeat());
                                        }

                                        writeLogToSd("暂停下载[续传]", mPoint.getUrl(), mDownLoadFile.length(), mDownloadFilePath);
                                        return;
                                    }

                                    out.write(buffer, 0, length);

                                    if (mListner != null) {
                                        // Progress is the size on disk, since FileOutputStream
                                        // writes straight to the file: with a 10000-byte total and
                                        // a 4000-byte ".tmp", one full chunk gives 8096 of 10000.
                                        long progress = mDownLoadFile.length();
                                        mListner.onProgress(mPoint.getUrl(), progress, mFileLength);
                                    }
                                }

                                // The marker goes next to the download before the rename and the
                                // MD5 check, and is removed again if the check fails.
                                if (mDownLoadFile != null && mPoint.isGenerateComplete()) {
                                    File file = new File(mDownLoadFile.getParentFile().getPath(), mPoint.getFileName() + ".complete");
                                    file.createNewFile();
                                }

                                // Flags are cleared before the final steps, so isDownloading
                                // already reports false while the file is renamed and checked.
                                resetStutus();

                                File downloadedFile = new File(mPoint.getFilePath(), mPoint.getFileName());
                                // The rename result is not checked; once the final name exists,
                                // isCacheSd is true and getDownloadProgress returns 100.
                                mDownLoadFile.renameTo(downloadedFile);

                                int result = DownloadConfig.DOWNLOAD_SUCCESS;
                                //设置MD5比较
                                if (!TextUtils.isEmpty(mPoint.getMd5()) && !mPoint.getMd5().equals(FileUtils.getFileMD5(downloadedFile))) {

                                    // The check runs only when the config carries an MD5, and
                                    // String.equals is case-sensitive, so its case must match what
                                    // FileUtils.getFileMD5 returns.
                                    writeLogToSd("下载完成,md5比较失败，删除下载文件", mPoint.getUrl(), mFileLength, mDownloadFilePath);

                                    downloadedFile.delete();

                                    new File(mDownLoadFile.getParentFile().getPath(), mPoint.getFileName() + ".complete").delete();

                                    if (mListner != null) {
                                        mListner.onMd5Error(mDownloadFilePath);
                                    }
                                    // An MD5 mismatch is reported to the result listener as a
                                    // plain failure, after onMd5Error has been sent.
                                    result = DownloadConfig.DOWNLOAD_FAILE;
                                } else {
                                    writeLogToSd("下载完成", mPoint.getUrl(), mFileLength, mDownloadFilePath);
                                    if (mListner != null) {
                                        mListner.onFinished(mDownloadFilePath);
                                    }
                                }

                                // In both outcomes the result listener is told once, after the
                                // DownloadListner.
                                if (mResultListener != null) {
                                    mResultListener.downloadResult(result, mPoint.getUrl(), mPoint.isRepeat());
                                }

                                // Streams are closed only after all callbacks have run.
                                close(out, is, response.body());
                                return;
                            }

                            //响应码200
                            if (response.code() == 200) {
                                // A 200 to a ranged request means the server sent the whole file,
                                // so any earlier partial data cannot be reused.
                                mDownloadContinuity = false;

                                writeLogToSd("请求码等于200:下载", mPoint.getUrl(), 0, mDownloadFilePath);

                                // Here the body is the whole file, so this is the total size with
                                // no adjustment.
                                mFileLength = response.body().contentLength();
                                mDownLoadFile = new File(mPoint.getFilePath(), mPoint.getFileName() + ".tmp");

                                boolean isExistFile = true;
                                if (!mDownLoadFile.getParentFile().exists()) {
                                    isExistFile = mDownLoadFile.getParentFile().mkdirs();
                                }

                                if (!isExistFile) {
                                    close(response.body().byteStream(), response.body());
                                    resetStutus();
                                    if (mListner != null) {
                                        mListner.onCancel(mPoint.getUrl());
                                    }

                                    writeLogToSd("创建文件失败", mPoint.getUrl(), mDownLoadFile.length(), mDownloadFilePath);
                                    if (mResultListener != null) {
                                        mResultListener.downloadResult(DownloadConfig.DOWNLOAD_CREATE_FILE_FAILE, mPoint.getUrl(), mPoint.isRepeat());
                                    }
                                    return;
                                }

                                InputStream is = response.body().byteStream();

                                // Truncating mode: the ".tmp" is rewritten from byte 0.
                                out = new FileOutputStream(mDownLoadFile);

                                byte buffer[] = new byte[1024 * 4];
                                int length = -1;
                                while ((length = is.read(buffer)) > 0) {


                                    // 取消下载
                                    if (cancel) {

                                        // In this branch a cancel deletes only the ".tmp"; the log
                                        // file is kept.
                                        close(out, is, response.body());

                                        resetStutus();

                                        if (mListner != null) {
                                            mListner.onCancel(mPoint.getUrl());
                                        }
                                        cleanFile(mDownLoadFile);

                                        if (mResultListener != null) {
                                            mResultListener.downloadResult(DownloadConfig.DOWNLOAD_CANCEL, mPoint.getUrl(), mPoint.isRepeat());
                                        }
                                        return;
                                    }

                                    if (pause) {  //暂停
                                        // A pause here cannot be resumed from a ranged position,
                                        // so the ".tmp" and log file are deleted and the pause is
                                        // reported with a separate code.
                                        close(out, is, response.body());

                                        resetStutus();
                                        if (mListner != null) {
                                            mListner.onPause(mPoint.getUrl());
                                        }

                                        cleanFile(mDownLoadFile, new File(mLogPath));

                                        writeLogToSd("暂停下载[不续传]", mPoint.getUrl(), mDownLoadFile.length(), mDownloadFilePath);
                                        if (mResultListener != null) {
                                            mResultListener.downloadResult(DownloadConfig.DOWNLOAD_PAUSE_NOT_CONTINUITY, mPoint.getUrl(), mPoint.isRepeat());
                                        }
                                        return;
                                    }

                                    out.write(buffer, 0, length);
                                    if (mListner != null) {
                                        long progress = mDownLoadFile.length();
                                        mListner.onProgress(mPoint.getUrl(), progress, mFileLength);
                                    }
                                }
                                // Same finishing steps as the 206 branch, except flags are cleared
                                // before the marker rather than after it.
                                resetStutus();

                                if (mDownLoadFile != null && mPoint.isGenerateComplete()) {
                                    File file = new File(mDownLoadFile.getParentFile().getPath(), mPoint.getFileName() + ".complete");
                                    file.createNewFile();
                                }

                                File downloadedFile = new File(mPoint.getFilePath(), mPoint.getFileName());
                                mDownLoadFile.renameTo(downloadedFile);

                                int result = DownloadConfig.DOWNLOAD_SUCCESS;
                                //设置MD5比较
                                if (!TextUtils.isEmpty(mPoint.getMd5()) && !mPoint.getMd5().equals(FileUtils.getFileMD5(downloadedFile))) {
                                    writeLogToSd("下载完成,md5比较失败，删除下载文件", mPoint.getUrl(), mFileLength, mDownloadFilePath);
                                    downloadedFile.delete();

                                    new File(mDownLoadFile.getParentFile().getPath(), mPoint.getFileName() + ".complete").delete();

                                    if (mListner != null) {
                                        mListner.onMd5Error(mDownloadFilePath);
                                    }
                                    result = DownloadConfig.DOWNLOAD_FAILE;
                                } else {
                                    writeLogToSd("下载完成", mPoint.getUrl(), mFileLength, mDownloadFilePath);
                                    if (mListner != null) {
                                        mListner.onFinished(mDownloadFilePath);
                                    }
                                }

                                if (mResultListener != null) {
                                    mResultListener.downloadResult(result, mPoint.getUrl(), mPoint.isRepeat());
                                }
                                close(out, is, response.body());
                                return;
                            }

                            // Any other status, such as 416, ends the task as a failure without
                            // touching the ".tmp".
                            writeLogToSd("请求码不等于200&&不等于206", mPoint.getUrl(), 0, mDownloadFilePath);
                            resetStutus();
                            close(response.body());
                            if (mListner != null) {
                                mListner.onError(mPoint.getUrl());
                            }

                            if (mResultListener != null) {
                                mResultListener.downloadResult(DownloadConfig.DOWNLOAD_FAILE, mPoint.getUrl(), mPoint.isRepeat());
                            }
                        } catch (FileNotFoundException e) {
                            // Thrown when the ".tmp" cannot be opened, in which case out is still
                            // null and close skips it. This handler must come before the
                            // IOException one, since it is a subclass.
                            close(out, response.body());
                            long size = 0;
                            // A resumed download keeps its ".tmp" and logs its size, while a full
                            // rewrite deletes the incomplete file.
                            if (mDownloadContinuity) {
                                if (mDownLoadFile != null) {
                                    size = mDownLoadFile.length();
                                }
                            } else {
                                cleanFile(mDownLoadFile);
                            }
                            writeLogToSd("crash:" + e.getMessage(), mPoint.getUrl(), size, mDownloadFilePath);
                            resetStutus();

                            if (mListner != null) {
                                mListner.onError(mPoint.getUrl());
                            }

                            if (mResultListener != null) {
                                mResultListener.downloadResult(DownloadConfig.DOWNLOAD_FAILE, mPoint.getUrl(), mPoint.isRepeat());
                            }
                            e.printStackTrace();
                        } catch (IOException e) {
                            // Read and write failures, or a failed marker creation; closing the
                            // body also closes the stream being read.
                            close(out, response.body());
                            long size = 0;
                            if (mDownloadContinuity) {
                                if (mDownLoadFile != null) {
                                    size = mDownLoadFile.length();
                                }
                            } else {
                                cleanFile(mDownLoadFile);
                            }
                            writeLogToSd("crash: " + e.getMessage(), mPoint.getUrl(), size, mDownloadFilePath);
                            resetStutus();
                            if (mListner != null) {
                                mListner.onError(mPoint.getUrl());
                            }
                            if (mResultListener != null) {
                                mResultListener.downloadResult(DownloadConfig.DOWNLOAD_FAILE, mPoint.getUrl(), mPoint.isRepeat());
                            }
                            e.printStackTrace();
                        }
                    }
                });

    }

    /**
     * 写入下载日志
     */
    private void writeLogToSd(String msg, String url, long size, String path) {

        // Each entry carries the time, message, URL, byte count and path; the count is 0 where
        // nothing was measured.
        DownloadLogInfo logInfo = new DownloadLogInfo();
        logInfo.setTime(getStringDate(System.currentTimeMillis()));
        logInfo.setLog(msg);
        logInfo.setUrl(url);

        logInfo.setSize(size);

        logInfo.setFilePath(path);

        // Written to mLogPath, the same file cancel() and the pause in the 200 branch delete.
        FileUtils.writeDownloadLog(mLogPath, logInfo);

    }

    public String getStringDate(long s) {
        // A new formatter per call, using the default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(new Date(s));
    }

    /**
     * 重置所有的状态为最初始的状态
     */
    private void resetStutus() {
        // Called on every ending path, so flags set during one run do not carry into the next
        // start().
        pause = false;
        cancel = false;
        isDownloading = false;
    }

    @Override
    public boolean isDownloading() {
        return isDownloading;
    }

    @Override
    public void cancel() {
        // A running copy loop sees this flag at its next chunk and does its own cleanup and
        // callbacks.
        cancel = true;
        if (mDownLoadFile != null) {
            // Deletes the ".tmp" and log right away, even while a transfer is still writing.
            cleanFile(mDownLoadFile, new File(mLogPath));
        }
        // When nothing is being copied no loop will see the flag, so the flag is cleared and
        // onCancel sent here; the result listener is not called on this path.
        if (!isDownloading && null != mListner) {
            resetStutus();
            mListner.onCancel(mPoint.getUrl());
        }
    }

    @Override
    public void pause() {
        // Only effective while a copy loop runs; before a transfer the flag stays set until
        // resetStutus.
        pause = true;
    }

    /**
     * 清除文件
     */
    private void cleanFile(File... files) {
        // Null entries are skipped and failed deletes are ignored, so a missing file is not an
        // error.
        for (File file : files) {
            if (null != file) {
                file.delete();
            }
        }
    }

    /**
     * @return 存在本地文件返回true，否则返回false
     */
    @Override
    public boolean isCacheSd() {
        // Checks the final file name, not the ".tmp", so a partial download counts as absent.
        if (mPoint != null)
            return isCacheSd(mPoint);
        return false;
    }


    public boolean isCacheSd(DownloadConfig filePathConfig) {
        return isCacheSd(filePathConfig.getFilePath(), filePathConfig.getFileName());
    }

    /**
     * File.exists is also true for a directory of that name.
     */
    public boolean isCacheSd(String filePath, String fileName) {
        File file = new File(filePath, fileName);
        if (file.exists()) {
            return true;
        }
        return false;
    }


    /**
     * Files are closed in argument order; the first IOException stops the remaining closes and is
     * only printed.
     */
    private void close(Closeable... closeables) {
        try {
            for (Closeable closeable : closeables) {
                if (null != closeable)
                    closeable.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Clears the varargs array built for this call; the callers' own variables are
            // unaffected.
            for (int i = 0; i < closeables.length; i++) {
                closeables[i] = null;
            }
        }
    }

    @Override
    public int execNum() {
        return mDownloadNum;
    }

    @Override
    public void addExecNum() {
        // Not synchronized, and nothing in this class bounds it.
        mDownloadNum++;
    }

    @Override
    public long getFileSize() {
        // 0 before the probe, then the full length; in the 206 branch it briefly holds the
        // remaining bytes before the existing size is added.
        return mFileLength;
    }

    @Override
    public int getDownloadProgress() {
        // A finished download has renamed its .tmp, so the final file counts as complete.
        if (isCacheSd())
            return 100;
        // Float division before the cast: 400 of 1000 bytes gives 40.
        if (mDownLoadFile != null)
            return (int) (100.0F * mDownLoadFile.length() / mFileLength);

        return 0;
    }

    @Override
    public DownloadConfig getDownloadConfig() {
        return mPoint;
    }
}

/*
 * Provides two file helpers for downloads. One is an MD5 of a file's bytes, read in 4 KB blocks.
 * The other appends one UTF-8 download log line. Both print the stack trace on failure instead of
 * throwing.
 */
package com.selmero.okhttp.utils;

import com.selmero.okhttp.download.DownloadLogInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {

    /**
     * @return 文件的MD5，32位小写十六进制；读取失败返回null
     */
    public static String getFileMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte buffer[] = new byte[1024 * 4];
            int length;
            // read returns -1 at end of file, which ends the loop.
            while ((length = in.read(buffer)) > 0) {
                digest.update(buffer, 0, length);
            }
            // Signum 1 makes BigInteger read the 16 digest bytes as unsigned, and %032x pads with
            // leading zeros. A digest whose first byte is 0x00 therefore still gives 32 characters
            // instead of 30.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 追加一行下载日志：时间 信息 url size path
     */
    public static void writeDownloadLog(String logPath, DownloadLogInfo logInfo) {
        // 首条日志可能早于下载目录的创建
        new File(logPath).getAbsoluteFile().getParentFile().mkdirs();
        // true opens the file in append mode, so earlier lines stay. Each call opens and closes
        // the file for its one line.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(logPath, true), StandardCharsets.UTF_8)) {
            writer.write(logInfo.getTime() + " " + logInfo.getLog() + " url=" + logInfo.getUrl()
                    + " size=" + logInfo.getSize() + " path=" + logInfo.getFilePath() + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Downloads one URL into a folder from the command line and prints what the download reports. It
 * fills a DownloadConfig with the URL, folder, file name, log path and an optional MD5, and
 * attaches a listener that prints each event. It then starts a SingleAppendDownloadTask. The main
 * thread blocks on a latch until the result callback fires, then exits.
 */
import com.selmero.okhttp.download.DownloadConfig;
import com.selmero.okhttp.download.DownloadListner;
import com.selmero.okhttp.download.DownloadResultListener;
import com.selmero.okhttp.download.SingleAppendDownloadTask;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Downloads one URL into a folder and prints what the listeners report.
 * Arguments: URL FOLDER [MD5]
 */
public class DownloadExample {

    public static void main(String[] args) throws InterruptedException {
        // Only the MD5 is optional. Without both a URL and a folder, args[0] or args[1] throws
        // ArrayIndexOutOfBoundsException.
        String url = args[0];
        DownloadConfig config = new DownloadConfig();
        config.setUrl(url);
        // The folder is made absolute and ends with a separator, the same shape the tests give
        // filePath.
        config.setFilePath(new File(args[1]).getAbsolutePath() + File.separator);
        // The name is the text after the last '/'. For ".../a/file.bin" that is "file.bin". A URL
        // with no '/' gives index -1 + 1 = 0, so the whole URL is used, and a URL ending in '/'
        // gives an empty name.
        config.setFileName(url.substring(url.lastIndexOf('/') + 1));
        config.setLogPath(new File(args[1], "download.log").getPath());
        if (args.length > 2) {
            config.setMd5(args[2]);
        }
        config.setListner(new DownloadListner() {
            @Override
            public void onProgress(String url, long progress, long total) {
                // "\r" rewrites the same console line; the other messages begin with "\n" to leave
                // it.
                System.out.print("\rprogress " + progress + "/" + total);
            }

            @Override
            public void onFinished(String path) {
                System.out.println("\nfinished " + path);
            }

            @Override
            public void onError(String url) {
                System.out.println("\nerror " + url);
            }

            @Override
            public void onPause(String url) {
                System.out.println("\npaused " + url);
            }

            @Override
            public void onCancel(String url) {
                System.out.println("\ncancelled " + url);
            }

            @Override
            public void onMd5Error(String path) {
                System.out.println("\nmd5 error " + path);
            }
        });

        // This latch is counted down only by the result callback, so the main thread waits for a
        // result code, not for a listener event.
        final CountDownLatch done = new CountDownLatch(1);
        new SingleAppendDownloadTask(config, new DownloadResultListener() {
            @Override
            public void downloadResult(int result, String url, boolean isRepeat) {
                System.out.println("result " + result);
                done.countDown();
            }
        }).start();
        done.await();
        // OkHttp's threads would keep the JVM alive for another minute.
        System.exit(0);
    }
}

/*
 * Drives SingleAppendDownloadTask against a local MockWebServer that serves a fixed 40 KB random
 * body and honours RANGE requests by default. Each test builds a Run, which acts as both listeners
 * of one task, calls start and waits up to ten seconds for the result code. It then checks the
 * saved file, the .tmp partial file, the .complete marker, download.log, the listener events and
 * the requests the server recorded. Three volatile fields change how RANGE requests are answered.
 * Tests reset them where later steps need the defaults.
 */
package com.selmero.okhttp.download;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SingleAppendDownloadTaskTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private MockWebServer mServer;
    /**
     * 40 * 1024 = 40960 bytes, so a full range ends at byte 40959.
     */
    private byte[] mBody = new byte[40 * 1024];
    private File mDir;
    /**
     * true: a RANGE request gets 206 and its slice; false: 200 and the whole body
     */
    private volatile boolean mHonourRange = true;
    /**
     * when not 0, the status that a RANGE request gets instead
     */
    private volatile int mRangeStatus;
    /**
     * Applied only to 206 replies. KEEP_OPEN is the normal case.
     */
    private volatile SocketPolicy mRangePolicy = SocketPolicy.KEEP_OPEN;

    @Before
    public void setUp() throws IOException {
        // A fixed seed gives the same body on every run, so failures reproduce.
        new Random(7).nextBytes(mBody);
        mDir = mFolder.newFolder("downloads");
        mServer = new MockWebServer();
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // "/missing" gets 404 regardless of headers.
                if (request.getPath().equals("/missing")) {
                    return new MockResponse().setResponseCode(404);
                }
                String range = request.getHeader("RANGE");
                // Requests without RANGE, or every request when mHonourRange is false, get 200
                // with the whole body.
                if (range == null || !mHonourRange) {
                    return new MockResponse().setBody(new Buffer().write(mBody));
                }
                // Takes START from "bytes=START-END". For "bytes=10000-40959" that is 10000. END
                // is ignored, so the reply always runs to the end of the body.
                int start = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
                // mRangeStatus overrides everything. Otherwise a start at or past 40960 gets 416.
                if (mRangeStatus != 0 || start >= mBody.length) {
                    return new MockResponse().setResponseCode(mRangeStatus != 0 ? mRangeStatus : 416);
                }
                // The slice runs from start to the end. For start 10000 that is 30960 bytes.
                return new MockResponse().setResponseCode(206).setSocketPolicy(mRangePolicy)
                        .setBody(new Buffer().write(mBody, start, mBody.length - start));
            }
        });
        mServer.start();
    }

    @After
    public void tearDown() throws IOException {
        mServer.shutdown();
    }

    @Test
    public void freshDownloadWritesFileAndLog() throws Exception {
        Run run = new Run(config("/file.bin", null));
        // Before start nothing exists on disk, so no local file is reported.
        assertFalse(run.task.isCacheSd());

        assertEquals(DownloadConfig.DOWNLOAD_SUCCESS, run.start());

        assertArrayEquals(mBody, Files.readAllBytes(file("file.bin").toPath()));
        assertFalse(file("file.bin.tmp").exists());
        assertTrue(run.task.isCacheSd());
        assertEquals(100, run.task.getDownloadProgress());
        assertTrue(run.events.contains("finished"));
        // Requests are taken in arrival order. The first carries no RANGE, and the second asks for
        // the whole body as a range starting at 0.
        assertNull(mServer.takeRequest().getHeader("RANGE"));
        assertEquals("bytes=0-" + (mBody.length - 1), mServer.takeRequest().getHeader("RANGE"));
        String log = new String(Files.readAllBytes(file("download.log").toPath()), StandardCharsets.UTF_8);
        // Passing the log as the message shows its content if the check fails.
        assertTrue(log, log.contains("下载完成") && log.contains(mServer.url("/file.bin").toString())
                && log.contains(mDir.getPath() + "/file.bin"));
    }

    @Test
    public void resumeAppendsToTmp() throws Exception {
        // A 10000-byte prefix stands in as the partial file, so the test expects a RANGE that
        // starts at 10000.
        writeTmp(Arrays.copyOf(mBody, 10000));
        Run run = new Run(config("/file.bin", null));

        assertEquals(DownloadConfig.DOWNLOAD_SUCCESS, run.start());

        // Discards the first request, the one without RANGE.
        mServer.takeRequest();
        assertEquals("bytes=10000-" + (mBody.length - 1), mServer.takeRequest().getHeader("RANGE"));
        assertArrayEquals(mBody, Files.readAllBytes(file("file.bin").toPath()));
        assertEquals(mBody.length, run.task.getFileSize());

        // The .tmp now holds all 40960 bytes and the same task is reused. The second start must
        // still succeed and produce identical bytes.
        file("file.bin").delete();
        writeTmp(mBody);
        assertEquals(DownloadConfig.DOWNLOAD_SUCCESS, run.start());
        assertArrayEquals(mBody, Files.readAllBytes(file("file.bin").toPath()));
    }

    @Test
    public void serverIgnoringRangeOverwritesTmp() throws Exception {
        mHonourRange = false;
        // The server ignores RANGE, so these 10000 zero bytes must be replaced, not extended.
        // Appending would give 50960 bytes with zeros at the front.
        writeTmp(new byte[10000]);
        Run run = new Run(config("/file.bin", null));

        assertEquals(DownloadConfig.DOWNLOAD_SUCCESS, run.start());

        assertArrayEquals(mBody, Files.readAllBytes(file("file.bin").toPath()));
    }

    @Test
    public void md5AndCompleteMarker() throws Exception {
        // The same formula as FileUtils.getFileMD5, so the two strings compare equal.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(mBody)));
        Run right = new Run(config("/file.bin", md5));
        assertEquals(DownloadConfig.DOWNLOAD_SUCCESS, right.start());
        assertTrue(right.events.contains("finished"));
        assertTrue(file("file.bin").exists());
        assertTrue(file("file.bin.complete").exists());

        // A different expected MD5 on the same file name. The test expects failure with md5Error
        // as the only event.
        Run wrong = new Run(config("/file.bin", "00000000000000000000000000000000"));
        assertEquals(DownloadConfig.DOWNLOAD_FAILE, wrong.start());
        assertEquals(Arrays.asList("md5Error"), wrong.events);
        // After the mismatch, the file and marker left by the previous run are expected to be gone
        // as well.
        assertFalse(file("file.bin").exists());
        assertFalse(file("file.bin.complete").exists());
        mHonourRange = false;
        // A 200 full-body download with the same mismatch must fail the same way.
        assertEquals(DownloadConfig.DOWNLOAD_FAILE, wrong.start());
    }

    @Test
    public void pauseKeepsTmpOnResumeAndDropsItOtherwise() throws Exception {
        Run run = new Run(config("/file.bin", null));
        // Pauses at the first progress callback.
        run.pauseOnProgress = true;
        assertEquals(DownloadConfig.DOWNLOAD_PAUSE_CONTINUITY, run.start());
        assertTrue(run.events.contains("pause"));
        long kept = file("file.bin.tmp").length();
        // Something was written, but not the whole body.
        assertTrue(kept > 0 && kept < mBody.length);
        // No descriptor under mDir may stay open once the task has paused.
        assertEquals(new ArrayList<String>(), openFiles());

        // Starting the same task again must resume from the kept bytes and complete.
        assertEquals(DownloadConfig.DOWNLOAD_SUCCESS, run.start());
        assertArrayEquals(mBody, Files.readAllBytes(file("file.bin").toPath()));

        mHonourRange = false;
        Run full = new Run(config("/other.bin", null));
        full.pauseOnProgress = true;
        // With RANGE ignored, pausing is expected to give 4 and remove the partial file.
        assertEquals(DownloadConfig.DOWNLOAD_PAUSE_NOT_CONTINUITY, full.start());
        assertFalse(file("other.bin.tmp").exists());
        assertEquals(new ArrayList<String>(), openFiles());
    }

    @Test
    public void cancelRemovesTmpAndLog() throws Exception {
        Run run = new Run(config("/file.bin", null));
        run.cancelOnProgress = true;
        assertEquals(DownloadConfig.DOWNLOAD_CANCEL, run.start());
        assertTrue(run.events.contains("cancel"));
        assertFalse(file("file.bin.tmp").exists());
        // Cancelling is expected to remove the log as well as the partial file.
        assertFalse(file("download.log").exists());
        assertEquals(new ArrayList<String>(), openFiles());

        Run idle = new Run(config("/file.bin", null));
        // The task was never started. The test still expects exactly one onCancel and does not
        // wait for a result.
        idle.task.cancel();
        assertEquals(Arrays.asList("cancel"), idle.events);
    }

    @Test
    public void failuresAreReported() throws Exception {
        Run missing = new Run(config("/missing", null));
        assertEquals(DownloadConfig.DOWNLOAD_FAILE, missing.start());
        assertEquals(Arrays.asList("error"), missing.events);

        // Only RANGE requests get 416, so the request without RANGE still succeeds.
        mRangeStatus = 416;
        Run refused = new Run(config("/file.bin", null));
        assertEquals(DownloadConfig.DOWNLOAD_FAILE, refused.start());
        assertEquals(Arrays.asList("error"), refused.events);
        mRangeStatus = 0;

        // The 206 exchange is cut off before any response arrives.
        mRangePolicy = SocketPolicy.DISCONNECT_AFTER_REQUEST;
        Run dropped = new Run(config("/file.bin", null));
        assertEquals(DownloadConfig.DOWNLOAD_FAILE, dropped.start());
        assertEquals(Arrays.asList("error"), dropped.events);

        // The body is cut off partway. The test expects an error, a kept .tmp for a later resume,
        // and no leaked descriptors.
        mRangePolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY;
        Run broken = new Run(config("/file.bin", null));
        assertEquals(DownloadConfig.DOWNLOAD_FAILE, broken.start());
        assertEquals(Arrays.asList("error"), broken.events);
        assertTrue(file("file.bin.tmp").exists());
        assertEquals(new ArrayList<String>(), openFiles());
        mRangePolicy = SocketPolicy.KEEP_OPEN;

        DownloadConfig blocked = config("/file.bin", null);
        // The folder lies beneath a regular file, so it cannot be created.
        blocked.setFilePath(mFolder.newFile("plain").getPath() + "/sub/");
        assertEquals(DownloadConfig.DOWNLOAD_CREATE_FILE_FAILE, new Run(blocked).start());

        // The Run is built while the server is up, so the URL carries its port. After shutdown,
        // nothing answers on that port.
        Run unreachable = new Run(config("/file.bin", null));
        mServer.shutdown();
        assertEquals(DownloadConfig.DOWNLOAD_FAILE, unreachable.start());
        // Waits for the first listener event before reading events, so the check holds whether the
        // event comes before or after the result.
        assertTrue(unreachable.listenerDone.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("error"), unreachable.events);
    }

    private DownloadConfig config(String path, String md5) {
        DownloadConfig config = new DownloadConfig();
        config.setUrl(mServer.url(path).toString());
        // The trailing "/" matches how filePath is expected to be joined with the file name.
        config.setFilePath(mDir.getPath() + "/");
        config.setFileName(path.substring(1));
        config.setLogPath(file("download.log").getPath());
        config.setMd5(md5);
        // Set in every test config, so each successful run is expected to leave a .complete
        // marker.
        config.setGenerateComplete(true);
        return config;
    }

    private File file(String name) {
        return new File(mDir, name);
    }

    /**
     * files under mDir that this process still holds open, from Linux's /proc/self/fd
     */
    private List<String> openFiles() throws IOException {
        List<String> open = new ArrayList<>();
        // /proc/self/fd exists only on Linux. Each entry is a symbolic link to the file that the
        // descriptor refers to.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String target = Files.readSymbolicLink(fd.toPath()).toString();
                // Compared against the canonical path because descriptor links point to resolved
                // paths, while mDir may sit beneath a symbolic link.
                if (target.startsWith(mDir.getCanonicalPath())) {
                    open.add(target);
                }
            } catch (IOException e) {
                // the listing's own descriptor is gone by now
            }
        }
        return open;
    }

    private void writeTmp(byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file("file.bin.tmp"))) {
            out.write(bytes);
        }
    }

    /**
     * Both listeners of one task: records what they are told, and waits for the result.
     */
    private static class Run implements DownloadListner, DownloadResultListener {
        final SingleAppendDownloadTask task;
        /**
         * Callbacks arrive on other threads while the test thread reads the list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final CountDownLatch listenerDone = new CountDownLatch(1);
        /**
         * Replaced on every start because a CountDownLatch cannot be reset. Volatile so the
         * callback thread sees the new one.
         */
        volatile CountDownLatch mResultDone;
        volatile int mResult;
        /**
         * done once, on the next onProgress
         */
        volatile boolean pauseOnProgress;
        volatile boolean cancelOnProgress;

        Run(DownloadConfig config) {
            // The listener must be on the config before the task is built from it.
            config.setListner(this);
            task = new SingleAppendDownloadTask(config, this);
        }

        int start() throws InterruptedException {
            mResultDone = new CountDownLatch(1);
            task.start();
            // Fails with "no result" after ten seconds instead of hanging the test.
            assertTrue("no result", mResultDone.await(10, TimeUnit.SECONDS));
            return mResult;
        }

        @Override
        public void downloadResult(int result, String url, boolean isRepeat) {
            mResult = result;
            mResultDone.countDown();
        }

        @Override
        public void onProgress(String url, long progress, long total) {
            if (pauseOnProgress) {
                pauseOnProgress = false;
                task.pause();
            }
            if (cancelOnProgress) {
                cancelOnProgress = false;
                task.cancel();
            }
        }

        private void event(String name) {
            events.add(name);
            // Only the first event counts down, so listenerDone waits for the earliest callback
            // only.
            listenerDone.countDown();
        }

        @Override
        public void onFinished(String path) {
            event("finished");
        }

        @Override
        public void onError(String url) {
            event("error");
        }

        @Override
        public void onPause(String url) {
            event("pause");
        }

        @Override
        public void onCancel(String url) {
            event("cancel");
        }

        @Override
        public void onMd5Error(String path) {
            event("md5Error");
        }
    }
}

/*
 * Checks that Downloader, cancelled from its first progress report, resumes into the same .part
 * file and ends with exactly the served bytes. stopAndResume installs a listener that runs on the
 * download thread and signals the test thread through two latches and volatile fields. One test
 * uses DictionaryServer. The other uses a bare HttpServer that sends no Last-Modified and streams
 * the full file chunked, while honouring the Range offset on resume.
 */
package com.fenlerel.msdict.viewer.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.fenlerel.stubs.DictionaryServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The whole-file download from the dictionary server stand-in, stopped and resumed. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Downloader downloader;
    /**
     * Each latch is counted down once: stopped by the cancel in onProgress, finished by
     * onFinished. The volatile fields are written on the download thread and read on the test
     * thread.
     */
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final CountDownLatch finished = new CountDownLatch(1);
    private volatile long stoppedAt = -1;
    private volatile boolean stillRunning;

    @Test
    public void stoppedDownloadResumesWithARangeRequest() throws Exception {
        File served = tmp.newFolder("served");
        byte[] data = new byte[600000]; // over one 256 KiB read, so the first chunk is partial
        // A fixed seed gives the same 600000 bytes on every run.
        new Random(1).nextBytes(data);
        Files.write(new File(served, "big.pdb").toPath(), data);
        DictionaryServer server = new DictionaryServer(served).start(0);
        File part = new File(tmp.getRoot(), "cache/big.pdb.part");
        try {
            stopAndResume(new URL("http://127.0.0.1:" + server.getPort() + "/dicts/big.pdb"), part);
        } finally {
            server.stop();
        }

        // The cut came before the end, so the resumed request still had bytes to fetch.
        assertTrue(stoppedAt < data.length);
        assertArrayEquals(data, Files.readAllBytes(part.toPath()));
    }

    @Test
    public void downloadWithoutLengthOrDateAlsoResumes() throws Exception {
        byte[] data = new byte[600000];
        new Random(1).nextBytes(data);
        // no Last-Modified, and the whole file chunked, without Content-Length
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // Each request must carry a Range header. Stripping non-digits from "bytes=N-" leaves
            // N, so "bytes=262144-" gives 262144 and "bytes=0-" gives 0 for the first request.
            int from = Integer.parseInt(ex.getRequestHeaders().getFirst("Range").replaceAll("\\D", "")); // "bytes=N-"
            if (from > 0) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            // A response length of 0 makes HttpServer send a chunked body without Content-Length;
            // a resumed request gets 206 with the exact remaining length.
            ex.sendResponseHeaders(from > 0 ? 206 : 200, from > 0 ? data.length - from : 0);
            ex.getResponseBody().write(data, from, data.length - from);
            ex.close();
        });
        server.start();
        File part = new File(tmp.getRoot(), "big.pdb.part");
        try {
            stopAndResume(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/big.pdb"), part);
        } finally {
            server.stop(0);
        }

        assertTrue(stoppedAt < data.length);
        assertArrayEquals(data, Files.readAllBytes(part.toPath()));
    }

    /** Downloads url to part, stopping at the first bytes and resuming. */
    private void stopAndResume(URL url, File part) throws Exception {
        downloader = new Downloader(new Downloader.DownloadListener() {
            public void onProgress(File file, long total, long done) {
                // Only the first report with bytes written cancels, since stoppedAt is no longer
                // negative after it.
                if (done > 0 && stoppedAt < 0) {
                    stoppedAt = done;
                    downloader.cancelAll();
                    stopped.countDown();
                }
            }
            public void onFailed(File file, Throwable t) { throw new AssertionError(t); }
            public void onFinished(File file) { finished.countDown(); }
            public void onStarted() { stillRunning = true; }
        });
        downloader.startDownload(url, part);
        assertTrue(stopped.await(20, TimeUnit.SECONDS));
        do { // resume() only restarts once the stopped thread has let go of the task
            stillRunning = false;
            Thread.sleep(10);
            downloader.resume(part);
        } while (stillRunning);
        // onFinished must arrive within 20 seconds of the resume.
        assertTrue(finished.await(20, TimeUnit.SECONDS));
    }
}

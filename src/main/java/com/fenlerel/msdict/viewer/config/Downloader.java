/*
 * Downloads a URL into a file on a background thread, resuming a partial file with an HTTP Range
 * request, and reports progress, failure and completion through one listener shared by every task.
 * Downloader keeps a list of DownloadTask objects that are found by canonical file path.
 * startDownload adds and starts a task, resume restarts a task that is already listed, and
 * cancelAll only sets flags. Each task opens its connection in start() under its own lock. run()
 * then uses that connection, and on exit it clears thread and connection so a later start() can
 * launch a fresh thread that continues from downloadedBytes.
 */
package com.fenlerel.msdict.viewer.config;

import android.util.Log;

import com.fenlerel.msdict.search.cache.WirelessDictionary.DownloadException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.ArrayList;

public class Downloader
{
    public interface DownloadListener
    {
        public void onProgress(File file, long fileLength, long downloadedBytes);
        public void onFailed(File file, Throwable t);
        public void onFinished(File file);
        public void onStarted();
    }

    public class DownloadTask implements Runnable
    {
        URL url;
        File file;
        HttpURLConnection connection = null;
        String lastModified = null;
        long totalSize;
        long downloadedBytes = 0;
        Thread thread = null;
        boolean cancelled = false;

        public DownloadTask(URL url, File file) {
            this.url = url;
            this.file = file;
        }

        /**
         * Opens a new connection and thread only when no thread is recorded. If one is, it just
         * calls onStarted. openConnection can throw before any thread exists.
         */
        public void start() throws IOException {
            synchronized (this) {
                if (thread == null) {
                    cancelled = false;
                    connection = (HttpURLConnection)url.openConnection();
                    thread = new Thread(this);
                    thread.setPriority(Thread.MIN_PRIORITY);
                    thread.start();
                } else {
                    listener.onStarted();
                }
            }
        }

        public void cancel() {
            synchronized (this) {
                cancelled = true;
            }
        }

        @Override
        public void run() {
            try {
                HttpURLConnection conn;
                synchronized (this) {
                    conn = connection;
                    if (conn == null) {
                        return;
                    }
                }
                try {
                    if (!file.exists() || file.length() != downloadedBytes) {
                        downloadedBytes = 0;
                    }

                    conn.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
                    conn.connect();
                    // Throws when the task's connection field no longer refers to the one this
                    // thread took. The catch block then reports nothing unless this thread is
                    // still the task's thread.
                    synchronized (this) {
                        if (conn != connection) {
                            throw new IOException();
                        }
                    }
                    int code = conn.getResponseCode();
                    // Any status outside 2xx fails, for example 404, or 416 when the Range starts
                    // past the end.
                    if (code < 200 || code >= 300) {
                        throw new IOException("Invalid server response");
                    }
                    String lastMod = conn.getHeaderField("Last-Modified");
                    // With nothing downloaded, this counts as a first run. It records
                    // Last-Modified and sets totalSize from Content-Length, or -1 when the header
                    // is absent. That total is kept for later resumes.
                    if (downloadedBytes == 0) {
                        // first run

                        lastModified = lastMod;
                        String contentLength = conn.getHeaderField("Content-Length");
                        totalSize = contentLength == null ? -1 : Long.decode(contentLength).longValue();

                        listener.onProgress(file, totalSize, downloadedBytes);
                    } else {
                        // A resumed request must carry the same Last-Modified as the first run,
                        // where two nulls count as equal. On a mismatch the partial file and
                        // counters are discarded, so the next start() begins from zero.
                        if (lastModified == null ? lastMod != null : !lastModified.equals(lastMod)) {
                            file.delete();
                            downloadedBytes = 0;
                            lastModified = null;
                            throw new IOException("Resource is modified");
                        }
                        // Without Content-Range the server sent the whole body rather than the
                        // requested tail, and appending it would corrupt the file.
                        String contentRange = conn.getHeaderField("Content-Range");
                        if (contentRange == null) {
                            throw new IOException("Unexpected");
                        }
                    }
                    InputStream in = conn.getInputStream();
                    try {
                        file.getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(file, downloadedBytes > 0);
                        try {
                            // 0x40000 is 262144 bytes per read.
                            byte buf[] = new byte[0x40000];
                            for (;;) {
                                // Cancellation is seen only between reads, so it takes effect
                                // after the current read returns. This path returns without
                                // calling any listener method, and it clears thread so start() can
                                // run again.
                                if (cancelled) {
                                    if (connection != null) {
                                        connection.disconnect();
                                        connection = null;
                                        thread = null;
                                    }
                                    return;
                                }

                                int n = in.read(buf);
                                if (n < 0) {
                                    // The total from the first run is compared with the cumulative
                                    // count. For example, Content-Length 5000 with only 4800 bytes
                                    // written fails, while a download with an unknown size (-1)
                                    // accepts any length.
                                    if (totalSize >= 0 && downloadedBytes != totalSize) {
                                        throw new RuntimeException("Invalid file size");
                                    } else {
                                        break;
                                    }
                                }
                                out.write(buf, 0, n);
                                downloadedBytes += n;
                                listener.onProgress(file, totalSize, downloadedBytes);
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (final Exception ie) {
                synchronized (this) {
                    if (Thread.currentThread().equals(thread)) {
                        thread = null;
                        connection = null;
                    } else {
                        return;
                    }
                }

                Exception tr = ie;
                // Network-level exceptions are replaced by a generic DownloadException. Others,
                // such as "Invalid server response" or "Invalid file size", reach onFailed
                // unchanged.
                if (UnknownHostException.class.isInstance(ie) ||
                        BindException.class.isInstance(ie) ||
                        ConnectException.class.isInstance(ie) ||
                        MalformedURLException.class.isInstance(ie) ||
                        NoRouteToHostException.class.isInstance(ie) ||
                        PortUnreachableException.class.isInstance(ie) ||
                        ProtocolException.class.isInstance(ie) ||
                        SocketException.class.isInstance(ie) ||
                        SocketTimeoutException.class.isInstance(ie) ||
                        UnknownServiceException.class.isInstance(ie) ||
                        URISyntaxException.class.isInstance(ie)) {
                    tr = new DownloadException("Download Failed");
                }
                tr.printStackTrace();
                Log.d("MSDICT", "Downloaded failed");
                listener.onFailed(file, tr);
                return;
            }

            synchronized (this) {
                thread = null;
                connection = null;
            }

            Log.d("MSDICT", "Downloaded finished");
            listener.onFinished(file);
        }
    }

    /**
     * Shared by all tasks. onProgress, onFailed and onFinished are called on download threads, and
     * onStarted on the caller's thread.
     */
    DownloadListener listener;

    ArrayList<DownloadTask> _downloads = new ArrayList<DownloadTask>();

    public Downloader(DownloadListener l)
    {
        listener = l;
    }

    /**
     * Canonical paths let two spellings of the same file match. The first matching task wins, and
     * getCanonicalPath may throw IOException.
     */
    DownloadTask findDownload(File file) throws IOException
    {
        for (int i = 0; i < _downloads.size(); i++)
        {
            DownloadTask ds = _downloads.get(i);
            String p1 = file.getCanonicalPath();
            String p2 = ds.file.getCanonicalPath();
            if (p2.equals(p1))
                return ds;
        }
        return null;
    }

    /**
     * Running threads keep going until their next cancel check, even after their tasks leave the
     * list.
     */
    public void clear()
    {
        cancelAll();
        _downloads.clear();
    }

    /**
     * Always adds a new task, even when one for the same file exists, and findDownload keeps
     * returning the earlier one. If start() throws, the task stays listed.
     */
    public void startDownload(URL url, File file) throws IOException
    {
        DownloadTask dt = new DownloadTask(url, file);
        _downloads.add(dt);
        dt.start();
    }

    public void cancelAll()
    {
        for (int i = 0; i < _downloads.size(); i++)
            _downloads.get(i).cancel();
    }

    /**
     * Returns true whenever a task exists, including one that is still running, which only
     * triggers onStarted.
     */
    public boolean resume(File file) throws IOException
    {
        DownloadTask dt = findDownload(file);
        if (dt == null)
            return false;
        dt.start();
        return true;
    }

    /**
     * Removes the task from the list without cancelling it.
     */
    public void remove(File file) throws IOException
    {
        DownloadTask ds = findDownload(file);
        if (ds != null)
            _downloads.remove(ds);
    }
}

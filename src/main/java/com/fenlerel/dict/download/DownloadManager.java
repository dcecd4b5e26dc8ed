/*
 * Fetches a word's pronunciation as a wav file into a cache directory derived from baseUrl, and
 * plays it through an AudioSink. download builds the cache file name from the word and checks that
 * the name stays inside that directory. It then waits on the static busy flag, so only one fetch
 * runs at a time. A cached file is played at once; otherwise a worker thread opens the Source,
 * checks the content type and streams the body through the sink's open, write and finish steps.
 * Whatever happens, the worker clears busy and reports to finishWithError, with null meaning
 * success. setListener must be called before download.
 */
package com.fenlerel.dict.download;

import com.fenlerel.dict.index.AudioSink;
import com.fenlerel.dict.index.Downloader;
import com.fenlerel.dict.index.IndexException;
import com.fenlerel.dict.index.Source;
import com.fenlerel.msdict.viewer.config.MSDEngineBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads word pronunciations into the wav cache and plays them.
 */
public class DownloadManager implements Downloader {

    /**
     * Replaced on each download call; notifyError reports through whichever session was set last.
     */
    protected MSDEngineBase viewerSession;
    protected String baseUrl;
    protected Thread worker;
    /**
     * A WordUrlBuilder when given a ready word URL, a ParamUrlBuilder when given separate product
     * parameters; only playUrl is used here.
     */
    protected UrlBuilder urlBuilder;
    protected AudioSink listener = null;

    public DownloadManager(MSDEngineBase viewerSession, String baseUrl)
            throws IOException {
        this.viewerSession = viewerSession;
        this.baseUrl = baseUrl;
        urlBuilder = new WordUrlBuilder(baseUrl);
        init();
    }

    public DownloadManager(MSDEngineBase viewerSession, String baseUrl, short publisherId, short productId,
            short siteId, short bundleId, int version, String language) throws IOException {
        this.viewerSession = viewerSession;
        this.baseUrl = baseUrl;
        urlBuilder = new ParamUrlBuilder(baseUrl, language, publisherId, productId, siteId, bundleId, version);
        init();
    }

    public static DownloadManager create(MSDEngineBase viewerSession, String baseUrl, short publisherId,
            short productId, short siteId, short bundleId, int version, String language) throws IOException {
        return new DownloadManager(viewerSession, baseUrl, publisherId, productId, siteId, bundleId, version, language);
    }

    /**
     * Creates the wav directory for baseUrl; download later asks the same storage for
     * wavDir(baseUrl), so both refer to one place.
     */
    private void init() throws IOException {
        viewerSession.getPronouncerStorage().createWavDir(baseUrl);
    }
        
    /**
     * Static, so the one-at-a-time rule covers every DownloadManager. It is set inside the class
     * lock in download and cleared either on a cache hit or at the end of the worker thread.
     * volatile lets the spinning caller see the clear.
     */
    protected static volatile boolean busy = false; // one download at a time

    public static DownloadManager createFor(MSDEngineBase viewerSession, String wordNURL) throws IOException {

        return new DownloadManager(viewerSession, wordNURL);
    }

    @Override
    public void setListener(AudioSink listener) {
        this.listener = listener;
    }

    /**
     * Runs the fetch on a new maximum-priority thread and returns at once; the outcome arrives
     * only through notifyError.
     */
    void startDownload(Source source, String url, String fileName) {

        class DownloadTask implements Runnable {
            Source source;
            String url;
            String fileName;

            DownloadTask(Source source, String url, String fileName) {
                this.source = source;
                this.url = url;
                this.fileName = fileName;
            }

            @Override
            public void run() {
                InputStream is = null;
                IndexException ex = null;
                try {
                    source.open(url); // initiate the connection
                    ContentTypeChecker checker = new ContentTypeChecker(
                            source.getContentType());

                    // null or unknown type: abort. there's nothing more
                    // to do.
                    if (checker.isNull()) {
                        throw new IndexException(4);
                    }
                    // A wav body is streamed on. text/plain makes readInto throw the server text
                    // as IndexException(8). Any other type gives IndexException(4).
                    if (!checker.isWav()) {
                        if (checker.isPlainText()) {
                            checker.readInto(source);
                        }
                        else {
                            throw new IndexException(4);
                        }
                    }
                    is = source.getInputStream();
                    byte buffer[] = new byte[1024 * 4];
                    int count = 0;
                    // The sink opens fileName only after the type check has passed, so a rejected
                    // response creates no file.
                    listener.open(fileName);
                    while (count != -1) {
                        count = is.read(buffer);
                        if (count != -1)
                            listener.write(buffer, count);
                    }
                    listener.finish();
                } catch (IOException e) {
                    // IO failures become code 3; an IndexException from the checker or the sink
                    // passes through unchanged.
                    ex = new IndexException(3,
                            e.getMessage());
                } catch (IndexException e) {
                    ex = e;
                } finally {
                    // A closing error is recorded only when no earlier error exists, so the first
                    // failure is the one reported.
                    try {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                if (ex == null)
                                    ex = new IndexException(3,
                                            e.getMessage());
                            }
                        }
                        try {
                            source.close();
                        } catch (IOException e) {
                            if (ex == null)
                                ex = new IndexException(3,
                                        e.getMessage());
                        }
                    } catch (Exception e) {
                        if (ex == null)
                            ex = new IndexException(3,
                                    e.getMessage());
                    }
                    // Cleared before notifyError, so the next download can proceed even if
                    // reporting throws.
                    busy = false;
                    notifyError(ex);
                }

            }
        }
        worker = new Thread(new DownloadTask(source, url, fileName));
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.start();
    }

    @Override
    public void download(MSDEngineBase viewerSession, String word) throws
            IndexException {
        // The session passed here replaces the one from construction and is the one that receives
        // the finishWithError report.
        this.viewerSession = viewerSession;
        if (listener == null)
            throw new IndexException(1);

        
        String wavDir = viewerSession.getPronouncerStorage().wavDir(baseUrl);

        // The word is appended directly to wavDir with no separator added.
        String fullName = wavDir + word;

        String fileName = fullName + ".wav";
        // Rejects any word whose path leaves the wav directory, such as one containing ../. The
        // check runs before busy is taken, so a rejected word blocks nothing.
        if (!isInsideDir(wavDir, fileName))
            throw new IndexException(3, "Invalid word: " + word);
        // block - one download at a time:
        synchronized (DownloadManager.class) {
            while (busy)
                ;
            busy = true;
        }

        // A cached file is played on the calling thread and reported as success with a null error,
        // with no network access.
        if (viewerSession.getPronouncerStorage().exists(fileName)) {
            busy = false;
            listener.playFile(fileName);
            if (viewerSession != null)
                viewerSession.finishWithError(null);
            
            return;
        }
        
        // perform background download:
        String link = urlBuilder.playUrl("=wav&", word);

        startDownload(this.viewerSession.getPronouncerVoice().newSource(), link, fileName);
    }

    /**
     * Compares canonical paths and requires the base plus a separator as the prefix, so a sibling
     * such as /c/wav2/x does not count as inside /c/wav.
     */
    private static boolean isInsideDir(String dir, String path) throws IndexException {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            throw new IndexException(3, e.getMessage());
        }
    }

    /**
     * Called from the worker thread; a null error means the download succeeded.
     */
    void notifyError(Throwable error) {
        worker = null;
        if (viewerSession!=null) 
            viewerSession.finishWithError(error);    
    }
}

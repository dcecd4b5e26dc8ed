/*
 * Drives DictionaryConfig end to end under Robolectric, with one Recorder that logs each progress
 * and error callback by name and keeps the values last passed to it. setUp serves the sample
 * folder, makes an empty cache folder and reads the key of the first configured dictionary. Each
 * query is that key plus a suffix such as "?article&open&txt=apple". run() passes the query to
 * setDictionary and pumps the main looper until the query has really ended. Tests differ in where
 * the records come from: the HTTP server filling the record cache, that cache with the server
 * stopped, or the whole file copied into the cache folder.
 */
package com.fenlerel.msdict.viewer.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenlerel.layout.Element;
import com.fenlerel.msdict.dictionary.CorruptBlockException;
import com.fenlerel.msdict.search.cache.FileSystemCache;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.StartedApp;
import com.fenlerel.stubs.DictionaryServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DictionaryConfig (over MSDEngineBase) opening the configured sample dictionary from the
 * dictionary server stand-in, from its record cache and from a whole file on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryConfigTest {
    /**
     * Holds the served and cache folders, which JUnit deletes after each test, so every test
     * starts with an empty cache.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DictionaryServer server;
    private File cacheDir;
    private Recorder rec;
    private DictionaryConfig config;
    private String key;

    /** Records every listener event under its one name. */
    static class Recorder implements ProgressListener, DictionaryConfig.ErrorListener {
        final List<String> events = new ArrayList<>();
        final List<Throwable> errors = new ArrayList<>();
        String doc;
        Element rep;
        String notFound;
        String text;
        /**
         * -1 means no callback has set the value yet. clear() leaves position, range, format,
         * text, contentType and stream alone, so within one test they keep an earlier query's
         * value until a new callback replaces it.
         */
        int position = -1;
        long range = -1;
        String contentType;
        int format = -1;
        byte[] stream;

        public void onDone() { events.add("onDone"); }
        /**
         * Only the start of the range is kept; the cache-1st-record query is checked by start > 0.
         */
        public void setRange(long start, long end) { events.add("setRange"); range = start; }
        public void setPosition(int p) { events.add("setPosition"); position = p; }
        public void showNotFound(String query) { events.add("showNotFound"); notFound = query; }
        public void showResult(String d, Element r, String query) {
            events.add("showResult");
            doc = d;
            rep = r;
        }
        /**
         * Reads the stream to its end inside the callback, so the bytes stay available after it
         * returns. The IOException is wrapped because the listener method declares none.
         */
        public void showStream(String type, int format, InputStream in) {
            events.add("showStream");
            contentType = type;
            this.format = format;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int c = in.read(); c >= 0; c = in.read()) {
                    out.write(c);
                }
                stream = out.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        public void setText(String t) { events.add("setText"); text = t; }
        public void onReady() { events.add("onReady"); }
        public void onCancel() { events.add("onCancel"); }
        public void onStart() { events.add("onStart"); }
        public void onBlockError() { events.add("onBlockError"); }
        public void onError(Throwable ex) { events.add("onError"); errors.add(ex); }

        void clear() {
            events.clear();
            errors.clear();
            doc = null;
            rep = null;
            notFound = null;
        }
    }

    @Before
    public void setUp() throws Exception {
        File served = tmp.newFolder("served");
        server = StartedApp.serveSample(served);
        cacheDir = tmp.newFolder("cache");
        config = newConfig();
        // Queries are formed as this key followed by a "?..." suffix, and the cache file and
        // FileSystemCache are named by the same key.
        key = config.getDictionaries()[0].getKey();
    }

    @After
    public void tearDown() {
        // getInstance in the manager test fills this static field. Stopping its engine and nulling
        // the field keeps the next test from reusing that engine.
        if (DictionaryManager.instance != null) {
            DictionaryManager.instance.stopEngine();
            DictionaryManager.instance = null;
        }
        config.release();
        StartedApp.stopServing(server);
    }

    /**
     * Each new config gets a fresh Recorder as both its progress and error listener and points at
     * the same cache folder, so a second config sees the records the first one cached.
     */
    private DictionaryConfig newConfig() {
        rec = new Recorder();
        DictionaryConfig c = new DictionaryConfig(RuntimeEnvironment.getApplication(), rec, rec);
        c.setCachePath(cacheDir.getPath());
        return c;
    }

    /** Runs the query and the main-looper follow-ups of its record downloads until it ends. */
    private void run(String query) throws InterruptedException {
        rec.clear();
        config.setDictionary(key + query);
        // Waits at most 20 seconds. On timeout run simply returns, and the test's own assertions
        // report the failure.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper, where record downloads hand back their
            // follow-ups; the sleep below gives background threads time between passes.
            shadowOf(Looper.getMainLooper()).idle();
            int last = rec.events.lastIndexOf("onDone");
            // An onDone before the latest onBlockError doesn't end the wait, because a record was
            // still missing. For example, events onStart, onDone, onBlockError give a last onDone
            // at 1 < 2, so the loop goes on. The loader must also be absent or idle.
            if (last >= 0 && last > rec.events.lastIndexOf("onBlockError")
                && (config.loader == null || !config.loader.isBusy())) {
                return;
            }
            Thread.sleep(20);
        }
    }

    private String textOf(Element e) {
        StringBuilder sb = new StringBuilder();
        // Concatenates the text of e and of every element after it in tree order, skipping
        // elements without text; a null start gives an empty string.
        for (; e != null; e = e.getNextInTree()) {
            if (e.getTextChars() != null) {
                sb.append(e.getTextChars());
            }
        }
        return sb.toString();
    }

    private void copyWholeFile() throws IOException {
        // Puts the complete sample file into the cache folder under the dictionary's key, so the
        // config opens it from disk instead of over HTTP.
        Files.copy(new File(tmp.getRoot(), "served/sample.pdb").toPath(), new File(cacheDir, key).toPath());
    }

    @Test
    public void configuredDictionaryPointsAtTheServer() {
        DictionaryInfo[] dicts = config.getDictionaries();
        // Two dictionaries are configured; the first one's name and download URL carry the
        // server's port.
        assertEquals(2, dicts.length);
        assertTrue(dicts[0].getName().startsWith("http://127.0.0.1:" + server.getPort() + "/"));
        assertTrue(dicts[0].getDownloadUrl().contains(":" + server.getPort() + "/dicts/"));
    }

    @Test
    public void openOverHttpFetchesRecordsIntoTheCache() throws Exception {
        run("?article&open&txt=apple");

        assertEquals("apple", rec.doc);
        assertTrue(textOf(rec.rep).contains("round fruit"));
        // Over HTTP the query first reports a block error for the record not yet fetched, and
        // still ends with the article once that record has been downloaded.
        assertTrue(rec.events.contains("onBlockError"));
        assertTrue(rec.events.contains("onStart"));
        assertTrue(config.isConnected());
        // Record 0 is now stored in the cache folder for this key.
        assertTrue(new FileSystemCache(key, cacheDir.getPath()).isRecordCached(0));
    }

    @Test
    public void secondOpenReadsFromTheCacheWithTheServerStopped() throws Exception {
        run("?article&open&txt=apple");
        // Releasing the config and stopping the server leaves only the record cache to answer the
        // second config.
        config.release();
        server.stop();

        config = newConfig();
        run("?article&open&txt=bread");

        assertEquals("bread", rec.doc);
        assertTrue(rec.errors.isEmpty());
    }

    @Test
    public void changedTimestampClearsTheCache() throws Exception {
        run("?article&open&txt=apple");
        // A new modification time on the served file makes the next fetch see a changed file. The
        // cache is cleared and the error listener gets a CorruptBlockException.
        assertTrue(new File(tmp.getRoot(), "served/sample.pdb").setLastModified(1000)); // the file changes on the server

        run("?article&open&txt=window");

        assertTrue(rec.errors.get(0) instanceof CorruptBlockException);
        assertFalse(new FileSystemCache(key, cacheDir.getPath()).isRecordCached(0));
    }

    @Test
    public void wholeFileInTheCacheDirectoryIsOpenedFromDisk() throws Exception {
        copyWholeFile();
        server.stop();

        run("?article&open&txt=pear");

        assertEquals("pear", rec.doc);
        assertFalse(rec.events.contains("onBlockError"));
        // Opened from disk, the config isn't connected and has a local index path.
        assertFalse(config.isConnected());
        assertNotNull(config.getIndexPath());
    }

    @Test
    public void runQueryAnswersEachQueryKind() throws Exception {
        copyWholeFile();

        run("?article&locate&txt=chair");
        // In the sample, chair sits at index 3.
        assertEquals(3, rec.position);

        run("?article&open&idx=4");
        assertEquals("door", rec.doc);

        // variants are the entries equal to the text under the collation (here: ignoring case)
        run("?article&variants&txt=Table");
        assertEquals("Table", rec.text);
        assertTrue(textOf(rec.rep).contains("flat top"));

        run("?article&variant-list&txt=Table");
        assertEquals("table", textOf(rec.rep));

        // Caching the first record reports a byte range starting after 0.
        run("?article&cache-1st-record");
        assertTrue(rec.range > 0);

        // Caching the index reports progress positions and leaves the dictionary fully cached.
        run("?article&cache-index");
        assertTrue(rec.events.contains("setPosition"));
        assertTrue(config.isFullyCached());

        run("?special&locate");
        assertNull(rec.doc);
        assertTrue(textOf(rec.rep).contains("Food"));

        run("?special&open&txt=Lamp");
        assertTrue(textOf(rec.rep).contains("light"));

        run("?data&idx=0");
        // The content type reported for a data record is the query suffix itself.
        assertEquals("?data&idx=0", rec.contentType);
        assertEquals((byte) 0x89, rec.stream[0]);
        assertEquals(1, rec.format); // the record's format tag ([data] 1 door.png)

        run("?hidden&open&txt=runs");
        assertEquals("runs", rec.doc);
        assertTrue(textOf(rec.rep).contains("Present tense"));
        run("?hidden&open&idx=0");
        assertEquals("ran", rec.doc);

        assertEquals(2, config.getItemCount());
        assertEquals("noun", config.getItem(0));
    }

    @Test
    public void managerRunsQueuedTasksOneAtATimeLatestFirst() throws Exception {
        copyWholeFile();
        // getInstance keeps the manager in a static field that tearDown clears. Its engine needs
        // the cache path to find the copied file.
        DictionaryManager manager = DictionaryManager.getInstance(RuntimeEnvironment.getApplication());
        manager.engine.setCachePath(cacheDir.getPath());
        final List<String> shown = new ArrayList<>();
        for (String word : new String[] {"apple", "pear"}) {
            // Both tasks are queued before the looper runs. getContext returns null, and only
            // showResult is recorded.
            manager.queueTask(new OperationErrorHandler(key + "?article&open&txt=" + word) {
                @Override
                public void showResult(String doc, Element rep, String query) {
                    shown.add(doc);
                }

                @Override
                protected Context getContext() {
                    return null;
                }
            });
        }

        // One idle runs every queued task; pear, queued last, is shown first.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("pear", "apple"), shown);
    }

    @Test
    public void unknownWordIsReportedNotFound() throws Exception {
        copyWholeFile();

        run("?article&open&txt=zebra");

        // showNotFound receives the full query, key included.
        assertEquals(key + "?article&open&txt=zebra", rec.notFound);
        assertNull(rec.doc);
    }

    @Test
    public void unreachableServerEndsInTheErrorListener() throws Exception {
        server.stop();

        // With the server down before any download, the error reaches the error listener and no
        // article is shown.
        run("?article&open&txt=apple");

        assertFalse(rec.errors.isEmpty());
        assertNull(rec.doc);
    }

    @Test
    public void badQueryEndsInTheErrorListener() throws Exception {
        copyWholeFile();

        // The unknown parameter bogus makes the query invalid. onDone still follows the error, so
        // run() returns.
        run("?article&open&txt=apple&bogus=1");

        assertEquals("Invalid query", rec.errors.get(0).getMessage());
        assertTrue(rec.events.contains("onDone"));
    }
}

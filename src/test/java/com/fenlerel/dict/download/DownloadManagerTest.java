/*
 * Tests online pronunciation and word-list paging. Two tests send pronunciation requests to the
 * local server started by StartedApp, one through a tap on an article's Listen link and one
 * through tasks queued on DictionaryManager; the third writes an AWL.dat file into a temporary
 * folder and asks PageSearcher for a word's page. The helpers poll the main looper or the thread
 * stacks, as this work runs off the test thread.
 */
package com.fenlerel.dict.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenlerel.dict.index.IndexException;
import com.fenlerel.dict.storage.FileIndex;
import com.fenlerel.msdict.dictionary.DictIndex;
import com.fenlerel.msdict.viewer.ArticlePagerFragment;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.StartedApp;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.OperationErrorHandler;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.views.ArticleViewTest;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Online pronunciation: the audio-server-uri of the sample dictionary points at the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadManagerTest {

    /**
     * Gives each test a fresh folder, deleted after it, for the written word list.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void audioLinkDownloadsTheWordsWavAndPlaysIt() throws Exception {
        try (StartedApp s = StartedApp.prepare()) {
            // a paying user: a free one gets the buy screen instead of the sound
            s.buyApp();
            s.main();
            ArticlePagerFragment article = (ArticlePagerFragment) s.showArticle("garden");
            ArticleView view = article.getView().findViewById(R.id.article);
            // a tap on "Listen" (?audio&open&txt=garden)
            ArticleViewTest.tap(view, view.getText().indexOf("Listen") + 1);
            // Polls up to 20 rounds for decoded audio; 8000 follows from 16000 samples per second
            // × 0.25 s × 2 bytes per sample.
            s.idleUntil(20, () -> s.pcm.get() != 0);
            // 0.25 s of 16 kHz mono 16-bit PCM after the 44-byte WAV header
            assertEquals(8000, s.pcm.get());
        }
    }

    @Test
    public void missingWordGetsTheServersMessageAndAServerErrorTheTransportCode() throws Exception {
        try (StartedApp s = StartedApp.prepare()) {
            DictionaryManager manager = DictionaryManager.getInstance(s.app);
            String key = s.key();

            // A word the server has no audio for is expected to fail with code 8 and the server's
            // message as its text.
            IndexException missing = pronounce(manager, key, "zebra");
            assertEquals(8, missing.getCode());
            assertEquals("No pronunciation", missing.getMessage());

            // each pronunciation starts word-list loaders; the next one must find their files whole
            for (int i = 0; i < 500 && loaderRunning(); i++) {
                Thread.sleep(20);
            }
            // With the server failing audio requests, the error code becomes 3.
            s.server.setFailAudio(true);
            assertEquals(3, pronounce(manager, key, "garden").getCode());
        }
    }

    @Test
    public void lastWordOfACachedWordListGetsItsPage() throws Exception {
        // AWL.dat of 300 words w000..w299: header, count + 1 offsets, then (type, word); the last has type 1
        int n = 300;
        // For n = 300: 8 header bytes, 301 four-byte offsets (1204 bytes) and 300 six-byte entries
        // (2-byte type plus four ASCII characters), 3012 bytes in all.
        ByteBuffer awl = ByteBuffer.allocate(8 + (n + 1) * 4 + n * 6).order(ByteOrder.LITTLE_ENDIAN);
        awl.putShort((short) 1).putShort((short) 0).putInt(n);
        // Offset i points at entry i, the first at 1212; the extra offset, 3012, marks the end of
        // the last entry.
        for (int i = 0; i <= n; i++)
            awl.putInt(8 + (n + 1) * 4 + i * 6);
        for (int i = 0; i < n; i++)
            awl.putShort((short) (i == n - 1 ? 1 : 0)).put(String.format("w%03d", i).getBytes());
        File dir = tmp.newFolder();
        Files.write(new File(dir, "AWL.dat").toPath(), awl.array());
        assertEquals(2, new PageSearcher(new DictIndex()).findPage(new FileIndex(dir.getPath() + File.separator), "w299"));
    }

    /** Asks for the word's pronunciation as an article link does; the error the task is told. */
    private static IndexException pronounce(DictionaryManager manager, String key, String word) throws Exception {
        // Holds the error the handler receives, as the anonymous class can't assign a local
        // variable.
        final Throwable[] error = new Throwable[1];
        manager.queueTask(new OperationErrorHandler(key + "?audio&open&txt=" + word) {
            @Override
            public void handleError(Throwable e) {
                error[0] = e;
            }

            @Override
            protected Context getContext() {
                return null;
            }
        });
        // Idles the main looper and sleeps 20 ms up to 500 times, about 10 s; the result is null
        // if no error arrived by then.
        for (int i = 0; i < 500 && error[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return (IndexException) error[0];
    }

    /**
     * True while any thread's stack holds a frame of a nested or anonymous class of
     * DictionaryLoader, which marks a word-list loader still running.
     */
    private static boolean loaderRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(DictionaryLoader.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }
}

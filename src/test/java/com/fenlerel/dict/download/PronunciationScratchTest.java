package com.fenlerel.dict.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenlerel.dict.index.IndexException;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.OperationErrorHandler;
import com.fenlerel.stubs.DictionaryServer;
import com.fenlerel.stubs.DictionaryWriter;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class PronunciationScratchTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    DictionaryServer server;
    final AtomicInteger pcm = new AtomicInteger();
    final ShadowAudioTrack.OnAudioDataWrittenListener rec = (t, d, f) -> pcm.addAndGet(d.length);

    @Before public void setUp() throws Exception {
        File served = tmp.newFolder("served");
        try (Reader source = DictionaryWriter.sample(new File(System.getProperty("user.dir")))) {
            DictionaryWriter.write(source, new File(served, "sample.pdb"));
        }
        server = new DictionaryServer(served).start(0);
        System.setProperty("msdict.server.port", String.valueOf(server.getPort()));
        Field f = DictionaryManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        ShadowAudioTrack.addAudioDataListener(rec);
    }
    @After public void tearDown() { server.stop(); ShadowAudioTrack.removeAudioDataListener(rec); }

    @Test public void online() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        DictionaryManager dm = DictionaryManager.getInstance(c);
        String key = dm.getDictionaries()[0].getKey();
        final List<Object> events = new ArrayList<>();
        for (String w : new String[] {"garden", "zebra"}) {
        dm.queueTask(new OperationErrorHandler(key + "?audio&open&txt=" + w) {
            protected Context getContext2() { return null; }
            public void onStart() { events.add("start"); }
            public void onDone() { events.add("done"); }
            public void onCancel() { events.add("cancel"); }
            public void handleError2(Throwable e) { events.add(e); }
            public void showStream(String k, int fmt, java.io.InputStream in) { events.add("stream" + fmt); }
        });
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !events.contains("done")) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        System.out.println("EVENTS " + w + " " + events + " pcm=" + pcm.get());
        for (Object o : events) if (o instanceof IndexException) System.out.println("CODE " + ((IndexException) o).getCode() + " " + ((Throwable) o).getMessage());
        events.clear();
        }
        for (String q : new String[] {"?data&idx=1", "?data&idx=2"}) {
            pcm.set(0);
            dm.queueTask(new OperationErrorHandler(key + q) {
                protected Context getContext2() { return null; }
                public void showStream(String k, int fmt, java.io.InputStream in) { events.add("stream" + fmt);
                  com.fenlerel.msdict.OpusAudioPlayer.playSpeech(c, fmt, in, null); }
                public void onDone() { events.add("done"); }
                public void handleError2(Throwable e) { events.add(e); }
            });
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end && !events.contains("done")) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
            Thread.sleep(1000);
            System.out.println("EVENTS " + q + " " + events + " pcm=" + pcm.get());
            events.clear();
        }
    }
}

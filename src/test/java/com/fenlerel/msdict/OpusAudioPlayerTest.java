package com.fenlerel.msdict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.StartedApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/** Pronunciations stored in the dictionary (data records of format 2 Speex, 3 Opus). */
@RunWith(RobolectricTestRunner.class)
public class OpusAudioPlayerTest {
    private final AtomicInteger pcmBytes = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker =
            (track, data, format) -> pcmBytes.addAndGet(data.length);

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void stopListening() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    @Test
    public void storedSpeexAndOpusPronunciationsPlayFromTheArticleAudioIcon() throws Exception {
        StartedApp s = StartedApp.prepare();
        // a paying user: a free one gets the buy screen instead of the sound
        s.buyApp();
        try {
            MainActivity main = s.main();
            // kettle: 0.3 s of 8 kHz mono 16-bit PCM decoded from Speex
            assertEquals(4800, play(s, "kettle"));
            // lamp: 15 Opus frames of 960 samples less the 312-sample pre-skip, 16-bit mono
            assertEquals((15 * 960 - 312) * 2, play(s, "lamp"));
            assertFalse(new File(main.getFilesDir(), "temp/buffer.opus").exists());
        } finally {
            s.close();
        }
    }

    /** Opens the word's article and taps its audio icon; the PCM written once the icon is back. */
    private int play(StartedApp s, String word) throws InterruptedException {
        pcmBytes.set(0);
        View page = s.showArticle(word).getView();
        View icon = page.findViewById(R.id.icon_audio);
        View progress = page.findViewById(R.id.imageAudioProgress);
        icon.performClick();
        s.idle();
        s.idleUntil(100, () -> !top.oply.opuslib.b.a().d() && icon.getAlpha() == 1f);
        // the loading indicator saw the playback start (dimmed) and finish
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(1f, icon.getAlpha(), 0f);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        return pcmBytes.get();
    }

    @Test
    public void unknownFormatIsRefusedWithoutEvents() {
        final List<String> events = new ArrayList<>();
        LoadingIndicator.LoadingListener listener = new LoadingIndicator.LoadingListener() {
            public void onStart() { events.add("start"); }
            public void onFinish() { events.add("finish"); }
            public void onError() { events.add("error"); }
        };
        assertFalse(OpusAudioPlayer.playSpeech(RuntimeEnvironment.getApplication(), 1,
                new ByteArrayInputStream(new byte[] {1, 2, 3}), listener));
        assertTrue(events.isEmpty());
        assertEquals(0, pcmBytes.get());
    }
}

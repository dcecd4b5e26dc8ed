package com.fenlerel.msdict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class OpusAudioPlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AtomicInteger pcmBytes = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener recorder =
            (track, data, format) -> pcmBytes.addAndGet(data.length);

    static class Events implements LoadingIndicator.LoadingListener {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch ended = new CountDownLatch(1);

        @Override
        public void onStart() {
            seen.add("start");
        }

        @Override
        public void onFinish() {
            seen.add("finish");
            ended.countDown();
        }

        @Override
        public void onError() {
            seen.add("error");
            ended.countDown();
        }
    }

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener(recorder);
    }

    @After
    public void stopListening() {
        ShadowAudioTrack.removeAudioDataListener(recorder);
    }

    @Test
    public void speexPronunciationIsPlayedBetweenStartAndFinish() {
        Events events = new Events();
        assertTrue(OpusAudioPlayer.playSpeech(context, 2,
                getClass().getResourceAsStream("/audio/sample.spx"), events));
        assertEquals(Arrays.asList("start", "finish"), events.seen);
        // 0.3 s of 8 kHz mono 16-bit PCM
        assertEquals(4800, pcmBytes.get());
    }

    @Test
    public void opusPronunciationIsPlayedAndItsBufferDeleted() throws Exception {
        Events events = new Events();
        assertTrue(OpusAudioPlayer.playSpeech(context, 3,
                getClass().getResourceAsStream("/audio/sample.opus"), events));
        assertTrue(events.ended.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("start", "finish"), events.seen);
        // 15 frames of 960 samples less the 312-sample pre-skip, 16-bit mono
        assertEquals((15 * 960 - 312) * 2, pcmBytes.get());
        assertFalse(new File(context.getFilesDir(), "temp/buffer.opus").exists());
    }

    @Test
    public void unknownFormatIsRefusedWithoutEvents() {
        Events events = new Events();
        assertFalse(OpusAudioPlayer.playSpeech(context, 1,
                getClass().getResourceAsStream("/audio/sample.spx"), events));
        assertTrue(events.seen.isEmpty());
        assertEquals(0, pcmBytes.get());
    }
}

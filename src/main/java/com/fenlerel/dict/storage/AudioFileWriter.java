/*
 * Receives a downloaded wav through open, write and finish, storing it in a file marked for
 * deletion on exit. It plays files by streaming their samples to an Android AudioTrack. finish
 * closes the file and plays it at once; a failed write or finish deletes the partial file.
 * Playback uses fixed settings of 16 kHz, mono and 16-bit PCM, and skips a 44-byte header without
 * reading its values. It reads the whole file into memory, streams it to the track, waits for the
 * playhead, then stops and releases the track.
 */
package com.fenlerel.dict.storage;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenlerel.dict.index.AudioSink;
import com.fenlerel.dict.index.IndexException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioFileWriter implements AudioSink {

    /**
     * out is non-null only between open and either finish or cleanup.
     */
    protected File file;
    protected FileOutputStream out;

    @Override
    public void finish() throws IndexException {
        try {
            // Closed before playback, so every written byte is in the file when playFile reads it
            // back.
            out.close();
            out = null;
            playFile(file.getAbsolutePath());
        } catch (Exception e) {       
            cleanup();
            throw new IndexException(3, e.getMessage());
        }
    }
    
    /**
     * A new track is created on each playFile call and released at its end.
     */
    private AudioTrack track;
    
    @Override
    public void playFile(String path) throws IndexException {
        int frequency = 16000;
        int channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
        int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
        // Uses the minimum buffer for stream mode; write then blocks until space frees, so the
        // loop below is paced by playback.
        int bufsize = AudioTrack.getMinBufferSize(frequency,channelConfiguration, audioEncoding);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, 
                channelConfiguration, audioEncoding, bufsize, AudioTrack.MODE_STREAM);
        byte[] buf = new byte[1000];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            FileInputStream fis = new FileInputStream(new File(path));
            try {
                int dataRead = fis.read(buf);
                while ((dataRead) >= 0) {
                    bos.write(buf, 0, dataRead);
                    dataRead = fis.read(buf);
                }
            } finally {
                fis.close();
            }
            byte []inarray = bos.toByteArray();
            track.play();
        
            // ignore the first 44 bytes (wav header)
            for (int i = 44; i < inarray.length; ) {
                int written = track.write(inarray, i, inarray.length - i);
                if (written < 0)
                    throw new IndexException(3, "AudioTrack write failed: " + written);
                i += written;
            }
            // Waits until the written frames have played, so release does not cut the word's end.
            try {
                // Bytes after the header divided by two bytes per mono 16-bit sample gives the
                // frame count; 32,044 bytes give 16,000 frames, which is one second at 16 kHz.
                awaitPlayed(track, (inarray.length - 44) / 2, frequency);
            } catch (InterruptedException e) {
                // stops waiting
            }
            track.stop();
        } catch (IOException e) {
            throw new IndexException(3, e.getMessage());
        } finally {
            // Releases the native track even when reading or writing throws.
            track.release();
        }
    }

    /**
     * Waits until the track has played the given frames, at most their length plus half a second.
     */
    public static void awaitPlayed(AudioTrack track, int frames, int sampleRate) throws InterruptedException {
        // For example, 16,000 frames at 16,000 Hz wait at most 1,000 + 500 ms, checking every 20
        // ms.
        long deadline = System.currentTimeMillis() + frames * 1000L / sampleRate + 500;
        while (track.getPlaybackHeadPosition() < frames && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    @Override
    public void write(byte[] buffer, int size) throws IndexException {
        try {
            out.write(buffer, 0, size);
        } catch (IOException e) {
            cleanup();
            throw new IndexException(3, e.getMessage());
        }
    }

    /**
     * Deletes the partial file, then closes the stream. A second call does nothing, because both
     * fields end up null.
     */
    void cleanup() {
        if (file != null) {
            file.delete();
            file = null;
        }
        if (out == null)
            return;
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        out = null;
    }

    @Override
    public void open(String path) throws IndexException {
        // Parent directories are created so the file can be opened even when the wav directory is
        // missing.
        file = new File(path);
        file.deleteOnExit();
        File parent = file.getParentFile();
        if (parent != null)
            parent.mkdirs();
        // Cleared first, so out is null if the FileOutputStream cannot be created.
        out = null;
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new IndexException(3, e.getMessage());
        }
    }
}

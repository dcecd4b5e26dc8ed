/*
 * Turns a pronunciation stored as an Ogg stream of Speex packets into sound. createAudioTrack
 * drives the work: decode reads packets through OggPackets, takes rate, mode, channels and frames
 * per packet from the first one, drops the comment packet, and gathers every decoded frame into
 * one PCM buffer. play then writes that buffer to a streaming AudioTrack on the calling thread and
 * blocks until it has been heard. Nothing plays until the whole stream has decoded, so a stream
 * that fails halfway gives no sound at all.
 */
package com.fenlerel.msdict;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.fenlerel.dict.storage.AudioFileWriter;

import org.xiph.speex.SpeexDecoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a pronunciation stored as Ogg-Speex: the stream is decoded to 16-bit PCM and played on an
 * AudioTrack. The call returns once the sound has been played.
 */
public class SpeexUtils {
    private static final String TAG = "SpeexUtils";

    /**
     * Decodes the whole stream first, then plays it. Malformed data is logged and nothing is
     * played.
     */
    public static void createAudioTrack(InputStream data) {
        // IOException covers a bad header, an unsupported mode, a broken page and a stream that
        // ends inside a packet, since readFully throws EOFException there; each of these is only
        // logged.
        try {
            Pcm pcm = decode(data);
            if (pcm != null && pcm.bytes.length > 0) {
                play(pcm);
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot decode speex audio", e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller can still see that the wait for
            // playback was cut short.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Decoded sound: 16-bit samples as bytes, interleaved when there are two channels, with the
     * rate and channel count taken from the Speex header.
     */
    static class Pcm {
        int sampleRate;
        int channels;
        byte[] bytes;
    }

    static Pcm decode(InputStream data) throws IOException {
        OggPackets ogg = new OggPackets(data);
        byte[] header = ogg.next();
        // The first packet is the 80-byte Speex header, little-endian integers.
        if (header == null || header.length < 68
                || !new String(header, 0, 8, "US-ASCII").equals("Speex   ")) {
            throw new IOException("Not an Ogg-Speex stream");
        }
        Pcm pcm = new Pcm();
        // Offsets 36, 40, 48 and 64 are the rate, mode, channel count and frames-per-packet fields
        // of the standard Speex header; the length check above keeps the last read, bytes 64 to
        // 67, in range.
        pcm.sampleRate = readInt(header, 36);
        int mode = readInt(header, 40);
        pcm.channels = readInt(header, 48);
        // A zero or negative frame count is taken as one, so each packet is decoded at least once.
        int framesPerPacket = Math.max(1, readInt(header, 64));

        SpeexDecoder decoder = new SpeexDecoder();
        if (!decoder.init(mode, pcm.sampleRate, pcm.channels, false)) {
            throw new IOException("Unsupported speex mode " + mode);
        }
        // The second packet holds the comments.
        ogg.next();

        // Decoded bytes of all packets build up here, since the total size is not known in
        // advance.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] packet;
        while ((packet = ogg.next()) != null) {
            // A zero-length packet holds no frame and is passed over without touching the decoder.
            if (packet.length == 0) {
                continue;
            }
            decoder.processData(packet, 0, packet.length);
            // The call with the packet decodes its first frame; each further call decodes the next
            // frame still held in the same packet, so a header saying 2 frames gives one call with
            // the packet and one without.
            for (int i = 1; i < framesPerPacket; i++) {
                decoder.processData(false);
            }
            // Whatever the calls above produced is copied out in one piece per packet.
            int size = decoder.getProcessedDataByteSize();
            if (size > 0) {
                byte[] buf = new byte[size];
                decoder.getProcessedData(buf, 0);
                out.write(buf, 0, size);
            }
        }
        pcm.bytes = out.toByteArray();
        return pcm;
    }

    private static void play(Pcm pcm) throws InterruptedException {
        // Any channel count other than 2 is played as mono.
        int channelMask = pcm.channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int minSize = AudioTrack.getMinBufferSize(pcm.sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is at least 4096 bytes even where the device minimum is smaller; in stream
        // mode write blocks while it is full, which paces the loop below.
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, pcm.sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 4096), AudioTrack.MODE_STREAM);
        try {
            track.play();
            // off counts bytes written so far; write may take fewer than asked, so the loop goes
            // on from there. The wait afterwards gets bytes over 2 times channels as a frame
            // count: 32000 bytes of mono sound are 16000 frames, one second at 16000 Hz.
            int off = 0;
            while (off < pcm.bytes.length) {
                int written = track.write(pcm.bytes, off, pcm.bytes.length - off);
                // A zero or negative return, an error code, ends writing; what was already written
                // is still waited for and stopped.
                if (written <= 0) {
                    break;
                }
                off += written;
            }
            // Waits until the written frames have been played, so release does not cut the end.
            AudioFileWriter.awaitPlayed(track, pcm.bytes.length / (2 * Math.max(1, pcm.channels)), pcm.sampleRate);
            track.stop();
        } finally {
            // Release runs in every case, including an interrupted wait or a failing write.
            track.release();
        }
    }

    /**
     * Little-endian: bytes 0x80 0x3E 0x00 0x00 read as 0x3E80, which is 16000.
     */
    private static int readInt(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
    }

    /** Joins the segments of Ogg pages into packets; a segment of 255 bytes continues a packet. */
    private static class OggPackets {
        private final DataInputStream in;
        /**
         * Segment sizes of the current page, from its lacing table; empty at first, so the first
         * next call reads a page before anything else.
         */
        private int[] lacing = new int[0];
        /**
         * Index of the next segment of the current page to read.
         */
        private int segment;
        /**
         * Bytes of a packet still being joined; it survives across pages, so a packet continued on
         * the next page is completed there.
         */
        private final ByteArrayOutputStream partial = new ByteArrayOutputStream();

        OggPackets(InputStream in) {
            this.in = new DataInputStream(in);
        }

        /**
         * Returns the next whole packet, or null when the stream ends between pages. Segment data
         * is read only when its lacing entry comes up, so after readPage the stream sits at the
         * page's segment data.
         */
        byte[] next() throws IOException {
            while (true) {
                if (segment >= lacing.length) {
                    if (!readPage()) {
                        return null;
                    }
                    continue;
                }
                // A 255-byte segment followed by one of 10 bytes gives one packet of 265 bytes; a
                // packet whose length is a multiple of 255 ends with a zero-length segment.
                int len = lacing[segment++];
                byte[] buf = new byte[len];
                in.readFully(buf);
                partial.write(buf);
                if (len < 255) {
                    byte[] p = partial.toByteArray();
                    partial.reset();
                    return p;
                }
            }
        }

        private boolean readPage() throws IOException {
            // 27 bytes is the fixed Ogg page header; its last byte is the number of lacing entries
            // that follow it.
            byte[] h = new byte[27];
            try {
                // Running out of data before or inside a page header counts as the end of the
                // stream rather than as an error.
                in.readFully(h);
            } catch (EOFException e) {
                return false;
            }
            // Only the capture pattern is checked; checksum, sequence number and the other header
            // fields are not looked at.
            if (h[0] != 'O' || h[1] != 'g' || h[2] != 'g' || h[3] != 'S') {
                throw new IOException("Bad Ogg page");
            }
            int count = h[26] & 0xFF;
            lacing = new int[count];
            for (int i = 0; i < count; i++) {
                lacing[i] = in.readUnsignedByte();
            }
            // Reading restarts at the new page's first segment.
            segment = 0;
            return true;
        }
    }
}

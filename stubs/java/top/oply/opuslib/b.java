// Stand-in for top.oply.opuslib's obfuscated player singleton (the opuslib AAR is not served).
// a() gives the instance, d() tells whether a file is playing, a(a) sets the completion listener,
// a(String) plays an Ogg-Opus file: it is decoded with concentus and written to an AudioTrack on a
// player thread, after which the completion listener is called.
package top.oply.opuslib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import io.github.jaredmdobson.concentus.OpusDecoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class b {
    private static final String TAG = "opuslib";
    private static final int SAMPLE_RATE = 48000;
    private static b instance;

    private volatile boolean playing;
    private volatile a listener;

    private b() {
    }

    public static synchronized b a() {
        if (instance == null) {
            instance = new b();
        }
        return instance;
    }

    public boolean d() {
        return playing;
    }

    public void a(a listener) {
        this.listener = listener;
    }

    public void a(final String path) {
        playing = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    play(path);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot play " + path, e);
                } finally {
                    playing = false;
                    a l = listener;
                    if (l != null) {
                        l.a();
                    }
                }
            }
        }, "OpusPlayer");
        t.start();
    }

    private void play(String path) throws Exception {
        InputStream in = new FileInputStream(path);
        AudioTrack track = null;
        try {
            OggReader ogg = new OggReader(in);
            byte[] head = ogg.nextPacket();
            if (head == null || head.length < 19 || !new String(head, 0, 8, "US-ASCII").equals("OpusHead")) {
                throw new IOException("Not an Ogg-Opus stream");
            }
            int channels = head[9] & 0xFF;
            int preSkip = (head[10] & 0xFF) | ((head[11] & 0xFF) << 8);
            ogg.nextPacket(); // OpusTags
            OpusDecoder decoder = new OpusDecoder(SAMPLE_RATE, channels);
            int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 4096), AudioTrack.MODE_STREAM);
            track.play();
            short[] pcm = new short[5760 * channels];
            byte[] out = new byte[pcm.length * 2];
            byte[] packet;
            long frames = 0;
            while ((packet = ogg.nextPacket()) != null) {
                int n = decoder.decode(packet, 0, packet.length, pcm, 0, 5760, false);
                int skip = Math.min(preSkip, n);
                preSkip -= skip;
                int count = (n - skip) * channels;
                for (int i = 0; i < count; i++) {
                    short s = pcm[skip * channels + i];
                    out[2 * i] = (byte) s;
                    out[2 * i + 1] = (byte) (s >> 8);
                }
                int off = 0;
                while (off < count * 2) {
                    int w = track.write(out, off, count * 2 - off);
                    if (w <= 0) {
                        break;
                    }
                    off += w;
                }
                frames += n - skip;
            }
            // wait for the written audio to be played out
            long deadline = System.currentTimeMillis() + frames * 1000 / SAMPLE_RATE + 500;
            while (track.getPlaybackHeadPosition() < frames && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            track.stop();
        } finally {
            if (track != null) {
                track.release();
            }
            in.close();
        }
    }

    /** Reassembles packets from Ogg pages (segments of 255 continue a packet). */
    private static class OggReader {
        private final DataInputStream in;
        private int[] lacing = new int[0];
        private int segment;
        private final ByteArrayOutputStream partial = new ByteArrayOutputStream();

        OggReader(InputStream in) {
            this.in = new DataInputStream(in);
        }

        byte[] nextPacket() throws IOException {
            while (true) {
                if (segment >= lacing.length) {
                    if (!readPageHeader()) {
                        return null;
                    }
                    continue;
                }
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

        private boolean readPageHeader() throws IOException {
            byte[] h = new byte[27];
            try {
                in.readFully(h);
            } catch (EOFException e) {
                return false;
            }
            if (h[0] != 'O' || h[1] != 'g' || h[2] != 'g' || h[3] != 'S') {
                throw new IOException("Bad Ogg page");
            }
            int count = h[26] & 0xFF;
            lacing = new int[count];
            for (int i = 0; i < count; i++) {
                lacing[i] = in.readUnsignedByte();
            }
            segment = 0;
            return true;
        }
    }
}

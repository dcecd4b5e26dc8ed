/*
 * Plays a speech clip given as a stream in one of two encodings and reports progress to an
 * optional LoadingListener. Format 2 goes through SpeexUtils; format 3 is written to a fixed file
 * under the app's files directory, passed by path to the opuslib player, and removed by a callback
 * registered with it. Any other format is refused by returning false.
 */
package com.fenlerel.msdict;

import android.content.Context;

import com.google.common.io.ByteStreams;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import top.oply.opuslib.a;

public class OpusAudioPlayer {

    /**
     * Writes to filesDir/temp/buffer.opus, overwriting the previous clip; failures are only
     * printed, so a partial or missing file may follow.
     */
    private static void saveToBuffer(Context context, InputStream data) {
        File dir = new File(context.getFilesDir(), "temp");
        if (!dir.exists()) {
            dir.mkdir();
        }

        try {
            File f = new File(dir, "buffer.opus");
            DataOutputStream oDataStream = new DataOutputStream(new FileOutputStream(f));

            try {
                ByteStreams.copy(data, oDataStream);

                oDataStream.flush();
            } finally {
                oDataStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean playSpeech(final Context context, int format, InputStream data,
                                     final LoadingIndicator.LoadingListener listener) {

        boolean ok = true;

        // Returns true for formats 2 and 3, even when format 3 reports onError.
        if (format == 2) {
            // play the speex-encoded audio
            if (listener != null) {
                listener.onStart();
            }

            // onStart and onFinish surround this call, with onFinish once it returns.
            SpeexUtils.createAudioTrack(data);

            if (listener != null) {
                listener.onFinish();
            }

        } else if (format == 3) {

            // Continues only while top.oply.opuslib.b.a().d() returns false; otherwise the
            // listener gets onError and nothing is written.
            if (!top.oply.opuslib.b.a().d()) {
                saveToBuffer(context, data);

                final String source = context.getFilesDir() + "/temp/buffer.opus";

                if (listener != null) {
                    listener.onStart();
                }

                // Whenever the library invokes this callback, it deletes the buffer file and
                // reports finish.
                top.oply.opuslib.b.a().a(new a() {
                    @Override
                    public void a() {
                        deleteBuffer(context);

                        if (listener != null) {
                            listener.onFinish();
                        }
                    }
                });

                top.oply.opuslib.b.a().a(source);

            } else {
                if (listener != null) {
                    listener.onError();
                }
            }

        } else {
            // no other formats allowed
            ok = false;
        }

        return ok;
    }

    /**
     * Returns quietly if the folder or file is missing, and ignores any error while deleting.
     */
    private static void deleteBuffer(Context context) {
        File dir = new File(context.getFilesDir(), "temp");
        if (!dir.exists())
            return;

        try {
            File f = new File(dir, "buffer.opus");

            if (f.exists()) {
                f.delete();
            }

        } catch (Exception ex) {
        }
    }
}

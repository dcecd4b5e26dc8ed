package com.fenlerel.msdict.viewer.config;

import com.fenlerel.layout.Element;

import java.io.InputStream;

/**
 * Receives the outcome of an engine query: progress, results, streams and the load state of the
 * dictionary blocks.
 */
public interface ProgressListener {
    /** The query has ended. */
    void onDone();

    /** The number of items (records, matches) the query reports. */
    void setRange(long start, long end);

    /** The index (entry, item) the query arrived at. */
    void setPosition(int position);

    /** Nothing matched the query. */
    void showNotFound(String query);

    /** The article, document or variant list the query produced. */
    void showResult(String doc, Element rep, String query);

    /** A raw data record (image, sound) as a stream, with its format tag (2 Speex, 3 Opus). */
    void showStream(String contentType, int format, InputStream stream);

    /** The word the query settled on. */
    void setText(String text);

    /** The dictionary (or its item list) has been opened or released. */
    void onReady();

    /** A wait for missing blocks was given up. */
    void onCancel();

    /** Missing blocks have arrived (or an error ended the wait); the query starts again. */
    void onStart();

    /** A block the query needs is still being loaded. */
    void onBlockError();
}

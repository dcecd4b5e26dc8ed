package com.fenlerel.msdict.dictionary;

/** Unpacks one compressed article stream of a block. */
public interface Decompressor {
    /**
     * Starts a stream of streamLen bytes at posGZ in data, continued from textbuf at start; both
     * are stored shifted by textshift bits.
     */
    void init(byte[] data, int posGZ, int streamLen, byte textshift, byte[] textbuf, int start);

    /** Fills data; returns the number of bytes written, less than data.length at the end. */
    int read(byte[] data) throws FormatException;
}

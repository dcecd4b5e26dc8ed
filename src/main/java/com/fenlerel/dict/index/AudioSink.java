package com.fenlerel.dict.index;

/** Receives a downloaded pronunciation: written to a file, then played. */
public interface AudioSink {
    void open(String path) throws IndexException;

    void write(byte[] buffer, int size) throws IndexException;

    /** Ends the file and plays it. */
    void finish() throws IndexException;

    void playFile(String path) throws IndexException;
}

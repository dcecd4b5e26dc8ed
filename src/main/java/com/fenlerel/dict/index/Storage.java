package com.fenlerel.dict.index;

import java.io.IOException;
import java.io.InputStream;

/** Where pronunciation indexes, their sort resources and sounds are kept. */
public interface Storage {
    /** The stored index for path, or null when there is none. */
    SearchableIndex openIndex(String path) throws IOException, IndexException;

    SearchableIndex createIndex(String path, InputStream is) throws IOException, IndexException;

    StreamHandle openWriter(String fileName) throws IOException;

    /** Stores an empty index, marking that the server has no sounds for path. */
    void deleteIndex(String path) throws IOException, IndexException;

    void createWavDir(String path) throws IOException;

    boolean exists(String path);

    String wavDir(String path);
}

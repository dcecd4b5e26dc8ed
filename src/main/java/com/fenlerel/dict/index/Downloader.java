package com.fenlerel.dict.index;

import com.fenlerel.msdict.viewer.config.MSDEngineBase;

/** Fetches and plays the pronunciation of a word. */
public interface Downloader {
    void setListener(AudioSink listener);

    void download(MSDEngineBase viewerSession, String word) throws IndexException;
}

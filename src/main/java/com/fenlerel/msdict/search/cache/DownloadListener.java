package com.fenlerel.msdict.search.cache;

import com.fenlerel.msdict.dictionary.BlockLoader;

/** Told when a block download of a WirelessDictionary ends; error is null on success. */
public interface DownloadListener {
    void onLoadFinished(BlockLoader loader, Throwable error);
}

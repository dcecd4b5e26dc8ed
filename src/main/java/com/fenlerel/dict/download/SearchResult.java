package com.fenlerel.dict.download;

/** A binary search result: the exact entry (or -1) and the last entry probed (or -1). */
public class SearchResult {
    public long exactEntry;
    public long nearestEntry;

    public SearchResult(long exactEntry, long nearestEntry) {
        this.exactEntry = exactEntry;
        this.nearestEntry = nearestEntry;
    }
}

package com.fenlerel.dict.download;

/** Builds the pronunciation server's URLs. */
public interface UrlBuilder {
    /** The word list (index) of the pronunciations. */
    String audioListUrl();

    /** The sound of a word; ext carries the output format parameter, e.g. "=wav&". */
    String playUrl(String ext, String word);

    /** The sort resources (collation) the word list is ordered by. */
    String strcmpUrl();
}

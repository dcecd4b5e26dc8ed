package com.fenlerel.dict.index;

/** One entry of a pronunciation index: the word and its page (1, 2 or 3). */
public class IndexEntry {
    public int page;
    public String word;
}

package com.fenlerel.msdict.parse;

/** The text converter the engine uses for one dictionary's records. */
public interface RecordFilter extends TextConverter {
}

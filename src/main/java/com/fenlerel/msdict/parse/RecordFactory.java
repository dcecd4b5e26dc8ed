package com.fenlerel.msdict.parse;

import com.fenlerel.layout.StyleTable;

/** Makes the decoder that builds an article's element tree. */
public interface RecordFactory {
	MarkupDecoder create(StyleTable styles, RecordFilter filter);
}

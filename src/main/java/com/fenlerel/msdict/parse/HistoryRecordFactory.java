package com.fenlerel.msdict.parse;

import com.fenlerel.layout.StyleTable;

/** Builds articles whose special symbols get their own symbol styles. */
public class HistoryRecordFactory implements RecordFactory {
	@Override
	public MarkupDecoder create(StyleTable styles, RecordFilter filter) {
		return new SymbolStyler(styles, filter);
	}
}

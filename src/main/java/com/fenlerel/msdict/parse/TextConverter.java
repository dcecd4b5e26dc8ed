package com.fenlerel.msdict.parse;

/** Turns dictionary bytes into characters. */
public interface TextConverter {
	/**
	 * Converts as many whole characters of input as fit, appending them to output from its count.
	 * A character split at the end of input is left unused for the next call.
	 */
	void convert(ByteChunk input, CharBuffer output);

	/** Drops any partial state kept between calls. */
	void reset();
}

/*
 * Adapts a CharsetDecoder to the ByteChunk and CharBuffer counters: each convert decodes from the
 * unused input into the free output and moves both counts forward.
 */
package com.fenlerel.msdict.parse;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/** Decodes record text in the dictionary's charset. */
public class WordRecordFilter implements RecordFilter {
	private final CharsetDecoder decoder;

	public WordRecordFilter(String charset) {
		// Bad or unmappable bytes become replacement characters instead of stopping decoding.
		decoder = Charset.forName(charset).newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	@Override
	public void convert(ByteChunk input, CharBuffer output) {
		ByteBuffer in = ByteBuffer.wrap(input.getData(), input.getBase() + input.getCount(),
				input.getLimit() - input.getCount());
		java.nio.CharBuffer out = java.nio.CharBuffer.wrap(output.getChars(), output.getCount(),
				output.getLimit() - output.getCount());
		// endOfInput is false, so a sequence split at the end stays in the decoder for the next
		// call.
		decoder.decode(in, out, false);
		// The position is an index into the whole array, so base is subtracted to keep count
		// relative.
		input.setCount(in.position() - input.getBase());
		output.setCount(out.position());
	}

	@Override
	public void reset() {
		decoder.reset();
	}
}

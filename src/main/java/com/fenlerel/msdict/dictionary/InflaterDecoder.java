package com.fenlerel.msdict.dictionary;

import com.fenlerel.msdict.dictionary.FormatException;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class InflaterDecoder implements Decompressor {
	/**
	 * nowrap true: raw deflate data with no zlib header or trailer.
	 */
	protected Inflater inflater = new Inflater(true);
	private byte shift;
	private byte[] buffer;
	private int pos;

	@Override
	public int read(byte[] data) throws FormatException {
		return inflateInto(data, 0, data.length);
	}

	/**
	 * Fills data from offset. While space remains and the stream isn't finished, more input comes
	 * from the shifted text buffer. Returns bytes written.
	 */
	public int inflateInto(byte[] data, int offset, int length)
			throws FormatException {
		int ret;
		int result = 0;

		try {
			do {
				ret = inflater.inflate(data, offset, length);
				offset += ret;
				length -= ret;
				result += ret;
				if (length > 0 && !inflater.finished()) {
					// No progress and no input left: the stream is cut short.
					if (ret == 0 && inflater.needsInput() && pos >= buffer.length) {
						throw new FormatException();
					}
					refillInput();
				} else {
					break;
				}
			} while (true);
		} catch (DataFormatException err) {
			throw new FormatException(err);
		}

		return result;
	}

	protected byte getMask() {
		// Low shift bits set. Example: shift 3 gives 0x07.
		return (byte) ((1 << shift) - 1);
	}

	/**
	 * Realigns up to 64 bytes of buffer in place. Example with shift 3: byte = (b[i] >>> 3) |
	 * ((b[i+1] & 0x07) << 5). pos then moves past them.
	 */
	protected void refillInput() {
		int i, j, k;

		byte mask = getMask();

		// Shift up to 64 bytes right by the bit offset, pulling in the low bits of the following byte
		k = pos + 64;
		if (k > buffer.length) {
			k = buffer.length;
		}

		for (i = pos; i < k; ++i) {
			buffer[i] = (byte) ((short) ((short) buffer[i] & 0xFF) >>> shift);

			if (i + 1 < buffer.length) {
				buffer[i] |= (byte) ((buffer[i + 1] & mask) << (8 - shift));
			}
		}

		j = k - pos;
		inflater.setInput(buffer, pos, j);
		pos = k;
	}

	@Override
	public void init(byte[] data, int posGZ, int streamLen,
			byte textshift, byte[] textbuf, int start) {
		shift = textshift;
		buffer = textbuf;
		pos = start;

		// Reset first so the Inflater can be reused for a new stream.
		inflater.reset();

		byte mask = getMask();

		// Carry the low bits of the text buffer into the last byte of the stream
		data[posGZ + streamLen - 1] |= (byte) ((byte) (textbuf[start] & mask) << (8 - shift));
		inflater.setInput(data, posGZ, streamLen);
	}
}

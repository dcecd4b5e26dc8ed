package com.fenlerel.msdict.parse;

/**
 * A run of input bytes for a TextConverter: length bytes of data from base. offset and count are
 * relative to base; a conversion moves count past the bytes it used, so count - offset is the
 * number of bytes taken.
 */
public class ByteChunk {
	byte[] data = null;
	int base = 0;
	int offset = 0;
	int count = 0;
	int limit = 0;

	public void assign(byte[] newData, int newBase, int length) {
		data = newData;
		base = newBase;
		limit = length;
		offset = 0;
		count = 0;
	}

	public byte[] getData() {
		return data;
	}

	public int getBase() {
		return base;
	}

	public int getOffset() {
		return offset;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int newCount) {
		count = newCount;
	}

	public int getLimit() {
		return limit;
	}
}

/*
 * Holds a char array together with a start offset, a limit and a count for TextConverter.convert
 * to fill. assign resets count to the offset, and toString reads count chars from the offset,
 * which for buffers from withCapacity (offset 0) is everything written.
 */
package com.fenlerel.msdict.parse;

public class CharBuffer {
	int offset = 0;
	int count = 0;
	int limit = 0;
	char[] chars = null;

	static CharBuffer withCapacity(int capacity) {
		CharBuffer buf = new CharBuffer();
		buf.assign(new char[capacity], 0, capacity);
		return buf;
	}

	public int getOffset() {
		return offset;
	}

	public void setCount(int newCount) {
		count = newCount;
	}
	
	public void assign(char[] newChars, int newOffset, int newLimit) {
		chars = newChars;
		offset = newOffset;
		limit = newLimit;
		count = offset;
	}

	public int getCount() {
		return count;
	}
	public int getLimit() {
		return limit;
	}
	public char[] getChars() {
		return chars;
	}
	@Override
	public String toString() {
		return new String(chars, offset, count);
	}
}

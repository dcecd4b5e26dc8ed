/*
 * Holds one record in memory, in a fixed 0xFFFF-byte buffer, together with a version string, as a
 * RecordStore. storeRecord replaces the record, readBytes copies slices from it, and clear forgets
 * it. Record counts are fixed at 1. Buffer access is synchronized on the instance.
 */
package com.fenlerel.msdict.search.cache;

import java.io.EOFException;
import java.io.IOException;

public class RecordCache implements RecordStore {

	String version = null;
	int cachedRecord = -1;
	/**
	 * Data stored here must be at most 0xFFFF bytes, or arraycopy throws.
	 */
	byte buffer[] = new byte[0xFFFF];
	int length = 0;

	@Override
	public int getRecordCount() {
		return 1;
	}

	@Override
	public int getTotalRecords() {
		return 1;
	}

	@Override
	public void setRecordCount(int count) throws IOException {
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public void setVersion(String ver) throws IOException {
		this.version = ver;
	}

	@Override
	public void storeRecord(int index, byte[] data) throws IOException {
		synchronized (this) {
			System.arraycopy(data, 0, buffer, 0, data.length);
			cachedRecord = index;
			length = data.length;
		}
	}

	@Override
	public boolean isRecordCached(int index) {
		synchronized (this) {
			return index == cachedRecord;
		}
	}

	@Override
	public int getRecordLength(int index) throws IOException {
		// Returns the cached record's length whatever index is asked for.
		synchronized (this) {
			return length;
		}
	}

	@Override
	public int readBytes(int recordIndex, int byteOffset, byte[] data)
			throws IOException {
		int len;
		synchronized (this) {
			if (cachedRecord != recordIndex)
				throw new EOFException();
			// An offset at or past the end throws EOFException. Otherwise the copy is the smaller
			// of the remaining bytes and data.length: length 100, offset 40 and a 32-byte array
			// copy 32 bytes.
			if (byteOffset >= length)
				throw new EOFException();
			len = length - byteOffset;
			if (len > data.length)
				len = data.length;
			System.arraycopy(buffer, byteOffset, data, 0, len);
		}
		return len;
	}

	@Override
	public void clear() {
		synchronized (this) {
			length = 0;
			// The version is kept, so the next download is still compared against it.
			cachedRecord = -1;
		}
	}

}

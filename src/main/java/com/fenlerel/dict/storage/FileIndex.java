/*
 * Reads a sorted word index kept in one file named AWL.dat under a path prefix. The file starts
 * with an 8-byte header: a two-byte id that must be 1, a two-byte version and a four-byte entry
 * count. A table of four-byte little-endian offsets follows, one per entry plus one more. Each
 * offset points at a record made of a two-byte type followed by the word bytes up to the next
 * offset. Constructors open an existing file or copy a stream into it, then read the header;
 * readEntry and readEntries find records through the offset table.
 */
package com.fenlerel.dict.storage;

import com.fenlerel.debug.Assert;
import com.fenlerel.dict.index.IndexEntry;
import com.fenlerel.dict.index.IndexException;
import com.fenlerel.dict.index.SearchableIndex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public class FileIndex extends SearchableIndex {
	protected RandomAccessFile dataFile;

	public FileIndex(String path) throws java.io.IOException, IndexException {
		// Opens read-write, so a missing file is created empty, and the header read then fails
		// with an IOException.
		dataFile = new RandomAccessFile(path + "AWL.dat", "rw");
		readHeaderOrClose();
	}

	public FileIndex(String path, java.io.InputStream is) throws java.io.IOException,
			IndexException {
		FileOutputStream os;
		try {
			File file = new File(path + "AWL.dat");
			if (!file.exists()) {
			    file.createNewFile();
			}
			os = new FileOutputStream(file);
			try {
				byte buffer[] = new byte[1024*4];
				// Copying stops on a zero-length read as well as at end of stream. The
				// FileOutputStream has already emptied any earlier content.
				while (true) {
					int count = is.read(buffer);
					if (count <= 0)
						break;
					os.write(buffer, 0, count);
				}
			} finally {
				os.close();
			}
			dataFile = new RandomAccessFile(file, "rw");
			readHeaderOrClose();
		} catch (java.io.IOException e) {
			Assert.check(false);
			throw e;
		}
	}

	/**
	 * Returns null instead of creating a file when none exists.
	 */
	public static FileIndex openFile(String path) throws java.io.IOException, IndexException {
		String fileName = path + "AWL.dat";
		if (new File(fileName).exists())
			return new FileIndex(path);
		else
			return null;
	}

	/**
	 * Overwrites only the first 8 bytes with id 1 (low byte first), version 0 and entry count 0.
	 * Any data after the header is kept but is no longer reached.
	 */
	public static void createFile(String path) throws java.io.IOException {
		path += "AWL.dat";
		RandomAccessFile dataFile;
		dataFile = new RandomAccessFile(path, "rw");
		dataFile.seek(0);
		dataFile.writeByte(1);
		dataFile.writeByte(0);
		dataFile.writeShort(0);
		dataFile.writeInt(0);
		dataFile.close();
	}

	/**
	 * Reads the header; a file whose header fails is closed before the error goes on.
	 */
	private void readHeaderOrClose() throws java.io.IOException, IndexException {
		boolean ok = false;
		try {
			readHeader();
			ok = true;
		} finally {
			if (!ok)
				dataFile.close();
		}
	}

	private void readHeader() throws java.io.IOException, IndexException {
		short id, version;
		dataFile.seek(0);
		// Bytes 1 then 0, read low byte first, give 1, the value createFile writes.
		id = (short)readShort();
		boolean bl = id != 1;
		if (bl)
			Assert.check(false);
		if (id != 1)
			throw new IndexException(6);
		version = (short)readShort(); // at the moment not used
		// readLong reads only four bytes.
		entryCount = readLong();

	}

	// reads count entries starting at index into entries
	@Override
	public void readEntries(long index, int count, IndexEntry[] entries) 
	 		throws java.io.IOException {
		// Needs count + 1 offsets, so index + count may equal entryCount but not exceed it.
		Assert.check(index >= 0 && (count + index <= entryCount));
		// The header is 8 bytes, so offset i sits at byte 8 + 4i; entry 3's offset is at byte 20.
		dataFile.seek(2 + 2 + 4 + index * 4);
		long[] blocks = new long[count + 1];
		for (int i = 0; i < blocks.length; i++)
			blocks[i] = readLong();
		// Records are contiguous, so after this one seek each type and word read continues where
		// the previous record ended.
		dataFile.seek(blocks[0]);
		byte b[];
		for (int i = 0; i < count; i++) {
			entries[i].page = readType();
			// Record length between two offsets minus the two type bytes; offsets 100 and 107 give
			// a 5-byte word.
			b = new byte[(int) (blocks[i + 1] - blocks[i] - 2)];
			dataFile.read(b, 0, b.length);
			// Decoded with the platform default charset.
			entries[i].word = new String(b, 0, b.length);
		}
	}
	
	@Override
	protected byte[] readEntry(long indxe)throws java.io.IOException{
		byte[] entry;
		Assert.check(indxe >= 0 && indxe < entryCount);
	    dataFile.seek(2 + 2 + 4 + indxe * 4);
		long pos1,pos2;
		pos1 = readLong();
		pos2 = readLong();
		entry = new byte[(int)(pos2 - pos1 - 2)];
		// skip the item type (first two bytes at pos1)
		dataFile.seek(pos1 + 2);
		dataFile.read(entry, 0, entry.length);
		return entry;
	}

	/**
	 * Assembles four bytes with the least significant first; the bytes 0x10 0x27 0 0 give 10000.
	 */
	protected long readLong() throws java.io.IOException {
		long tmpLong;
		long res = 0;

		try {
			tmpLong = (0xFF & (short)dataFile.readByte());
			res |= tmpLong;

			tmpLong = ((0xFF & (short)dataFile.readByte()) << 8);
			res |= tmpLong;

			tmpLong = ((0xFF & (short)dataFile.readByte()) << 16);
			res |= tmpLong;

			tmpLong = ((0xFF & (short)dataFile.readByte()) << 24);
			res |= tmpLong;
		} catch (java.io.IOException e) {
			Assert.check(false);
			throw e;
		}

		return res;
	}

	/**
	 * Reads two bytes, low byte first, giving a value from 0 to 65535.
	 */
	protected int readShort() throws java.io.IOException {
		int tmpInt;
		int res = 0;

		try {
			tmpInt = (0xFF & (short)dataFile.readByte());
			res |= tmpInt;

			tmpInt = ((0xFF & (short)dataFile.readByte()) << 8);
			res |= tmpInt;

		} catch (java.io.IOException e) {
			Assert.check(false);
			throw e;
		}

		return res;
	}

	/**
	 * Maps stored type 0 to 1, type 1 to 2, and every other value to 3.
	 */
	protected int readType() throws java.io.IOException {
		int res;
		res = readShort();
		if (res == 0)
			return 1;
		else if (res == 1)
			return 2;
		else
			return 3;
	}

}

/*
 * Looks up and reads entries of a sorted index split into blocks, where each Dictionary.Record
 * describes one block by its id (offset), its entry count (length) and a key (data) that search
 * keys are compared against. findBlock turns a global record number into a block id and a position
 * in that block. readEntry decodes the block's entry table from one cached buffer, and
 * parseBlockHeader splits an entry into its name and its remaining bytes. seek and countMatches
 * use the comparator to find the first entry equal to a key and to count the equal entries that
 * follow it. setSource must come before setup, because it clears the block list, and both must
 * come before any read.
 */
package com.fenlerel.msdict.dictionary;

import com.fenlerel.AppConstants;
import com.fenlerel.msdict.dictionary.FormatException;
import com.fenlerel.debug.Assert;

import java.io.IOException;

class DictIndexReader {
	/**
	 * Compares search keys against block keys and entry names; set by setup.
	 */
	private DictIndex comparator;
	private Dictionary.Record[] blocks;
	private BlockLoader source;

	/**
	 * Holds the bytes of block currentBlock, allocated once at 65535 bytes and reused, so offsets
	 * from readEntry are valid only until another block is read.
	 */
	private byte[] buffer;
	private int bufferLength;
	/**
	 * Id of the block whose bytes are in buffer; setSource stores 65535 here so the next readEntry
	 * reloads.
	 */
	private int currentBlock;


	/**
	 * Total entry count across all blocks, the upper bound for global record numbers.
	 */
	protected static int sumCounts(Dictionary.Record[] records) {
		int count = 0;
		for (int i = 0; i < records.length; ++i) {
			count += records[i].length;
		}
		return count;
	}

	/**
	 * Subtracts each block's entry count in turn until the number falls inside a block, writes the
	 * remainder to offset and returns that block's id. With counts 3 and 4, record 5 skips the
	 * first block (5-3=2) and gives position 2 in the second. A number at or past the total fails
	 * the assertion and yields -1.
	 */
	protected static int findBlock(Dictionary.Record[] records, int recordSeq,
				AppConstants offset)
	{
		for (int i = 0; i < records.length; ++i) {
			if (recordSeq < records[i].length) {
				if (offset != null) {
					offset.value = recordSeq;
				}
				return records[i].offset;
			}
			recordSeq -= records[i].length;
		}
		Assert.check(false);
		return -1;
	}

	// An entry that starts with a zero byte carries a length-prefixed name
	// before its remaining data; otherwise the whole entry is both parts.
	protected static void parseBlockHeader(byte[] buf, int idx, int len,
				AppConstants textOffset,
				AppConstants textLength,
				AppConstants nextOffset,
				AppConstants nextLength)
	{
		int nameLen;
		int restOffset;
		int restLength;

		// With len 10 and bytes 0, 3 at idx, the name is the 3 bytes at idx+2 and the rest is the
		// 5 bytes at idx+5; a one-byte entry is never treated as prefixed.
		if (len > 1 && buf[idx] == 0) {
			++idx;
			nameLen = buf[idx] & 0x000000FF;
			++idx;
			// The marker byte and the length byte use two of the len bytes, so the name must fit
			// in what remains.
			Assert.check((nameLen + 2) <= len);
			restOffset = idx + nameLen;
			restLength = len - 2 - nameLen;
		} else {
			nameLen = len;
			restLength = len;
			restOffset = idx;
		}

		if (textOffset != null) {
			textOffset.value = idx;
		}
		if (textLength != null) {
			textLength.value = nameLen;
		}
		if (nextOffset != null) {
			nextOffset.value = restOffset;
		}
		if (nextLength != null) {
			nextLength.value = restLength;
		}
	}

	/**
	 * Like findBlock but keeps only the block id, for calls that act on whole blocks.
	 */
	private int locateBlock(int recordSeq) {
		AppConstants pos = new AppConstants();
		int idx = findBlock(blocks, recordSeq, pos);
		Assert.check(idx >= 0);
		return idx;
	}

	/**
	 * Decodes the bytes after the entry's name with the given charset; for an unprefixed entry
	 * this is the whole entry.
	 */
	public String readString(int recordSeq, String encoding)
				throws MissingBlockException, CorruptBlockException,
				FormatException, IOException {
		AppConstants start = new AppConstants();
		AppConstants length = new AppConstants();
		readEntryAt(recordSeq, null, null, start, length);
		parseBlockHeader(buffer, (int) start.value, (int) length.value, null, null,
					start, length);
		return new String(buffer, (int) start.value, (int) length.value, encoding);
	}

	/**
	 * Loads synchronously only when the loader is idle; if a load is already running, or loading
	 * does not bring the block in, the read fails with MissingBlockException.
	 */
	protected void ensureLoaded(int blk)
				throws MissingBlockException, CorruptBlockException,
				FormatException, IOException {
		if (!source.isLoaded(blk)) {
			if (!source.isBusy()) {
				source.loadBlock(blk);
			}
			if (!source.isLoaded(blk)) {
				throw new MissingBlockException();
			}
		}
	}

	// A block starts with a 16-bit entry count followed by 6 bytes per entry:
	// offset, length and the start of the entry's data relative to the table end.
	protected void readEntry(int blk, int idx,
				AppConstants offset, AppConstants length,
				AppConstants nextOffset, AppConstants nextLength)
				throws MissingBlockException, CorruptBlockException,
				FormatException, IOException {
		int count;
		int pos;
		int dataStart;
		int dataEnd;

		// Only a change of block loads and copies bytes; repeated reads from one block reuse the
		// buffer.
		if (blk != currentBlock) {
			ensureLoaded(blk);
			if (buffer == null) {
				buffer = new byte[65535];
			}
			bufferLength = source.readBlock(blk, 0, buffer);
			currentBlock = blk;
		}
		if (bufferLength < 2) {
			throw new FormatException();
		} else {
			// Big-endian entry count; an index at or beyond it is a format error.
			count = ((buffer[0] & 0x00FF) << 8) | (buffer[1] & 0x00FF);
			if (count <= idx) {
				throw new FormatException();
			}
			// Table rows are 6 bytes after the 2-byte count, so entry 1 starts at byte 8.
			pos = 2 + idx * 6;
			Assert.check(pos < bufferLength);
			if (offset != null) {
				offset.value = ((buffer[pos] & 0x00FF) << 8) |
							(buffer[pos + 1] & 0x00FF);
			}
			if (length != null) {
				length.value = ((buffer[pos + 2] & 0x00FF) << 8) |
							(buffer[pos + 3] & 0x00FF);
			}
			dataStart = ((buffer[pos + 4] & 0x00FF) << 8) |
						(buffer[pos + 5] & 0x00FF);
			// The stored start is relative to the table end; with count 3 the table ends at byte
			// 20, so a stored 5 gives 25.
			dataStart += 2 + count * 6;
			Assert.check(dataStart <= bufferLength);
			if (nextOffset != null) {
				nextOffset.value = dataStart;
			}
			// The last entry runs to the end of the block, the others to where the next entry's
			// data starts.
			if (idx + 1 == count) {
				if (nextLength != null) {
					nextLength.value = bufferLength - dataStart;
				}
			} else {
				// data start field of the following entry
				pos += 10;
				// pos+10 is 6 bytes to the next row plus 4 to its start field; continuing the
				// example, a stored 12 gives an end of 32 and a length of 7.
				dataEnd = 2 + count * 6 + (((buffer[pos] & 0x00FF) << 8) |
							(buffer[pos + 1] & 0x00FF));
				if (nextLength != null) {
					nextLength.value = dataEnd - dataStart;
				}
			}
		}
	}

	/**
	 * Resolves the global number and reads that entry, leaving buffer on its block.
	 */
	protected void readEntryAt(int recordSeq, AppConstants offset,
				AppConstants length, AppConstants nextOffset,
				AppConstants nextLength)
				throws MissingBlockException, CorruptBlockException,
				FormatException, IOException {
		int block;
		int recordInBlock;
		AppConstants tmp;

		tmp = new AppConstants();
		block = findBlock(blocks, recordSeq, tmp);
		Assert.check(block >= 0);
		recordInBlock = (int) tmp.value;
		readEntry(block, recordInBlock, offset, length, nextOffset, nextLength);
	}

	/**
	 * Decodes only the entry's name, or the whole entry when it has no name prefix.
	 */
	public String readDecodedString(int recordSeq, String encoding)
				throws MissingBlockException, CorruptBlockException,
				FormatException, IOException {
		AppConstants start = new AppConstants();
		AppConstants length = new AppConstants();
		readEntryAt(recordSeq, null, null, start, length);
		parseBlockHeader(buffer, (int) start.value, (int) length.value, start, length,
					null, null);
		return new String(buffer, (int) start.value, (int) length.value, encoding);
	}

	/**
	 * Answers for the whole block, so every record of a loaded block counts as loaded.
	 */
	public boolean isLoaded(int recordSeq) {
		int idx = locateBlock(recordSeq);
		return source.isLoaded(idx);
	}

	/**
	 * When the loader is busy no load is requested and the callback is not passed on.
	 */
	public void loadAsync(int recordSeq, Runnable callback)
				throws FormatException, CorruptBlockException, IOException {
		int idx = locateBlock(recordSeq);
		if (!source.isBusy()) {
			source.loadBlockAsync(idx, callback);
		}
	}

	void setSource(BlockLoader source) {
		this.source = source;
		blocks = null;
		currentBlock = 65535;
	}

	void setup(DictIndex comparator, Dictionary.Record[] blocks) {
		this.comparator = comparator;
		this.blocks = blocks;
	}

	/**
	 * Picks the first block whose key does not sort below the search key, adding the counts of
	 * skipped blocks to record, then binary-searches that block's entry names. On a match record
	 * ends on the first equal entry in the block and true is returned; otherwise record holds the
	 * position where key would be inserted.
	 */
	protected boolean seek(byte[] key, boolean exact, AppConstants record)
				throws MissingBlockException, CorruptBlockException,
				FormatException, IOException {
		int i;
		int block;
		int blockCount;
		int start, end, pos;
		int cmp;
		boolean anyMatch;
		boolean last;
		AppConstants offset;
		AppConstants length;

		record.value = 0;
		block = -1;
		blockCount = 0;
		for (i = 0; i < blocks.length; ++i) {
			if (comparator.compareKeys(key, blocks[i].data, exact) <= 0) {
				block = blocks[i].offset;
				blockCount = blocks[i].length;
				break;
			}
			record.value += blocks[i].length;
		}
		// Key sorts after every block key, so record holds the total count and nothing is found.
		if (block == -1) {
			return false;
		}
		ensureLoaded(block);

		offset = new AppConstants();
		length = new AppConstants();
		Assert.check(blockCount > 0);
		anyMatch = false;
		start = 0;
		end = blockCount - 1;
		cmp = -1;
		while (true) {
			pos = (start + end) / 2;
			readEntry(block, pos, null, null, offset, length);
			parseBlockHeader(buffer, (int) offset.value, (int) length.value, offset,
						length, null, null);
			cmp = comparator.compareRangeFlagged(key, 0, key.length, buffer,
						(int) offset.value, (int) length.value, exact);
			// The match may be any of several equal entries; the backward scan below moves to the
			// first.
			if (cmp == 0) {
				anyMatch = true;
				end = pos;
				break;
			} else if (start != end) {
				// A positive result moves the lower bound past pos, otherwise end drops to pos,
				// which stays a candidate.
				if (cmp > 0) {
					start = pos + 1;
					Assert.check(end >= start);
				} else {
					end = pos;
				}
			} else {
				// With one candidate left and no match, end is the insertion point in the block.
				last = (pos == start);
				Assert.check(last);
				break;
			}
		}
		record.value += end;
		if (cmp == 0) {
			pos = end;
			// The scan stops at the block start, so equal entries in an earlier block are not
			// reached.
			while (pos != 0) {
				--pos;
				readEntry(block, pos, null, null, offset, length);
				parseBlockHeader(buffer, (int) offset.value, (int) length.value,
							offset, length, null, null);
				cmp = comparator.compareRangeFlagged(key, 0, key.length,
							buffer, (int) offset.value, (int) length.value, exact);
				if (cmp == 0) {
					--record.value;
				} else {
					break;
				}
			}
		} else if (exact) {
			seek(key, false, record);
			return false;
		}
		return anyMatch;
	}

	/**
	 * Writes the first matching record number to from and the number of consecutive matches to to,
	 * which is 0 when seek finds none. From there it reads each following record, crossing block
	 * boundaries through findBlock, until one compares unequal or the records run out.
	 */
	protected void countMatches(byte[] key, boolean exact, AppConstants from,
				AppConstants to)
				throws MissingBlockException, CorruptBlockException,
				FormatException, IOException {
		int i;
		int total;
		int block;
		int cmp;
		AppConstants offset;
		AppConstants length;

		if (!seek(key, exact, from)) {
			to.value = 0;
			return;
		}
		total = sumCounts(blocks);
		offset = new AppConstants();
		length = new AppConstants();
		i = (int) from.value;
		while (i < total) {
			// offset first receives the position in the block and is then reused for the entry's
			// data start.
			block = findBlock(blocks, i, offset);
			Assert.check(block >= 0);
			readEntry(block, (int) offset.value, null, null, offset, length);
			parseBlockHeader(buffer, (int) offset.value, (int) length.value, offset,
						length, null, null);
			cmp = comparator.compareRangeFlagged(key, 0, key.length, buffer,
						(int) offset.value, (int) length.value, exact);
			if (cmp != 0) {
				break;
			}
			++i;
		}
		to.value = i - from.value;
	}
}

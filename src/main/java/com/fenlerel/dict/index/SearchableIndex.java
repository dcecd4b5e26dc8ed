/*
 * Base for a sorted index whose subclasses read entries by position; findWord binary-searches it
 * using the dictionary's key comparison.
 */
package com.fenlerel.dict.index;

import com.fenlerel.dict.download.SearchResult;
import com.fenlerel.msdict.dictionary.DictIndex;

public abstract class SearchableIndex {
	protected long entryCount;
	
	public SearchableIndex() {
		entryCount = 0;
	}
	
	abstract protected byte[] readEntry(long indxe)throws java.io.IOException;
	abstract public void readEntries(long index, int count, IndexEntry[] entries)throws java.io.IOException;
  
	public long getEntryCount() {
	  return entryCount;
	}
  
	public boolean isEmpty() {
		return (entryCount == 0);
	}

	public SearchResult findWord(String nstr, DictIndex dictIndex) {
		System.out.println("findWord: " + nstr);
		// With entryCount 0, max is -1 and the loop never runs, which gives SearchResult(-1, -1).
		long min = 0, max = entryCount - 1, idx = -1;
		try {
			while (min <= max) {
				idx = (min + max) / (long)2;
				// The word's bytes come from the platform default charset.
				int resCompare = dictIndex.compareKeysWithOptions(nstr.getBytes(), readEntry(idx), false, false);
				// A negative result means the word sorts before entry idx.
				if (resCompare < 0)
					max = idx - 1;
				else if (resCompare > 0)
					min = idx + 1;
				else
					return new SearchResult(idx, idx);
			}
			// Not found
			// idx is the last probed position
			return new SearchResult(-1, idx);
		} catch (java.io.IOException e) {
			// A read failure gives -1 for both positions, the same as an empty index.
			return new SearchResult(-1, -1);
		}
	}
}

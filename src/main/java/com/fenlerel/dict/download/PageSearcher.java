/*
 * Holds a window of 256 consecutive index entries and maps words to page numbers with it. locate
 * binary-searches the cached window and asks for fallback when the window is empty or the word
 * sorts outside it; findPage then asks the SearchableIndex for the word's position, reloads the
 * window around that position and returns the exact entry's page. Every comparison goes through
 * the DictIndex, and 1 is returned whenever no page is found.
 */
package com.fenlerel.dict.download;

import com.fenlerel.debug.Assert;
import com.fenlerel.dict.index.IndexEntry;
import com.fenlerel.dict.index.SearchableIndex;
import com.fenlerel.msdict.dictionary.DictIndex;

import java.io.IOException;

class PageSearcher {
	
	public PageSearcher(DictIndex buffer) {
		this.buffer = buffer;
		
		// The entries are allocated once and refilled in place by readEntries; a null word in
		// entry 0 means no window has been read yet.
		entries = new IndexEntry[256];
		int i;
		for (i = 0; i < entries.length; ++i) {
			entries[i]	= new IndexEntry();
		}
	}
	
	public int findPage(SearchableIndex index, String word) {
		com.fenlerel.dict.download.SearchResult r;
         
		r = index.findWord(word, buffer);

		if (r.nearestEntry == -1) {
			return 1;
		}
         
		long start = -1;
         
		// A word before the window puts the nearest entry near the end of the new window, a word
		// after it near the start; with nearestEntry 500 and a word before, start is 270 and the
		// window covers 270 to 525.
		if (entries[0].word != null) {
			if (buffer.compareKeysWithOptions(
			        word.getBytes(), entries[0].word.getBytes(), false, false) < 0) {
				if (r.nearestEntry < 230) {
					start = 0;
				}
				else {
					start = r.nearestEntry - 230;
				}
			}

			if (buffer.compareKeysWithOptions(
			        word.getBytes(), entries[255].word.getBytes(), false, false) > 0) {
				if (r.nearestEntry < 25) {
					start = 0;
				}
				else {
					start = r.nearestEntry - 25;
				}
			}
			
			Assert.check(start != -1);
		}
		else {
			/* No entries cached yet */
			if (r.nearestEntry < 128) {
				start = 0;
			}
			else {
				start = r.nearestEntry - 128;
			}
		}
		
		// Near the end the window is pulled back. With 1000 entries, start becomes 744.
		if (start + 256 > index.getEntryCount()) {
			/* Not enough elements left, try to fake it */
			start = index.getEntryCount() - 256;
			// An index shorter than one window gives no page.
			if (start < 0)
				return 1;
		}
         
		try {
			index.readEntries(start, 256, entries);
		} catch (IOException e) {
			return 1;
		}
         
		// Only an exact match yields a page; the assert checks that it lies inside the window just
		// read.
		if (r.exactEntry != -1) {
			Assert.check(r.exactEntry - start >= 0 && r.exactEntry - start < entries.length);
			return (int) (entries[(int) (r.exactEntry - start)].page);
		}
		
		return 1;
	}
	
	public SearchResult locate(String word) {
		if (entries[0].word == null) {
			return new SearchResult(1, true);
		}
		
		int v = buffer.compareKeysWithOptions(
	        word.getBytes(), entries[0].word.getBytes(), false, false);
	    if (v < 0) {
	    	return new SearchResult(1, true);
	    }
	    else if (v == 0) {
	    	return new SearchResult(entries[0].page, false);
	    }
	    
	    v = buffer.compareKeysWithOptions(
	            word.getBytes(), entries[255].word.getBytes(), false, false);
	    if (v > 0) {
	    	return new SearchResult(1, true);
	    }
	    if (v == 0) {
	    	return new SearchResult(entries[255].page, false);
	    }
	    
	    // Both ends were already compared, so the search covers indexes 1 to 254.
	    int i, left = 1, right = entries.length - 2;
	    
	    do {
	    	// Compare
	        i = (left + right) / 2;
	         
	        int cmp = buffer.compareKeysWithOptions(
	            word.getBytes(), entries[i].word.getBytes(), false, false);
	        if (cmp < 0) {
	             right = i - 1;
	        }
	        else if (cmp > 0) {
	             left = i + 1;
	        }
	        else {
	            // Found
	        	return new SearchResult(entries[i].page, false);
	        }
	    } while (left <= right);
	    
	    // A word that sorts inside the window but is absent gives 1 without fallback, so PageIndex
	    // does not reload.
	    return new SearchResult(1, false);
	}
	
	protected IndexEntry[]	entries;
	protected DictIndex buffer;
	
	class SearchResult {
		SearchResult(int result, boolean fallback) {
			this.result = result;
			this.fallback = fallback;
		}
		
		int result;
		boolean fallback;
	}          
}

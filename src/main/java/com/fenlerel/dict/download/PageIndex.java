/*
 * Turns a word into a page number by first searching the cached window of entries and, when the
 * word lies outside it, reading a new window from the stored index; the sort resources build the
 * DictIndex that every key comparison uses.
 */
package com.fenlerel.dict.download;

import com.fenlerel.dict.index.IndexException;
import com.fenlerel.dict.index.SearchableIndex;
import com.fenlerel.msdict.dictionary.DictException;
import com.fenlerel.msdict.dictionary.DictIndex;

import java.io.IOException;

public class PageIndex {
	public PageIndex(SearchableIndex source, byte[] sortResources) 
			throws IOException, IndexException, DictException
	{
		DictIndex buffer = null;
		
		buffer = new DictIndex(sortResources);
		index = new PageSearcher(buffer);
		this.source = source;
	}
	
	public int lookup(String word)
	{
		PageSearcher.SearchResult x = index.locate(word); 
		if (!x.fallback) {
			return x.result;
		}
		else {
			return index.findPage(source, word);
		}
	}
	
	protected SearchableIndex		source;
	protected PageSearcher	index;
}

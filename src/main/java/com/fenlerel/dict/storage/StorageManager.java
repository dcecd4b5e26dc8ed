package com.fenlerel.dict.storage;

import com.fenlerel.dict.index.SearchIndex;

/** Holds the shared SearchIndex the pronunciation code connects through. */
public class StorageManager {
	private static SearchIndex searchIndex;

	public static synchronized SearchIndex getSearchIndex() {
		if (searchIndex == null)
			searchIndex = new SearchIndex();
		return searchIndex;
	}

	public static synchronized void reset() {
		searchIndex = null;
	}
}

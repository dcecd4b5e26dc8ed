package com.fenlerel.msdict.viewer.paging;

import com.fenlerel.msdict.viewer.RecentSearches;

/**
 * Flashcard session over the recent searches: each card shows a recent word and its article.
 */
public class WordListSession extends AbstractCursor {
	private RecentSearches searches;

	public WordListSession(int size, boolean shuffle, RecentSearches searches) {
		super(size, shuffle);
		this.searches = searches;
	}

	@Override
	public String getAnswerUri() {
		return searches.get(cursor.getCurrent()).getUri();
	}

	@Override
	public String getQuestion() {
		return searches.get(cursor.getCurrent()).getDisplayText();
	}
}

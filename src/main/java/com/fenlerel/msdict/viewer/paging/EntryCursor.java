package com.fenlerel.msdict.viewer.paging;

import com.fenlerel.msdict.dictionary.TreeNode;

public class EntryCursor extends AbstractCursor {
	private TreeNode entries;
	
	/** 
	 * creates a new entry cursor
	 */
	public EntryCursor(int size, boolean shuffle, TreeNode entries) {
		super(size, shuffle);
		this.entries = entries;
	}

	/**
	 * Returns the link of the current entry, or an empty string.
	 */
	@Override
	public String getAnswerUri() {
		int current = cursor.getCurrent();
		// Entries are numbered from 1, so the cursor index is shifted by one. A missing node gives an
		// empty string, not null.
		TreeNode node = entries.getNthEntry(current + 1);
		return (node == null) ? "" : node.getValue();
	}

	@Override
	public String getQuestion() {
		int current = cursor.getCurrent();
		TreeNode node = entries.getNthEntry(current + 1);
		return (node == null) ? "" : node.getName();
	}
}

/*
 * Hands out random record indices as answer links: the constructor draws one index below maxIndex
 * for each position, and getAnswerUri appends the current one to the prefix as a method-1 record
 * location.
 */
package com.fenlerel.msdict.viewer.paging;

import com.fenlerel.msdict.location.RecordLocation;

import java.util.Random;

public class PrefixedCursor extends AbstractCursor {
	private int[] order;
	private String prefix;
	
	/** 
	 * creates a new prefixed cursor
	 */
	public PrefixedCursor(int size, int maxIndex, String prefix) {
		super(size, false);
		order = new int[size];
		this.prefix = prefix;
		Random rand = new Random();
		for (int i = 0; i < size; i++) {
			// Draws may repeat, and nextInt throws unless maxIndex is positive.
			order[i] = rand.nextInt(maxIndex);
		}
	}

	/**
	 * Build the uri for the specified answer.
	 */
	@Override
	public String getAnswerUri() {
		int current = cursor.getCurrent();
		RecordLocation loc = new RecordLocation();
		loc.setMethod((byte) 1);
		loc.setIndex(order[current]);
		return prefix + "?" + loc.toString();
	}

	@Override
	public String getQuestion() {
		return null;
	}
}

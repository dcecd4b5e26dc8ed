package com.fenlerel.msdict.viewer.paging;

/**
 * Abstract cursor class.
 */
public abstract class AbstractCursor implements QuestionSource {
	/**
	 * Shared position state. Subclasses call getCurrent() to choose the item they show.
	 */
	protected CursorState cursor;

	/** 
	 * base abstract cursor constructor 
	 * shuffle = true will return results in random order
	 */
	AbstractCursor(int size, boolean shuffle) {
		cursor = new CursorState(size, shuffle);
	}

	public CursorState getCursor() {
		return cursor;
	}
	
	/**
	 * see if we have a previous question
	 */
	public boolean hasPrevious() {
		return cursor.hasPrevious();			
	}

	/**
	 * see if we have a next question
	 */
	public boolean hasNext() {
		return cursor.hasNext();
	}
	
	/**
	 * move back one question
	 */
	public void moveToPrevious() {
		// Both moves check first because CursorState.previous() and next() assert. At either end
		// they do nothing.
		if (hasPrevious()) {
			cursor.previous();
		}
	}

	/**
	 * move forward one question
	 */
	public void moveToNext() {
		if (hasNext()) {
			cursor.next();
		}
	}
}

package com.fenlerel.msdict.viewer.paging;

/**
 * Supplies the cards of a flashcard session: the word shown on the front and the uri of the
 * article shown on the back.
 */
public interface QuestionSource {
	/** Uri of the article of the current card. */
	String getAnswerUri();

	/** Text of the current card, or null when the card has none of its own. */
	String getQuestion();
}

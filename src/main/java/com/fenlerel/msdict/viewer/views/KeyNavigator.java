/*
 * Turns D-pad and Enter key presses into selection moves and lookups over the article's text
 * layout. onKey stores the view in a field that every selection helper reads, dispatches on the
 * key code, then clears the field, so the helpers work only during an onKey call. Left and right
 * step to the neighbouring link or word, while up and down search from the line below or above and
 * fall back to moveUp or moveSelection when nothing is found. Enter acts on the current selection.
 * Each helper selects through highlightEntry, and a failed search with an existing selection
 * reselects the entry at the old start.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

import com.fenlerel.AppConstants;
import com.fenlerel.layout.TextLayout;

public class KeyNavigator extends ArticleKeyHandler
{
	/**
	 * Set only during onKey and read by every select method, so calling those methods outside
	 * onKey would dereference null.
	 */
	ArticleView articleView;
	
	@Override
	public boolean onKey(int keyCode, KeyEvent event, ArticleView view)
	{
		articleView=view;
		
		boolean consumed = true;
		
		TextLayout layout = articleView.getDocView();
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_LEFT:
				consumed = selectBeforeCurrent();
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				consumed = selectAfterCurrent();
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				consumed = selectPreviousMatch();
				// The inherited movement runs only when no earlier entry could be selected, and it
				// receives the repeat count of a held key.
				if (!consumed)
					consumed = moveUp( event.getRepeatCount(), layout);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				consumed = selectNextMatch();
				if (!consumed)
					consumed = moveSelection( event.getRepeatCount(), layout);
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			{
				// With no selection the break below is skipped and control falls through to
				// default, so the key is reported as not consumed.
				if (layout.getSelectionLength() > 0)
				{
					String target = null;
					String headword = null;
					String article = null;
					TextLayout.WordRange wordRange = layout.getLinkRangeAt(layout.getSelectionStart());
					// The selection counts as a link only when it covers exactly the link range at
					// its start and that range has a prefix. For a link at 10 with length 5, a
					// selection of 10 to 15 follows the link, while a selection of 10 to 12 is
					// looked up as text.
					if (wordRange != null && wordRange.start == layout.getSelectionStart() && wordRange.length == layout.getSelectionLength() && wordRange.prefix != null)
					{
						headword = wordRange.prefix;
						article = layout.getAttributeAt(wordRange.start, 3);
						articleView.followLink(headword, article);
					}
					else
					{
						target=layout.getTextRange(layout.getSelectionStart(), layout.getSelectionLength(), false);
						AppConstants ac = new AppConstants();
						// For plain text, attribute 3 is taken from the layout node at the
						// selection start rather than from a link range.
						article = layout.nodeAt(layout.getSelectionStart(), ac).findAttribute(3);
						articleView.lookUpText(target, article);
					}
					break;
				}
				// nothing selected - not handled
			}
			default:
				consumed = false;
		}
		
		// Cleared on every path that reaches here, so no view is held between key events.
		articleView = null;
		return consumed;
	}
	
	/**
	 * Starting one line below the selection, tries each cursor position until an entry is
	 * highlighted whose start differs from the current one, so landing on the same entry again
	 * does not count as a move.
	 */
	boolean selectNextMatch()
	{
		TextLayout layout = articleView.getDocView();
		
		if( layout.getSelectionLength() == 0 )
			return selectFirstMatch(); // nothing selected - go back to first match
		
		int startPos = layout.getSelectionStart();
		layout.setCursor( startPos, false );
		
		boolean match = layout.moveCursorDownLines( 1, false );
		while( match )
		{
			match = highlightEntry( layout.getCursor() );
			if( match && layout.getSelectionStart() != startPos )
				break;
			
			match = layout.advanceCursor( 1, false );
		}
		
		// The failed scan has moved the cursor and selection, so the entry at the old start is
		// highlighted again.
		if (!match)
			highlightEntry( startPos );
		
		return match;		
	}
	
	/**
	 * Scans forward one cursor step at a time from the end of the selection and stops at the first
	 * position that yields a link or word. Unlike selectNextMatch, it does not jump a line first.
	 */
	boolean selectAfterCurrent()
	{
		TextLayout layout = articleView.getDocView();
		// Captured before the empty check for the restore below; with no selection it goes unused.
		int startPos = layout.getSelectionStart();
		
		if( layout.getSelectionLength() == 0 )
			return selectFirstMatch(); // nothing selected - go back to first match
		
		int pos = (int) (layout.getSelectionStart() + layout.getSelectionLength());
		layout.setCursor( pos, false );
		
		boolean match;
		do
		{
			match = layout.advanceCursor( 1, false );
			if (!match)
				break;
			match = highlightEntry( layout.getCursor() );
		} 
		while (!match);
		
		if (!match)
			highlightEntry( startPos );
		
		return match;		
	}

	/**
	 * Mirror of selectNextMatch: starts one line above the selection and retreats until a
	 * different entry is highlighted.
	 */
	boolean selectPreviousMatch()
	{
		TextLayout layout = articleView.getDocView();
		
		if( layout.getSelectionLength() == 0 )
			return selectLastMatch(); // nothing selected - go back to last match
		
		int startPos = layout.getSelectionStart();
		layout.setCursor( startPos, false );

		boolean match = layout.moveCursorUpLines( 1, false );
		// If the cursor cannot move up a line, the loop is skipped and the old entry is
		// reselected.
		if (match)
		{
			do
			{
				match = highlightEntry( layout.getCursor() );
				if( match && layout.getSelectionStart() != startPos )
					break;
				
				match = layout.retreatCursor(1, false);
			}
			while (match);
		}
		
		if (!match)
			highlightEntry( startPos );	
		
		return match;
	}
	
	/**
	 * Mirror of selectAfterCurrent, retreating from the selection start one step at a time.
	 */
	boolean selectBeforeCurrent()
	{
		TextLayout layout = articleView.getDocView();
		int startPos = layout.getSelectionStart();
		
		if( layout.getSelectionLength() == 0 )
			return selectLastMatch(); // nothing selected - go back to last match
		
		int pos = layout.getSelectionStart();
		layout.setCursor( pos, false );
		
		boolean match;
		
		do
		{
			match = layout.retreatCursor(1, false);
			if (!match)
				break;
			match = highlightEntry( layout.getCursor() );
		} 
		while (!match);
		
		if (!match)
			highlightEntry( startPos );
		
		return match;
	}
	
	
	/**
	 * The cursor advances before each test, so the first visible offset itself is never tested.
	 * When advancing fails, false is returned and no earlier selection is restored.
	 */
	boolean selectFirstMatch() 
	{
		TextLayout layout = articleView.getDocView();
		
		layout.setCursor( layout.getFirstVisibleOffset(), false );
		boolean match;

		do
		{
			match = layout.advanceCursor( 1, false );
			if (match)
				match = highlightEntry( layout.getCursor() );
			else
				break;
		}
		while (!match);
		
		return match;		
	}
	
	/**
	 * Mirror of selectFirstMatch, retreating from the last visible offset.
	 */
	boolean selectLastMatch() 
	{
		TextLayout layout = articleView.getDocView();
		
		layout.setCursor( layout.getLastVisibleOffset(), false );
		boolean match;

		do
		{
			match = layout.retreatCursor(1, false);
			if (match)
				match = highlightEntry( layout.getCursor() );
			else
				break;
		}
		while (!match);
		
		return match;		
	}
	
	boolean highlightEntry( int pos )
	{
		boolean highlighted = false;
		TextLayout layout = articleView.getDocView();
		// Prefers the link at pos and falls back to the word. The first move places the
		// cursor at the start, and the second, with true, extends the selection to the end.
		// Returns false only when neither range exists.
		TextLayout.WordRange w = layout.getLinkRangeAt( pos );
		if ( w != null )
		{
			layout.setCursor( w.start, false );
			layout.setCursor( w.start + w.length, true );
			highlighted = true;
		}
		else
		{
			TextLayout.WordRange l = layout.getWordRangeAt(pos);
			if (l != null)
			{
				layout.setCursor( l.start, false );
				layout.setCursor( l.start + l.length, true );
				highlighted = true;
			}
		}
			
		return highlighted;		
	}
}

package com.fenlerel.msdict.viewer.paging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenlerel.msdict.dictionary.TreeNode;
import com.fenlerel.msdict.viewer.RecentSearches;

import org.junit.Test;

public class CardDeckTest {

    @Test
    public void deckListsFoldersWithEntriesThenRecentWords() {
        TreeNode root = new TreeNode("Favorites", null, 0);
        root.addGroup("Empty");
        root.addGroup("Work");
        TreeNode work = root.getChild(0);
        work.addEntry("apple", "dict?a");
        RecentSearches recent = new RecentSearches();
        recent.add("dict?r", "rose");

        CardDeck deck = new CardDeck(root, recent);
        assertEquals(1, deck.size());
        assertSame(work, deck.getNode(0, root));
        assertEquals(0, deck.indexOf(work, root));
        assertEquals(-1, deck.indexOf(root, root));
        assertTrue(deck.hasRecentSection());
        assertFalse(new CardDeck(root, new RecentSearches()).hasRecentSection());
    }

    @Test
    public void folderSessionSkipsSubfoldersAndCountsAnswers() {
        TreeNode folder = new TreeNode("Work", null, 0);
        folder.addEntry("apple", "dict?a");
        folder.addEntry("plum", "dict?m");
        folder.addGroup("Sub");

        EntryCursor session = new EntryCursor(folder.countEntries(), false, folder);
        assertEquals("plum", session.getQuestion()); // newest entry first
        assertEquals("dict?m", session.getAnswerUri());
        session.getCursor().setAnswer(true);
        session.moveToNext();
        assertEquals("apple", session.getQuestion());
        session.getCursor().setAnswer(false);
        assertFalse(session.hasNext());

        CursorState card = session.getCursor();
        assertEquals(1, card.getRightCount());
        assertEquals(1, card.getWrongCount());
    }

    @Test
    public void recentSessionShowsRecentWords() {
        RecentSearches recent = new RecentSearches();
        recent.add("dict?a", "apple");
        recent.add("dict?b", "banana");
        WordListSession session = new WordListSession(recent.size(), false, recent);
        assertEquals("banana", session.getQuestion());
        session.moveToNext();
        assertEquals("dict?a", session.getAnswerUri());
    }
}

/*
 * Builds a folder with two entries and one subfolder, then walks an EntryCursor through it,
 * answering once right and once wrong. It checks the order of the entries, where the walk ends and
 * the tallies kept by the cursor's CursorState.
 */
package com.fenlerel.msdict.viewer.paging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fenlerel.msdict.dictionary.TreeNode;

import org.junit.Test;

public class CardDeckTest {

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
        // The subfolder Sub is not visited, so the two entries end the session.
        assertFalse(session.hasNext());

        CursorState card = session.getCursor();
        assertEquals(1, card.getRightCount());
        assertEquals(1, card.getWrongCount());
    }
}

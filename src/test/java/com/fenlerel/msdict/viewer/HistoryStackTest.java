/*
 * Plain JUnit tests, run without Robolectric, of HistoryStack's back navigation and its handling
 * of a repeated link.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HistoryStackTest {
    @Test
    public void backReturnsToPreviousArticleAndNewLinkDropsForward() {
        HistoryStack history = new HistoryStack();
        history.push("dict?a");
        history.push("dict?b");
        history.push("dict?c");
        assertTrue(history.canGoBack());
        history.goBack();
        // Two steps back from c lands on a. Pushing d there drops b and c, which leaves a and d.
        history.goBack();
        assertEquals("dict?a", history.currentUrl());

        history.push("dict?d");
        assertEquals(2, history.size());
        assertEquals("dict?d", history.currentUrl());
    }

    @Test
    public void sameLinkTwiceIsOneEntry() {
        HistoryStack history = new HistoryStack();
        history.push("dict?a");
        // Pushing the current url again adds nothing, so with one entry there is no way back.
        history.push("dict?a");
        assertEquals(1, history.size());
        assertFalse(history.canGoBack());
    }
}

package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.SearchResults.type;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Typing in the toolbar's search field lists the matching words of the served sample dictionary. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultAdapterTest {

    @Test
    public void eachSearchModeListsItsMatchesAndNoMatchShowsTheEmptyRow() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            assertEquals("[bread, butter]", type(s, "b").toString());     // word start
            assertEquals("[butter]", type(s, "bu").toString());           // words
            assertEquals("[bread]", type(s, "bred").toString());          // with errors
            assertEquals("[bread, butter]", type(s, "b*").toString());    // * pattern
            assertEquals("[pear]", type(s, "?ear").toString());           // ? pattern
            assertEquals("[No matches found]", type(s, "xyz").toString());
        }
    }
}

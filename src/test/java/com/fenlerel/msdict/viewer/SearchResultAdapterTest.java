package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.SearchResults.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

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

    /** A free user's ad row, the fifth of the whole word list, leaves the words most of the list. */
    @Test
    public void adRowInTheWordListLeavesRoomForTheWords() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            type(s, "b");
            s.main.findViewById(androidx.appcompat.R.id.search_close_btn).performClick(); // clears the query
            s.idle();
            ListView list = s.main.findViewById(android.R.id.list);
            SearchResultAdapter adapter = (SearchResultAdapter) list.getAdapter();
            assertEquals(4, adapter.getItemViewType(4));
            View ad = adapter.getView(4, null, list);
            ad.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), 0);
            assertTrue(ad.getMeasuredHeight() + " of " + list.getHeight() + " px",
                    ad.getMeasuredHeight() > 0 && ad.getMeasuredHeight() < list.getHeight() / 2);
        }
    }
}

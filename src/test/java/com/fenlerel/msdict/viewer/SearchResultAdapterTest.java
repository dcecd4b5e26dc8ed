package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.views.SearchView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Typing in the toolbar's search field lists the matching words of the served sample dictionary. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultAdapterTest {

    /** Types the text as the user does and returns the rows the list settles on. */
    static List<String> type(StartedApp s, String text) throws InterruptedException {
        ((SearchView) s.main.findViewById(R.id.search_view)).setQuery(text, false);
        return listed(s, text);
    }

    /** The rows of the results list once its search for text has settled. */
    static List<String> listed(StartedApp s, String text) throws InterruptedException {
        List<String> rows = new ArrayList<>();
        for (int n = 0; n < 200; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // app clock: typing delays
            Thread.sleep(20); // record downloads
            ListView list = s.main.findViewById(android.R.id.list);
            if (list == null) {
                continue;
            }
            SearchResultAdapter adapter = (SearchResultAdapter) list.getAdapter();
            boolean busy = adapter.adFilter != null ? adapter.adFilter.isSearching()
                    : adapter.getWordFilter().isFiltering();
            if (!text.equals(adapter.getSuggestionText()) || busy) {
                continue;
            }
            rows.clear();
            for (int i = 0; i < adapter.getCount(); i++) {
                int type = adapter.getItemViewType(i);
                if (type == 0) {
                    rows.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.text)).getText().toString());
                } else if (type == 5) {
                    rows.add(((TextView) adapter.getView(i, null, list)).getText().toString());
                }
            }
            if (!rows.isEmpty()) {
                break;
            }
        }
        return rows;
    }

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

/*
 * Robolectric tests of SearchFilter over a small word array. The filter runs in steps on the main
 * looper and reports through FilterListener. Each test starts a search, runs the looper for two
 * seconds of simulated time, then reads the match count and the map from result positions to
 * source indexes.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenlerel.msdict.dictionary.DictIndex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SearchFilterTest {

    /**
     * A FilterSource over a fixed array: the raw key is the word itself, and the source name and
     * the options are null.
     */
    static class Words implements SearchFilter.FilterSource {
        final String[] words;

        Words(String... words) {
            this.words = words;
        }

        public String getWord(int index) { return words[index]; }
        public int getCount() { return words.length; }
        public String getRawKey(int i) { return words[i]; }
        public String getSourceName() { return null; }
        public DictIndex getFilterOptions() { return null; }
    }

    /** Runs a filter the way SearchResultAdapter does: each match resumes the scan. */
    private SearchFilter filter(Words words, int mode, String query) {
        // One-element arrays let the anonymous listener reach the filter and set the flag, since
        // it can only capture effectively final locals.
        final SearchFilter[] filter = new SearchFilter[1];
        final boolean[] complete = new boolean[1];
        filter[0] = new SearchFilter(words, new SearchFilter.FilterListener() {
            public void onMatchFound() { filter[0].runFilterNow(); }
            public void onFilterComplete() { complete[0] = true; }
        }, mode);
        filter[0].search(query);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // Passes if the filter either reported completion or is no longer filtering.
        assertTrue(complete[0] || !filter[0].isFiltering());
        return filter[0];
    }

    @Test
    public void starAloneLeavesListUnfiltered() {
        // A lone star leaves the list unfiltered: the count is -1 and positions map to themselves,
        // so 1 maps to 1.
        SearchFilter f = filter(new Words("cat", "dog"), 3, "*");
        assertEquals(-1, f.getMatchCount());
        assertEquals(1, f.mapToSource(1));
    }

    @Test
    public void aMatchOnTheLastEntryCompletesTheFilter() {
        final boolean[] complete = new boolean[1];
        // This listener never resumes the scan, yet d* matches only dog, the last word, and
        // completion must still be reported.
        SearchFilter f = new SearchFilter(new Words("cat", "dog"), new SearchFilter.FilterListener() {
            public void onMatchFound() { }
            public void onFilterComplete() { complete[0] = true; }
        }, 3);
        f.search("d*");
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(1, f.getMatchCount());
        assertTrue("onFilterComplete", complete[0]);
    }

    @Test
    public void wordMatchFindsAWordThatStartsRightAfterAFailedOneLetterMatch() {
        // ba does not match. "a ab" starts with a, which matches the query's first letter but is
        // followed by a space, and the word ab starts right after it. The single match therefore
        // maps to source 1.
        SearchFilter f = filter(new Words("ba", "a ab"), 2, "ab");
        assertEquals(1, f.getMatchCount());
        assertEquals(1, f.mapToSource(0));
    }
}

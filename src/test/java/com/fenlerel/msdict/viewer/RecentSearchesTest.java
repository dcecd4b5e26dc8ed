/*
 * Robolectric tests of the recent-searches list: ordering, repeated words, the size cap, saving to
 * preferences, and the favorite star of a row in the running app.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecentSearchesTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // restore keeps a static instance, so clearing it makes each test read the preferences
        // again instead of reusing an earlier test's list.
        RecentSearches.instance = null;
    }

    @Test
    public void newestWordComesFirstAndSurvivesRestart() {
        RecentSearches recent = RecentSearches.restore(context);
        recent.add("dict?a", "apple");
        recent.add("dict?b", "banana");
        // Adding dict?a again moves apple to the front instead of adding a second row. After
        // reloading there are two entries: apple first, then banana.
        recent.add("dict?a", "apple");
        recent.save(context);

        RecentSearches.instance = null; // a new process reads the preferences again
        RecentSearches restored = RecentSearches.restore(context);
        assertEquals(2, restored.size());
        assertEquals("apple", restored.get(0).getDisplayText());
        assertEquals("dict?b", restored.get(1).getUri());
    }

    @Test
    public void sameTextOfAnotherArticleGetsCounter() {
        RecentSearches recent = RecentSearches.restore(context);
        recent.add("dict?1", "bank");
        // A second article with the same text gets a counter, so the newest row reads bank(1).
        recent.add("dict?2", "bank");
        assertEquals("bank(1)", recent.get(0).getDisplayText());
    }

    @Test
    public void listIsCappedAtFifty() {
        RecentSearches recent = RecentSearches.restore(context);
        // 55 additions keep only the newest 50, with w54 first.
        for (int i = 0; i < 55; i++) {
            recent.add("dict?" + i, "w" + i);
        }
        assertEquals(50, recent.size());
        assertEquals("w54", recent.get(0).getDisplayText());
    }

    @Test
    public void starOfARecentWordFillsWhenItBecomesAFavorite() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            s.showArticle("lamp");
            s.clickDrawerItem(201);
            s.idle();
            RecyclerView list = s.main.getSupportFragmentManager().findFragmentById(R.id.details_pane)
                    .getView().findViewById(R.id.recycler_view);
            ImageView star = list.getChildAt(0).findViewById(R.id.imageFavorite);
            // getCurrent gives the drawable that is shown at present. A click that switches the
            // star's state therefore counts as a change even when the ImageView keeps the same
            // drawable object.
            Drawable empty = star.getDrawable().getCurrent();
            star.performClick();
            assertNotSame(empty, star.getDrawable().getCurrent());
        }
    }
}

/*
 * Opens the table of contents from drawer item 102 and reads its rows through the details pane's
 * list adapter. rows answers an empty list until a TocFragment fills the pane, so await can poll
 * it from the moment of the click. The static TocFragment.indexed flag is cleared before each test
 * and later read as the sign that loading is done. The second test recreates the activity mid-load
 * and checks that each section is listed once.
 */
package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.ArticlePagerFragmentTest.article;
import static com.fenlerel.msdict.viewer.StartedApp.await;
import static com.fenlerel.msdict.viewer.ArticlePagerFragmentTest.awaitTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The table of contents, opened from the drawer, over the sample dictionary's sections. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // BitmapFactory answers null for a non-bitmap resource, as on a device
public class TocFragmentTest {

    /**
     * Each row view is built through the adapter rather than read from laid-out children, so rows
     * that are off screen count too.
     */
    static List<String> rows(StartedApp s) {
        List<String> rows = new ArrayList<>();
        if (!(s.main.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof TocFragment)) {
            return rows;
        }
        ListView list = s.main.getSupportFragmentManager().findFragmentById(R.id.details_pane)
                .getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString());
        }
        return rows;
    }

    static void tap(StartedApp s, String row) {
        ListView list = s.main.getSupportFragmentManager().findFragmentById(R.id.details_pane)
                .getView().findViewById(android.R.id.list);
        // The row must already be listed, since indexOf gives -1 for a missing one.
        shadowOf(list).performItemClick(rows(s).indexOf(row));
    }

    @Test
    public void drawerContentsListSectionsAndOpenTheirArticles() throws Exception {
        TocFragment.indexed = false; // a new process: no contents loaded yet
        try (StartedApp s = StartedApp.start()) {
            s.clickDrawerItem(102);
            // await runs the looper clock and sleeps for record downloads, up to 200 rounds, until
            // the four sections appear.
            await(() -> rows(s).size() == 4);
            assertEquals("[Food, Home, Outdoors, Verbs]", rows(s).toString());

            tap(s, "Food");
            // The check for Pear keeps the wait going past the sections list, which also has four
            // rows.
            await(() -> rows(s).size() == 4 && rows(s).contains("Pear"));
            assertEquals("[Apple, Bread, Butter, Pear]", rows(s).toString());
            tap(s, "Pear");
            awaitTitle(s, "pear");
            assertTrue(article(s).getText().contains("narrow at the stalk"));
        }
    }

    @Test
    public void contentsRecreatedWhileLoadingListEachSectionOnce() throws Exception {
        TocFragment.indexed = false;
        try (StartedApp s = StartedApp.start()) {
            s.clickDrawerItem(102);
            // recreate rebuilds MainActivity, so s.main must be replaced, because rows and the
            // idle calls look up the pane through it.
            s.main = s.controller.recreate().get(); // turned while the contents load
            // Waiting on the flag rather than on a row count also covers a load that would fill
            // the list twice.
            await(() -> TocFragment.indexed);
            s.idle();
            // Exactly four rows shows that the load spanning the recreation added no duplicate
            // sections.
            assertEquals("[Food, Home, Outdoors, Verbs]", rows(s).toString());
        }
    }
}

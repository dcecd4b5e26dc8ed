package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The system search asks the suggestions provider for words starting with what is typed. */
@RunWith(RobolectricTestRunner.class)
public class SearchSugguestionsProviderTest {

    @Test
    public void queryAnswersTheWordsStartingWithIt() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            Uri uri = Uri.parse("content://" + s.app.getPackageName() + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/b");
            // The search manager asks from a binder thread; the provider waits for the main looper.
            AtomicReference<Cursor> answer = new AtomicReference<>();
            Thread searchManager = new Thread(() -> answer.set(s.app.getContentResolver().query(uri, null, null, null, null)));
            searchManager.start();
            StartedApp.await(() -> !searchManager.isAlive());
            searchManager.join(1000);

            Cursor c = answer.get();
            List<String> words = new ArrayList<>();
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                words.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
                assertEquals("Everyday Words Sample Dictionary", // the title of the dictionary that has the word
                        c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
            }
            assertEquals("[bread, butter]", words.toString());
            c.moveToFirst();
            assertTrue(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)).endsWith("?idx=1"));
        }
    }
}

/*
 * Sends a process-text intent carrying a word to ActionProcessTextActivity and checks that it
 * forwards to MainActivity. It then delivers that forwarded intent to the running main activity
 * and checks that the result list and the search box both hold the word.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenlerel.msdict.viewer.views.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Text selected in another app and sent with "process text" is looked up. */
@RunWith(RobolectricTestRunner.class)
public class ActionProcessTextActivityTest {

    @Test
    public void selectedTextIsSearchedInMainActivity() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            Intent processText = new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "pear");
            ActionProcessTextActivity activity = Robolectric.buildActivity(ActionProcessTextActivity.class, processText)
                    .setup().get();
            Intent search = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());

            // The forwarded intent goes to the already started activity as a new intent, not as a
            // fresh launch.
            s.controller.newIntent(search);
            assertEquals("[pear]", SearchResults.listed(s, "pear").toString());
            assertEquals("pear", ((SearchView) s.main.findViewById(R.id.search_view)).getQuery().toString());
        }
    }
}

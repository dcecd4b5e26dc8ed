/*
 * Drives SpeechSearchActivity under Robolectric. The first test starts the app, checks that the
 * activity asks the speech recognizer for a result and hands it a pending intent aimed at
 * MainActivity's search, then feeds back a heard word and checks that the word reaches the results
 * list. The second test leaves no recognizer to answer and expects the activity to finish at once.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Intent;
import android.speech.RecognizerIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SpeechSearchActivityTest {

    @Test
    public void recognizerResultGoesToMainActivitySearch() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            // setup() runs the activity through resume, and by then it has already started the
            // recognizer, so the next started-for-result intent is that request.
            SpeechSearchActivity activity = Robolectric.buildActivity(SpeechSearchActivity.class).setup().get();
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());

            // The recognizer fires this pending intent with its results.
            PendingIntent pi = started.intent.getParcelableExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT);
            // getSavedIntent reads what the pending intent would deliver without firing it.
            Intent search = shadowOf(pi).getSavedIntent();
            assertEquals(Intent.ACTION_SEARCH, search.getAction());
            assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());

            ArrayList<String> heard = new ArrayList<>(Arrays.asList("butter"));
            // receiveResult calls onActivityResult with the recognizer's list, after which the
            // activity is expected to be finishing.
            shadow.receiveResult(started.intent, Activity.RESULT_OK,
                    new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
            assertTrue(activity.isFinishing());

            // As for a searchable activity's voice search: the results, and the best one as the query.
            s.controller.newIntent(new Intent(search).putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard)
                    .putExtra(SearchManager.QUERY, heard.get(0)));
            // listed waits until the list's search text equals "butter", so the query extra must
            // be exactly the first heard result.
            assertEquals("[butter]", SearchResults.listed(s, "butter").toString());
        }
    }

    @Test
    public void withoutARecognizerInstalledTheActivityCloses() {
        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nothing answers ACTION_RECOGNIZE_SPEECH
        SpeechSearchActivity activity = Robolectric.buildActivity(SpeechSearchActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Launches the platform speech recognizer in the language saved under "LastOpenDict", falling back
 * to "en". The recognizer is asked for a single free-form result and is given a one-shot pending
 * intent that starts MainActivity with ACTION_SEARCH. onCreate builds the request through
 * buildRecognizerIntent and starts it, and onActivityResult only closes this activity.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Log;

public class SpeechSearchActivity extends Activity
{
    private Intent buildRecognizerIntent(Intent sr, String language)
    {
        // The pending intent targets MainActivity with ACTION_SEARCH, and FLAG_ONE_SHOT lets it be
        // sent only once, so each recognizer launch is given a new one.
        Intent piIntent = new Intent(this, MainActivity.class);
        piIntent.setAction(Intent.ACTION_SEARCH);

        PendingIntent pi = PendingIntent.getActivity(this, 0,
            piIntent, PendingIntent.FLAG_ONE_SHOT);
        Bundle piBundle = new Bundle();

        // init Intent data...
        Intent intent = new Intent(sr);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
            (String) null);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
            language);
        // Only one result is requested, so the search gets just the recognizer's top match.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                getPackageName());        

        intent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, pi);
        intent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT_BUNDLE, piBundle);

        return intent;
    }

    
    /** Called with the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
	    SharedPreferences prefs =
	    		PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The recognizer gets whatever string was last stored under LastOpenDict as its language
        // tag, and "en" when nothing has been saved yet.
        String lang = prefs.getString("LastOpenDict", null);
        if (lang == null)
        	lang = "en"; // some default
        
        Intent sr = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        sr.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        try {
            int requestCode = 0;
        	startActivityForResult(buildRecognizerIntent(sr, lang), requestCode);
        } catch (ActivityNotFoundException e) {
        	// When no recognizer is installed, a warning is logged and the activity finishes.
        	Log.w("MSDICT", "Could not find voice search activity");
        	finish();
        }
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 

		// The activity closes whatever the result code is, and the returned data is not read here.
		finish();
	}
}

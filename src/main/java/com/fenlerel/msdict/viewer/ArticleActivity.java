/*
 * Relays dictionary-search, open-dictionary and search intents to MainActivity, then finishes.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

public class ArticleActivity extends Activity
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        Intent intent = getIntent();
        // getAction() is dereferenced directly, so the incoming intent must carry an action. The
        // data URI is passed on unchanged, and CLEAR_TOP brings an existing MainActivity to the
        // front instead of stacking another.
        if (intent.getAction().equals ("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH")) {
            Intent mainIntent = new Intent ("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", 
                    intent.getData(), this, MainActivity.class);
            mainIntent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity (mainIntent);
            finish();
        }
        else if (intent.getAction().equals ("com.fenlerel.msdict.intent.action.OPEN_DICTIONARY")) {
            Intent mainIntent = new Intent ("com.fenlerel.msdict.intent.action.OPEN_DICTIONARY", 
                    intent.getData(), this, MainActivity.class);
            mainIntent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity (mainIntent);
            finish();
        }
        else if (getIntent().getAction().equals (Intent.ACTION_SEARCH)) {
            // Only the query extra is copied; other extras of the search intent are dropped.
            String query = getIntent ().getStringExtra (SearchManager.QUERY);
            Intent newIntent = new Intent (Intent.ACTION_SEARCH, null, 
                    this, MainActivity.class);
            newIntent.putExtra (SearchManager.QUERY, query);
            newIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity (newIntent);
            finish();
        } 
    }
}

/*
 * Handles selected text delivered through EXTRA_PROCESS_TEXT. It opens MainActivity on the entry
 * in a dictionary whose index holds the text, or falls back to MainActivity's general search.
 * onCreate does the work and always finishes, so no UI of its own shows. processText calls
 * tryLookup, which can switch the shared DictionaryManager's current dictionary, then calls
 * launchSearch or launchMainSearch.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenlerel.msdict.location.RecordLocation;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

public class ActionProcessTextActivity extends BaseThemeActivity
{
    private void processText (String text)
    {
        DictionaryManager dm = DictionaryManager.getInstance (this);
        // Element 0 is read before the length check, so at least one dictionary must be
        // configured.
        String dictName = dm.getDictionaries()[0].getKey();
        if (dm.getDictionaries().length == 1) {
            if (tryLookup (0, text)) {
                launchSearch (dictName, text);
            }
            else {
                launchMainSearch (text);
            }
        }
        else {
            boolean startEngine = !dm.getDictionaries()[0].getKey().equals (dictName);
            // Both lookups always run, and each may switch the current dictionary. The second one
            // can therefore end up selected even after a hit in the first.
            boolean lookup1 = tryLookup (0, text);
            boolean lookup2 = tryLookup (1, text);
            
            String dict = null;
            // dictName wins when the lookup matching startEngine hit; otherwise the first
            // dictionary with a hit wins, then the second. If neither hits, the text goes to the
            // general search.
            if (!startEngine && lookup1 || startEngine && lookup2) {
                dict = dictName;
            }
            else if (lookup1) {
                dict = dm.getDictionaries()[0].getKey();
            }
            else if (lookup2) {
                dict = dm.getDictionaries()[1].getKey();
            }
            if (dict != null) {
                launchSearch (dict, text);
            }
            else {
                launchMainSearch (text);
            }
        }

    }

    private void launchSearch (String dictName, String text) 
    {
        RecordLocation location = new RecordLocation();
        location.setText (text);
        location.setMethod ((byte) 2);
        
        // The data URI has the form dictionaryKey?location, the same shape ArticlePreviewService
        // builds.
        String url = dictName + "?" + location.toString();
        
        Intent intent = new Intent (
                "com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH",
                Uri.parse (url), this, MainActivity.class);
        intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra ("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
        startActivity (intent);
    }
    
    /**
     * True only if this user may use the dictionary, the manager is online, indexing is enabled
     * and the index holds text. Premium dictionaries need a premium or subscribed user, and that
     * check runs before any switch.
     */
    private boolean tryLookup (int which, String text)
    {
        DictionaryManager dm = DictionaryManager.getInstance (this);
        DictionaryInfo dict = dm.getDictionaries()[which];
        if (dict.isPremium() 
                && !MSDictApp.isPremiumUser (this) 
                && !MSDictApp.isSubscribedUser (this)) 
        {
            return false;
        }
        if (!dict.getKey().equals (dm.getCurrentDictionaryName())) {
            dm.stopEngine();
            dm.selectIndex (which);
        }
        if (dm.isOnline()) {
            if (dm.isIndexEnabled()) {
                if (dm.isIndexed (text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void launchMainSearch (String text)
    {
        Intent intent = new Intent (this, MainActivity.class);
        intent.setAction (Intent.ACTION_SEARCH);
        intent.putExtra (SearchManager.QUERY, text);
        intent.putExtra (
                "com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
        intent.putExtra ("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", true);
        intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity (intent);
    }
    
    @Override
    public void onCreate (Bundle savedInstanceState)
    {        
        super.onCreate (savedInstanceState);
        if (getIntent().hasExtra (Intent.EXTRA_PROCESS_TEXT)) {
            CharSequence text = 
                    getIntent().getCharSequenceExtra (Intent.EXTRA_PROCESS_TEXT);
            if (!TextUtils.isEmpty (text)) {
                processText (text.toString());
            }
        }
        finish();
    }
}

/*
 * Static helpers that act on dictionary links and pick a lookup title. Both link methods read the
 * URI's query, parse it with LinkParser and hand the parsed index to the DictionaryManager
 * singleton, either to prefetch that word or to fetch its name and check it against a WordIndex.
 * missCount is a public static counter that the index check raises on each miss.
 */
package com.fenlerel.msdict.viewer.lookup;

import android.content.Context;
import android.net.Uri;

import com.fenlerel.msdict.location.LinkParser;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.WordIndex;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

import java.util.Locale;

public class WordLookup {

    /**
     * Public and static, so all callers share it; within this class it only grows.
     */
    public static int missCount = 0;

    /**
     * A premium second entry, seen by a user who is neither premium nor subscribed, forces the
     * first entry's key. Otherwise the current dictionary name wins, and entries[0]'s key is used
     * when that name is null. An empty array works only while a current name is set.
     */
    public static String getLookupTitle(final Context context, final DictionaryInfo[] entries) {
        if (entries.length > 1) {
            if (entries[1].isPremium()
                    && !MSDictApp.isPremiumUser(context) && !MSDictApp.isSubscribedUser(context)) {
                return entries[0].getKey();
            } else {
                return DictionaryManager.getInstance(context).getCurrentDictionaryName() == null ?
                        entries[0].getKey() : DictionaryManager.getInstance(context).getCurrentDictionaryName();
            }
        } else {
            return DictionaryManager.getInstance(context).getCurrentDictionaryName() == null ?
                    entries[0].getKey() : DictionaryManager.getInstance(context).getCurrentDictionaryName();
        }
    }

    private static void incrementMissCount() {
        missCount++;
    }

    /**
     * The index goes to DictionaryManager.prefetchWord together with onDone, so when onDone runs
     * depends on that method.
     */
    static void openWordAsync(Context context, String link, Runnable onDone) {
        String encodedQuery = Uri.parse(link).getQuery();
        LinkParser linkParser = LinkParser.parse(encodedQuery);
        DictionaryManager dictManager = DictionaryManager.getInstance(context);
        dictManager.prefetchWord(linkParser.getIndex(), onDone);
    }

    /**
     * Returns true when the word is in the included index. If that index is not loaded, it returns
     * true when the word is absent from the excluded index. Every other outcome returns false and
     * raises missCount, except a link with no language name, which returns false without counting.
     */
    static boolean isWordBlocked(String link, Context context) {
        String encodedQuery = Uri.parse(link).getQuery();
        LinkParser linkParser = LinkParser.parse(encodedQuery);
        DictionaryManager dictManager = DictionaryManager.getInstance(context);
        String dictEntry = dictManager.getLanguageName(linkParser.getIndex());

        if (null == dictEntry)
            return false;

        // Locale.UK keeps the lowercasing the same whatever the device locale is.
        String query = dictEntry.toLowerCase(Locale.UK);
        int bracketIndex = query.indexOf("(");
        // This cuts at the first "(" unless it is the first character. A trim follows, so "Bank
        // (river)" becomes "bank" without a trailing space.
        if (bracketIndex > 0) {
            query = query.substring(0, bracketIndex).trim();
        }
        boolean ret = false;
        WordIndex index = WordIndex.getIncluded(context);
        if (index.isLoaded()) {
            if (index.contains(query)) {
                ret = true;
            } else {
                incrementMissCount();
            }
        } else {
            index = WordIndex.getExcluded(context);
            if (index.contains(query)) {
                incrementMissCount();
            } else {
                ret = true;
            }
        }
        return ret;
    }
}

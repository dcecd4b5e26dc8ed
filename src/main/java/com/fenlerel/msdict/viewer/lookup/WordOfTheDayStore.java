package com.fenlerel.msdict.viewer.lookup;

import android.content.Context;

import com.fenlerel.msdict.viewer.config.DictionaryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The words of the day a dictionary lists in its item list, read when the dictionary is open: an
 * item that is a word, a tab and a short brief. Items without a brief are the dictionary's search
 * categories, not words of the day. Without such items the word of the day is taken from the
 * dictionary's words instead (see ArticleLoader).
 */
public class WordOfTheDayStore {
    private static WordOfTheDayStore instance;

    private final List<String> words = new ArrayList<String>();
    private final List<String> briefs = new ArrayList<String>();
    private boolean hasBriefs;

    private WordOfTheDayStore() {
    }

    public static synchronized WordOfTheDayStore getInstance(Context context) {
        if (instance == null) {
            instance = new WordOfTheDayStore();
        }
        return instance;
    }

    /**
     * Reads the item list of the dictionary that is open in the manager.
     */
    synchronized void load(DictionaryManager manager) {
        words.clear();
        briefs.clear();
        hasBriefs = false;
        int count = manager.hasItems() ? manager.getItemCount() : 0;
        for (int i = 0; i < count; i++) {
            String item = manager.getItem(i);
            if (item == null) {
                continue;
            }
            int tab = item.indexOf('\t');
            if (tab < 0) {
                continue;
            }
            String word = item.substring(0, tab).trim();
            String brief = item.substring(tab + 1).trim();
            if (word.length() == 0) {
                continue;
            }
            words.add(word);
            briefs.add(brief);
            if (brief.length() > 0) {
                hasBriefs = true;
            }
        }
    }

    /**
     * True when the store holds briefs, so the card's subtitle comes from here and not from the
     * article.
     */
    public synchronized boolean isAvailable() {
        return hasBriefs;
    }

    /**
     * True when the words come from the item list: their URLs then carry the word itself
     * ("txt=word") rather than an entry index.
     */
    public synchronized boolean usesPlainWords() {
        return !words.isEmpty();
    }

    public synchronized int size() {
        return words.size();
    }

    public synchronized String getWord(int index) {
        return words.get(index);
    }

    public synchronized ArticleData getArticle(int index) {
        return new ArticleData(words.get(index), briefs.get(index));
    }
}

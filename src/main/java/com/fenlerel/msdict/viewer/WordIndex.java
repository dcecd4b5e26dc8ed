/*
 * Sorted word lists loaded from an asset, with a per-letter start index for fast lookups. Two
 * lazily created shared instances use ExcludedRandomWords.txt and IncludedRandomWords.txt. The
 * constructor loads straight away; load skips the header line, lowercases each line and records
 * where each first letter begins. contains then scans only the slice for the word's first letter.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class WordIndex
{
    static int LETTER_COUNT = 26;
    static WordIndex excludedInstance;
    static WordIndex includedInstance;

    /**
     * The entry for letter a..z is the first position of its words in words, or -1 when no word
     * starts with it; short limits positions to 32767.
     */
    short[] firstIndexByLetter = new short[LETTER_COUNT];
    ArrayList<String> words = new ArrayList<String>();
    String assetName = "ExcludedRandomWords.txt";
    boolean loaded = false;
    Context context;
    
    public WordIndex(Context context, String assetName)
    {
        this.context = context;
        this.assetName = assetName;
        load(this.context);
    }

    public static WordIndex getExcluded(Context context)
    {
        if (excludedInstance == null)
            excludedInstance = new WordIndex(context, "ExcludedRandomWords.txt");
        return excludedInstance;
    }

    public static WordIndex getIncluded(Context context)
    {
        if (includedInstance == null)
            includedInstance = new WordIndex(context, "IncludedRandomWords.txt");
        return includedInstance;
    }

    public void load(Context context)
    {
        try
        {
            // Reset to -1 so that letters missing from the file are known to be absent.
            for(int i = 0; i < LETTER_COUNT; ++i)
                firstIndexByLetter[i] = -1;
            // load asset
            InputStream is = context.getAssets().open(assetName);
            if (is != null)
            {
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                String line;
                char lastLetter = 0;
                r.readLine(); // skip the first line
                while((line = r.readLine()) != null)
                {
                    line = line.toLowerCase(Locale.UK);
                    if (line.length() > 0)
                    {
                        char firstLetter = line.charAt(0);
                        // Relies on the file being grouped by first letter; each new letter
                        // records the list size at that point as its start.
                        if (firstLetter != lastLetter)
                        {
                            lastLetter = firstLetter;
                            // A line starting with a character outside a..z gives an out-of-range
                            // index. The catch below then ends the load with loaded left false and
                            // the words read so far kept.
                            firstIndexByLetter[lastLetter - 'a'] = (short)words.size();
                        }
                        words.add(line);
                    }
                }
                r.close();
                loaded = true;
            }
        }
        catch (Exception ex)
        {
        }
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public boolean contains(String word)
    {
        if (words.size() <= 0 || word.length() <= 0)
            return false;
        // Only the first character is lowercased to choose the bucket; the word is compared as
        // given against the stored lowercase lines.
        int i = word.toLowerCase(Locale.UK).charAt(0) - 'a';
        if (i < 0 || i >= firstIndexByLetter.length)
            return false;
        short start = firstIndexByLetter[i];
        if (start < 0)
            return false;
        short end = (short)words.size();
        // For the last two letters, y and z, the scan runs to the end of the list.
        if (i < (LETTER_COUNT - 2))
        {
            // limit range by the start of a higher letter
            for(int j = i + 1; j < LETTER_COUNT; ++j)
                if (firstIndexByLetter[j] > start)
                {
                    end = firstIndexByLetter[j];
                }
        }
        // search within range
        for(short j = start; j < end; ++j)
            if (word.compareTo(words.get(j)) == 0)
                return true;
        return false;
    }
}

/*
 * Most-recent-first list of searched URIs with display labels, shared through one static instance
 * and persisted in the history preferences. restore builds the instance once from keys "size",
 * "<i>URI" and "<i>displayText"; save writes the same keys. add moves an existing URI to the
 * front, makes the label unique and keeps at most 50 entries. The list tracks a selected index,
 * and re-adding the selected URI changes nothing.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class RecentSearches
{
    /**
     * Set by restore on first use and returned unchanged afterwards, so later restore calls ignore
     * the context and the stored data.
     */
    protected static RecentSearches instance;

    public class Entry
    {
        protected String uri;
        protected String displayText;

        public Entry(String uri, String displayText)
        {
            this.uri = uri;
            this.displayText = displayText;
        }

        public String getUri()
        {
            return uri;
        }

        public String getDisplayText()
        {
            return displayText;
        }
    }

    List<Entry> entries;
    /**
     * -1 means no selection; add resets it to -1 after any change.
     */
    int selectedIndex;

    public RecentSearches()
    {
        entries = new ArrayList<Entry>();
        selectedIndex = -1;
    }

    public static RecentSearches restore(Context context)
    {
        if (instance != null)
            return instance;
        instance = new RecentSearches();
        // restore order
        SharedPreferences settings = MSDictApp.getHistoryPreferences(context);
        int size = settings.getInt("size", 0);
        // Reads from the highest index down to 0, and add puts each entry at the front. With size
        // 3, entries 2, 1, 0 are added in turn, so saved entry 0 ends up first again. A missing
        // key stops the restore, keeping only the entries read so far.
        while (size-- > 0)
        {
            String uri = settings.getString(Integer.toString(size) + "URI", null);
            if (uri == null)
                break;
            String displayText = settings.getString(Integer.toString(size) + "displayText", null);
            if (displayText == null)
                break;
            // Going through add also drops duplicate URIs and makes repeated labels unique.
            instance.add(uri, displayText);
        }
        return instance;
    }
    
    private String uniqueDisplayText(String displayText)
    {
        int count = 1;
        String newDisplayText = displayText;
        // Appends a counter until the label is free: if "cat" and "cat(1)" exist, "cat" becomes
        // "cat(2)".
        while (containsDisplayText(newDisplayText))
            newDisplayText = displayText + "(" + count++ + ")"; 
        return newDisplayText;
    }

    private boolean containsDisplayText(String displayText)
    {
        for(int i=0; i<entries.size(); ++i)
            if (entries.get(i).getDisplayText().equals(displayText))
                return true;
        return false;
    }

    public int size()
    {
        return entries.size();
    }

    int indexOfUri(String uri)
    {
        for(int i=0; i<entries.size(); ++i)
            if (entries.get(i).getUri().equals(uri))
                return i;
        return -1;

    }

    public void setSelectedIndex(int selectedIndex)
    {
        this.selectedIndex = selectedIndex;
    }

    public void add(String uri, String displayText)
    {
        int position = indexOfUri(uri);
        if (position >= 0)
        {
            // Re-adding the selected entry keeps both the order and the selection.
            if (selectedIndex == position)
                return; // don't change if same
            // remove from old location:
            entries.remove(position);
        }
        // The old entry is removed before the label is checked, so re-adding a URI with the same
        // label keeps it unchanged rather than getting a suffix.
        selectedIndex = -1; // reset selection
        // ensure unique name:
        displayText = uniqueDisplayText(displayText);
        entries.add(0, new Entry(uri, displayText));
        // cap size:
        while (entries.size() > 50)
            entries.remove(entries.size() - 1);
    }

    public Entry get(int position)
    {
        return entries.get(position);

    }

    public void clear()
    {
        entries.clear();
    }

    public void save(Context context)
    {
        // save entries
        SharedPreferences settings = MSDictApp.getHistoryPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // Keys left over from an earlier, longer list stay in the preferences but are ignored,
        // because restore reads only "size" entries.
        int size = entries.size();
        editor.putInt("size", entries.size());
        while (size-- > 0)
        {
            Entry entry = get(size);
            editor.putString(Integer.toString(size) + "URI", entry.getUri());
            editor.putString(Integer.toString(size) + "displayText", entry.getDisplayText());
        }
        // commit() writes synchronously; clear and remove only change memory until save is called.
        editor.commit();
    }

    public void remove(int position)
    {
        entries.remove(position);
        
    }
}

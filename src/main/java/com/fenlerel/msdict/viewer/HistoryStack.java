/*
 * Keeps a back history of URLs, each with a saved position. index points at the current entry and
 * is -1 while the history is empty. push drops the entries after the current one before appending,
 * and skips a URL equal to the current one. goBack only moves the index, so forward entries stay
 * until the next push or truncateForward.
 */
package com.fenlerel.msdict.viewer;

import java.util.ArrayList;

class HistoryStack {
    class HistoryEntry {
        String url;

        int position = 0;
    }

    ArrayList<HistoryEntry> entries = new ArrayList<>();

    int index = -1;

    public String getUrl(int index) {
        return entries.get(index).url;
    }

    public void truncateForward() {
        int i = index + 1;
        while (entries.size() > i) {
            entries.remove(i);
        }
    }

    /**
     * Example: with entries a, b, c and index 0, pushing d leaves a, d with index 1; pushing a
     * again then does nothing.
     */
    public void push(String url) {
        if (entries.size() > 0) {
            if (url != null) {
                if (url.equals(currentUrl())) {
                    return;
                }
            } else if (currentUrl() == null) {
                return;
            }
        }
        index++;
        while (entries.size() > index) {
            entries.remove(index);
        }
        HistoryEntry he = new HistoryEntry();
        he.url = url;
        entries.add(he);
    }

    public int getPosition(int index) {
        return entries.get(index).position;
    }

    public boolean canGoBack() {
        if (index > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Throws when the current entry is the first one or the history is empty.
     */
    public void goBack() {
        if (!canGoBack()) {
            throw new RuntimeException("OPSS");
        }
        index--;
    }

    public void setPosition(int position) {
        entries.get(index).position = position;
    }

    public String currentUrl() {
        return entries.get(index).url;
    }

    public int currentPosition() {
        return entries.get(index).position;
    }

    public int size() {
        return entries.size();
    }
}

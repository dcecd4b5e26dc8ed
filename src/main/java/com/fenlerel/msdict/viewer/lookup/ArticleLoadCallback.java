package com.fenlerel.msdict.viewer.lookup;

/**
 * Receives the word ArticleLoader chose. onArticleLoaded comes first, and only when the word of
 * the day store has a title and subtitle for the word; onWordFound always follows, with the
 * article URL, or "" when no word could be chosen.
 */
public interface ArticleLoadCallback {

    void onArticleLoaded(ArticleData data);

    void onWordFound(String url);
}

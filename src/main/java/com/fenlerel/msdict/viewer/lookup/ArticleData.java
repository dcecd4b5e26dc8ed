package com.fenlerel.msdict.viewer.lookup;

/**
 * Title and subtitle of a word of the day, as shown on its card before the article is read.
 */
public class ArticleData {
    public final String title;
    public final String subtitle;
    /** The article the word opens; null until the loader has built it. */
    public final String url;

    public ArticleData(String title, String subtitle, String url) {
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
    }
}

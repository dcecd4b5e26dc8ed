package com.fenlerel.msdict.viewer.lookup;

/**
 * Title and subtitle of a word of the day, as shown on its card before the article is read.
 */
public class ArticleData {
    public final String title;
    public final String subtitle;

    public ArticleData(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }
}

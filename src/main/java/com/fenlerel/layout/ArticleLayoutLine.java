package com.fenlerel.layout;

/**
 * A position in the article layout: left and top of a caret or corner, and bottom of the line
 * holding it (equal to top where no line height is known).
 */
public class ArticleLayoutLine {
    public int left;
    public int top;
    public int bottom;

    public ArticleLayoutLine() {
    }

    public ArticleLayoutLine(int left, int top) {
        this.left = left;
        this.top = top;
        this.bottom = top;
    }
}

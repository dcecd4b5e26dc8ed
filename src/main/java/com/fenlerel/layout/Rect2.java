/*
 * Integer rectangle kept as its four edges, so width and height are always derived as right minus
 * left and bottom minus top. The constructors take an origin plus a size. moveTo shifts the
 * rectangle and keeps its size. setSize keeps the top-left corner and moves the right and bottom
 * edges.
 */
package com.fenlerel.layout;

public class Rect2
{
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect2()
    {
    }

    public Rect2(int x, int y, int w, int h)
    {
        left = x;
        top = y;
        right = x + w;
        bottom = y + h;
    }

    public Rect2(Rect2 r)
    {
        left = r.left;
        top = r.top;
        right = r.right;
        bottom = r.bottom;
    }

    public int getWidth()
    {
        return right - left;
    }

    /**
     * The other area is given as two corners, not as origin plus size. Areas that are apart give
     * an all-zero Rect2, while edges that only touch give a zero-width or zero-height overlap.
     * Example: 0,0–10,10 against 5,5,20,20 gives 5,5–10,10.
     */
    public Rect2 intersect(int x1, int y1, int x2, int y2)
    {
        if (left > x2) return new Rect2();
        if (top > y2) return new Rect2();
        if (right < x1) return new Rect2();
        if (bottom < y1) return new Rect2();
        int x = left;
        int y = top;
        // w and h hold the overlap's left and top edges, the larger of the two starting edges;
        // they are not sizes.
        int w = (x1 > x) ? x1 : x;
        int h = (y1 > y) ? y1 : y;
        int r = (x2 < right) ? x2 : right;
        int b = (y2 < bottom) ? y2 : bottom;
        return new Rect2(w, h, r - w, b - h);
    }

    public boolean contains(int x, int y)
    {
        // Inclusive on all four edges, so a point lying exactly on the right or bottom edge counts
        // as inside.
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    public int getHeight()
    {
        return bottom - top;
    }

    public void moveTo(int x, int y)
    {
        // Width and height are read before the edges move, so the size survives the shift.
        int w = getWidth();
        int h = getHeight();
        left = x;
        top = y;
        right = x + w;
        bottom = y + h;
    }

    public ArticleLayoutLine topLeft()
    {
        return new ArticleLayoutLine(left, top);
    }

    public void setSize(int w, int h)
    {
        right = left + w;
        bottom = top + h;
    }

    public ArticleLayoutLine bottomRight() {
        return new ArticleLayoutLine(right, bottom);
    }
}

package com.fenlerel.layout;

/**
 * The device the layout measures and draws on (TextLayout's canvas, TextLayout2's output).
 * Coordinates are layout units. Colours are RGB values.
 */
public interface DrawingContext {
    /** Full height of the current font: ascent plus descent. */
    int getLineHeight();

    int getDescent();

    int getCharWidth(char c);

    int getTextWidth(char[] text, int offset, int length);

    /** Selects the font: face number, size index, style bits (2 bold, 4 italic), small caps. */
    void setFont(int typeNo, int size, int styleNo, int smallCapsNo);

    void setZoom(float zoom);

    /** Highlight bits: 4 fills the selection, 2 outlines it, 1 redraws its text. */
    int getOptions();

    /** Colour of selected text for the given text and background colours. */
    long getMarkColor(long textColor, long backColor);

    /** Colour of the selection background for the given text and background colours. */
    long getLinkColor(long textColor, long backColor);

    void setTextColor(long color);

    void setLineColor(long color);

    void setFillColor(long color);

    void drawText(char[] text, int offset, int length, int x, int y);

    /** Draws a line in the line colour. */
    void drawLine(int x1, int y1, int x2, int y2);

    /** Fills a rectangle in the fill colour. */
    void fillRect(int x1, int y1, int x2, int y2);

    void drawPoint(int x, int y);

    /** Draws the caret: left, top and height. */
    void drawDot(int x, int y, int size);

    /** Asks for the given area to be repainted. */
    void drawFrame(int x1, int y1, int x2, int y2);

    /** Limits the painting that follows to the given area. */
    void setClip(int x, int y, int width, int height);

    void drawImage(int dstX, int dstY, ImageData image, float displayScale);

    /** Called when a layout operation starts. */
    void flush();

    /** Called when a layout operation ends: the drawing target is no longer used. */
    void releaseCanvas();

    boolean canDrawLines();

    boolean canDrawPoints();

    boolean canDrawImages();
}

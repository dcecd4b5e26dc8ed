/*
 * Holds one laid-out document and provides caret, selection, scrolling, link search and repaint
 * operations over it. setContent builds a LayoutBox tree from an Element tree and lays it out
 * through the TextLayout2 renderer. Most operations then map character offsets to boxes with
 * pageAt or nodeAt and turn them into caret geometry with layoutLineInfo. adjustScroll keeps that
 * geometry on screen, and updateView and invalidateSpan repaint it. The cursor, anchor, scroll
 * offsets and the scratch caret record are shared state that most public methods change. Renderer
 * work is wrapped in beginLayout and endLayout, and endLayout is called only when beginLayout
 * returned true.
 */
package com.fenlerel.layout;

import com.fenlerel.AppConstants;
import com.fenlerel.ChangeFlag;
import com.fenlerel.debug.Assert;

/**
 * Represents an article loaded in the engine. Contains entire article layout
 * tree and provides high level text layout operations
 *
 */
public class TextLayout {
    /**
     * Default style that sets the caret height when no line box is found and the step size in
     * measureDefault; getEmptyState hands out this same instance.
     */
    TextStyle emptyState;
    /**
     * Element tree given to setContentWithFlag; reset detaches it only when ownsRoot is true.
     */
    Element rootNode;
    /**
     * Root of the layout box tree built from rootNode; null before content is set, after reset, or
     * when building or layout fails.
     */
    LayoutBox currentPage;
    DrawingContext canvas;
    TextLayout2 renderer;
    /**
     * Scroll offsets in page units. scroll.left is the horizontal offset, returned by getScrollY,
     * and scroll.top is the vertical one, returned by getScrollX; the code compares them with
     * viewport width and height respectively.
     */
    ArticleLayoutLine scroll;
    /**
     * Caret geometry of the current cursor, recomputed by layoutLineInfo whenever the cursor moves
     * and read by notifyView to draw the caret.
     */
    LineLayout scratch;
    /**
     * Canvas rectangle of the view; adding its origin and subtracting the scroll offsets converts
     * page coordinates to canvas coordinates.
     */
    Rect2 viewport;
    /**
     * Target layout width; 0 means none is set, and setContentWithFlag then sizes the page without
     * running layout.
     */
    int width; 
    /**
     * Selection ends: cursor is the moving end, anchor stays fixed while a selection is extended,
     * and equal values mean no selection.
     */
    int cursor, anchor;
    /**
     * Chooses whether reset detaches rootNode; setContent sets it to true.
     */
    boolean ownsRoot;
    /**
     * Passed to renderer.setDirty at the start of every updateView call.
     */
    private boolean batchMode;

    /**
     * Creates embeddable text layout engine
     * @param canvas Canvas for native drawing and user interaction
     * @param viewport Initial viewport size
     * @param listener Paint listener for content paint style
     * @param batchMode Dirty flag handed to the renderer on every view update
     */
    public TextLayout(DrawingContext canvas, Rect2 viewport, ImageLoader listener, boolean batchMode) {
        this.canvas = canvas;
        // Keeps its own Rect2 built from the argument; setViewportOffset and setViewSize change
        // this instance.
        this.viewport = new Rect2(viewport);
        scroll = new ArticleLayoutLine();
        // The renderer gets a reference back to this layout as well as the canvas and paint
        // listener.
        renderer = new TextLayout2(canvas, this, listener);
        cursor = anchor = 0;
        scratch = new LineLayout();
        this.batchMode = batchMode;
        emptyState = TextStyle.createDefault();
    }

    /**
     * Single characters that end a word for isDelimiter and therefore for findWordBounds and
     * getWordRangeAt.
     */
    static char[] punctuationChars = { ' ', ',', '.', '(', ')', ';', '.',
            '!', '?', ':', '[', ']', '/', '"', '*', '¡', '«', '»', '¿' };

    /**
     * Inclusive code point ranges stored as start, end pairs; isDelimiter steps through the array
     * two entries at a time, so its length must stay even.
     */
    static int[] symbolRanges = { 0x25A0, 0x25FF, 0x2000, 0x206F };

    /**
     * Determines if given character is delimiter or not
     *
     * @param c character to test for delimiter
     */
    public static boolean isDelimiter( char c) {
        // A linear scan of both tables; a match in either the character list or any range makes
        // the character a delimiter.
        for (int i = 0; i < punctuationChars.length; i++) {
            if (punctuationChars[i] == c) {
                return true;
            }
        }
        for (int i = 0; i < symbolRanges.length; i+=2) {
            if (c >= symbolRanges[i] && c <= symbolRanges[i + 1]) {
                return true;
            }
        }
        return false;
    }


    /**
     * Finds word boundary in given char array:
     *
     * begin: index stopping at first word delimiter going backward
     * end: length of the word up to the first word delimiter going forward
     */
    public static void findWordBounds( int offset, char[] chars, AppConstants begin, AppConstants end) {
        // The caller must pass an offset inside the array. The results go into the two mutable
        // holders: begin receives an index and end receives a length, not an end index.
        Assert.check(offset < chars.length);
        end.value = 0;
        begin.value = offset;
        // When the offset is on a delimiter, no word is there: begin stays at the offset and the
        // length is 0, which getWordRangeAt treats as no word.
        if (isDelimiter( chars[offset])) {
            return;
        }
        int b = offset;
        // Walks left until a delimiter or position -1, then steps back one place onto the first
        // word character. Example with "a foo," and offset 3: the scan stops at the space at 1, so
        // b becomes 2.
        while (b >= 0 && !isDelimiter( chars[b])) {
            b--;
        }
        b++;
        // Walks right until a delimiter or the array end. In the same example it stops at the
        // comma at 5, giving begin 2 and length 5 - 2 = 3.
        while (offset < chars.length && !isDelimiter( chars[offset])) {
            offset++;
        }
        begin.value = b;
        end.value = offset - b;
    }

    /**
     * Caret position and line information for a text offset
     */
    public static class LineLayout {
        /**
         * Caret x position in page coordinates.
         */
        int left;
        /**
         * Caret y position in page coordinates: the top of the line box the caret is in.
         */
        int top;
        /**
         * Caret height, taken from the renderer ascent for the style at the caret.
         */
        int height;
        /**
         * Character offset inside the line box, filled in by pageAt through its sub-offset holder.
         */
        int offset;
        /**
         * Layout box that holds the caret; when no box is found, layoutLineInfo puts currentPage
         * here.
         */
        LayoutBox line;
    }

    /**
     * Finds the layout box that holds a document offset and writes the offset within that box into
     * subOffset; returns null while no content is loaded.
     */
    LayoutBox pageAt(int textOffset, AppConstants subOffset)
    {
        if(currentPage == null)
            return null;

        return currentPage.locateChild(textOffset, subOffset);
    }

    /**
     * Scrolls so that the given line position is inside the viewport
     * @return true if the scroll position has changed
     */
    public boolean adjustScroll(LineLayout layout)
    {
        // First drops a scroll offset back to 0 when the content now fits the viewport on that
        // axis, for example after the view grew.
        boolean change = false;
        if(scroll.top != 0) {
            if(getContentWidth() <= viewport.getHeight()) {
                scroll.top = 0;
                change = true;
            }
        }
        if(scroll.left != 0) {
            if(getContentHeight() <= viewport.getWidth()) {
                scroll.left = 0;
                change = true;
            }
        }
        // A viewport-sized rectangle placed at the current scroll offsets, so it can be compared
        // directly with page-coordinate caret positions.
        Rect2 viewport2 = new Rect2(getScrollY(),
                getScrollX(),
                viewport.getWidth(), viewport.getHeight());
        int top = layout.line.getContentTop();
        int height = layout.height;
        for(int i = 0, extra = layout.line.getExtraMargin(), currOffset = 0; i < extra ; ++i) {
            height = layout.line.getHeightAt(i);
            currOffset += layout.line.getWidthAt(i);
            if(currOffset > layout.offset)
                break;
            top += height;
        }
        // Horizontal correction moves scroll.left just far enough to bring the caret x back to the
        // nearer viewport edge; it is not clamped here.
        if(layout.left > viewport2.right ) {
            scroll.left +=  (layout.left - viewport2.right);
            change = true;
        }
        else if(layout.left < viewport2.left ) {
            scroll.left += layout.left - viewport2.left;
            change = true;
        }
        // A line below the view scrolls down until its bottom meets the viewport bottom. The
        // result is capped at content extent minus viewport height, and then at no less than 0.
        if(top+height > viewport2.bottom)
        {
            scroll.top += top + height - viewport2.bottom;
            if(scroll.top > getContentWidth() - viewport.getHeight()) {
                scroll.top = getContentWidth() - viewport.getHeight();
                if(scroll.top < 0)
                    scroll.top = 0;
            }
            change = true;
        }
        else if(top < viewport2.top) {
            scroll.top += top - viewport2.top;
            if(scroll.top > getContentWidth() - viewport.getHeight()) {
                scroll.top = getContentWidth() - viewport.getHeight();
                if(scroll.top < 0)
                    scroll.top = 0;
            }
            change = true;
        }
        
        // True when any scroll offset changed; callers then repaint the whole view instead of only
        // the changed selection spans.
        return change;
    }

    /**
     * Fills a LineLayout with the caret position, line box and caret height for a document offset.
     * The offset must not exceed getTotalLength.
     */
    void layoutLineInfo(int offset, LineLayout layout)
    {
        Assert.check(offset <= getTotalLength());

        // The end-of-document offset has no character of its own, so the last character is looked
        // up instead; the caret is then moved past it further down. An empty document keeps offset
        // 0.
        int workOffset = offset==getTotalLength() && getTotalLength()!=0 ?
                offset-1 : offset ;

        AppConstants off = new AppConstants();
        // The holder starts with the record's previous in-box offset, and pageAt overwrites it
        // with the offset inside the located box.
        off.value = layout.offset;
        layout.line = pageAt(workOffset, off);
        layout.offset = (int)off.value;
        if (layout.line != null) {
            ArticleLayoutLine line = layout.line.positionAt(renderer, layout.offset);
            layout.left = line.left;
            layout.top = line.top;
            // off is reused here: findNodeAt overwrites it with the offset inside the returned
            // node, which is read again below for the end-of-text case.
            Element n = layout.line.findNodeAt(layout.offset, off);
            TextStyle style = new TextStyle();
            LayoutBox.applyProperties(n, style, 144, renderer);
            // The caret height is the renderer ascent read right after drawRect receives the style
            // values of the node at the caret.
            renderer.drawRect(style.leftMargin, style.alignment, style.decorationBits, style.rightMargin);
            layout.height = renderer.getAscent();
            // the end of the text is drawn after the last character
            if((workOffset+1)==offset && n != null && n.getType() == 1)
                layout.left += renderer.charWidth(n.getTextChars()[(int)off.value]);
        } else {
            // No line box exists, for example with an empty page, so the caret sits at the page
            // origin with the default style height.
            layout.line = currentPage;
            layout.left = 0;
            layout.top = 0;
            renderer.drawRect(emptyState.leftMargin, emptyState.alignment,
                    emptyState.decorationBits, emptyState.rightMargin);
            layout.height = renderer.getAscent();
        }
    }

    /**
     * Repaints the difference between two selections; the argument order within each pair does not
     * matter because only their min and max are used.
     */
    void invalidateRegions(int prevAnchor, int prevCursor,
            int newAnchor, int newCursor)
    {
        // no overlap
        if(Math.max(prevAnchor, prevCursor) < Math.min(newAnchor, newCursor) ||
                Math.min(prevAnchor, prevCursor) > Math.max(newAnchor, newCursor)) {
            // Disjoint ranges share nothing, so both are repainted whole.
            invalidateSpan(prevAnchor, prevCursor);
            invalidateSpan(newAnchor, newCursor);
        }
        else {
            // Overlapping ranges repaint only the changed ends. Example: old 5..10 and new 5..14
            // give invalidateSpan(5,5), which does nothing, and invalidateSpan(10,14).
            invalidateSpan(Math.min(prevAnchor, prevCursor),
                    Math.min(newAnchor, newCursor));
            invalidateSpan(
                    Math.max(prevAnchor, prevCursor),
                    Math.max(newAnchor, newCursor));
        }
    }

    /**
     * Draws the caret from the scratch record: page coordinates plus the viewport origin minus the
     * scroll offsets, horizontal from scroll.left and vertical from scroll.top.
     */
    void notifyView()
    {
        canvas.drawDot(scratch.left+viewport.left-getScrollY(),
                    scratch.top+viewport.top-getScrollX(), scratch.height);
    }

    /**
     * Gets text of given character range
     */
    public String getTextRange( int offset, int length, boolean fullRange) {
        // Returns "" when no node is at the offset. Otherwise it walks nodes from there until
        // length characters are used up, so a length of zero or less also gives "".
        AppConstants begin = new AppConstants();
        Element n;
        n = nodeAt( offset, begin);
        if( n == null)
            return "";
        int n_off = (int)begin.value;
        StringBuffer buf = new StringBuffer();
        TextStyle style = new TextStyle();
        // Only the first node is read from its inner offset n_off; n_off is reset to 0 after each
        // node.
        for( ; n != null && length > 0; n = LayoutBox.findNextNode( n, null)) {
            if( n.getType() == 1) {
                if(fullRange) {
                    // With fullRange, the style value read into leftMargin after applyProperties
                    // decides how the text appears: 1 and 3 use up the node's length with no
                    // output, 2 outputs one '?' per character, and any other value outputs the
                    // real text.
                    LayoutBox.applyProperties(n, style, 128, renderer);
                    switch(style.leftMargin) {
                        case 1:
                        case 3:
                            if(length < n.getTextLength()) {
                                length = 0;
                            } else {
                                length -= n.getTextLength();
                            }
                            break;
                        case 2:
                            for(int i = 0; length > 0 && i < n.getTextLength(); i++, length--)
                                buf.append('?');
                            break;
                        default:
                            // getText may return fewer than length characters, so length shrinks
                            // by what was actually appended.
                            String text = n.getText( n_off, length);
                            buf.append( text);
                            length -= text.length();
                            break;
                    }
                } else {
                    String text = n.getText( n_off, length);
                    buf.append( text);
                    length -= text.length();
                }
            } else {
                // Non-text nodes with no length add nothing. Those with length stand for one
                // character: a space for type 13 and a newline for types 10 and 11.
                if( n.getTextLength() <= 0)
                    continue;
                Assert.check( n.getTextLength() > 0);
                Assert.check( n.getType() == 10 || n.getType() == 11 || n.getType() == 13);
                if( n.getType() == 13) {
                    buf.append(' ');
                } else {
                    buf.append('\n');
                }
                length--;
            }
            n_off = 0;
        }
        return buf.toString();
    }

    /**
     * Finds the nearest type 7 element that contains the node at the offset, either that node
     * itself or an ancestor, and returns the character range of that element's text. Returns null
     * when no node or no such element exists.
     */
    public WordRange getLinkRangeAt(int offset) {
        AppConstants start = new AppConstants();
        Element e = nodeAt(offset, start);
        if (e == null) {
            return null;
        }
        Element cur = e;
        do {
            if (cur.getType() == 7) {
                WordRange r = new WordRange();
                // The range starts at the start of the node at the offset, then moves back over
                // every node that precedes it in tree order down to the type 7 element. Example:
                // with the order link, A (4 chars), B (6 chars) and an offset 2 into B, the start
                // is offset - 2 - 4.
                r.start = offset;
                r.start -= start.value;
                r.length = e.getTextLength();
                for (Element a = e.getPrevInTree(); a != cur; a = a
                        .getPrevInTree()) {
                    r.start -= a.getTextLength();
                    r.length += a.getTextLength();
                }
                // The length then gets the text of every node from the deepest last descendant of
                // the link back to the node at the offset. In the example B is that descendant, so
                // the length stays 6 + 4 = 10.
                Element end = cur;
                while (end.getLastChild() != null) {
                    end = end.getLastChild();
                }
                for (Element a = end; a != e; a = a.getPrevInTree()) {
                    r.length += a.getTextLength();
                }
                // Link attributes 1 and 2 are returned as prefix and suffix.
                r.prefix = cur.getAttribute(1);
                r.suffix = cur.getAttribute(2);
                return r;
            }
            cur = cur.getParent();
        } while (cur != null);
        return null;
    }

    /**
     * Returns the vertical scroll offset, scroll.top, which every caller compares with heights and
     * line tops.
     */
    public int getScrollX() {
        return scroll.top;
    }

    /**
     * Returns the horizontal scroll offset, scroll.left.
     */
    public int getScrollY() {
        return scroll.left;
    }

    /**
     * Page height, used throughout as the vertical content extent set against viewport height; 0
     * without content.
     */
    public int getContentWidth() {
        return currentPage != null ? currentPage.getHeight() : 0;
    }

    /**
     * Page width, set against viewport width for horizontal scrolling; 0 without content.
     */
    public int getContentHeight() {
        return currentPage != null ? currentPage.getWidth() : 0;
    }

    /**
     * Clears current page
     */
    public void reset()
    {
        // Clears and drops the layout tree and the root, and zeroes scroll and selection. The
        // scratch caret record is left as it is until the next layoutLineInfo call.
        if(currentPage != null)
        {
            currentPage.clear();
            currentPage = null;
        }
        if(rootNode != null)
        {
            // The element tree is detached only when this layout was given ownership through
            // setContent.
            if(ownsRoot)
                rootNode.detach();
            rootNode = null;
        }
        scroll.left = scroll.top = 0;
        cursor = anchor = 0;
    }

    /**
     * Scrolls to given char offset
     */
    public void scrollToOffset( int offset) {
        // Does nothing without content.
        if( currentPage == null)
            return;
        boolean mergeChange = renderer.beginLayout();
        if( offset != 0) {
            // The vertical scroll is set to the offset's top and capped so the view does not run
            // past the content end, but not below 0. Example: content 1000, viewport 400 and
            // target top 900 give 600.
            ArticleLayoutLine pos = currentPage.positionAt( renderer, offset);
            scroll.top = pos.top;
            if( scroll.top > getContentWidth() - viewport.getHeight()) {
                scroll.top = getContentWidth() - viewport.getHeight();
                if( scroll.top < 0)
                    scroll.top = 0;
            }
            // Horizontal scroll is reset only when the page is exactly as wide as the viewport;
            // otherwise it is kept.
            if( currentPage.getWidth() == viewport.getWidth())
                scroll.left = 0;
        } else {
            scroll.left = 0;
            scroll.top = 0;
        }
        // A full repaint plus caret redraw is needed because the whole view shifted.
        updateView( viewport);
        notifyView();
        if( mergeChange)
            renderer.endLayout();
    }

    /**
     * Gets document length in characters
     */
    public int getTotalLength() {
        // The page content width is used as the document length in characters; 0 without content.
        return currentPage != null ? currentPage.getContentWidth() : 0;
    }

    /**
     * Gets selection start offset
     */
    public int getSelectionStart() {
        // Start of the selection in either direction: the smaller of cursor and anchor.
        return cursor<anchor ? cursor : anchor;
    }

    /**
     * Gets selection length in characters
     */
    public int getSelectionLength() {
        // Absolute distance between cursor and anchor; 0 means no selection.
        return cursor>anchor ? cursor-anchor : anchor-cursor;
    }

    public int getCursor() {
        return cursor;
    }

    /**
     * Scrolls the content by given amount, clamped to the content bounds
     * @return the amount actually scrolled
     */
    public int scrollHorizontally(int delta) {
        // Moves the vertical offset scroll.top. A positive delta scrolls toward the start and a
        // negative one toward the end. Nothing moves when the content is shorter than the
        // viewport.
        if (getContentWidth() < viewport.getHeight()) {
            return 0;
        }
        if (delta < 0) {
            // A forward move is shortened to reach the end exactly. Example: content 1000,
            // viewport 400, scroll.top 500 and delta -200 give delta -100 and scroll.top 600.
            if (scroll.top - delta > getContentWidth() - viewport.getHeight()) {
                delta = viewport.getHeight() + scroll.top - getContentWidth();
            }
        } else if (scroll.top - delta < 0) {
            delta = scroll.top;
        }
        scroll.top -= delta;
        // A second cap keeps scroll.top inside the content range even if it was already out of
        // range before the call.
        if (scroll.top > getContentWidth() - viewport.getHeight()) {
            scroll.top = getContentWidth() - viewport.getHeight();
            if (scroll.top < 0) {
                scroll.top = 0;
            }
        }
        // Repaints and redraws the caret only when something moved; the return value is the delta
        // actually applied.
        if (delta != 0) {
            boolean mergeChange = renderer.beginLayout();
            updateView(viewport);
            notifyView();
            if (mergeChange)
                renderer.endLayout();
        }
        return delta;
    }

    /**
     * Scrolls the content by given amount, clamped to the content bounds
     * @return the amount actually scrolled
     */
    public int scrollVertically(int delta) {
        // Same clamping as scrollHorizontally, applied to scroll.left against content width
        // (getContentHeight) and viewport width, without the second cap.
        if (getContentHeight() < viewport.getWidth()) {
            return 0;
        }
        if (delta < 0) {
            if (scroll.left - delta > getContentHeight() - viewport.getWidth()) {
                delta = viewport.getWidth() + scroll.left - getContentHeight();
            }
        } else if (scroll.left - delta < 0) {
            delta = scroll.left;
        }
        scroll.left -= delta;
        if (delta != 0) {
            boolean mergeChange = renderer.beginLayout();
            updateView(viewport);
            notifyView();
            if (mergeChange)
                renderer.endLayout();
        }
        return delta;
    }

    /**
     * Turns an absolute vertical position into a relative move. Example: current 100 and target
     * 300 give delta -200, so scroll.top becomes 300 subject to the clamps.
     */
    public void setScrollX(int position) {
        scrollHorizontally(getScrollX() - position);
    }

    /**
     * Absolute horizontal position through scrollVertically, with the same delta arithmetic.
     */
    public void setScrollY(int position) {
        scrollVertically(getScrollY() - position);
    }

    /**
     * Selects the next link, a node with an href, that lies at least partly in the view after the
     * current selection. Returns true when one was selected. circular.changed is set when the node
     * walk ran past the last node.
     */
    public boolean searchForward(ChangeFlag circular) {
        boolean mergeChange = renderer.beginLayout();
        int last = getLastVisibleOffset();
        if (last == -1) {
            if (mergeChange)
                renderer.endLayout();
            return false;
        }
        circular.changed = false;
        LineLayout l = new LineLayout();
        layoutLineInfo(last, l);
        // Search area: the scroll position and viewport width across, and vertically from the
        // scroll top to the bottom of the line holding the last visible character.
        Rect2 r = new Rect2();
        r.left = getScrollY();
        r.top = getScrollX();
        r.right = getScrollY() + viewport.getWidth();
        r.bottom = l.top + l.height;
        int start = getFirstVisibleOffset();
        // A selection that touches the visible range moves the search start: past its end when it
        // is classified visible, around the view or above it, otherwise to its start, so a
        // selected link is not found again.
        if (getSelectionLength() != 0) {
            int selectionStart = getSelectionStart();
            int selectionEnd = selectionStart + getSelectionLength();
            if (selectionEnd > start
                    && selectionStart <= getLastVisibleOffset()) {
                int vis = classifyVisibility(selectionStart, selectionEnd
                        - selectionStart);
                if (vis == 3 || vis == 2 || vis == 0) {
                    start = selectionEnd;
                } else {
                    start = selectionStart;
                }
            }
        }
        LineLayout l_link = new LineLayout();
        LineLayout l_end = new LineLayout();
        AppConstants off = new AppConstants();
        Element n = nodeAt(start, off);
        // Walks node by node from the start offset; the first node is read from its inner offset,
        // and each later one counts from 0.
        for (; start < last; start += n.getTextLength() - off.value, n = n
                .getNextInTree(), off.value = 0) {
            if (!n.hasHref()) {
                continue;
            }
            WordRange r_word = getLinkRangeAt(start);
            Assert.check(r_word != null);
            // Caret geometry of the link's first and last character gives its vertical and
            // horizontal extent.
            layoutLineInfo(r_word.start, l_link);
            layoutLineInfo(r_word.start + r_word.length - 1, l_end);
            // A link overlapping the area vertically goes on to the horizontal test; a link that
            // starts at or below the area bottom ends the search, since later links lie further
            // down; a link fully above is skipped.
            if (l_link.top < r.bottom && l_end.top + l_end.height > r.top) {
            } else if (l_link.top >= r.bottom) {
                break;
            } else {
                continue;
            }
            int min = l_link.left;
            int max = l_end.left;
            // The link may wrap, so its ends are ordered by x before the overlap test.
            if (min > max) {
                min = l_end.left;
                max = l_link.left;
            }
            if (min < r.bottomRight().left && max > r.topLeft().left) {
                // Scrolls so the link end is visible, then selects the whole link with the cursor
                // at its end and the anchor at its start. The repaint is only needed when
                // scrolling happened, because setCursorAndAnchor already repaints the selection
                // change.
                boolean pageChange = adjustScroll(l_end);
                setCursorAndAnchor(r_word.start + r_word.length, r_word.start,
                        false);
                if (pageChange) {
                    updateView(viewport);
                    notifyView();
                }
                if (mergeChange)
                    renderer.endLayout();
                return true;
            }
        }
        if (n == null) {
            circular.changed = true;
        }
        if (mergeChange)
            renderer.endLayout();
        return false;
    }

    /**
     * Mirror of searchForward: selects the nearest link before the current selection that lies in
     * the view, walking nodes backwards from the last visible offset to the first one.
     */
    public boolean searchBackward(ChangeFlag circular)
    {
        boolean mergeChange = renderer.beginLayout();
        circular.changed = false;
        int first = getFirstVisibleOffset();
        if(first == -1)
        {
            if(mergeChange)
                renderer.endLayout();
            return false;
        }
        LineLayout l = new LineLayout();
        layoutLineInfo(first, l);
        Rect2 r = new Rect2(getScrollY(), getScrollX(),
                viewport.getWidth(), viewport.getHeight());
        LineLayout l_link = new LineLayout();
        LineLayout l_end = new LineLayout();
        int end = getLastVisibleOffset();
        if(end == -1)
        {
            if(mergeChange)
                renderer.endLayout();
            return false;
        }
        // A visible selection moves the search end before it: to just before its start when it is
        // classified visible, around or below, or to its last character when it is above the view.
        if(getSelectionLength() > 0) {
            int selectionStart = getSelectionStart();
            int selectionEnd = selectionStart+ getSelectionLength();
            if(selectionEnd > getFirstVisibleOffset()
                    && selectionStart <= end)
            {
                int vis = classifyVisibility(selectionStart,
                        selectionEnd-selectionStart);
                if(vis == 3
                        || vis == 2
                        || vis == 1)
                {
                    if(selectionStart > 0)
                        end = selectionStart - 1;
                }
                else
                    end = selectionEnd - 1;
            }
        }
        AppConstants off = new AppConstants();
        Element n = nodeAt( end, off);
        // nodeStart is the offset where node n starts; after n steps to its previous node,
        // subtracting that node's length gives the new start.
        for(int nodeStart = (int)(end - off.value); nodeStart >= first; nodeStart -= n.getTextLength())
        {
            if(n.hasHref()) {
                WordRange r_word = getLinkRangeAt(nodeStart);
                layoutLineInfo(r_word.start, l_link);
                layoutLineInfo(r_word.start + r_word.length - 1, l_end);
                if(l_link.top < r.bottom
                        && l_end.top + l_end.height > r.top) {
                    // check left and right bounds
                    int min = l_link.left;
                    int max = l_end.left;
                    if(min > max ) {
                        min = l_end.left;
                        max = l_link.left;
                    }
                    if(min < r.right
                            && max > r.left)
                    {
                        // Scrolls so the link start is visible, then selects the link, with the
                        // cursor at its end as in searchForward.
                        boolean pageChange = adjustScroll(l_link);
                        setCursorAndAnchor(r_word.start+r_word.length,
                                r_word.start, false);
                        if(pageChange) {
                            updateView(viewport);
                            notifyView();
                        }
                        if(mergeChange)
                            renderer.endLayout();
                        return true;
                    }
                }
                else if(l_end.top + l_end.height <= r.top)
                    break;
            }
            n = n.getPrevInTree();
            if( n == null)
                break;
        }
        if( n == null)
            circular.changed = true;
        if(mergeChange)
            renderer.endLayout();
        return false;
    }

    /**
     * Sets article content to text layout
     * @param rootNode Document structure root
     */
    public boolean setContent( Element rootNode) {
        return setContentWithFlag(rootNode, true);
    }

    /**
     * Replaces the content: any previous tree is reset first, then the new root is stored with its
     * ownership flag and a box tree is built from it. Returns false, with everything reset, when
     * building or layout fails.
     */
    public boolean setContentWithFlag(Element rootNode, boolean ownsRoot) {
        reset();

        this.rootNode = rootNode;
        this.ownsRoot = ownsRoot;
        BoxBuilder box_builder = new BoxBuilder();
        currentPage = box_builder.build(this.rootNode);
        if (currentPage == null) {
            reset();
            return false;
        }
        boolean mergeChange = renderer.beginLayout();
        // Layout runs only when a target width is known; with no width the page just gets a 1000
        // by 1000 extent and is laid out later by setTargetWidth or setViewSize.
        if(width != 0) {
            currentPage.setExtent(width, 1000);
            if(!currentPage.layout(renderer)) {
                if(mergeChange)
                    renderer.endLayout();
                reset();
                return false;
            }
        }
        else
            currentPage.setExtent(1000, 1000);
        // The cursor starts at offset 0, and scratch is filled so the caret can be drawn straight
        // away.
        cursor = anchor = 0;
        layoutLineInfo(0, scratch);
        if(mergeChange)
            renderer.endLayout();
        return true;
    }

    /**
     * Classifies how the given character range lies relative to the viewport:
     * 0 above it, 1 below it, 2 around it, 3 visible, 4 empty range
     */
    public int classifyVisibility(int offset, int length)
    {
        // An empty range returns 4 before any layout work.
        if(length == 0)
            return 4;
        int r;
        Rect2 tile = new Rect2(getScrollY(), getScrollX(),
            viewport.getWidth(), viewport.getHeight());
        // The test rectangle is the visible area shrunk by 4 units on each side, so a caret
        // touching an edge does not count as visible.
        tile.left += 4;
        tile.top += 4;
        tile.right -= 4;
        tile.bottom -= 4;
        LineLayout l = new LineLayout();
        layoutLineInfo(offset, l);
        // Visible when the top or bottom of the first character's caret lies inside; otherwise the
        // same test is repeated for the last character.
        if(tile.contains(l.left, l.top) || tile.contains(l.left, l.top + l.height))
            r = 3;
        else {
            layoutLineInfo(offset+length-1, l);
            if(tile.contains(l.left, l.top) || tile.contains(l.left, l.top + l.height))
                r = 3;
            else if(l.top + l.height <= tile.top)
                r = 0;
            else if(l.top >= tile.bottom)
                r = 1;
            else
                r = 2;
        }
        return r;
    }

    /**
     * Repaints given canvas area
     */
    public void updateView( Rect2 viewport) {

        // The viewport parameter is the area to repaint in canvas coordinates, and this.viewport
        // is the view rectangle; the repaint is clipped to their intersection.
        boolean mergeChange = renderer.beginLayout();
        renderer.setDirty( batchMode);
        Rect2 r = viewport.intersect(this.viewport.left, this.viewport.top,
                this.viewport.right, this.viewport.bottom);
        canvas.drawFrame(r.left, r.top, r.right, r.bottom);
        canvas.setClip(r.left, r.top, r.right, r.bottom);
        // The area's canvas position becomes a page position by subtracting the view origin and
        // adding the scroll offsets; the page is then painted for the area's full size, while the
        // clip limits drawing.
        int scroll_x = viewport.left - getViewportX() + getScrollY();
        int scroll_y = viewport.top - getViewportY() + getScrollX();
        if( currentPage != null)
            currentPage.paint( new Rect2(scroll_x, scroll_y, viewport.getWidth(), viewport.getHeight()), renderer);
        if(mergeChange)
            renderer.endLayout();
    }

    /**
     * Repaints given canvas area and the caret
     */
    public void repaintView(Rect2 area) {
        // Repaints the area and then draws the caret on top, since painting would otherwise cover
        // it.
        updateView(area);
        notifyView();
    }

    /**
     * Make offset into named mark in current article
     * @param name mark name
     * @return character offset into given mark, or -1 if mark is not found
     */
    public int findAnchor( String name) {
        // Walks the whole tree in document order, adding up text lengths, until it meets a type 7
        // element whose attribute 2 equals the name. The sum is the offset where that element's
        // text begins.
        Element n = rootNode;
        int offset = 0;
        while( n != null) {
            if( n.getType() == 7) {
                String mark_name = n.getAttribute( 2);
                if( mark_name != null && name.equals(mark_name))
                    break;
            }
            offset += n.getTextLength();
            n = n.getNextInTree();
        }

        return n != null ? offset : -1;
    }

    /**
     * Changes target width and lays the content out again if the width is positive.
     * @param width target width in canvas units
     */
    public void setTargetWidth( int width) {
        // A repeated width does nothing. A width of 0 or less is stored but does not trigger
        // layout, so the next positive width relays out even if it equals the last positive one.
        if( width == this.width)
            return;
        this.width = width;
        if( width <= 0)
            return;
        relayout();
    }

    /**
     * Scrolls current viewport
     * @param x viewport x position
     * @param y viewport y position
     */
    public void setViewportOffset( int x, int y) {
        // Only moves the view origin on the canvas; nothing is repainted here.
        viewport.moveTo( x, y);
    }

    /**
     * Sets viewport width & height
     * @param width view width in canvas units
     * @param height view height in canvas units
     * @param matchTarget should viewport width be used as target width in canvas units
     */
    public void setViewSize( int width, int height, boolean matchTarget) {
        boolean layoutChange = false;
        // With matchTarget the new width also becomes the target width. Layout runs again only
        // when it differs from the old viewport width, read before setSize, and is not 0.
        if( matchTarget) {
            layoutChange =  width != viewport.getWidth() && width != 0;
            this.width = width;
        }
        viewport.setSize( width, height);
        if( layoutChange) {
            relayout();
        } else if( currentPage != null)
        {
            boolean mergeChange = renderer.beginLayout();
            adjustScroll( scratch);
            if( mergeChange)
                renderer.endLayout();
        }
    }

    /**
     * Character range given as a start offset and a length. prefix and suffix hold attributes 1
     * and 2 of a link from getLinkRangeAt and are null for word ranges.
     */
    public static class WordRange {
        public int start;
        public int length;
        public String prefix;
        public String suffix;
    }

    /**
     * Sets default paint style for text layout
     */
    public void setPaintStyle(ImageLoader listener) {
        // Hands the paint listener to the renderer; this layout keeps no reference to it.
        renderer.setListener(listener);
    }

    /**
     * Sets text cursor, keeping or dropping the selection anchor.
     * @param offset new cursor offset
     * @param extendSelection should text cursor affect selection or just cursor position
     */
    public boolean setCursor(int offset, boolean extendSelection) {
        // Fails without content or for an offset beyond the document end. The end offset itself is
        // allowed.
        if (rootNode == null)
            return false;
        boolean mergeChange = renderer.beginLayout();
        if (offset > getTotalLength())
            { if (mergeChange) renderer.endLayout(); return false; }
        int prevCursor = cursor, prevAnchor = anchor;
        // Without extendSelection the anchor follows the cursor, which collapses any selection to
        // a caret.
        if (!extendSelection)
            anchor = offset;
        cursor = offset;
        layoutLineInfo(offset, scratch);
        // A scroll change repaints the whole view; otherwise only the spans where the old and new
        // selections differ are repainted.
        if (adjustScroll(scratch))
            updateView(viewport);
        else
            invalidateRegions(prevCursor, prevAnchor,
                cursor, anchor);
        notifyView();
        if (mergeChange)
            renderer.endLayout();
        return true;
    }

    /**
     * Sets current text cursor and anchor offsets.
     * @param cursor cursor offset
     * @param anchor anchor offset
     * @param scrollToCursor should the view scroll to make the cursor visible
     */
    public void setCursorAndAnchor(int cursor, int anchor, boolean scrollToCursor)
    {
        // Both offsets must be within the document; the end offset is allowed.
        boolean mergeChange = renderer.beginLayout();
        Assert.check(cursor <= getTotalLength());
        Assert.check(anchor <= getTotalLength());
        int prevCursor = this.cursor, prevAnchor = this.anchor;
        this.anchor = anchor;
        this.cursor = cursor;
        layoutLineInfo(cursor, scratch);
        // Scrolls only when asked and when the caret has a line box; otherwise just the changed
        // selection spans are repainted.
        if(scrollToCursor && scratch.line != null && adjustScroll(scratch)) {
            updateView(viewport);
        } else
            invalidateRegions(prevCursor, prevAnchor,
                cursor, anchor);
        notifyView();
        if(mergeChange)
            renderer.endLayout();
    }

    /**
     * Lays the content out again for the current target width
     */
    public boolean relayout() {
        // Returns true without work when no content is loaded. A failed layout resets everything
        // and returns false.
        if (currentPage != null) {
            boolean mergeChange = renderer.beginLayout();
            // The page is given the target width and a height of 0 before layout.
            currentPage.setExtent(width, 0);
            if (!currentPage.layout(renderer)) {
                reset();
                if (mergeChange)
                    renderer.endLayout();
                return false;
            }
            // The caret geometry is rebuilt for the new line breaks and scrolled into view, and
            // the vertical scroll is capped to the new content height. No repaint is done here.
            layoutLineInfo(cursor, scratch);
            adjustScroll(scratch);
            if (scroll.top > getContentWidth() - viewport.getHeight()) {
                scroll.top = getContentWidth() - viewport.getHeight();
                if (scroll.top < 0)
                    scroll.top = 0;
            }
            if (mergeChange)
                renderer.endLayout();
        }
        return true;
    }

    /**
     * Invalidates span on canvas
     */
    void invalidateSpan(int start, int end) {
        // Repaints the canvas areas of the lines that hold characters between start and end, in
        // either order; an empty span does nothing.
        if (start == end) {
            return;
        }
        int minOffset = Math.min(start, end);
        int remaining = Math.max(start, end) - minOffset;
        AppConstants subOffset = new AppConstants();
        LayoutBox box = pageAt(minOffset, subOffset);
        while (remaining > 0) {
            Assert.check(box != null);
            // Box position converted to canvas coordinates. The area is widened by 1 unit on each
            // side, so a caret drawn at a box edge is repainted too.
            int left = viewport.left - getScrollY() + box.getContentLeft();
            int top = viewport.top - getScrollX() + box.getContentTop();
            int boxWidth = box.getWidth();
            int areaLeft = left - 1;
            int areaWidth = boxWidth + 2;
            int areaHeight = 0;
            // Lines that end before the span start are skipped and their heights push top down. A
            // line whose width equals the remaining sub-offset counts as covered, which keeps an
            // end-of-line caret.
            for (int line = 0; line < box.getExtraMargin(); line++) {
                if (box.getWidthAt(line) < subOffset.value) {
                    subOffset.value -= box.getWidthAt(line);
                    top += box.getHeightAt(line);
                } else {
                    areaHeight += box.getHeightAt(line);
                    long rest = remaining;
                    if (rest < box.getWidthAt(line) - subOffset.value) {
                        remaining = 0;
                        break;
                    }
                    remaining = (int) (rest - (box.getWidthAt(line) - subOffset.value));
                    subOffset.value = 0L;
                }
            }
            updateView(new Rect2(areaLeft, top, areaWidth, areaHeight));
            // Characters still left continue in the next box from its first line, with subOffset
            // already reset to 0.
            box = box.nextNode();
        }
    }

    /**
     * Gets node at given offset in current article
     *
     * @param offset Offset to extract node from
     * @param nodeOff Will contain reference to intermediate offset in node extracted on exit
     * @return the node, or null if there is none at given offset
     */
    public Element nodeAt(int offset, AppConstants nodeOff) {
        // With a layout, the walk starts at the node of the box that holds the offset and stays
        // inside the page's container node. Without one, it starts at the root and walks the whole
        // tree.
        Element container = null, n = rootNode;
        if( currentPage != null) {
            container = currentPage.findContainerNode();
            LayoutBox page = pageAt( offset, nodeOff);
            offset = (int)nodeOff.value;
            if( page == null)
                return null;
            n = page.getNode();
        }
        while( n != null)
        {
            // Nodes with no text never match because offset < 0 is false, so the result always has
            // at least one character at the returned inner offset. Past the end the result is
            // null.
            if( offset < n.getTextLength())
            {
                nodeOff.value = offset;
                return n;
            }
            offset -= n.getTextLength();
            n = LayoutBox.findNextNode( n, container);
        }
        return null;
    }

    /**
     * Moves text cursor forward given number of lines
     * @param count number of lines to move
     * @param extendSelection should text cursor affect selection or just cursor position
     * @return true if operation succeeded or false if it cannot be done
     */
    public boolean moveCursorDownLines(int count, boolean extendSelection)
    {
        // Fails for a count of zero or less and when the cursor is at the document end.
        if(count <= 0)
            return false;
        int prevCursor = cursor, prevAnchor = anchor;
        if(cursor == getTotalLength())
            return false; // wont move cursor when nothing follows
        boolean mergeChange = renderer.beginLayout();
        AppConstants subOffset = new AppConstants();
        LayoutBox ln = currentPage.locateChild(cursor, subOffset);
        if(ln == null)
            { if (mergeChange) renderer.endLayout(); return false; }
        // lineStartOffset is the document offset of the box start. The loop finds the line index
        // of the cursor, its column modLineStopOffset, and prevOffset, the characters in earlier
        // lines of the box.
        int lineStartOffset = cursor-(int)subOffset.value, modLineStopOffset = 0;
        int lineOffset = 0, prevOffset = 0;
        for( ; lineOffset < ln.getExtraMargin()
           ; lineOffset++) {
            if(subOffset.value < ln.getWidthAt(lineOffset))
            {
                modLineStopOffset = (int)subOffset.value;
                break;
            }
            subOffset.value -= ln.getWidthAt(lineOffset);
            prevOffset += ln.getWidthAt(lineOffset);
        }
        // A target line past the end of this box continues in the next boxes that have lines. When
        // none remain, the count is cut so the cursor lands on this box's last line.
        while(lineOffset+count >= ln.getExtraMargin()) {
            LayoutBox nln = ln.nextBox();
            while(nln != null && nln.getExtraMargin() == 0)
                nln = nln.nextBox();
            if(nln == null) {
                count = ln.getExtraMargin() - lineOffset - 1;
                break;
            }
            count -= ln.getExtraMargin() - lineOffset;
            lineStartOffset = nln.getOffset();
            lineOffset = prevOffset = 0;
            ln = nln;
        }
        while(count > 0) {
            count -= 1;
            prevOffset += ln.getWidthAt(lineOffset);
            lineOffset += 1;
        }
        // The column is kept but limited to the target line width. In the example this gives box
        // start + 18 + min(12,3), so box start + 21.
        cursor = lineStartOffset+prevOffset+(ln.getWidthAt(lineOffset) < modLineStopOffset
                ? ln.getWidthAt(lineOffset) : modLineStopOffset);
        
        // Landing on the same offset counts as no move and returns false without repainting.
        if(cursor == prevCursor) {
            if(mergeChange)
                renderer.endLayout();
            return false;
        }
        if(!extendSelection) {
            anchor = cursor;
        }
        layoutLineInfo(cursor, scratch);
        if(adjustScroll(scratch))
            updateView(viewport);
        else
            invalidateRegions(prevCursor, prevAnchor,
                    cursor, anchor);
        notifyView();
        if(mergeChange)
            renderer.endLayout();
        return true;
    }

    /**
     * Scrolls the view down a page, searching for a visible link first if requested
     */
    public boolean moveSelectionVertically(boolean checkSearch, boolean down)
    {
        // Page-forward step: first tries to select a visible link after the selection, then
        // scrolls and tries again. Returns true when a link was selected, the view moved or the
        // selection was collapsed.
        if(currentPage == null)
            return false;
        boolean mergeChange = renderer.beginLayout();
        ChangeFlag circular = new ChangeFlag(false);
        if (checkSearch && searchForward(circular)) {
            if (mergeChange)
                renderer.endLayout();
            return true;
        }
        // The page point at the view bottom edge; the leaf box there and its line that reaches the
        // point decide the step.
        int layoutPoint = getScrollX() + viewport.getHeight();
        LayoutBox layoutLine = currentPage.findLeafAt(layoutPoint);
        int step = 0;
        if (layoutLine != null) {
            // A box without lines uses measureDefault, twice the default ascent, as the step.
            if (layoutLine.getExtraMargin() == 0)
                step = measureDefault();
            else {
                int lineOffset = 0;
                int lineBottom = layoutLine.getContentTop();
                for (; lineOffset < layoutLine.getExtraMargin(); lineOffset++) {
                    lineBottom += layoutLine.getHeightAt(lineOffset);
                    if (lineBottom >= layoutPoint)
                        break;
                }
                if (lineOffset == layoutLine.getExtraMargin())
                    lineOffset -= 1;
                // Going down uses the height of the line at the bottom edge; otherwise it uses the
                // next line, or the first line of the next non-empty box.
                if (down)
                    step = layoutLine.getHeightAt(lineOffset);
                else if (lineOffset < layoutLine.getExtraMargin() - 1)
                    step = layoutLine.getHeightAt(lineOffset + 1);
                else {
                    LayoutBox nextLine;
                    // From the next box, zero-height boxes are skipped and the loop descends
                    // through first children until it reaches a leaf.
                    for (nextLine = layoutLine.nextNode(); nextLine != null; nextLine = nextLine.getFirstChild()) {
                        while (nextLine != null
                                && nextLine.getHeight() == 0)
                            nextLine = nextLine.nextNode();
                        if (nextLine == null
                                || nextLine.getFirstChild() == null)
                            break;
                    }
                    if (nextLine != null) {
                        if (nextLine.getExtraMargin() == 0) {
                            step = measureDefault();
                        } else {
                            step = nextLine.getHeightAt(0);
                        }
                    }
                }
            }
        }
        if (step != 0) {
            // Going down, the view moves by its height minus that line height, so the line crossed
            // by the old bottom edge stays within the new view.
            if (down)
                step = viewport.getHeight() - step;
        }
        boolean goContinue;
        // A negative argument to scrollHorizontally scrolls forward, toward the end.
        if (step != 0 && scrollHorizontally(-step) != 0)
            goContinue = true;
        else
            goContinue = false;
        if (checkSearch && searchForward(circular)) {
            if (mergeChange)
                renderer.endLayout();
            return true;
        }
        // When the step could not move the view but the content still goes past the view bottom,
        // the view jumps to the content end; the large negative delta is clamped to the end.
        if (goContinue == false && getContentWidth() > viewport.getHeight()
                && getScrollX() + viewport.getHeight() < getContentWidth()) {
            if (scrollHorizontally(getScrollX() - getContentWidth()) != 0)
                goContinue = true;
            else
                goContinue = false;
        }
        // Nothing moved, and the search ran past the last node while a selection exists: the
        // selection collapses to the cursor and the call still counts as progress.
        if (getSelectionLength() != 0 && goContinue == false
                && circular.changed) {
            setCursorAndAnchor(cursor, cursor, false);
            goContinue = true;
        }
        if(mergeChange)
            renderer.endLayout();
        return goContinue;
    }

    /**
     * Scrolls the view up a page, searching for a visible link first if requested
     */
    public boolean moveCursorVertically(boolean allowSearch, boolean down) {
        // Page-backward counterpart of moveSelectionVertically: searches for a link with
        // searchBackward, measures the line at the view top, scrolls toward the start and searches
        // again.
        if(currentPage == null)
            return false;
        boolean mergeChange = renderer.beginLayout();
        ChangeFlag circular = new ChangeFlag(false);
        if(allowSearch && searchBackward(circular)) {
            if(mergeChange)
                renderer.endLayout();
            return true;
        }
        // The page point at the view top edge.
        int layoutPoint = getScrollX();
        LayoutBox layoutLine = currentPage.findLeafAt( layoutPoint);
        int step = 0;
        if( layoutLine != null) {
            if( layoutLine.getExtraMargin() == 0)
                step = measureDefault();
            else {
                int lineOffset = 0;
                int lineBottom = layoutLine.getContentTop();
                for( ; lineOffset < layoutLine.getExtraMargin()
                        ; lineOffset++)
                {
                    lineBottom += layoutLine.getHeightAt(lineOffset);
                    if(lineBottom >= layoutPoint)
                        break;
                }
                if(lineOffset == layoutLine.getExtraMargin())
                    lineOffset -= 1;
                // Going down uses the height of the line after the one at the top edge, or of the
                // first line of the next non-empty box, and moves by the viewport height minus
                // that height. Otherwise it moves by the height of the line at the top edge.
                if(down)
                {
                    if(lineOffset+1<layoutLine.getExtraMargin())
                        step = layoutLine.getHeightAt(lineOffset+1);
                    else {
                        LayoutBox nextLine;
                        for(nextLine = layoutLine.nextNode(); nextLine != null; nextLine = nextLine.getFirstChild()) {
                            while(nextLine != null
                                && nextLine.getHeight() == 0)
                                nextLine = nextLine.nextNode();
                            if(nextLine == null
                                || nextLine.getFirstChild() == null)
                                break;
                        }
                        if(nextLine != null)
                            if(nextLine.getExtraMargin()==0)
                                step = measureDefault();
                            else
                                step = nextLine.getHeightAt(0);
                    }
                }
                else
                    step = layoutLine.getHeightAt(lineOffset);
            }
        }
        if(step != 0)
        {
            if(down)
                step = viewport.getHeight()-step;
        }
        boolean goContinue = true;
        // A positive argument to scrollHorizontally scrolls back toward the start.
        if(step != 0 && scrollHorizontally(step) != 0)
            goContinue = true;
        else
            goContinue = false;
        if(allowSearch && searchBackward(circular)) {
            if(mergeChange)
                renderer.endLayout();
            return true;
        }
        // When the step could not move the view and it is not at the top yet, it jumps to the top
        // by scrolling back its full offset.
        if(goContinue == false && getScrollX() != 0)
        {
            if(scrollHorizontally(getScrollX()) != 0)
                goContinue = true;
            else
                goContinue = false;
        }
        // The search ran past the end while a selection exists: the selection collapses to the
        // cursor.
        if(cursor != anchor && goContinue == false && circular.changed) {
            setCursorAndAnchor(cursor, cursor, false);
            goContinue = true;
        }
        if(mergeChange)
            renderer.endLayout();
        return goContinue;
    }

    /**
     * Advances text cursor given number of characters
     * @param count characters to move
     * @param extendSelection should text cursor affect selection or just cursor position
     * @return true if operation succeeded or false if it cannot be done
     */
    public boolean advanceCursor(int count, boolean extendSelection) {
        // Fails at the document end; otherwise the count is cut so the cursor stops exactly at the
        // end.
        int prevCursor = cursor, prevAnchor = anchor;
        if(cursor == getTotalLength())
            return false; // wont move cursor past end of document
        if(cursor + count > getTotalLength())
            count = getTotalLength() - cursor;
        cursor += count;
        if(!extendSelection)
            anchor = cursor;
        boolean mergeChange = renderer.beginLayout();
        layoutLineInfo(cursor, scratch);
        if(adjustScroll(scratch))
            updateView(viewport);
        else
            invalidateRegions(prevCursor, prevAnchor,
                cursor, anchor);
        notifyView();
        if(mergeChange)
            renderer.endLayout();
        return true;
    }

    /**
     * Gets character offset at given view point
     * @return offset, -1 if no line is found there or 0 without content
     */
    public int offsetAtPoint(int x, int y, boolean closest) {
        // Returns 0 without content, and -1 when the hit test finds no line box.
        if (currentPage == null)
            return 0;
        boolean mergeChange = renderer.beginLayout();
        // The canvas point becomes a page point by removing the view origin and adding the scroll
        // offsets.
        int pageX = x + getScrollY() - viewport.left;
        int pageY = y + getScrollX() - viewport.top;
        Assert.check(currentPage != null);
        LayoutBox.HitResult hit = new LayoutBox.HitResult();
        LayoutBox line = currentPage.hitTest(renderer, pageX, pageY, hit, closest);
        if (line == null) {
            if (mergeChange)
                renderer.endLayout();
            return -1;
        }
        // The offset is the line box start plus the lengths of the nodes before the hit node in
        // that box, plus the hit's inner offset.
        int offset = line.getOffset();
        Element n = line.getNode();
        while (n != hit.node) {
            offset += n.getTextLength();
            n = LayoutBox.findNextNode(n, null);
        }
        offset += hit.offset;
        if (mergeChange)
            renderer.endLayout();
        return offset;
    }

    /**
     * Gets given attribute of the node at offset or of its nearest ancestor having it
     */
    public String getAttributeAt(int offset, int attribute) {
        // Looks at the node at the offset, then each ancestor, and keeps the first non-null value
        // of the attribute. Returns null when no node or no such value exists.
        Element n = nodeAt(offset, new AppConstants());
        String value;
        for (value = null; value == null && n != null; value = n.getAttribute(attribute), n = n.getParent()) {}
        return value;
    }

    /**
     * Moves the cursor up count lines and keeps its column where the target line is long enough.
     * Fails at offset 0 or when no box holds the cursor.
     */
    public boolean moveCursorUpLines(int count, boolean extendSelection) {
        int prevCursor = cursor, prevAnchor = anchor;
        if(cursor == 0)
            return false; // wont move cursor when nothing precedes
        boolean mergeChange = renderer.beginLayout();
        AppConstants subOffset = new AppConstants();
        LayoutBox ln = currentPage.locateChild(cursor, subOffset);
        if(ln == null)
            { if (mergeChange) renderer.endLayout(); return false; }
        // The same line and column search as moveCursorDownLines: the line index within the box,
        // the column, and the characters before that line.
        int lineStartOffset = cursor-(int)subOffset.value, modLineStopOffset = 0;
        int lineOffset = 0, prevOffset = 0;
        for( ; lineOffset < ln.getExtraMargin()
           ; lineOffset++) {
            if(subOffset.value < ln.getWidthAt(lineOffset))
            {
                modLineStopOffset = (int)subOffset.value;
                break;
            }
            subOffset.value -= ln.getWidthAt(lineOffset);
            prevOffset += ln.getWidthAt(lineOffset);
        }
        // Counts that reach above this box's first line continue on the last line of the previous
        // box that has lines. Without one, the cursor goes to this box's first line.
        while(count > lineOffset) {
            LayoutBox nln = ln.previousNode();
            while(nln != null && nln.getExtraMargin() == 0)
                nln = nln.previousNode();
            if(nln == null) {
                count = lineOffset;
                break;
            }
            count -= lineOffset + 1;
            lineStartOffset = nln.getOffset();
            lineOffset = nln.getExtraMargin()-1;
            prevOffset = nln.getContentWidth()
                    - nln.getWidthAt(lineOffset);
            ln = nln;
        }
        // Steps the remaining lines up, taking each line's width off the start offset.
        while(count > 0) {
            count -= 1;
            lineOffset -= 1;
            prevOffset -= ln.getWidthAt(lineOffset);
        }
        // As in moveCursorDownLines, the column is limited to the target line width.
        cursor = lineStartOffset+prevOffset+(ln.getWidthAt(lineOffset) < modLineStopOffset
                ? ln.getWidthAt(lineOffset) : modLineStopOffset);
        
        if(cursor == prevCursor) {
            if(mergeChange)
                renderer.endLayout();
            return false;
        }
        if(!extendSelection) {
            anchor = cursor;
        }
        layoutLineInfo(cursor, scratch);
        if(adjustScroll(scratch))
            updateView(viewport);
        else
            invalidateRegions(prevCursor, prevAnchor,
                cursor, anchor);
        notifyView();
        if(mergeChange)
            renderer.endLayout();
        return true;
    }

    public void refreshView() {
        // Repaints the whole view and the caret.
        repaintView(viewport);
    }

    /**
     * Returns 0 without content. Otherwise it finds the first character at or below the view top
     * whose x is in the visible range, and returns the document length when no character
     * qualifies.
     */
    public int getFirstVisibleOffset() {
        int start = 0;
        if(currentPage == null)
            return start;
        boolean mergeChange = renderer.beginLayout();
        // The search starts at the leaf box at the view top and moves forward only through boxes
        // that overlap the view horizontally.
        LayoutBox layoutLine = currentPage.findLeafAt( getScrollX());
        while( layoutLine != null)
        {
            if( layoutLine.getContentLeft() + layoutLine.getInnerWidth() >= getScrollY()
                && layoutLine.getContentLeft() <= getScrollY() + getViewportWidth())
            {
                int lineOffset = 0, layoutLineOffset = layoutLine.getContentTop();
                int lineStartOffset = 0;
                for( ; lineOffset < layoutLine.getExtraMargin(); lineOffset++)
                {
                    // The first line whose top is at or below the scroll top is searched for its
                    // first character with x inside the view. If none has one, the index ends at
                    // the row end, which is the start of the next row.
                    if(layoutLineOffset >= getScrollX())
                    {
                        for(int rowEnd = lineStartOffset + layoutLine.getWidthAt(lineOffset); lineStartOffset < rowEnd; lineStartOffset++) {
                            ArticleLayoutLine pos = layoutLine.positionAt(renderer, lineStartOffset);
                            if(pos.left >= getScrollY() && pos.left <= getScrollY()
                                    + getViewportWidth())
                            {
                                break;
                            }
                        }
                        start = lineStartOffset + layoutLine.getOffset();
                        if(mergeChange)
                            renderer.endLayout();
                        return start;
                    }
                    layoutLineOffset += layoutLine.getHeightAt( lineOffset);
                    lineStartOffset += layoutLine.getWidthAt(lineOffset);
                }
            }
            layoutLine = layoutLine.nextNode();
        }
        if(mergeChange)
            renderer.endLayout();
        return getTotalLength();
    }

    /**
     * Gets last visible page offset relative to current scroll position
     */
    public int getLastVisibleOffset() {
        // Walks the box tree backwards from the last leaf and returns the document offset of the
        // last character whose caret point lies in the view. Returns -1 when nothing is visible,
        // including when there is no content.
        boolean mergeChange = renderer.beginLayout();
        LayoutBox layoutLine = currentPage;
        Rect2 pageRect =  new Rect2(getScrollY(), getScrollX(),
                viewport.getWidth(), viewport.getHeight());
        int position = getTotalLength();
        while(layoutLine != null)
        {
            LayoutBox nextLayoutLine = layoutLine.getLastChild();
            if(nextLayoutLine != null) {
                layoutLine = nextLayoutLine;
                continue;
            }
            // position tracks the document offset where the current leaf starts: the document
            // length minus the character counts of every leaf and owned text visited so far.
            position -= layoutLine.getContentWidth();
            Rect2 visible = pageRect
                    .intersect(layoutLine.left,
                            layoutLine.top,
                            layoutLine.right,
                            layoutLine.bottom);
            if(visible.getWidth() != 0 && visible.getHeight() != 0) {
                int layoutOffset = layoutLine.getContentWidth(),
                    layoutLineOffset = layoutLine.getContentTop();
                // Lines at the end of a visible leaf are trimmed, and its characters are then
                // tested one at a time from the end of what is left.
                for(int layoutIndex = layoutLine.getExtraMargin()
                        ; layoutIndex != 0; --layoutIndex)
                {
                    if( pageRect.bottom >= layoutLineOffset )
                        break;
                    layoutLineOffset -= layoutLine.getHeightAt(layoutIndex-1);
                    layoutOffset -= layoutLine.getWidthAt(layoutIndex-1);
                }
                while(layoutOffset != 0)
                {
                    --layoutOffset;
                    ArticleLayoutLine pos = layoutLine.positionAt(renderer, layoutOffset);
                    if( pageRect.contains(pos.left, pos.top))
                    {
                        if(mergeChange)
                            renderer.endLayout();
                        return position+layoutOffset;
                    }
                }
            }
            // Moves to the previous sibling or, failing that, up to the parent. Text owned by the
            // parent before its first child is taken off position so the offset stays in step.
            while(true)
            {
                LayoutBox nextLayout = layoutLine.getPrevSibling();
                if(nextLayout != null) {
                    layoutLine = nextLayout;
                    break;
                }
                layoutLine = layoutLine.getParent();
                if(layoutLine == null)
                    break;
                Element start = layoutLine.getNode(),
                    end = layoutLine.getFirstChild().getNode(),
                    current = start;
                while(current != end)
                {
                    position -= current.getTextLength();
                    current = current.getNextInTree();
                }
            }
        }
        if(mergeChange)
            renderer.endLayout();
        return -1;
    }

    /**
     * Moves text cursor back given number of characters
     * @param count characters to move
     * @param extendSelection should text cursor affect selection or just cursor position
     * @return true if operation succeeded or false if it cannot be done
     */
    public boolean retreatCursor(int count, boolean extendSelection) {
        // Fails at offset 0; otherwise the count is cut so the cursor stops at 0.
        int prevCursor = cursor, prevAnchor = anchor;
        if(cursor == 0)
            return false; // wont move cursor in front of document
        if(count > cursor)
            count = cursor;
        cursor -= count;
        if(!extendSelection)
            anchor = cursor;
        boolean mergeChange = renderer.beginLayout();
        layoutLineInfo(cursor, scratch);
        if(adjustScroll(scratch))
            updateView(viewport);
        else
            invalidateRegions(prevCursor, prevAnchor,
                cursor, anchor);
        notifyView();
        if(mergeChange)
            renderer.endLayout();
        return true;
    }

    /**
     * Returns the shared instance, so changes to it affect the default caret height and
     * measureDefault.
     */
    public TextStyle getEmptyState() {
        return emptyState;
    }

    /**
     * Gets the view position of given character offset
     */
    public ArticleLayoutLine getCaretPosition(int offset) {
        // Requires loaded content. Converts the page position of the offset to canvas coordinates
        // by adding the view origin and subtracting the scroll offsets.
        Assert.check(currentPage != null);
        ArticleLayoutLine pos = currentPage.positionAt(renderer, offset);
        pos.left += viewport.left - getScrollY();
        pos.top += viewport.top - getScrollX();
        return pos;
    }

    /**
     * Gets the page position of given character offset, with the bottom of the caret's line
     */
    public ArticleLayoutLine locateOffset(int offset) {
        // Stays in page coordinates. The bottom is the caret top plus the caret height from
        // layoutLineInfo.
        boolean mergeChange = renderer.beginLayout();
        LineLayout l = new LineLayout();
        layoutLineInfo(offset, l);
        ArticleLayoutLine line = new ArticleLayoutLine(l.left, l.top);
        line.bottom = l.top + l.height;
        if (mergeChange)
            renderer.endLayout();
        return line;
    }

    /**
     * Gets the character range of the word at given offset, continued across neighbouring text nodes
     */
    public WordRange getWordRangeAt(int offset) {
        // Returns null when the offset is not inside a text node (type 1) or lies on a delimiter.
        AppConstants subOff = new AppConstants();
        Element e = nodeAt(offset, subOff);
        if(e == null)
            return null;
        if(e.getType() != 1)
            return null;
        AppConstants st = new AppConstants();
        AppConstants en = new AppConstants();
        findWordBounds((int)subOff.value, e.getTextChars(), st, en);
        if(en.value == 0)
            return null;
        // st_off is the document offset of the word start in this node; en_off adds the word
        // length.
        int st_off = (int)(offset-(subOff.value-st.value));
        int en_off = (int)(st_off+en.value);

        // A word that starts at the node start may continue from earlier text nodes. Each adds the
        // word part at its end and stops the walk once that part is shorter than the node, meaning
        // a delimiter was found.
        if(st.value == 0)
        {
            for(Element e_prev = e.getPrevInTree(); e_prev != null; e_prev = e_prev.getPrevInTree()) {
                if(e_prev.getType() == 1) {
                    if(e_prev.getTextLength() != 0) {
                        AppConstants st_temp = new AppConstants();
                        AppConstants en_temp = new AppConstants();
                        findWordBounds(e_prev.getTextLength()-1, e_prev.getTextChars(),
                                st_temp, en_temp);
                        st_off -= en_temp.value;
                        if(en_temp.value < e_prev.getTextLength())
                            break;
                    }
                } else if(e_prev.isBlock())
                    break;
            }
        }
        // A word that reaches the node end is continued forward in the same way, using the word
        // part at the start of each following text node.
        if(e.getTextLength() == st.value+en.value) {
            for(Element e_next = e.getNextInTree(); e_next != null; e_next = e_next.getNextInTree()) {
                if(e_next.getType() == 1) {
                    if(e_next.getTextLength() != 0) {
                        AppConstants st_temp = new AppConstants();
                        AppConstants en_temp = new AppConstants();
                        findWordBounds(0, e_next.getTextChars(),
                                st_temp, en_temp);
                        en_off += en_temp.value;
                        if(en_temp.value < e_next.getTextLength())
                            break;
                    }
                } else if(e_next.isBlock())
                    break;
            }
        }

        if(en_off == st_off)
            return null;
        WordRange range = new WordRange();
        range.start = st_off;
        range.length = en_off - st_off;
        range.prefix = range.suffix = null;
        return range;
    }

    /**
     * Gets x position of article layout view
     */
    public int getViewportX() {
        return viewport.left;
    }

    /**
     * Gets y position of article layout view
     */
    public int getViewportY() {
        return viewport.top;
    }

    /**
     * Gets width of viewport in canvas units
     */
    public int getViewportWidth() {
        return viewport.getWidth();
    }

    /**
     * Fallback step for boxes without lines: twice the renderer ascent for the default style.
     */
    int measureDefault()
    {
        renderer.drawRect(emptyState.leftMargin, emptyState.alignment,
                emptyState.decorationBits, emptyState.rightMargin);
        return renderer.getAscent()<<1;
    }

}

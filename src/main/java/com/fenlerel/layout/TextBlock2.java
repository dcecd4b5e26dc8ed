/*
 * Breaks the text of an element subtree into lines that fit the box's inner width and records each
 * line's character count, horizontal advance and height in LineInfo entries. Measuring, hit-test,
 * caret-position and painting requests are then answered from those entries. layout fills the
 * lines by walking nodes with findNextNode, bounded by findContainerNode, cutting text at
 * findSpaceBreak positions and fitting pieces with fitSegment. computeExtents makes a separate
 * pass that only sums and maxes word widths. The other entry points re-run LineLayout over one or
 * a few stored lines with an OffsetFinder, PositionFinder, Painter or ChildShifter callback,
 * handing each the layout's cursor first. The overflowed flag, set once mixed-direction text is
 * seen, goes negated into every LineLayout built here.
 */
package com.fenlerel.layout;

import android.content.res.Resources;

import com.fenlerel.AppConstants;
import com.fenlerel.debug.Assert;
import com.fenlerel.text.flow.LayoutCursor;
import com.fenlerel.text.flow.LineLayout;
import com.fenlerel.msdict.viewer.BaseThemeActivity;

import java.util.Vector;

/**
 * Block box whose line list is rebuilt on each layout call; getExtraMargin, getWidthAt and
 * getHeightAt expose that list as line count, per-line character count and per-line height.
 */
public class TextBlock2 extends LayoutBox {
    /**
     * Becomes true once updateOverflow sees mixed-direction text and is not reset anywhere here.
     */
    boolean overflowed = false;
    /**
     * LineInfo entries in display order; null until the first layout, which afterwards empties and
     * refills the same Vector.
     */
    public Vector lines;

    public static TextBlock2 create(Element root) {
        return new TextBlock2(root);
    }

    TextBlock2(Element root) {
        super(root);
    }

    /**
     * Adds as much of text[start, start+len) to seg as fits before width, advancing seg.offset by
     * measured width and seg.charCount by UTF-16 units taken, and returns that unit count. A piece
     * that fits whole is measured once; otherwise units go in one at a time while the line stays
     * strictly below width. Example: width 100, seg.offset 80, five units of 8: 120 > 100, so
     * units land at 88 and 96, the third would reach 104, and 2 is returned with seg.offset 96.
     * Zero comes back when even the first unit does not fit.
     */
    int fitSegment(TextLayout2 tl, char[] text, int start, int len, LineInfo seg, int width) {
        int segWidth = tl.textWidth(text, start, len);
        // The whole-piece test allows ending exactly on width, while units added one by one must
        // stay below it.
        if ((seg.offset + segWidth) <= width) {
            seg.offset += segWidth;
            seg.charCount += len;
            return len;
        }

        int charWidth;
        int wasted;
        // wasted counts units consumed so far and is the value returned when the loop stops.
        for (wasted = 0; wasted != len; wasted++) {
            charWidth = 1;
            // A high surrogate is measured together with the unit after it, and charCount and the
            // index both grow by two.
            if (wasted + 1 < len && text[start + wasted] >= '\uD800' && text[start + wasted] <= '\uDBFF') {
                charWidth = 2;
            }

            int charSize = tl.textWidth(text, start + wasted, charWidth);
            if ((seg.offset + charSize) >= width) {
                break;
            }

            seg.offset += charSize;
            seg.charCount += charWidth;
            // Together with the loop increment this steps past both halves of a surrogate pair.
            wasted += charWidth - 1;
        }

        return wasted;
    }

    // Returns the index just past a space, or the first index after a run of ':' / '\u3001', or -1.
    int findSpaceBreak(char[] text, int position) {
        // Example: for "a:b" from 0, 'a' leaves separator false, ':' sets it, and 'b' returns 2,
        // so the break falls after the colon; for "ab c" the space returns 3.
        boolean separator = false;

        for (int length = text.length; position < length; position++) {
            if (text[position] == ' ') {
                return position + 1;
            }

            if (text[position] != 58 && text[position] != 12289) {
                if (separator) {
                    return position;
                }
            } else {
                separator = true;
            }
        }

        return -1;
    }

    /**
     * Treats x as a character offset inside this block and hands it back unchanged with this box
     * as its holder; the assert bounds it by getContentWidth, the same value positionAt treats as
     * the end of the text.
     */
    @Override
    public LayoutBox locateChild(int x, AppConstants offset) {
        Assert.check(x <= getContentWidth());
        offset.value = x;
        return this;
    }

    /**
     * Resolves point (x, y) to a node and character offset in result. With exactMatch, points
     * outside the content area give null. A child box under the point answers for itself and an
     * empty block answers its own node at offset 0. Otherwise the line under y is picked, only
     * that line is re-laid with an OffsetFinder, and on a miss the non-exact case falls back to
     * the end of that line.
     */
    @Override
    public LayoutBox hitTest(TextLayout2 tl, int x, int y, HitResult result, boolean exactMatch) {
        LayoutBox child;
        if (exactMatch) {
            if (x < getContentLeft() || x > getContentLeft() + getInnerWidth()) {
                return null;
            }

            if (y < getContentTop() || y > getContentTop() + getContentHeight()) {
                return null;
            }
        }

        for (child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.containsPoint(x, y)) {
                return child.hitTest(tl, x, y, result, exactMatch);
            }
        }

        if (getExtraMargin() == 0) {
            Assert.check(getContentWidth() == 0);
            result.node = this.getNode();
            result.offset = 0;
            return this;
        } else {
            int lineIndex;
            // Sums line heights from the content top until the running bottom reaches y; a y below
            // the content selects the last line. Example: heights 20, 20, 20 from top 0 and y 30
            // stop at index 1, whose bottom is 40.
            if (getContentTop() + getContentHeight() >= y) {
                int i = getContentTop();

                for (lineIndex = 0; lineIndex < this.getExtraMargin(); ++lineIndex) {
                    i += ((TextBlock2.LineInfo) this.lines.elementAt(lineIndex)).width;
                    if (i >= y) {
                        break;
                    }
                }
            } else {
                lineIndex = this.getExtraMargin() - 1;
            }

            // The finder's target is x and its fromEnd flag is exactMatch, so exact hits skip runs
            // that begin beyond x.
            OffsetFinder finder = new OffsetFinder(tl, x, y, exactMatch);
            LineLayout layout = new LineLayout(this, tl, finder, !this.overflowed);
            // The cursor must be set before layoutLines, because onRun reads offsets and the
            // current run from it.
            finder.setCursor(layout.getCursor());
            layout.layoutLines(lineIndex, 1);
            if (finder.isDone()) {
                result.node = finder.getNode();
                result.offset = finder.getOffset();
                return this;
            } else if (exactMatch) {
                return null;
            } else {
                LayoutCursor cursor = new LayoutCursor();
                cursor.reset(this.getNode(), null);

                for (int i = 0; i <= lineIndex; ++i) {
                    cursor.advance(this.getWidthAt(i));
                }

                result.node = cursor.getRun();
                result.offset = cursor.getOffset();
                return this;
            }
        }
    }

    /**
     * Returns the caret point for character offset pos within this block. Offsets at or past
     * getContentWidth, taken as the end of the text, give the bottom-right corner of the content
     * area, as does a pos for which no line is found.
     */
    @Override
    public ArticleLayoutLine positionAt(TextLayout2 tl, int pos) {
        ArticleLayoutLine cursor = new ArticleLayoutLine(this.getContentLeft() + this.getInnerWidth(), this.getContentTop() + this.getContentHeight());
        if (pos >= this.getContentWidth()) {
            return cursor;
        } else {
            PositionFinder finder = new PositionFinder(pos, tl);
            LineLayout layout = new LineLayout(this, tl, finder, !this.overflowed);
            finder.setCursor(layout.getCursor());

            // pos is reduced by each earlier line's charCount only to choose the line; the finder
            // keeps the block-relative target passed to its constructor and compares it with the
            // cursor's consumed count.
            for (int i = 0; i < this.getExtraMargin(); ++i) {
                LineInfo info = (LineInfo) this.lines.elementAt(i);
                if (info.charCount > pos) {
                    layout.layoutLines(i, 1);
                    finder.readPosition(cursor);
                    break;
                }

                pos -= info.charCount;
            }

            return cursor;
        }
    }

    /**
     * Adds to width the widest unbreakable stretch and to height the sum of all word widths, both
     * taken from textWidth. Example: "ab cd" at 10px per unit: the break after the space gives a
     * 30px word and the tail adds 20, so width gains 30 and height 50.
     */
    @Override
    public void computeExtents(TextLayout2 tl, AppConstants width, AppConstants height) {
        measure(tl);
        super.computeExtents(tl, width, height);
        Element node = this.node;
        Element skipSubtree = this.findContainerNode();
        TextStyle style = new TextStyle();
        this.applyProperties(node, style, 1, tl);
        int maxWidth;
        int totalHeight;
        int currentWidth = 0;
        // When flag 1 is set with a positive version, the scaled indent acts as a floor for the
        // widest stretch and is counted once in the total.
        if ((style.flags & 1) != 0 && style.version > 0) {
            maxWidth = this.scale(style.version);
            totalHeight = maxWidth;
        } else {
            maxWidth = 0;
            totalHeight = 0;
        }

        for (; node != null; node = this.findNextNode(node, skipSubtree)) {
            if (node.getType() == 1) {
                style.reset();
                this.applyProperties(node, style, 69840, tl);
                // Sets the node's style on the measurer before any of its text is measured; layout
                // makes the same call at the same point.
                tl.drawRect(style.leftMargin, style.alignment, style.decorationBits, style.rightMargin);
                char[] text = node.getTextChars();
                int position = 0;

                // Each pass handles one word and then clears currentWidth; a tail with no break
                // after it stays in currentWidth so it joins the first word of the next text node.
                for (int remaining = node.getTextLength(); remaining != 0; currentWidth = 0) {
                    int nextSpace = this.findSpaceBreak(text, position);
                    if (nextSpace == -1) {
                        currentWidth += tl.textWidth(text, position, remaining);
                        break;
                    }

                    int wordLength = nextSpace - position;
                    int wordWidthPx = currentWidth + tl.textWidth(text, position, wordLength);
                    if (maxWidth < wordWidthPx) {
                        maxWidth = wordWidthPx;
                    }

                    totalHeight += wordWidthPx;
                    remaining -= wordLength;
                    position = nextSpace;
                }
            } else if (node.isBlock()) {
                if (maxWidth < currentWidth) {
                    maxWidth = currentWidth;
                }

                totalHeight += currentWidth;
                currentWidth = 0;
            }
        }

        // Flushes any word still pending when the subtree ends.
        if (maxWidth < currentWidth) {
            maxWidth = currentWidth;
        }

        totalHeight += currentWidth;
        width.value += maxWidth;
        height.value += totalHeight;
    }

    /**
     * Sticky: once set, later calls leave it true.
     */
    void updateOverflow(boolean textIsLTR, char[] text, int start, int len) {
        if (!this.overflowed && LineLayout.hasMixedDirection(textIsLTR, text, start, len)) {
            this.overflowed = true;
        }

    }

    /**
     * Rebuilds lines for the current inner width; returns false only when a child box fails its
     * own layout. Each node's text length goes into contentWidth, which thus ends as the block's
     * character total. currentLine is the line being filled and currentWord a snapshot of it at
     * the last break opportunity, so an overflowing line is cut back to that snapshot and the rest
     * carries over. Heights are then scaled by multiplier, widths combined with the first-line
     * indent, and child boxes placed by a ChildShifter pass.
     */
    @Override
    public boolean layout(TextLayout2 tl) {
        this.measure(tl);
        if (this.lines != null) {
            this.lines.removeAllElements();
        } else {
            this.lines = new Vector();
        }

        this.contentWidth = 0;
        Element node = this.node;
        Element skipSubtree = this.findContainerNode();
        TextBlock2.LineInfo currentLine = new LineInfo();
        TextBlock2.LineInfo currentWord = new LineInfo();
        TextStyle style = new TextStyle();
        this.applyProperties(node, style, 2049, tl);
        int editColor = 0;
        // editColor holds the first-line indent: it narrows the width limit for the first line
        // only and is zeroed whenever a new line starts.
        if ((style.flags & 1) != 0) {
            editColor = this.scale(style.version);
        }

        int firstIndent = editColor;
        int multiplier = 0;
        // multiplier 1 later scales every line height by 1.5 and 2 doubles it; other values leave
        // heights alone.
        if ((style.flags & 2048) != 0) {
            multiplier = style.firstLine;
        }

        // tabStop 1 marks right-to-left text; this flag only feeds updateOverflow.
        boolean textIsLTR = 1 != style.tabStop;
        int widthLimit = this.getInnerWidth();

        Element nextNode;
        for (; node != null; node = nextNode) {
            this.contentWidth += node.getTextLength();
            int leftEdge;
            int wordHeight;
            // A line keeps an upper part in leftEdge and its total height in width, so the lower
            // part is width - leftEdge. A text node raises the upper part to ascent - descent -
            // run offset and the lower part to descent + run offset when those are larger; neither
            // part shrinks here.
            if (node.getTextLength() != 0) {
                leftEdge = LineLayout.countRunOffset(node, tl);
                style.reset();
                this.applyProperties(node, style, 69840, tl);
                tl.drawRect(style.leftMargin, style.alignment, style.decorationBits, style.rightMargin);
                wordHeight = tl.getDescent();
                int topEdge = tl.getAscent() - wordHeight - leftEdge;
                int bottomEdge = wordHeight + leftEdge;
                if (topEdge > 0 && topEdge > currentLine.leftEdge) {
                    currentLine.width = topEdge + (currentLine.width - currentLine.leftEdge);
                    currentLine.leftEdge = topEdge;
                }

                if (bottomEdge > 0 && bottomEdge > currentLine.width - currentLine.leftEdge) {
                    Assert.check(currentLine.width >= currentLine.leftEdge);
                    currentLine.width = bottomEdge + currentLine.leftEdge;
                }
            }

            nextNode = this.findNextNode(node, skipSubtree);
            LayoutBox child;
            // Type 10 forces a line break: its characters stay on the current line, which is
            // stored, and a fresh line starts at height getAscent(), split as getAscent() -
            // getDescent() above and getDescent() below.
            if (node.getType() == 10) {
                currentLine.charCount += node.getTextLength();
                this.lines.addElement(currentLine);
                currentLine = new LineInfo();
                currentLine.charCount = 0;
                currentLine.offset = 0;
                currentLine.width = tl.getAscent();
                currentLine.leftEdge = tl.getAscent() - tl.getDescent();
                currentWord.charCount = 0;
                currentWord.offset = 0;
                editColor = 0;
            } else if (this.childFor(node) != null) {
                Assert.check(node.getType() == 13);
                child = this.childFor(node);
                child.setExtent(this.getInnerWidth(), this.getContentHeight());
                if (!child.layout(tl)) {
                    return false;
                }

                if (currentLine.charCount != 0 && currentLine.offset + child.getWidth() > widthLimit - editColor) {
                    // currentWord itself becomes the stored line and is then replaced, so the next
                    // snapshot does not alias an entry in lines.
                    currentWord.copyFrom(currentLine);
                    this.lines.addElement(currentWord);
                    currentWord = new LineInfo();
                    currentLine.charCount = 0;
                    currentLine.offset = 0;
                    currentLine.width = tl.getAscent();
                    currentLine.leftEdge = tl.getAscent() - tl.getDescent();
                    editColor = 0;
                }

                if (child.getHeight() > currentLine.leftEdge) {
                    currentLine.width = currentLine.width - currentLine.leftEdge + child.getHeight();
                    currentLine.leftEdge = child.getHeight();
                }

                currentLine.charCount += node.getTextLength();
                currentLine.offset += child.getWidth();
                currentWord.copyFrom(currentLine);
            } else if (node.getType() == 1 && node.getTextChars() != null) {
                // Text is cut at findSpaceBreak positions and each piece is offered to fitSegment
                // against the width left after the indent.
                char[] text = node.getTextChars();
                int length = text.length;
                this.updateOverflow(textIsLTR, text, 0, length);

                int position = 0;
                do {
                    int nextSpace = this.findSpaceBreak(text, position);
                    int remaining = length - position;
                    if (nextSpace != -1) {
                        remaining = nextSpace - position;
                    }

                    leftEdge = this.fitSegment(tl, text, position, remaining, currentLine, widthLimit - editColor);
                    if (leftEdge == remaining) {
                        // A fitting piece that ends at a break records a new snapshot; the final
                        // piece without a break does not, so it can run on into the next node.
                        if (nextSpace != -1) {
                            position = nextSpace;
                            currentWord.copyFrom(currentLine);
                        } else {
                            position = length;
                        }
                    } else {
                        // With no break point on this line yet, the whole filled line becomes the
                        // stored line. If nothing fit on an empty line, one unit is forced in by
                        // passing its own width as the limit, so a unit wider than the line is
                        // still taken.
                        if (currentWord.charCount == 0) {
                            if (currentLine.charCount == 0) {
                                leftEdge = this.fitSegment(tl, text, position, 1, currentLine, tl.textWidth(text, position, 1));
                            }

                            currentWord.copyFrom(currentLine);
                        }

                        // The snapshot is stored and subtracted from currentLine, leaving the
                        // units placed after the last break to start the next line. Example: width
                        // 60, 10px units, "abc defgh": "abc " fits at 40 and is the snapshot;
                        // "defgh" stops after 'd' at 50; "abc " is stored, the next line starts
                        // with 1 unit at 10px and then takes "efgh", ending at 5 units and 50px.
                        this.lines.addElement(currentWord);
                        currentLine.charCount -= currentWord.charCount;
                        currentLine.offset -= currentWord.offset;
                        currentLine.width = tl.getAscent();
                        currentLine.leftEdge = tl.getAscent() - tl.getDescent();
                        currentWord = new LineInfo();
                        position += leftEdge;
                        editColor = 0;
                    }
                } while (position < length);
            } else {
                // Other nodes add their characters to the line without any width.
                currentLine.charCount += node.getTextLength();
            }
        }

        // A trailing line is kept if it has characters or a nonzero height, so the empty line
        // opened by a final forced break survives when its height is nonzero.
        if (currentLine.charCount != 0 || currentLine.width != 0) {
            this.lines.addElement(currentLine);
        }

        // Content width is at least the inner width; only the first line's advance includes the
        // indent, which is why firstIndent is cleared after the first pass.
        int contentWidth = this.getInnerWidth();
        int contentHeight = 0;

        for (int i = 0; i < this.lines.size(); ++i) {
            TextBlock2.LineInfo info = (TextBlock2.LineInfo) this.lines.elementAt(i);
            switch (multiplier) {
                case 1:
                    // Example: a 20px line becomes 30 under multiplier 1 and 40 under multiplier
                    // 2.
                    info.width += info.width >> 1;
                    break;
                case 2:
                    info.width <<= 1;
            }

            contentHeight += info.width;
            if (info.offset + firstIndent > contentWidth) {
                contentWidth = info.offset + firstIndent;
            }

            firstIndent = 0;
        }

        this.applyPadding(contentWidth);
        this.applyVerticalMargins(contentHeight);
        // Child boxes are positioned only after every line height is final, in one pass over all
        // lines.
        if (this.getFirstChild() != null) {
            TextBlock2.ChildShifter shifter = new TextBlock2.ChildShifter(this);
            LineLayout layout = new LineLayout(this, tl, shifter, !this.overflowed);
            shifter.setCursor(layout.getCursor());
            layout.layoutLines(0, this.lines.size());
        }

        return true;
    }

    /**
     * Turns the measurer's selection, given as offsets over the whole tree, into offsets relative
     * to this block, or sets both to getContentWidth when there is no selection or the block
     * starts after the selection end. The block's start offset is built by adding previous
     * siblings' content widths and, at each parent, the text lengths of nodes from the parent's
     * node up to this box's node, climbing to the root.
     */
    void findOffsetRange(TextLayout2 tl, AppConstants offsetStart, AppConstants offsetEnd) {
        if (!tl.hasSelection()) {
            offsetStart.value = this.getContentWidth();
            offsetEnd.value = this.getContentWidth();
        } else {
            offsetStart.value = tl.getSelectionStart();
            offsetEnd.value = tl.getSelectionEnd();
            int currentOffset = 0;
            LayoutBox child = this;

            while (true) {
                if (child.getPrevSibling() != null) {
                    child = child.getPrevSibling();
                    currentOffset += child.getContentWidth();
                    if (currentOffset > offsetEnd.value) {
                        offsetStart.value = this.getContentWidth();
                        offsetEnd.value = this.getContentWidth();
                        return;
                    }
                    continue;
                }

                if (child.getParent() != null) {
                    Element current = child.getParent().getNode();

                    while (current != child.getNode()) {
                        currentOffset += current.getTextLength();
                        current = current.getNextInTree();
                        if (currentOffset > offsetEnd.value) {
                            offsetStart.value = this.getContentWidth();
                            offsetEnd.value = this.getContentWidth();
                            return;
                        }
                    }
                }

                child = child.getParent();
                if (child == null) {
                    // A selection starting before this block clamps to 0 while the end is only
                    // shifted. Example: selection 10..30 with the block at 25 gives 0..5; with the
                    // block at 5 it gives 5..25.
                    if (currentOffset < offsetStart.value) {
                        offsetStart.value -= currentOffset;
                    } else {
                        offsetStart.value = 0L;
                    }

                    offsetEnd.value -= currentOffset;
                    return;
                }
            }
        }
    }

    /**
     * Borders are painted only for type 2 nodes; text is painted only for lines crossing clipRect.
     * The selection bounds become the Painter's start and length, and its colour search stops at
     * this node when it is type 2, otherwise at its parent.
     */
    @Override
    void paintBorder(Rect2 clipRect, TextLayout2 tl) {
        if (this.getNode() != null && this.getNode().getType() == 2) {
            super.paintBorder(clipRect, tl);
        }

        if (this.getExtraMargin() != 0) {
            AppConstants leftBound = new AppConstants();
            AppConstants rightBound = new AppConstants();
            this.findOffsetRange(tl, leftBound, rightBound);
            int leftEdge = (int) leftBound.value;
            int rightEdge = (int) rightBound.value;
            Element styleNode = this.getNode();
            if (styleNode.getType() != 2) {
                styleNode = styleNode.getParent();
            }

            Painter painter = new Painter(leftEdge, rightEdge - leftEdge, tl, styleNode);
            LineLayout layout = new LineLayout(this, tl, painter, !this.overflowed);
            painter.setCursor(layout.getCursor());

            int top;
            int bottom;
            // bottom ends as the index of the first line whose lower edge passes clipRect.top,
            // with top left at that line's upper edge.
            for (top = this.getContentTop(), bottom = 0; bottom < this.getExtraMargin(); ++bottom) {
                TextBlock2.LineInfo info = (TextBlock2.LineInfo) this.lines.elementAt(bottom);
                if (top + info.width > clipRect.top) {
                    break;
                }

                top += info.width;
            }

            int lineIndex;
            for (lineIndex = 0; lineIndex + bottom < this.getExtraMargin(); ++lineIndex) {
                top += ((TextBlock2.LineInfo) this.lines.elementAt(lineIndex + bottom)).width;
                if (top >= clipRect.bottom) {
                    ++lineIndex;
                    break;
                }
            }

            if (bottom < this.getExtraMargin()) {
                layout.layoutLines(bottom, lineIndex);
            }

        }
    }

    /**
     * index is a line number; the value is that line's character count, which hitTest uses to walk
     * a cursor.
     */
    @Override
    public int getWidthAt(int index) {
        Assert.check(index < this.getExtraMargin());
        return ((TextBlock2.LineInfo) this.lines.elementAt(index)).charCount;
    }

    /**
     * Line height after the multiplier was applied in layout.
     */
    @Override
    public int getHeightAt(int index) {
        Assert.check(index < this.getExtraMargin());
        return ((TextBlock2.LineInfo) this.lines.elementAt(index)).width;
    }

    /**
     * Number of stored lines, 0 before the first layout.
     */
    @Override
    public int getExtraMargin() {
        return this.lines == null ? 0 : this.lines.size();
    }

    /**
     * Linear search over child boxes for the one bound to node; null if none.
     */
    public LayoutBox childFor(Element node) {
        for (LayoutBox child = this.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNode() == node) {
                return child;
            }
        }

        return null;
    }

    @Override
    public void clear() {
    }

    void prepare(Element root) {
    }

    /**
     * Places each child box as its run comes out of LineLayout: left edge at the run's left,
     * bottom at the run's top plus vOffset.
     */
    private static class ChildShifter implements LineLayout.RunCallback {
        private TextBlock2 owner;
        private LayoutCursor cursor;

        public ChildShifter(TextBlock2 box) {
            this.owner = box;
            this.cursor = null;
        }

        public void setCursor(LayoutCursor cursor) {
            this.cursor = cursor;
        }

        public void shiftChild(ArticleLayoutLine cookie, int vOffset) {
            Assert.check(this.cursor != null);
            LayoutBox child = this.owner.childFor(this.cursor.getRun());
            if (child != null) {
                // Subtracting the height puts the child's bottom at top + vOffset, the room
                // reserved for it in the line's upper part during layout.
                int y = cookie.top + vOffset - child.getHeight();
                child.setOrigin(cookie.left, y);
            }

        }

        @Override
        public void onRun(TextStyle style, Rect2 bbox, int vOffset, char[] text, int start, int len, boolean textIsLTR) {
            this.shiftChild(bbox.topLeft(), vOffset);
        }
    }

    /**
     * Finds the character under a horizontal target in one laid-out line and ignores further runs
     * after the first match.
     */
    static class OffsetFinder implements LineLayout.RunCallback {
        TextLayout2 measurer;
        LayoutCursor cursor;
        boolean done = false;
        int target;
        boolean fromEnd;
        Element node;
        int offset;

        public OffsetFinder(TextLayout2 measurer, int target, int direction, boolean fromEnd) {
            this.target = target;
            this.fromEnd = fromEnd;
            this.measurer = measurer;
        }

        public Element getNode() {
            return this.node;
        }

        public void setCursor(LayoutCursor cursor) {
            this.cursor = cursor;
        }

        /**
         * Shrinks the run from the end while target stays within the measured prefix, so the last
         * recorded offset is the unit whose trailing edge is the first at or past target. Example:
         * 10px units, left 0, target 25, len 4: prefixes 40 and 30 contain 25 and set offsets +3
         * then +2; at 20 the loop returns, leaving +2, the unit spanning 20..30. Right-to-left
         * runs measure from bbox.right instead.
         */
        @Override
        public void onRun(TextStyle style, Rect2 bbox, int vOffset, char[] text, int start, int len, boolean textIsLTR) {
            if (this.done) {
                return;
            }

            // With fromEnd, a run starting past target in reading direction is skipped before any
            // measuring.
            if (this.fromEnd) {
                if (textIsLTR) {
                    if (this.target < bbox.left) {
                        return;
                    }
                } else if (this.target > bbox.right) {
                    return;
                }
            }

            if (text == null) {
                return;
            }

            while (len > 0) {
                int runWidth = this.measurer.textWidth(text, start, len);
                if (textIsLTR) {
                    if (this.target > bbox.left + runWidth) {
                        return;
                    }
                } else if (this.target < bbox.right - runWidth) {
                    return;
                }

                --len;
                this.done = true;
                this.offset = this.cursor.getOffset() + len;
                this.node = this.cursor.getRun();
            }
        }

        public int getOffset() {
            return this.offset;
        }

        boolean isDone() {
            return this.done;
        }
    }

    /**
     * Finds the caret point for a block-relative character target in the first run whose consumed
     * count plus length reaches it.
     */
    static class PositionFinder implements LineLayout.RunCallback {
        TextLayout2 measurer;
        boolean done;
        LayoutCursor cursor;
        int target;
        int startX;
        int endX;

        public PositionFinder(int target, TextLayout2 measurer) {
            this.measurer = measurer;
            this.target = target;
            this.done = false;
        }

        public void setCursor(LayoutCursor cursor) {
            this.cursor = cursor;
        }

        /**
         * endX holds a vertical coordinate: run top plus vOffset, shifted by getDescent() -
         * getAscent(). startX moves right by the width of the units before target when target
         * falls inside the run. Example: consumed 10, len 5, target 12 adds the width of two
         * units.
         */
        @Override
        public void onRun(TextStyle style, Rect2 bbox, int vOffset, char[] text, int start, int len, boolean textIsLTR) {
            if (!this.done) {
                if (this.cursor.getConsumed() + len >= this.target) {
                    this.done = true;
                    this.startX = bbox.left;
                    this.endX = bbox.top;
                    this.endX += vOffset;
                    this.endX += this.measurer.getDescent();
                    this.endX -= this.measurer.getAscent();
                    if (this.cursor.getConsumed() < this.target) {
                        int count = this.target - this.cursor.getConsumed();
                        if (text != null) {
                            this.startX += this.measurer.textWidth(text, start, count);
                        }

                    }
                }
            }
        }

        /**
         * Copies the stored coordinates into c even when no run matched, and reports whether one
         * did.
         */
        public boolean readPosition(ArticleLayoutLine c) {
            c.left = this.startX;
            c.top = this.endX;
            return this.done;
        }
    }

    /**
     * One line's metrics: offset is the horizontal advance, width the total height, leftEdge the
     * upper part of that height as built in layout, charCount the UTF-16 units covered.
     */
    public static class LineInfo {
        public int offset;
        public int width;
        public int leftEdge;
        public int charCount;

        public void copyFrom(TextBlock2.LineInfo that) {
            this.width = that.width;
            this.offset = that.offset;
            this.charCount = that.charCount;
            this.leftEdge = that.leftEdge;
        }
    }

    /**
     * Paints each run of a line: an underlay from styled ancestors, the text, up to three
     * decoration lines, then the part of [start, start+length) falling in the run.
     */
    static class Painter implements LineLayout.RunCallback {
        TextLayout2 measurer;
        int start;
        int length;
        LayoutCursor cursor;
        Element node;

        public Painter(int start, int length, TextLayout2 measurer, Element node) {
            this.start = start;
            this.length = length;
            this.measurer = measurer;
            this.node = node;
        }

        /**
         * Draws across the run's box in the colour of the nearest ancestor with style flag 1024,
         * searching from the cursor's run up to but not including node; zero-width runs draw
         * nothing.
         */
        void paintRange(int x1, int y1, int x2, int y2) {
            if (x1 != x2) {
                Element run = this.cursor.getRun();

                while (run != null && run != this.node) {
                    TextStyle style = run.getStyle();
                    if (style != null && (style.flags & 1024) != 0) {
                        long color = BaseThemeActivity.mapColor(this.measurer.isDirty(), style.colorValue);
                        this.measurer.setLineColor(color);
                        this.measurer.setFillColor(color);
                        this.measurer.drawLine(x1, y1, x2, y2);
                        break;
                    }

                    run = run.getParent();
                }

            }
        }

        public void setCursor(LayoutCursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public void onRun(TextStyle style, Rect2 bbox, int vOffset, char[] text, int start, int len, boolean textIsLTR) {
            this.paintRange(bbox.left, bbox.top, bbox.right, bbox.bottom);
            int x = bbox.left;
            int y = bbox.top + vOffset;
            int width = 0;
            // The mapped colour is written back into style.pageBreak, which the mark and link
            // colours below are then derived from.
            style.pageBreak = BaseThemeActivity.mapColor(this.measurer.isDirty(), style.pageBreak);
            this.measurer.setTextColor(style.pageBreak);
            this.measurer.drawText(text, start, len, x, y);
            boolean spacing = this.applyHighlight(1);
            int height;
            if (spacing) {
                height = bbox.top + (vOffset + this.spacingFor(1));
                this.measurer.fillRect(bbox.left, height, bbox.right, height);
                // The display density is truncated, so a density of 2.75 adds two extra rows below
                // the first.
                int density = (int) Resources.getSystem().getDisplayMetrics().density;

                for (int i = 0; i < density; ++i) {
                    this.measurer.fillRect(bbox.left, height + i + 1, bbox.right, height + i + 1);
                }
            }

            spacing = this.applyHighlight(2);
            if (spacing) {
                height = bbox.top + (vOffset + this.spacingFor(2));
                this.measurer.fillRect(bbox.left, height, bbox.right, height);
            }

            spacing = this.applyHighlight(4);
            if (spacing) {
                height = bbox.top + (vOffset + this.spacingFor(4));
                this.measurer.fillRect(bbox.left, height, bbox.right, height);
            }

            // Clamps the selection to this run's span [consumed, consumed + len); segmentEnd then
            // becomes the overlap length and offset its start within the run. Example: selection
            // 5..15 against a run at 12 with 6 units gives offset 0 and 3 units.
            if (this.length != 0) {
                int segmentEnd = this.start + this.length;
                if (segmentEnd > this.cursor.getConsumed() + len) {
                    segmentEnd = this.cursor.getConsumed() + len;
                }

                int segmentStart = this.start;
                if (segmentStart < this.cursor.getConsumed()) {
                    segmentStart = this.cursor.getConsumed();
                }

                if (segmentStart < segmentEnd && segmentStart >= this.cursor.getConsumed() && segmentStart < this.cursor.getConsumed() + len) {
                    segmentEnd -= segmentStart;
                    int offset = segmentStart - this.cursor.getConsumed();
                    int highlightX = bbox.left;
                    int highlightY = bbox.top;
                    if (text != null && segmentEnd > 0) {
                        width = this.measurer.textWidth(text, start + offset, segmentEnd);
                        if (textIsLTR) {
                            // The prefix width including the unit, minus that unit's width, gives
                            // its left edge; the right-to-left branch mirrors this from
                            // bbox.right.
                            highlightX = highlightX + this.measurer.textWidth(text, start, offset + 1) - this.measurer.charWidth(text[start + offset]);
                        } else {
                            highlightX = bbox.right - width - this.measurer.textWidth(text, start, offset + 1) + this.measurer.charWidth(text[start + offset]);
                        }
                    }

                    long markColor = this.measurer.getMarkColor(style.pageBreak, style.colorValue);
                    long linkColor = this.measurer.getLinkColor(style.pageBreak, style.colorValue);
                    // Bits of getLineHeight() choose the selection look: 4 draws with the link
                    // colour as fill, 2 outlines in the link colour, 1 redraws the selected text
                    // in the mark colour.
                    int options = this.measurer.getLineHeight();
                    if ((options & 4) != 0) {
                        this.measurer.setFillColor(linkColor);
                        if ((options & 2) != 0) {
                            this.measurer.setLineColor(linkColor);
                        } else {
                            this.measurer.setLineColor(style.colorValue);
                        }

                        this.measurer.drawLine(highlightX, highlightY, width + highlightX, bbox.getHeight() + highlightY);
                    } else if ((options & 2) != 0) {
                        this.measurer.setLineColor(linkColor);
                        int right = width + highlightX;
                        int left = highlightX - 1;
                        int bottom = bbox.getHeight() + highlightY;
                        this.measurer.fillRect(left, highlightY, right + 1, highlightY);
                        this.measurer.fillRect(left, bottom, right + 1, bottom);
                        // Side edges are drawn only in the run where the selection starts or ends,
                        // so a selection spanning runs reads as one outline.
                        if (this.cursor.getConsumed() <= this.start) {
                            this.measurer.fillRect(left, highlightY, left, bottom + 1);
                        }

                        if (this.cursor.getConsumed() + len >= this.start + this.length) {
                            this.measurer.fillRect(right, highlightY, right, bottom + 1);
                        }
                    }

                    if ((options & 1) != 0 && text != null) {
                        this.measurer.setTextColor(markColor);
                        this.measurer.drawText(text, start + offset, segmentEnd, highlightX, highlightY + vOffset);
                    }
                }
            }

        }

        /**
         * Walks from the cursor's run toward the root for a style with flag 8192 whose lineSpacing
         * has spacingType's bit; on a match it sets the line colour from the run's inherited style
         * and returns true.
         */
        boolean applyHighlight(int spacingType) {
            for (Element run = this.cursor.getRun(); run != null; run = run.getParent()) {
                TextStyle style = run.getStyle();
                if (style != null && (style.flags & 8192) != 0 && (style.lineSpacing & spacingType) != 0) {
                    TextStyle tmp = new TextStyle();
                    run.inheritStyle(tmp, 512);
                    this.measurer.setLineColor(tmp.pageBreak);
                    return true;
                }
            }

            return false;
        }

        /**
         * Vertical offset from the run position per decoration: 1 gives 1, or 2 when getDescent()
         * is at least 2; 2 gives getDescent() - getAscent(); 4 a third of that; 3 and any other
         * value give 0.
         */
        int spacingFor(int spacingType) {
            switch (spacingType) {
                case 1:
                    if (this.measurer.getDescent() < 2) {
                        return 1;
                    }

                    return 2;
                case 2:
                    return this.measurer.getDescent() - this.measurer.getAscent();
                case 3:
                default:
                    return 0;
                case 4:
                    return (this.measurer.getDescent() - this.measurer.getAscent()) / 3;
            }
        }
    }
}

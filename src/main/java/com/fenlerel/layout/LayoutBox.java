/*
 * A node of the layout box tree: each box links to its parent and siblings, covers the rectangle
 * left, top, right, bottom, and counts in contentWidth the characters of its element plus those of
 * its child boxes. Style flags on the element add insets on each side, scaled by unit, which
 * measure takes from the font ascent. The content, extent and padding helpers all sum the same
 * inset terms. layout stacks children vertically inside the content area and sizes the box around
 * them; locateChild, findNodeAt, positionAt and getOffset translate between character offsets,
 * boxes and elements; paint draws borders and children clipped to each box.
 */
package com.fenlerel.layout;

import com.fenlerel.AppConstants;
import com.fenlerel.debug.Assert;
import com.fenlerel.msdict.viewer.BaseThemeActivity;

public class LayoutBox {
    /**
     * Children form a doubly linked list from firstChild to lastChild, built by appendChild and
     * cut apart by clear.
     */
    LayoutBox parent;
    LayoutBox firstChild;
    LayoutBox lastChild;
    LayoutBox prevSibling;
    LayoutBox nextSibling;

    /** Coordinates. */
    public int top;
    public int left;
    public int right;
    public int bottom;

    /** Number of characters covered by the box. */
    int contentWidth;

    /** Associated document node. */
    Element node;

    /** Unit used to scale style lengths. */
    int unit;

    protected LayoutBox(Element node)
    {
        this.node = node;
        this.left = this.right = this.top = this.bottom = 0;
        this.unit = 0;
    }

    /**
     * Returns the element after start in depth-first order: its first child, otherwise the next
     * sibling of start or of its nearest ancestor. The result is null when that element would be
     * stop, or when the climb reaches stop.
     */
    public static Element findNextNode(Element start, Element stop)
    {
        if (start.getFirstChild() == null) {
            while (true) {
                if (start == stop)
                    break;
                if (start.getNextSibling() != null) {
                    start = start.getNextSibling();
                    break;
                }
                start = start.getParent();
            }
        } else
            start = start.getFirstChild();
        return start == stop ? null : start;
    }

    /**
     * Creates a layout box for a given document element.
     * 
     * @param node A given document element.
     * 
     * @return A new instance of <code>LayoutBox</code> corresponding to
     *  the given element.
     */
    public static LayoutBox create(Element node)
    {
        return new LayoutBox(node);
    }

    /**
     * Applies the style of the node and the font of the layout
     * to the given text style.
     */
    public static void applyProperties(Element node, TextStyle dest,
            int mask, TextLayout2 tlayout)
    {
        // The node's own style is inherited into dest first; the layout font is then merged under
        // the same mask.
        node.inheritStyle(dest, mask);
        dest.mergeFrom(tlayout.getFont(), mask);
    }

    /**
     * Type 13 marks an image box; previousNode and nextBox stop descending when they meet one.
     */
    static boolean isSpecialNode(LayoutBox box)
    {
        if (box.getNode() != null) {
            if (box.getNode().getType() == 13)
                return true;
        }
        return false;
    }

    /**
     * Returns the horizontal component of the geometrical extent of the box.
     * 
     * @see getHeight()
     */
    public int getWidth()
    {
        return this.right - this.left;
    }

    /**
     * Finds the deepest box containing given offset and stores the
     * offset within that box in the result.
     */
    public LayoutBox locateChild(int offset, AppConstants result)
    {
        // Children are checked first, each taking its contentWidth off the offset; what remains
        // after all of them belongs to this box's own text. Example: contentWidth 10 with children
        // of 5 and 3: offset 6 goes into the second child as 1, offset 8 stays here as 0, and
        // offset 10 gives null.
        if (getContentWidth() <= offset)
            return null;
        for (LayoutBox child = getFirstChild(); child != null; child = child
                .getNextSibling()) {
            if (offset < child.getContentWidth())
                return child.locateChild(offset, result);
            offset -= child.getContentWidth();
        }
        result.value = offset;
        return this;
    }

    public LayoutBox hitTest(TextLayout2 tlayout, int x, int y, HitResult res,
            boolean contentOnly)
    {
        // With contentOnly, points outside the content rectangle (bounds inclusive) are rejected
        // before any child is tried.
        if (contentOnly) {
            if (x < getContentLeft() || x > getContentLeft() + getInnerWidth())
                return null;
            if (y < getContentTop() || y > getContentTop() + getContentHeight())
                return null;
        }
        // The first child whose bounds contain the point wins; if none does, this box is the
        // result with offset 0.
        for (LayoutBox box = getFirstChild(); box != null; box = box
                .getNextSibling())
            if (box.containsPoint(x, y))
                return box.hitTest(tlayout, x, y, res, contentOnly);
        res.node = getNode();
        res.offset = 0;
        return this;
    }

    public ArticleLayoutLine positionAt(TextLayout2 tlayout, int ofs)
    {
        // Text of the elements from this node up to the first child's node, in tree order, comes
        // before any child, and an offset falling there maps to the box's top-left corner.
        // Children are then searched by contentWidth, and an offset past all of them maps to the
        // bottom-right of the content area.
        LayoutBox p = getFirstChild();
        if (p == null)
            return new ArticleLayoutLine(this.left, this.top);
        Element node = getNode();
        while (node != p.getNode()) {
            if (ofs < node.getTextLength())
                return new ArticleLayoutLine(this.left, this.top);
            ofs -= node.getTextLength();
            node = node.getNextInTree();
        }
        do {
            if (p.getContentWidth() > ofs)
                return p.positionAt(tlayout, ofs);
            ofs -= p.getContentWidth();
            p = p.getNextSibling();
        } while (p != null);
        return new ArticleLayoutLine(getContentLeft() + getInnerWidth(),
                getContentTop() + getContentHeight());
    }

    /**
     * Takes a content width and sets the outer width to it plus the left and right insets of each
     * set flag, keeping the height. Example: content width 100 with flag 0x8, italic 2 and bold 1
     * gives 103.
     */
    public void applyPadding(int baseline)
    {
        int w = getHeight();
        TextStyle dest = this.node.getStyle();
        if (dest != null) {
            if ((dest.flags & 0x2) != 0) {
                baseline += scale(dest.ascent) + scale(dest.descent);
            }
            if ((dest.flags & 0x8) != 0) {
                Assert.check(dest.italic <= 3);
                Assert.check(dest.bold <= 3);
                baseline += dest.italic + dest.bold;
            }
            if ((dest.flags & 0x4000) != 0) {
                baseline += scale(dest.fontWeight) + scale(dest.fontStyle);
            }
        }
        setExtent(baseline, w);
    }

    /**
     * Computes minimum and maximum widths of the box.
     * 
     * @param tlayout A low-level layout (rendering device context)
     * @param min 
     *    Receives the minimum width of the box.
     * @param max 
     *    Receives the maximum width of the box.
     */
    public void computeExtents(TextLayout2 tlayout, AppConstants min,
            AppConstants max)
    {
        measure(tlayout);

        min.value = max.value = 0;
        AppConstants minChild = new AppConstants();
        AppConstants maxChild = new AppConstants();

        for (LayoutBox child = this.firstChild; child != null; child = child
                .getNextSibling()) {
            child.computeExtents(tlayout, minChild, maxChild);
            // Children stack vertically, so the widest child decides each bound rather than a sum;
            // the horizontal insets are added afterwards. Example: child minimums 30 and 50 with
            // insets of 6 give min 56.
            min.value = min.value < minChild.value ?
            minChild.value : min.value;
            max.value = max.value < maxChild.value ?
            maxChild.value : max.value;
        }

        long w = getHorizontalBorder(tlayout);
        min.value += w;
        max.value += w;
    }

    /**
     * Appends a new direct child box.
     */
    public void appendChild(LayoutBox node)
    {
        // The child must not have a parent yet; it is linked after lastChild and becomes the new
        // lastChild.
        Assert.check(node.parent == null);
        node.parent = this;
        if (this.firstChild == null)
            this.firstChild = this.lastChild = node;
        else {
            node.prevSibling = this.lastChild;
            this.lastChild.nextSibling = node;
            this.lastChild = node;
        }
    }

    /**
     * Paints the box on a given graphics context.
     * 
     * @param crg     A clipping rectangle.
     * @param tlayout A low level canvas.
     */
    public void paint(Rect2 crg, TextLayout2 tlayout)
    {
        // Children receive the clipped rectangle, so nothing is drawn outside any ancestor; a box
        // with no visible area skips itself and its whole subtree.
        Rect2 clrg = crg.intersect(left, top, right, bottom);
        if (clrg.getWidth() != 0 && clrg.getHeight() != 0) {
            paintBorder(clrg, tlayout);

            for (LayoutBox child = this.firstChild; child != null; child = child.nextSibling)
                child.paint(clrg, tlayout);
        }
    }

    public void applyStyleTo(TextStyle dst, int mask, TextLayout2 tc)
    {
        getNode().inheritStyle(dst, mask);
        dst.mergeFrom(tc.getFont(), mask);
    }

    public boolean containsPoint(int x, int y)
    {
        // Both edges are inclusive, so a point on a border shared by two siblings matches the
        // earlier one in hitTest.
        return this.left <= x && x <= this.right && this.top <= y
                && y <= this.bottom;
    }

    public boolean layout(TextLayout2 tlayout)
    {
        // Each child is placed below the previous one at the content origin and given the full
        // inner width with its old height. Its own layout then runs and may change both
        // dimensions.
        measure(tlayout);

        LayoutBox child = this.firstChild;
        int width = getInnerWidth();
        int rgL = getContentLeft(), rgT = getContentTop();
        int ch = 0;
        int itemIndex = 0;
        this.contentWidth = 0;
        this.contentWidth += getNode().getTextLength();
        int cw = width;
        while (child != null) {
            child.setOrigin(rgL, rgT + ch);
            child.setExtent(width, child.getHeight());
            // list items are numbered in order of appearance
            if (child.getNode().getType() == 9) {
                ((ListItemBox) child).setItemNumber(itemIndex);
                // itemIndex counts only type 9 children, starting at 0, so other children between
                // items do not restart the numbering.
                itemIndex++;
            }
            // A failing child stops layout at once and leaves the later children unplaced.
            if (!child.layout(tlayout))
                return false;
            ch += child.getHeight();
            if (cw < child.getWidth())
                cw = child.getWidth();
            this.contentWidth += child.getContentWidth();
            child = child.nextSibling;
        }
        // Width is the larger of the inner width and the widest child; height is the sum of child
        // heights. Width goes first because applyVerticalMargins keeps the current width. Example:
        // inner width 100 and children 100 by 20 and 120 by 30 give a content size of 120 by 50
        // before insets.
        applyPadding(cw);
        applyVerticalMargins(ch);
        return true;
    }

    public int getHeight()
    {
        return this.bottom - this.top;
    }

    /**
     * Sum of the left and right insets, the same terms getInnerWidth subtracts, clamped at 0.
     * measure runs first so scale uses the current unit.
     */
    protected long getHorizontalBorder(TextLayout2 tlayout)
    {
        measure(tlayout);
        TextStyle dest = this.node.getStyle();
        long border = 0;
        if (dest != null) {
            if ((dest.flags & 0x2) != 0) {
                border += scale(dest.ascent);
                border += scale(dest.descent);
            }
            if ((dest.flags & 0x8) != 0) {
                Assert.check(dest.italic <= 3);
                border += dest.italic;
                Assert.check(dest.bold <= 3);
                border += dest.bold;
            }
            if ((dest.flags & 0x4000) != 0) {
                border += scale(dest.fontWeight);
                border += scale(dest.fontStyle);
            }
        }
        if (border < 0)
            border = 0;
        return border;
    }

    /**
     * Finds the document node containing the given offset and stores
     * the offset within that node in tailLength.
     */
    public Element findNodeAt(int point, AppConstants tailLength)
    {
        // The element that follows this box's subtree bounds the search, so findNextNode returns
        // null instead of walking past it. locateChild supplies the box and the offset within it;
        // the elements from that box's node onward then consume their text lengths until one holds
        // the remainder.
        Element hint = findContainerNode();
        AppConstants tail = new AppConstants(point);
        LayoutBox tlBox = locateChild(point, tail);
        if (tlBox == null)
            return null;
        point = (int) tail.value;

        Element node = tlBox.getNode();
        while (node != null) {
            if (point < node.getTextLength()) {
                tailLength.value = point;
                return node;
            }
            point -= node.getTextLength();
            node = findNextNode(node, hint);
        }
        return null;
    }

    /**
     * Takes a content height and sets the outer height to it plus the top and bottom insets,
     * keeping the width. Example: content height 50 with flag 0x8, underline 1 and strike 2 gives
     * 53.
     */
    public void applyVerticalMargins(int w)
    {
        int h = getWidth();
        TextStyle dest = this.node.getStyle();
        if (dest != null) {
            if ((dest.flags & 0x2) != 0) {
                w += scale(dest.baselineShift) + scale(dest.kerning);
            }
            if ((dest.flags & 0x8) != 0) {
                Assert.check(dest.underline <= 3);
                Assert.check(dest.strike <= 3);
                w += dest.underline + dest.strike;
            }
            if ((dest.flags & 0x4000) != 0) {
                w += scale(dest.fontSize) + scale(dest.fontFamily);
            }
        }
        setExtent(h, w);
    }

    public void setOrigin(int ox, int oy)
    {
        // Moves the box and keeps its size by reapplying the previous width and height from the
        // new origin.
        int w = getWidth(), h = getHeight();
        this.left = ox;
        this.top = oy;
        setExtent(w, h);
    }

    void paintBorder(Rect2 c, TextLayout2 tlayout)
    {
        TextStyle dest = this.node.getStyle();
        if (dest != null) {
            int rgL = this.left, rgT = this.top;
            int rgR = this.right, rgB = this.bottom;

            // These four scaled offsets are applied whether or not flag 0x2 is set. With flag 0x8
            // each nonzero edge is drawn in the timestamp colour, and the top and bottom edges
            // move rgT and rgB inward. innerL and innerR record the inside of the side edges, so
            // the flag 0x400 background covers only the area within all four edges, clipped to c.
            rgL += scale(dest.ascent);
            rgT += scale(dest.baselineShift);
            rgR -= scale(dest.descent);
            rgB -= scale(dest.kerning);
            // horizontal bounds inside the side borders
            int innerL = rgL, innerR = rgR;
            if ((dest.flags & 0x8) != 0) {
                tlayout.setLineColor(dest.timestamp);
                tlayout.setFillColor(dest.timestamp);
                if (dest.italic != 0)
                    tlayout.drawLine(rgL, rgT, innerL = rgL + dest.italic, rgB);
                if (dest.bold != 0)
                    tlayout.drawLine(innerR = rgR - dest.bold, rgT, rgR, rgB);
                if (dest.underline != 0)
                    tlayout.drawLine(rgL, rgT, rgR, rgT += dest.underline);
                if (dest.strike != 0) {
                    tlayout.drawLine(rgL, rgB - dest.strike, rgR, rgB);
                    rgB -= dest.strike;
                }
            }
            if ((dest.flags & 0x400) != 0) {
                long brush = BaseThemeActivity.mapColor(tlayout.isDirty(),
                        dest.colorValue);
                tlayout.setLineColor(brush);
                tlayout.setFillColor(brush);
                Rect2 nc = c.intersect(innerL, rgT, innerR, rgB);
                tlayout.drawLine(nc.left, nc.top, nc.right, nc.bottom);
            }
        }

    }

    /** Finds the deepest box whose vertical span contains the given point. */
    public LayoutBox findLeafAt(int point)
    {
        // Scans one level at a time, starting with this box and its following siblings. The first
        // box whose top-to-bottom range includes point (inclusive) is remembered, and its children
        // are scanned next. The deepest match is returned, or null if nothing on the first level
        // matches.
        LayoutBox box = this, tlBox = null;
        do {
            LayoutBox sibling = box;
            box = null;
            while (sibling != null) {
                LayoutBox cBox = sibling;
                sibling = sibling.nextSibling;
                if (cBox.top <= point && point <= cBox.bottom) {
                    box = cBox.firstChild;
                    tlBox = cBox;
                    break;
                }
            }
        } while (box != null);
        return tlBox;
    }

    public void clear()
    {
        // next is read before child.clear because clear nulls the child's sibling links.
        LayoutBox next = null;
        for (LayoutBox child = this.firstChild; child != null; child = next) {
            next = child.nextSibling;
            child.clear();
        }
        this.parent = this.firstChild = this.lastChild = this.prevSibling = nextSibling = null;
        this.node = null;
    }

    public void setExtent(int w, int h)
    {
        this.right = this.left + w;
        this.bottom = this.top + h;
    }

    /**
     * Apply attributes to a context of the canvas and
     * measure its unit.
     */
    void measure(TextLayout2 tlayout)
    {
        // The style for mask 69840 is merged into a fresh TextStyle and passed to drawRect to set
        // up the context; the resulting ascent becomes unit. Until measure runs, unit is 0, and
        // every scaled inset depends on it.
        TextStyle c = new TextStyle();
        applyStyleTo(c, 69840, tlayout);
        tlayout.drawRect(c.leftMargin, c.alignment, c.decorationBits,
                c.rightMargin);
        this.unit = tlayout.getAscent();
    }

    public int getWidthAt(int offsetY)
    {
        Assert.check(false);
        return getContentWidth();
    }

    public LayoutBox getNextSibling()
    {
        return this.nextSibling;
    }

    public int getHeightAt(int point)
    {
        Assert.check(false);
        return getContentHeight();
    }

    public LayoutBox getPrevSibling()
    {
        return this.prevSibling;
    }

    public LayoutBox getFirstChild()
    {
        return this.firstChild;
    }

    public int scale(int value)
    {
        // Converts a style length using unit through TextLayout2.roundProduct.
        return TextLayout2.roundProduct(value, this.unit);
    }

    public LayoutBox getLastChild()
    {
        return this.lastChild;
    }

    public LayoutBox getParent()
    {
        return this.parent;
    }

    /**
     * Performs in-tree traversal.
     * Returns the box following the current one.
     */
    public LayoutBox nextNode()
    {
        // Depth-first successor: the first child, otherwise the next sibling of this box or of its
        // nearest ancestor; null after the last box of the tree.
        LayoutBox that = this;
        if (getFirstChild() != null)
            return getFirstChild();

        while (that != null) {
            if (that.getNextSibling() != null) {
                that = that.getNextSibling();
                break;
            }
            that = that.getParent();
        }
        return that;
    }

    /**
     * Finds a preceding box that overlaps this one horizontally
     * and lies above it.
     */
    public LayoutBox previousNode()
    {
        // Walks backward. A previous sibling is entered and followed down its last children,
        // stopping above an image box, and the box reached is tested. With no previous sibling the
        // walk moves to the parent, whose own bounds are not tested. A match needs a strict
        // horizontal overlap and its bottom at or above this box's top.
        LayoutBox that = this;
        do {
            if (that.getPrevSibling() != null) {
                that = that.getPrevSibling();
                while (that.getLastChild() != null) {
                    if (isSpecialNode(that.getLastChild()))
                        break;
                    that = that.getLastChild();
                }
                if (that.right > this.left && this.right > that.left
                        && that.bottom <= this.top)
                    return that;
            } else
                that = that.getParent();
        } while (that != null);
        return null;
    }

    /**
     * Finds a following box that overlaps this one horizontally
     * and lies below it.
     */
    public LayoutBox nextBox()
    {
        // Mirrors previousNode going forward along first children; a match must start at or below
        // this box's bottom.
        LayoutBox that = this;
        do {
            if (that.getNextSibling() != null) {
                that = that.getNextSibling();
                while (that.getFirstChild() != null) {
                    if (isSpecialNode(that.getFirstChild()))
                        break;
                    that = that.getFirstChild();
                }
                if (that.right > this.left && this.right > that.left
                        && this.bottom <= that.top)
                    return that;
            } else
                that = that.getParent();
        } while (that != null);
        return null;
    }

    public Element getNode()
    {
        return this.node;
    }

    public int getContentWidth()
    {
        return this.contentWidth;
    }

    public int getContentTop()
    {
        // Top inset: scaled baselineShift for flag 0x2, raw underline for 0x8, scaled fontSize for
        // 0x4000. These are the same terms that getContentHeight removes and applyVerticalMargins
        // adds.
        int rgT = this.top;
        TextStyle dest = this.node.getStyle();
        if (dest != null) {
            if ((dest.flags & 0x2) != 0)
                rgT += scale(dest.baselineShift);
            if ((dest.flags & 0x8) != 0) {
                Assert.check(dest.underline <= 3);
                rgT += dest.underline;
            }
            if ((dest.flags & 0x4000) != 0)
                rgT += scale(dest.fontSize);
        }
        return rgT;
    }

    public int getContentLeft()
    {
        // Left inset: scaled ascent for flag 0x2, raw italic for 0x8, scaled fontWeight for
        // 0x4000, matching getInnerWidth and applyPadding.
        int rgL = this.left;
        TextStyle dest = this.node.getStyle();
        if (dest != null) {
            if ((dest.flags & 0x2) != 0)
                rgL += scale(dest.ascent);
            if ((dest.flags & 0x8) != 0) {
                Assert.check(dest.italic <= 3);
                rgL += dest.italic;
            }
            if ((dest.flags & 0x4000) != 0)
                rgL += scale(dest.fontWeight);
        }
        return rgL;
    }

    public int getContentHeight()
    {
        // Clamped at 0 so that insets larger than the box do not give a negative height.
        int h = getHeight();
        TextStyle dest = this.node.getStyle();
        if (dest != null) {
            if ((dest.flags & 0x2) != 0) {
                h -= scale(dest.baselineShift);
                h -= scale(dest.kerning);
            }
            if ((dest.flags & 0x8) != 0) {
                Assert.check(dest.underline <= 3);
                Assert.check(dest.strike <= 3);
                h -= dest.underline;
                h -= dest.strike;
            }
            if ((dest.flags & 0x4000) != 0) {
                h -= scale(dest.fontSize);
                h -= scale(dest.fontFamily);
            }
        }
        if (h < 0)
            h = 0;
        return h;
    }

    public int getInnerWidth()
    {
        // Subtracts both horizontal insets, clamped at 0. Example: width 100 with flag 0x8, italic
        // 2 and bold 3 gives 95.
        int width = getWidth();
        TextStyle dest = this.node.getStyle();
        if (dest != null) {
            if ((dest.flags & 0x2) != 0) {
                width -= scale(dest.ascent);
                width -= scale(dest.descent);
            }
            if ((dest.flags & 0x8) != 0) {
                Assert.check(dest.italic <= 3);
                Assert.check(dest.bold <= 3);
                width -= dest.italic;
                width -= dest.bold;
            }
            if ((dest.flags & 0x4000) != 0) {
                width -= scale(dest.fontWeight);
                width -= scale(dest.fontStyle);
            }
        }
        if (width < 0)
            width = 0;
        return width;
    }

    /**
     * Returns the element of the closest following sibling of this box or of an ancestor, the
     * first element after this subtree's boxes; null for the last subtree of the tree.
     */
    public Element findContainerNode()
    {
        LayoutBox that = this;
        do {
            if (that.getNextSibling() != null)
                return that.getNextSibling().node;
            that = that.getParent();
        } while (that != null);
        return null;
    }

    public int getExtraMargin()
    {
        return 0;
    }

    /**
     * Returns the number of characters preceding this box
     * in the document.
     */
    public int getOffset()
    {
        // Counts the characters before this box. If the children's contentWidth sums to the
        // parent's, the parent has no text of its own, and the preceding siblings' widths suffice.
        // Otherwise the text lengths of elements from the parent's node up to this node, in tree
        // order, are added. The parent's offset is added recursively up to the root, which counts
        // 0. Example: children 4 and 6 under a parent of width 10 give the second child 4 plus the
        // parent's offset.
        LayoutBox parent = getParent();
        if (parent == null)
            return 0;
        int ofs = 0, contentWidth = 0;
        LayoutBox p = parent.getFirstChild();
        do {
            contentWidth += p.getContentWidth();
            p = p.getNextSibling();
        } while (p != null);

        if (parent.getContentWidth() == contentWidth) {
            for (LayoutBox i = parent.getFirstChild(); i != this; i = i
                    .getNextSibling())
                ofs += i.getContentWidth();
        } else {
            for (Element i = parent.getNode(); i != this.getNode(); i = i
                    .getNextInTree())
                ofs += i.getTextLength();
        }

        return ofs + parent.getOffset();
    }

    /**
     * Filled by hitTest with the element under the point; LayoutBox.hitTest sets offset to 0.
     */
    public static class HitResult {
        Element node;
        int offset;
    }
}

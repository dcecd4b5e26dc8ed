/*
 * A box for a list item that indents its children by a marker column and draws a bullet or a
 * number in it. The column width per level comes from measureMarker and the number of levels from
 * countSiblingItems. The number comes from itemNumber, which LayoutBox.layout sets before calling
 * layout.
 */
package com.fenlerel.layout;

import com.fenlerel.AppConstants;
import com.fenlerel.debug.Assert;

public class ListItemBox extends LayoutBox {
    /**
     * Zero-based position among the type 9 children of the parent; paintBorder shows itemNumber +
     * 1.
     */
    int itemNumber;

    protected ListItemBox(Element node)
    {
        super(node);
    }

    public static ListItemBox create(Element node)
    {
        return new ListItemBox(node);
    }

    @Override
    public void computeExtents(TextLayout2 tlayout, AppConstants min,
            AppConstants max)
    {
        super.computeExtents(tlayout, min, max);
        // The indent is one marker width per type 8 ancestor plus one. Example: a marker 10 wide
        // with two type 8 ancestors adds 30 to both bounds.
        long marker = (countSiblingItems() + 1) * measureMarker(tlayout);
        min.value += marker;
        max.value += marker;
    }

    @Override
    public boolean layout(TextLayout2 tlayout)
    {
        measure(tlayout);
        AppConstants mw = new AppConstants(0), Mw = new AppConstants(0);
        computeExtents(tlayout, mw, Mw);
        int marker = measureMarker(tlayout)
                * (countSiblingItems() + 1);

        LayoutBox child = getFirstChild();
        int width = getInnerWidth(), height = 0;
        // The inner width is widened when the box is narrower than the minimum extent computed
        // just above.
        if (width + getHorizontalBorder(tlayout) < mw.value)
            width = (int) (mw.value - getHorizontalBorder(tlayout));
        this.contentWidth = 0;
        this.contentWidth += getNode().getTextLength();
        int rgL = getContentLeft(), rgT = getContentTop();
        while (child != null) {
            // Children are shifted right by the marker indent and narrowed by it; the final width
            // grows if a child plus the indent is wider.
            child.setOrigin(rgL + marker, height + rgT);
            child.setExtent(width - marker, child.getHeight());
            if (!child.layout(tlayout))
                return false;
            height += child.getHeight();
            if (width < child.getWidth() + marker)
                width = child.getWidth() + marker;
            this.contentWidth += child.getContentWidth();
            child = child.getNextSibling();
        }
        applyPadding(width);
        applyVerticalMargins(height);
        return true;
    }

    /**
     * paddingChars hold the widest number template; measureMarker measures a suffix of it.
     */
    static final char[] paddingChars = new char[] { '0', '0', '0', '0', '0',
            '.', ' ' };
    static final char[] bulletChars = new char[] { '\u2022', ' ' };

    @Override
    void paintBorder(Rect2 rg, TextLayout2 tlayout)
    {
        super.paintBorder(rg, tlayout);
        TextStyle dest = new TextStyle();
        this.applyStyleTo(dest, 103120, tlayout);
        Assert.check((dest.flags & 0x200) != 0);
        tlayout.setTextColor(dest.pageBreak);
        tlayout.drawRect(dest.leftMargin, dest.alignment, dest.decorationBits,
                dest.rightMargin);

        int l = getContentLeft(), t = getContentTop();
        int itemWidth = measureMarker(tlayout);
        // The marker sits in the last indent slot, one marker width for each type 8 ancestor to
        // the right, and t moves down by ascent minus descent.
        l += countSiblingItems() * itemWidth;
        t += (tlayout.getAscent() - tlayout.getDescent());
        if (dest.indentLevel == 0)
            tlayout.drawText(bulletChars, 0, bulletChars.length, l, t);
        else {
            // Numbers are written as "n. " and right-aligned inside the marker width, so numbers
            // of different lengths line up on the dot; capacity 7 fits ". " plus five digits.
            StringBuffer buff = new StringBuffer(". ".length() + 5);
            buff.append(itemNumber + 1);
            buff.append(". ");
            char[] chars = new char[buff.length()];
            buff.getChars(0, buff.length(), chars, 0);
            l += itemWidth - tlayout.textWidth(chars, 0, chars.length);
            tlayout.drawText(chars, 0, chars.length, l, t);
        }
    }

    int measureMarker(TextLayout2 tlayout)
    {
        TextStyle dest = new TextStyle();
        this.applyStyleTo(dest, 102608, tlayout);
        tlayout.drawRect(dest.leftMargin, dest.alignment, dest.decorationBits,
                dest.rightMargin);
        // A bullet's width is used when indentLevel is 0. Otherwise the width is that of a zero
        // template sized to the number: "00. " below 100, "000. " below 1000, else "00000. ".
        // Example: itemNumber 41 shows 42 and is measured as "00. ".
        if (dest.indentLevel == 0)
            return tlayout.textWidth(bulletChars, 0, bulletChars.length);
        if (itemNumber + 1 < 100)
            return tlayout.textWidth(paddingChars, 3, paddingChars.length - 3);
        if (itemNumber + 1 < 1000)
            return tlayout.textWidth(paddingChars, 2, paddingChars.length - 2);
        return tlayout.textWidth(paddingChars, 0, paddingChars.length);
    }

    public void setItemNumber(int number)
    {
        this.itemNumber = number;
    }

    int countSiblingItems()
    {
        int count = 0;
        // The walk starts at this item's own element, which is type 9, so only type 8 elements
        // among its ancestors are counted.
        Element that = getNode();
        while (that != null) {
            if (that.getType() == 8)
                count++;
            that = that.getParent();
        }
        return count;
    }
}

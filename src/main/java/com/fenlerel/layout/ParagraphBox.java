package com.fenlerel.layout;

import com.fenlerel.AppConstants;

/**
 * Box of a table (element type 4). Rows (type 5) get no box of their own, so the children are the
 * cells; consecutive children whose elements share a parent form one row. Column widths come from
 * the cells' minimum and maximum extents.
 */
public class ParagraphBox extends LayoutBox {

    protected ParagraphBox(Element node)
    {
        super(node);
    }

    public static ParagraphBox create(Element node)
    {
        return new ParagraphBox(node);
    }

    /** Index of the child's column: its position among the preceding children of its row. */
    static int columnOf(LayoutBox child)
    {
        int column = 0;
        for (LayoutBox p = child.getPrevSibling(); p != null
                && p.getNode().getParent() == child.getNode().getParent(); p = p.getPrevSibling())
            column++;
        return column;
    }

    int countColumns()
    {
        int columns = 0;
        for (LayoutBox child = getFirstChild(); child != null; child = child.getNextSibling())
            columns = Math.max(columns, columnOf(child) + 1);
        return columns;
    }

    /** Measures the table and returns the per-column minimum and maximum widths. */
    long[][] measureColumns(TextLayout2 tlayout)
    {
        measure(tlayout);
        int columns = countColumns();
        long[] min = new long[columns];
        long[] max = new long[columns];
        AppConstants cmin = new AppConstants();
        AppConstants cmax = new AppConstants();
        for (LayoutBox child = getFirstChild(); child != null; child = child.getNextSibling()) {
            int column = columnOf(child);
            child.computeExtents(tlayout, cmin, cmax);
            min[column] = Math.max(min[column], cmin.value);
            max[column] = Math.max(max[column], cmax.value);
        }
        return new long[][] {min, max};
    }

    static long sum(long[] values)
    {
        long sum = 0;
        for (long value : values)
            sum += value;
        return sum;
    }

    @Override
    public void computeExtents(TextLayout2 tlayout, AppConstants min,
            AppConstants max)
    {
        long[][] columns = measureColumns(tlayout);
        long w = getHorizontalBorder(tlayout);
        min.value = sum(columns[0]) + w;
        max.value = sum(columns[1]) + w;
    }

    /**
     * Columns get their maximum width when all fit, their minimum when not even those fit, and
     * otherwise the minimum plus a share of the remaining width in proportion to max - min.
     */
    @Override
    public boolean layout(TextLayout2 tlayout)
    {
        long[][] columns = measureColumns(tlayout);
        long[] cmin = columns[0], cmax = columns[1];
        long sumMin = sum(cmin), sumMax = sum(cmax);
        int width = getInnerWidth();
        int[] cw = new int[cmin.length];
        for (int i = 0; i < cw.length; i++) {
            if (sumMax <= width)
                cw[i] = (int) cmax[i];
            else if (sumMin >= width)
                cw[i] = (int) cmin[i];
            else
                cw[i] = (int) (cmin[i] + (cmax[i] - cmin[i]) * (width - sumMin) / (sumMax - sumMin));
        }

        this.contentWidth = getNode().getTextLength();
        int rgL = getContentLeft(), rgT = getContentTop();
        int tableWidth = 0, y = 0;
        LayoutBox child = getFirstChild();
        while (child != null) {
            // one row: lay the cells out side by side, then give them the row's height
            LayoutBox rowStart = child;
            int x = 0, rowHeight = 0, column = 0;
            do {
                int w = cw[column++];
                child.setOrigin(rgL + x, rgT + y);
                child.setExtent(w, child.getHeight());
                if (!child.layout(tlayout))
                    return false;
                x += child.getWidth();
                if (rowHeight < child.getHeight())
                    rowHeight = child.getHeight();
                this.contentWidth += child.getContentWidth();
                child = child.getNextSibling();
            } while (child != null && child.getNode().getParent() == rowStart.getNode().getParent());
            for (LayoutBox cell = rowStart; cell != child; cell = cell.getNextSibling())
                cell.setExtent(cell.getWidth(), rowHeight);
            if (tableWidth < x)
                tableWidth = x;
            y += rowHeight;
        }
        applyPadding(tableWidth);
        applyVerticalMargins(y);
        return true;
    }
}

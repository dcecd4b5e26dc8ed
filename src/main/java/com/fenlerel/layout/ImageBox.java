/*
 * A box that shows an image fetched through TextLayout2 from the element's attribute 4, cached
 * after the first successful load. computeExtents adds the image's natural width to both width
 * bounds. layout picks horizontal and vertical scale factors, either from style flags or from the
 * available width, and sizes the box to the scaled image plus insets. paintBorder draws the image
 * and, inside the selection, an overlay.
 */
package com.fenlerel.layout;

import com.fenlerel.AppConstants;

public class ImageBox extends LayoutBox {
    /**
     * Cached image, null until loadImage succeeds.
     */
    ImageData image = null;
    /**
     * Scale factors set by layout; paintBorder passes only widthScale to drawImage.
     */
    float widthScale, heightScale;

    protected ImageBox(Element node)
    {
        super(node);
    }

    public static ImageBox create(Element node)
    {
        return new ImageBox(node);
    }

    @Override
    public void computeExtents(TextLayout2 tlayout, AppConstants min,
            AppConstants max)
    {
        super.computeExtents(tlayout, min, max);
        // Both calls return the same object because the first one caches the image; a missing
        // image adds 0 to both bounds.
        int i_width = loadImage(tlayout) != null ? loadImage(tlayout)
                .getWidth() : 0;
        long dimens = i_width;
        min.value += dimens;
        max.value += dimens;
    }

    @Override
    public boolean layout(TextLayout2 tlayout)
    {
        measure(tlayout);
        ImageData data;
        if ((data = loadImage(tlayout)) != null) {
            boolean dim_src = tlayout.canDrawImages();
            // Flag 0x40000 fixes the height to unit * padding / 10 and flag 0x80000 fixes the
            // width to unit * border / 10. When only one flag is set, the other scale copies it so
            // the aspect ratio holds, and either flag turns off fitting to the available width.
            // Example: unit 12 and padding 50 give 60, so an image 120 high gets heightScale 0.5,
            // and widthScale 0.5 too if 0x80000 is clear.
            widthScale = heightScale = 1.0f;
            TextStyle dest = this.node.getStyle();
            if (dest != null) {
                if ((dest.flags & 0x40000) != 0) {
                    heightScale = unit * dest.padding / 10;
                    heightScale /= data.getHeight();

                    if ((dest.flags & 0x80000) == 0)
                        widthScale = heightScale;
                    dim_src = false;
                }
                if ((dest.flags & 0x80000) != 0) {
                    widthScale = unit * dest.border / 10;
                    widthScale /= data.getWidth();
                    if ((dest.flags & 0x40000) == 0)
                        heightScale = widthScale;

                    dim_src = false;
                }
            }

            // Fitting only shrinks: an image 200 by 100 in an inner width of 150 gets both scales
            // 0.75 and becomes 150 by 75. A wider box leaves the scales at 1.
            if (dim_src) {
                int width = getInnerWidth();
                if (width < data.getWidth())
                    heightScale = widthScale = (float) width / data.getWidth();
            }

            // Height must be applied before width, because applyVerticalMargins keeps the current
            // width and applyPadding keeps the height just set; adding 0.5 before the cast rounds
            // to the nearest pixel.
            applyVerticalMargins((int) (data.getHeight() * heightScale + 0.5));
            applyPadding((int) (data.getWidth() * widthScale + 0.5));
        } else {
            applyVerticalMargins(0);
            applyPadding(0);
        }
        // The image contributes only its own element's text length to the character offsets.
        this.contentWidth = 0;
        this.contentWidth += this.node.getTextLength();
        return true;
    }

    @Override
    void paintBorder(Rect2 cr, TextLayout2 tlayout)
    {
        super.paintBorder(cr, tlayout);
        tlayout.drawImage(getContentLeft(), getContentTop(), loadImage(tlayout),
                widthScale);
        // The overlay is painted only when the box offset lies in [getSelectionStart, getSelectionEnd).
        // Bits 0x4, 0x1 and 0x2 of getLineHeight select line, image and four edges.
        if (tlayout.hasSelection()) {
            int point = getOffset();
            if (point >= tlayout.getSelectionStart()
                    && point < tlayout.getSelectionEnd()) {
                // The overlay colour comes from getLinkColor on two fields of this box's style,
                // merged with mask 1536.
                TextStyle dest = new TextStyle();
                applyStyleTo(dest, 1536, tlayout);
                int flags = tlayout.getLineHeight();
                long tsca = tlayout
                        .getLinkColor(dest.pageBreak, dest.colorValue);
                if ((flags & 0x4) != 0) {
                    tlayout.setLineColor(tsca);
                    tlayout.setFillColor(tsca);
                    tlayout.drawLine(this.left, this.top, this.right,
                            this.bottom);
                }
                if ((flags & 0x1) != 0)
                    tlayout.drawImage(getContentLeft(), getContentTop(),
                            loadImage(tlayout), widthScale);
                if ((flags & 0x2) != 0) {
                    tlayout.setLineColor(tsca);
                    tlayout.fillRect(this.left, this.top, this.right, this.top);
                    tlayout.fillRect(this.left, this.bottom, this.right,
                            this.bottom);
                    tlayout.fillRect(this.left, this.top, this.left,
                            this.bottom);
                    tlayout.fillRect(this.right, this.top, this.right,
                            this.bottom);
                }
            }
        }
    }

    @Override
    public void clear()
    {
        // Only the cached image is dropped, so a later loadImage fetches it again.
        this.image = null;
    }

    ImageData loadImage(TextLayout2 tlayout)
    {
        if (image != null)
            return image;
        // A missing attribute or a load that throws leaves image null, so the next call tries
        // again.
        String location = getNode().getAttribute(4);
        if (location != null)
            try {
                this.image = tlayout.loadImage(location);
            } catch (Exception e) {
            }
        return image;
    }
}

package com.fenlerel.layout;

/** An image the layout places: only its size matters to the layout, the drawer paints it. */
public interface ImageData {
    int getWidth();

    int getHeight();
}

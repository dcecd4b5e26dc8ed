package com.fenlerel.layout;

/** Supplies the images an article names (attribute 4 of an img element). */
public interface ImageLoader {
    /**
     * @return the image, a placeholder still loading, or null when there is none
     */
    ImageData loadImage(String location) throws Exception;
}

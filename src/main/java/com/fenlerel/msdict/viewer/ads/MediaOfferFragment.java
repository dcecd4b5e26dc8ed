package com.fenlerel.msdict.viewer.ads;

import com.fenlerel.msdict.viewer.R;

/**
 * Offer for the media reader app, opened in the store under its package name.
 */
public class MediaOfferFragment extends OfferAppFragment {
    @Override
    protected int getIconRes() {
        return R.drawable.ic_media;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.app_name_media);
    }

    @Override
    protected String getMarketPackage() {
        return "com.fenlerel.ubreader_west";
    }
}

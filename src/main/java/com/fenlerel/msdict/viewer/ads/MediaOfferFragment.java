package com.fenlerel.msdict.viewer.ads;

import com.fenlerel.msdict.viewer.AppResources;

/**
 * Offer for the media reader app, opened in the store under its package name.
 */
public class MediaOfferFragment extends OfferAppFragment {
    @Override
    protected int getIconRes() {
        return AppResources.ResDrawable.ic_media;
    }

    @Override
    protected String getTitle() {
        return getString(AppResources.ResString.app_name_media);
    }

    @Override
    protected String getMarketPackage() {
        return "com.fenlerel.ubreader_west";
    }
}

package com.fenlerel.msdict.viewer.ads;

import com.fenlerel.msdict.viewer.AppResources;

/**
 * Offer for the office app, opened in the store under its package name.
 */
public class OfficeOfferFragment extends OfferAppFragment {
    @Override
    protected int getIconRes() {
        return AppResources.ResDrawable.ic_office;
    }

    @Override
    protected String getTitle() {
        return getString(AppResources.ResString.app_name_office);
    }

    @Override
    protected String getMarketPackage() {
        return "com.fenlerel.office";
    }
}

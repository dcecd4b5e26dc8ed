package com.fenlerel.msdict.viewer.ads;

import com.fenlerel.msdict.viewer.AppResources;

/**
 * Offer for the file manager app, opened in the store under its package name.
 */
public class FileCommanderOfferFragment extends OfferAppFragment {
    @Override
    protected int getIconRes() {
        return AppResources.ResDrawable.ic_file_commander;
    }

    @Override
    protected String getTitle() {
        return getString(AppResources.ResString.app_name_file_commander);
    }

    @Override
    protected String getMarketPackage() {
        return "com.fenlerel.fileman";
    }
}

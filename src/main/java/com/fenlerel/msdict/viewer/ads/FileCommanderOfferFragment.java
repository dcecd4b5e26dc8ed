package com.fenlerel.msdict.viewer.ads;

import com.fenlerel.msdict.viewer.R;

/**
 * Offer for the file manager app, opened in the store under its package name.
 */
public class FileCommanderOfferFragment extends OfferAppFragment {
    @Override
    protected int getIconRes() {
        return R.drawable.ic_file_commander;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.app_name_file_commander);
    }

    @Override
    protected String getMarketPackage() {
        return "com.fenlerel.fileman";
    }
}

/*
 * Supplies the icon, localized title and store package name that OfferAppFragment shows for its
 * office offer.
 */
package com.fenlerel.msdict.viewer.ads;

import com.fenlerel.msdict.viewer.R;

public class OfficeOfferFragment extends OfferAppFragment {
    @Override
    protected int getIconRes() {
        return R.drawable.ic_office;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.app_name_office);
    }

    @Override
    protected String getMarketPackage() {
        // Package id placed after "details?id=" in the market URL.
        return "com.fenlerel.office";
    }
}

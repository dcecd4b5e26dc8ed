package com.fenlerel.msdict.viewer.ads;

import com.fenlerel.msdict.viewer.R;

/**
 * Offer for the translator app, opened in the store under its package name.
 */
public class TranslatorOfferFragment extends OfferAppFragment {
    @Override
    protected int getIconRes() {
        return R.drawable.ic_translator;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.app_name_translator);
    }

    @Override
    protected String getMarketPackage() {
        return "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full";
    }
}

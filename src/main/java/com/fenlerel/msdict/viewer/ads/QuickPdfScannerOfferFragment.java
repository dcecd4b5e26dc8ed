package com.fenlerel.msdict.viewer.ads;

import com.fenlerel.msdict.viewer.R;

/**
 * Offer for the PDF scanner app, opened in the store under its package name.
 */
public class QuickPdfScannerOfferFragment extends OfferAppFragment {
    @Override
    protected int getIconRes() {
        return R.drawable.ic_quick_pdf_scanner;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.app_name_quick_pdf_scanner);
    }

    @Override
    protected String getMarketPackage() {
        return "com.fenlerel.mobiscanner";
    }
}

package com.fenlerel.offers.util;

import android.content.Context;

import com.fenlerel.msdict.activation.OfferState;

/**
 * Brings the offer state up to date before ads are decided: an offered app that is installed
 * by now is accepted, which starts its ad-free days.
 */
public class OfferHelper {
    public void prepare(Context context) {
        OfferState.acceptOffer(context);
    }
}

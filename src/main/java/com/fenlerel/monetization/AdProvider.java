package com.fenlerel.monetization;

import android.content.Context;

/**
 * Prepares the ad networks before the first ad is requested.
 */
public interface AdProvider {
    void initialize(Context context);
}

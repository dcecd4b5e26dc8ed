package com.fenlerel.monetization;

import android.content.Context;
import android.util.Log;

/**
 * The house ad provider behind the "huawei" banner slot. This build carries no Huawei Ads kit,
 * so there is nothing to set up: the banner goes on to the next provider in its order.
 */
public class AdProviderImpl implements AdProvider {
    @Override
    public void initialize(Context context) {
        Log.d("AdProvider", "No Huawei Ads kit in this build; nothing to initialize.");
    }
}

// STAND-IN for the Google Mobile Ads SDK (play-services-ads is not served on Maven Central).
// No network: a load answers a plain placeholder ad whose headline names its ad unit.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

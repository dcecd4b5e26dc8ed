/*
 * Checks that an offer for another app counts only once that app's package is installed. Accepting
 * it sets the offer's expiry to today's day number plus the configured ad-free days for that
 * offer.
 */
package com.fenlerel.msdict.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.fenlerel.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfferStateTest {
    @Test
    public void installedOfferedAppGrantsItsAdFreeDays() {
        Context context = RuntimeEnvironment.getApplication();
        OfferState.init(context);
        OfferState.getInstance().setCurrentOffer("office", true, context);
        // Accepting fails while the offered package is missing from the package manager.
        assertFalse(OfferState.acceptOffer(context));

        PackageInfo office = new PackageInfo();
        office.packageName = "com.fenlerel.office";
        shadowOf(context.getPackageManager()).installPackage(office);
        assertTrue(OfferState.acceptOffer(context));
        // Expiry is a day number: for example, day 100 with 30 ad-free days gives 130.
        assertEquals(TrialManager.currentDay() + AppConfig.getAdFreeDaysOffice(),
                OfferState.getInstance().getExpiryTime());
        // The offer stays unexpired exactly when the configured day count is zero or more.
        assertEquals(AppConfig.getAdFreeDaysOffice() >= 0, !OfferState.getInstance().isExpired());
    }
}

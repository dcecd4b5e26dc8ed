package com.fenlerel.msdict.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.fenlerel.msdict.viewer.MSDictApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void adsAndPremiumThemesFollowTheLicenceTheBillingPathRecords() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(AppUtils.shouldShowAds(context));
        assertFalse(AccessChecker.isAccessAllowed(context));

        MSDictApp.setSubscribed(true, context);
        assertFalse(AppUtils.shouldShowAds(context));
        assertTrue(AccessChecker.isAccessAllowed(context));

        MSDictApp.setSubscribed(false, context);
        assertTrue(AppUtils.shouldShowAds(context));
    }
}

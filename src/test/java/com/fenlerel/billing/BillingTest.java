package com.fenlerel.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private final List<String> resolved = new ArrayList<>();
    private final List<String> completed = new ArrayList<>();
    private final Billing.PurchaseCallback callback = new Billing.PurchaseCallback() {
        @Override
        public void onSkuResolved(String sku) {
            resolved.add(sku);
        }

        @Override
        public void onPurchaseCompleted(String purchaseType) {
            completed.add(purchaseType);
        }
    };

    @After
    public void tearDown() {
        InAppBillingService.clearPurchases();
        Billing.setPremium(false);
    }

    @Test
    public void unpaidUserOwnsNothingAndABuyEndsUnpaid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Billing.startSetup(activity, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("INAPP_NONE", resolved.get(0));

        Billing.startPurchaseOfType(activity, false, callback, Billing.PurchaseType.OneTime);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(completed.isEmpty());
        assertFalse(Billing.isPremiumUser(activity));
        assertEquals(activity.getString(com.fenlerel.msdict.viewer.R.string.purchase_not_completed),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseRecordedOnTheStoreMakesThePremiumUser() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InAppBillingService.setPurchase(activity.getPackageName(), "some.product", "inapp");
        Billing.startSetup(activity, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals("INAPP_NONE", resolved.get(0));
        assertTrue(Billing.isPremiumUser(activity));
    }
}

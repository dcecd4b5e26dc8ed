/*
 * Checks that AppConfig answers with its bundled default values from the start, and that a remote
 * fetch succeeds and leaves those values in place.
 */
package com.fenlerel.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    @Test
    public void defaultsAnswerFromTheAppsStartAndAFetchKeepsThem() {
        // values of res/xml/default_config.xml, installed when the application is created
        assertEquals("one-time", AppConfig.getInappType());
        assertEquals("admob-facebook", AppConfig.getInterstitialType());
        assertEquals("Interstitial-Rate-GoPremium", AppConfig.getArticlePopupTypes());
        assertEquals(3, AppConfig.getArticleInterstitialFirst());

        // A one-element array, so the anonymous callback can record its success.
        final boolean[] done = new boolean[1];
        AppConfig.fetchRemoteConfig(new ConfigCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure() {
            }
        });
        // Idling the main looper lets the fetch deliver its callback before done is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done[0]);
        assertEquals("one-time", AppConfig.getInappType());
        assertEquals("google", AppConfig.getPaymentMethod());
    }
}

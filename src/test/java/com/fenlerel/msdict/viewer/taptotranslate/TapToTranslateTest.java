package com.fenlerel.msdict.viewer.taptotranslate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapToTranslateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void clipboardWatchPausesWhileAnInterstitialIsShown() {
        assertFalse(TTTProvider.isPaused(context));
        TapToTranslate.onAdShown(context);
        assertTrue(TTTProvider.isPaused(context));
        TapToTranslate.onInterstitialClosed(context);
        assertFalse(TTTProvider.isPaused(context));
    }
}

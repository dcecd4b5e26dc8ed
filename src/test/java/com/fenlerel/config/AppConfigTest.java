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
    public void fetchSucceedsAndKeepsTheInAppDefaults() {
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
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done[0]);
        // values from res/xml/default_config.xml
        assertEquals(AppConfig.getInappType(), com.fenlerel.config.RemoteConfig.getInappType());
        assertTrue(AppConfig.getInappType().length() > 0);
    }
}

/*
 * Stores dark as the theme, starts an activity for a user who has not bought the app, and checks
 * that the stored theme was rewritten to the edition theme.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseThemeActivityTest {

    @Test
    public void darkThemeOfAFreeUserFallsBackToTheEditionTheme() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the activity sees the value when it starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("theme", "dark").commit();

        Robolectric.buildActivity(EulaActivity.class).setup();

        assertEquals(BaseThemeActivity.themeName(context),
                PreferenceManager.getDefaultSharedPreferences(context).getString("theme", null));
    }
}

package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.DownloadServiceTest.clickPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.activation.RedeemDialog;
import com.fenlerel.msdict.viewer.ads.CacheIndexFragment;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** The settings screens, each entry as the user changes it and what reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /** Opens the settings screen from the drawer. */
    static SettingsFragment openSettings(StartedApp s) {
        s.clickDrawerItem(501);
        s.idle();
        return (SettingsFragment) s.main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
    }

    private static void waitFor(StartedApp s, View view) {
        s.idleUntil(40, () -> view.getVisibility() == View.VISIBLE);
    }

    @Test
    public void cacheIndexEntryFetchesEveryWordIndexBlockSoSearchWorksOffline() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            SettingsFragment settings = openSettings(s);
            assertTrue(settings.findPreference("cache_index").isEnabled());
            clickPreference(settings, "cache_index");
            s.idle();
            CacheIndexFragment dialog = (CacheIndexFragment) s.main.getSupportFragmentManager()
                    .findFragmentByTag(CacheIndexFragment.class.getCanonicalName());
            View v = dialog.getView();
            Button yes = v.findViewById(R.id.buttonYes);
            waitFor(s, yes);
            yes.performClick();
            Button close = v.findViewById(R.id.buttonClose);
            waitFor(s, close);
            assertEquals("Caching completed!", ((TextView) v.findViewById(R.id.textCacheMessage)).getText().toString());
            close.performClick();
            s.idle();

            // the dismissed dialog re-checks the entry: the index is on the device now
            assertTrue(DictionaryManager.getInstance(s.app).isOfflineMode());
            assertFalse(settings.findPreference("cache_index").isEnabled());
            s.server.stop();
            s.main.onBackPressed(); // back on the home screen, where the search box is
            assertEquals(java.util.Arrays.asList("bread", "butter"), SearchResults.search(s, "b"));
        }
    }

    @Test
    public void settingsEntriesReachWhatReadsThem() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            SettingsFragment settings = openSettings(s);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s.app);

            // not a store build: no update entry
            assertNull(settings.findPreference(s.app.getString(R.string.check_for_update_key)));

            // word of the day off, stored under the key Notificator reads
            clickPreference(settings, "word_day");
            assertFalse(prefs.getBoolean("word_day", true));

            // redeem, online: the redeem dialog
            clickPreference(settings, "redeem_code");
            s.idle();
            DialogFragment redeem = (DialogFragment) s.main.getSupportFragmentManager().findFragmentByTag("RedeemDialog");
            assertTrue(redeem instanceof RedeemDialog);
            redeem.dismiss();
            s.idle();

            // theme: an unpaid user gets the four colour themes (automatic and dark stay locked);
            // the choice is stored and MainActivity comes back in it
            clickPreference(settings, "theme");
            s.idle();
            ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals(4, rows.getAdapter().getCount());
            rows.getAdapter().getView(2, null, rows).performClick();
            s.idle();
            assertEquals("orange", prefs.getString("theme", null));
            assertTrue(s.main.isDestroyed());
            assertEquals(R.style.Theme_MSDict_Orange, (int) shadowOf(s.controller.get()).callGetThemeResId());
        }
    }

    @Test
    public void tapToTranslateSwitchAsksForTheOverlayThenStoresItsKeys() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            clickPreference(openSettings(s), "ttt_translate_group");
            s.idle();
            TTTSettingsFragment ttt = (TTTSettingsFragment) s.main.getSupportFragmentManager().findFragmentById(R.id.details_pane);

            // switching on without the overlay permission opens the lookup help, which asks for it
            clickPreference(ttt, "ttt_translate_switch");
            Intent lookup = shadowOf(s.main).getNextStartedActivity();
            assertEquals("com.fenlerel.msdict.intent.action.SHOW_LOOKUP", lookup.getAction());
            s.controller.newIntent(lookup);
            s.idle();
            LookupHelpDialog help = (LookupHelpDialog) s.main.getSupportFragmentManager().findFragmentByTag(LookupHelpDialog.tag);
            help.getView().findViewById(R.id.buttonAllow).performClick();
            assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    shadowOf(s.main).getNextStartedActivity().getAction());

            // granted there, the return to the app switches tap-to-translate on and starts it
            ShadowSettings.setCanDrawOverlays(true);
            s.controller.pause().resume();
            s.idle();
            TapToTranslateSettings tttSettings = TapToTranslateSettings.getInstance();
            assertTrue(tttSettings.isAllowed());
            assertEquals("com.fenlerel.msdict.intent.action.TTT_START", shadowOf(s.app).getNextStartedService().getAction());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s.app);
            assertTrue(prefs.getBoolean("ttt_translate_switch", false));

            // the dictionary choice and the circle switch are kept in the settings file
            clickPreference(ttt, "ttt_dict_package");
            ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            View row = rows.getAdapter().getView(0, null, rows);
            row.findViewById(0).performClick(); // the radio button takes its row's position as id
            assertEquals(s.app.getPackageName(), prefs.getString("ttt_dict_package", null));
            boolean circle = tttSettings.isNeedRefresh();
            clickPreference(ttt, "ttt_circle_switch");
            tttSettings.loadSettings(s.app);
            assertEquals(!circle, tttSettings.isNeedRefresh());
            assertEquals(s.app.getPackageName(), tttSettings.getPackageName());
        }
    }
}

/*
 * Robolectric tests of tap-to-translate. They cover TTTService starting in the foreground and
 * stopping from its notification action, a copied word leading through the circle activity or
 * straight to a MainActivity lookup, and TTTProvider and its broadcasts exchanging settings with a
 * sibling package. The settings object is reset before each test. Results are read from
 * Robolectric's records of started and stopped services, started activities and sent broadcasts,
 * each taken in recorded order.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.location.LinkParser;
import com.fenlerel.msdict.viewer.ArticlePagerFragment;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.SearchResults;
import com.fenlerel.msdict.viewer.StartedApp;
import com.fenlerel.msdict.viewer.TTTCircleActivity;
import com.fenlerel.msdict.viewer.TTTSettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class TTTServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetSettings() throws Exception {
        // the settings object lives in a static field; each test starts as a new install
        StartedApp.reset(TapToTranslateSettings.class, "instance");
    }

    @Test
    public void startRunsInTheForegroundAndItsStopActionStopsTheService() {
        // Robolectric only records service starts, so the service is built and given the start
        // intent by hand as command 1.
        ServiceController<TTTService> service = Robolectric.buildService(TTTService.class,
                new Intent("com.fenlerel.msdict.intent.action.TTT_START")).create().startCommand(0, 1);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        // The notification's first action wraps the stop intent, and the shadow reads it out of
        // the PendingIntent.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("com.fenlerel.msdict.intent.action.TTT_STOP", stop.getAction());

        // Delivering that intent as command 2 makes the service stop itself.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void copiedWordShowsTheCircleWhoseTapOpensItsArticleOrIsLookedUpAtOnce() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            ShadowSettings.setCanDrawOverlays(true);
            // Enabling records one or more service starts; the loop takes them in order until it
            // reaches the TTT_START one.
            TTTSettingsFragment.setTttEnabled(app, true);
            Intent start = shadowOf(app).getNextStartedService();
            while (!"com.fenlerel.msdict.intent.action.TTT_START".equals(start.getAction())) {
                start = shadowOf(app).getNextStartedService();
            }
            // The recorded start is run by hand so the service reacts to clipboard changes below.
            Robolectric.buildService(TTTService.class, start).create().startCommand(0, 1);
            ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);

            // prompt type "icon" (the default): the circle shows; its tap opens the word's article
            clipboard.setPrimaryClip(ClipData.newPlainText("", "pear"));
            // The service answers the clipboard change by starting the circle activity.
            Intent circle = shadowOf(app).getNextStartedActivity();
            assertEquals(TTTCircleActivity.class.getName(), circle.getComponent().getClassName());
            TTTCircleActivity activity = Robolectric.buildActivity(TTTCircleActivity.class, circle).setup().get();
            activity.findViewById(R.id.imageCircleIcon).performClick();
            // The tap finishes the circle and starts the lookup from the activity.
            assertTrue(activity.isFinishing());
            Intent lookup = shadowOf(activity).getNextStartedActivity();
            assertLookupOf("pear", lookup);
            // The lookup is handed to the running MainActivity as a new intent, and the looper is
            // then idled so it gets handled.
            s.controller.newIntent(lookup);
            s.idle();
            // The lookup's form depends on whether the index block is already on the device, so
            // both outcomes are accepted.
            if (Intent.ACTION_SEARCH.equals(lookup.getAction())) {
                // the index block was not on the device yet: the full search lists the word
                assertTrue(SearchResults.openArticle(s, "pear").contains("sweet fruit"));
            } else {
                assertTrue(s.main.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof ArticlePagerFragment);
            }

            // prompt type "immediate": the word is looked up at once
            TapToTranslateSettings.getInstance().setEntryType(app.getString(R.string.settings_ttt_prompt_immediate), true, app);
            Thread.sleep(1100); // changes within a second of the last one are ignored
            clipboard.setPrimaryClip(ClipData.newPlainText("", "apple"));
            // In immediate mode no circle is started; the next started activity is the lookup
            // itself.
            assertLookupOf("apple", shadowOf(app).getNextStartedActivity());
        }
    }

    /** MainActivity is asked for the word: a search, or the dictionary's entry when it has it. */
    private static void assertLookupOf(String word, Intent lookup) {
        assertEquals(MainActivity.class.getName(), lookup.getComponent().getClassName());
        if (Intent.ACTION_SEARCH.equals(lookup.getAction())) {
            assertEquals(word, lookup.getStringExtra(SearchManager.QUERY));
        } else {
            assertEquals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", lookup.getAction());
            // For a dictionary search the word is the value LinkParser reads from the data URI's
            // query.
            assertEquals(word, LinkParser.parse(lookup.getData().getQuery()).getValue());
        }
    }

    @Test
    public void providerAndReceiverAnswerTheExchangesOfSiblingApps() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        String ours = app.getPackageName();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // app-state and has-ttt queries go through this app's provider
        assertTrue(TTTProvider.hasTttInPackage(app, ours));
        MSDictApp.deactivateTtt(); // as MainActivity.onPause does
        assertFalse(TTTProvider.queryAppState(app));

        // a sibling asks for our settings: the answer is a response broadcast addressed to it
        app.sendBroadcast(new Intent("com.fenlerel.msdict.intent.action.ttt.query")
                .putExtra("package-target", ours).putExtra("package-query", "com.fenlerel.other"));
        // The receiver runs on the main looper, so idling delivers the query before the response
        // is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        Intent response = lastBroadcast("com.fenlerel.msdict.intent.action.ttt.response");
        assertEquals("com.fenlerel.other", response.getStringExtra("package-query"));

        // the owner's answer to our query names the sibling: we store it and keep the service off
        query("com.fenlerel.msdict.intent.action.ttt.response", "", ours, "com.fenlerel.other", "true", "immediate", "");
        assertEquals("com.fenlerel.other", prefs.getString("ttt_dict_package", null));
        assertEquals("immediate", prefs.getString("ttt_prompt_type", null));
        // The stop is read from Robolectric's record of stopped services.
        assertEquals(TTTService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // a sibling notifies a change: our preferences follow our own settings file again
        TapToTranslateSettings.initialize(app);
        TapToTranslateSettings.getInstance().setEnabled(ours, true, app);
        query("com.fenlerel.msdict.intent.action.ttt.notify", "", "", "", "false", "", "com.fenlerel.other");
        assertEquals(ours, prefs.getString("ttt_dict_package", null));
        assertTrue(prefs.getBoolean("ttt_translate_switch", false));
        // Following our own settings again also starts the service.
        assertEquals("com.fenlerel.msdict.intent.action.TTT_START", shadowOf(app).getNextStartedService().getAction());

        // our own Stop action asks the provider to disable tap-to-translate
        TTTProvider.sendDisableRequest(app);
        // The settings are reloaded to pick up what the disable request stored.
        TapToTranslateSettings.getInstance().loadSettings(app);
        assertFalse(TapToTranslateSettings.getInstance().isAllowed());
    }

    /**
     * The cursor the query returns is ignored; only what the provider does in response is checked.
     */
    private void query(String selection, String... projection) {
        app.getContentResolver().query(Uri.parse("content://" + app.getPackageName() + ".TTTProvider"),
                projection, selection, null, null);
    }

    /**
     * Scans every recorded broadcast and keeps the last one with the action. It fails, naming the
     * action, when none matched.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        assertNotNull(action, found);
        return found;
    }
}

package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The whole-dictionary download from the settings screen, and what it leaves on the device. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /** A user who bought the app earlier, on a device with external storage. */
    static StartedApp paidUser() throws Exception {
        StartedApp s = StartedApp.prepare();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        InAppBillingService.setPurchase(s.app.getPackageName(), "inapp.viewer", "inapp");
        s.main();
        return s;
    }

    static void clickDrawerItem(MainActivity main, long id) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemIdAtPosition(i) == id) {
                shadowOf(drawer).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no drawer item " + id);
    }

    static void clickPreference(BasePreferenceFragment fragment, String key) {
        ListView list = fragment.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    static void dump(android.view.View v, String ind) {
        String t = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
        System.out.println("DBG " + ind + v.getClass().getSimpleName() + t + (v.getVisibility() != 0 ? " hidden" : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void settingsDownloadFetchesTheWholeFileWhichThenWorksWithTheServerStopped() throws Exception {
        try (StartedApp s = paidUser()) {
            clickDrawerItem(s.main, 501);
            s.idle();
            SettingsFragment settings = (SettingsFragment) s.main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
            DictionaryManager dmx = DictionaryManager.getInstance(s.app);
            System.out.println("DBG enabled=" + settings.findPreference("download_data").isEnabled() + " lic=" + dmx.hasOfflineLicense(s.app) + " status=" + dmx.getEngineStatus(s.app) + " ready=" + dmx.isReady() + " tm=" + com.fenlerel.msdict.activation.TrialManager.getInstance() + " online=" + com.fenlerel.msdict.support.AppUtils.isOnline(s.app));
            if (com.fenlerel.msdict.activation.TrialManager.getInstance() != null) System.out.println("DBG days=" + com.fenlerel.msdict.activation.TrialManager.getInstance().getRemainingDays());
            clickPreference(settings, "download_data");

            Intent start = shadowOf(s.app).getNextStartedService();
            assertEquals("com.fenlerel.msdict.START", start.getAction());
            ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
            s.idle();

            // the size dialog (DB_SIZE); OK resumes the service
            AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("DBG dialog=" + (size == null ? null : shadowOf(size).getMessage() + " / " + shadowOf(size).getTitle()) + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            s.idle();
            Intent resume = shadowOf(s.app).getNextStartedService();
            assertEquals("com.fenlerel.msdict.RESUME", resume.getAction());
            service.withIntent(resume).startCommand(0, 2);
            s.idle();

            String key = DictionaryManager.getInstance(s.app).getDictionaries()[0].getKey();
            File cache = new File(DictionaryManager.getInstance(s.app).getCachePath());
            assertTrue(new File(cache, key).isFile());
            assertFalse(new File(cache, key + ".part").exists());
            assertFalse(DownloadService.isDownloading());
            assertTrue(PreferenceManager.getDefaultSharedPreferences(s.app).getBoolean("offline_switch", false));
            assertTrue(MainActivity.hasNoActiveDictionary(s.app));

            s.server.stop();
            com.fenlerel.msdict.viewer.views.SearchView sv = s.main.findViewById(R.id.search_view);
            sv.setQuery("pear", false);
            for (int i = 0; i < 10; i++) s.idle();
            ListView list = s.main.findViewById(android.R.id.list);
            System.out.println("DBG list=" + (list == null ? null : list.getCount()) + " pane=" + s.main.getSupportFragmentManager().findFragmentById(R.id.details_pane));
            sv.setQuery("pear", true);
            for (int i = 0; i < 10; i++) s.idle();
            System.out.println("DBG pane=" + s.main.getSupportFragmentManager().findFragmentById(R.id.details_pane));
            ListView results = (ListView) ((android.view.ViewGroup) s.main.findViewById(R.id.search_results)).getChildAt(1);
            StringBuilder sb = new StringBuilder("DBG results:");
            for (int i = 0; i < results.getAdapter().getCount(); i++) {
                android.view.View v = results.getAdapter().getView(i, null, results);
                android.widget.TextView t = v.findViewById(R.id.text);
                sb.append(" [" + (t == null ? "" : t.getText()) + "]");
            }
            System.out.println(sb);
            results.measure(0, 0); results.layout(0, 0, 1000, 2000);
            shadowOf(results).performItemClick(0);
            for (int i = 0; i < 10; i++) s.idle();
            System.out.println("DBG pane=" + s.main.getSupportFragmentManager().findFragmentById(R.id.details_pane));
            dump(s.main.findViewById(R.id.details_pane), "");
        }
    }
}

/*
 * Walks a user who bought the app through the full-dictionary download from the settings screen.
 * With no network the click only shows a dialog. Otherwise the START command measures the size and
 * announces it by local broadcast, the size dialog's OK sends RESUME, and RESUME downloads while a
 * progress notification is shown. The finished files then turn offline mode on and work with the
 * server stopped. A second test checks that Cancel in the size dialog sends STOP and the service
 * stops itself. Robolectric only records started services, so each test builds the service by hand
 * from the intents the app started.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Switch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlerel.msdict.viewer.config.DictionaryManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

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
        // Purchase and mounted storage are set before main(), so the main screen starts as a paid
        // user with storage.
        StartedApp s = StartedApp.prepare();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        s.buyApp();
        s.main();
        return s;
    }

    /**
     * Finds the row whose item is the preference object itself and clicks it through the list, as
     * a tap would; throws AssertionError if the key is not listed.
     */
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

    @Test
    public void settingsDownloadFetchesTheWholeFileWhichThenWorksWithTheServerStopped() throws Exception {
        try (StartedApp s = paidUser()) {
            // -1 means no size broadcast has arrived yet; the receiver also stores -1 when the
            // extra is missing.
            AtomicLong announced = new AtomicLong(-1);
            LocalBroadcastManager.getInstance(s.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    announced.set(intent.getLongExtra("extra-db-size", -1));
                }
            }, new IntentFilter("com.fenlerel.msdict.intent.action.DB_SIZE"));
            SettingsFragment settings = SettingsFragmentTest.openSettings(s);

            // no network: the no-internet dialog instead of a download
            ConnectivityManager cm = s.app.getSystemService(ConnectivityManager.class);
            NetworkInfo network = cm.getActiveNetworkInfo();
            // Removing the active network is the no-internet case, and the original network is put
            // back afterwards for the real download.
            shadowOf(cm).setActiveNetworkInfo(null);
            clickPreference(settings, "download_data");
            assertEquals(s.app.getString(R.string.msg_network_unavailable),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // No service was started, so the dialog replaced the download rather than coming with
            // it.
            assertEquals(null, shadowOf(s.app).getNextStartedService());
            shadowOf(cm).setActiveNetworkInfo(network);

            // START measures the download; the size dialog's OK sends RESUME, which downloads
            clickPreference(settings, "download_data");
            Intent start = shadowOf(s.app).getNextStartedService();
            assertEquals("com.fenlerel.msdict.START", start.getAction());
            // START gets startId 1, and the same controller later gets startId 2 for RESUME, as
            // one running service receiving two commands.
            ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
            s.idle();
            // Idling let the measurement finish and broadcast a size above zero before the size
            // dialog is read.
            assertTrue(announced.get() > 0);
            AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
            size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            s.idle();
            Intent resume = shadowOf(s.app).getNextStartedService();
            assertEquals("com.fenlerel.msdict.RESUME", resume.getAction());
            service.withIntent(resume).startCommand(0, 2);
            // the progress notification's bar spans the text column beside the icon and the button
            View progress = shadowOf(s.app.getSystemService(NotificationManager.class)).getNotification(1001)
                    .contentView.apply(s.app, new FrameLayout(s.app));
            // The view is measured 720 pixels wide with an unspecified height, so a bar wider than
            // 360 pixels takes more than half the width.
            progress.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), 0);
            progress.layout(0, 0, 720, progress.getMeasuredHeight());
            assertTrue(progress.findViewById(R.id.progress).getWidth() > 360);
            // Waits, with a limit of 40, until the service no longer reports that it is
            // downloading.
            s.idleUntil(40, () -> !DownloadService.isDownloading());

            // <key>.part was renamed to <key>; DOWNLOAD_COMPLETED turned the offline switch on
            DictionaryManager dm = DictionaryManager.getInstance(s.app);
            File cache = new File(dm.getCachePath());
            String key = s.key();
            // The announced size covers both dictionaries' files, so the check adds the second
            // file's length to the first.
            String other = dm.getDictionaries()[1].getKey(); // the pair's two files, measured together
            assertEquals(announced.get(), new File(cache, key).length() + new File(cache, other).length());
            // No .part file left over shows that the finished download was renamed into place.
            assertFalse(new File(cache, key + ".part").exists());
            assertFalse(DownloadService.isDownloading());
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            Notification done = shadowOf(s.app.getSystemService(NotificationManager.class)).getNotification(1001);
            assertEquals(s.app.getString(R.string.notification_download_complete), shadowOf(done).getContentText());
            assertEquals(s.app.getString(R.string.message_download_ready_text),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertTrue(PreferenceManager.getDefaultSharedPreferences(s.app).getBoolean("offline_switch", false));
            assertTrue(((Switch) s.main.findViewById(R.id.switchOfflineMode)).isChecked());
            assertTrue(MainActivity.hasNoActiveDictionary(s.app));

            // the file is opened from disk: search and articles work with the server stopped
            s.server.stop();
            // Back returns to the home screen so the search helpers find the search box. With the
            // server stopped, both the results and the pear article must come from the downloaded
            // file.
            s.main.onBackPressed(); // back on the home screen, where the search box is
            assertTrue(SearchResults.search(s, "pear").contains("pear"));
            assertTrue(SearchResults.openArticle(s, "pear").contains("sweet fruit"));
        }
    }

    @Test
    public void cancelInTheSizeDialogStopsTheService() throws Exception {
        try (StartedApp s = paidUser()) {
            clickPreference(SettingsFragmentTest.openSettings(s), "download_data");
            ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                    shadowOf(s.app).getNextStartedService()).create().startCommand(0, 1);
            s.idle();
            // Cancel is the negative button; it makes the app start the service again with STOP,
            // which the test then delivers by hand.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            s.idle();
            Intent stop = shadowOf(s.app).getNextStartedService();
            assertEquals("com.fenlerel.msdict.STOP", stop.getAction());
            service.withIntent(stop).startCommand(0, 2);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        }
    }
}

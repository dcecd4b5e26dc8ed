/*
 * Follows the first launch from the launcher intent through the EULA screen to MainActivity, where
 * the storage permission is requested while the dictionary served from a temporary folder opens.
 * It then checks that the toolbar shows the dictionary's title. The first test starts its own
 * server around the whole flow, and the finally block stops it even when an assertion fails. The
 * second test uses an app already started with the permission granted and checks the same title
 * after a restart.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.stubs.DictionaryServer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void launcherIntentStartsTheEulaThenTheHomeScreenWithTheDictionaryTitle() throws Exception {
        File served = tmp.newFolder();
        DictionaryServer server = StartedApp.serveSample(served);
        try {
            MSDictApp app = (MSDictApp) RuntimeEnvironment.getApplication();
            // Getting the application is enough for this to hold, since no activity has been built
            // yet.
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            assertEquals(EulaActivity.class.getName(), launch.getComponent().getClassName());

            EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, launch).setup().get();
            ((CheckBox) eula.findViewById(R.id.checkAccept)).setChecked(true);
            ((Button) eula.findViewById(R.id.buttonAccept)).performClick();
            Intent next = shadowOf(eula).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
            MainActivity main = controller.get();
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof HomeFragment);
            // The dictionary opens from the server while the storage permission dialog is up.
            for (int i = 0; i < 200 && !DictionaryManager.getInstance(main).isReady(); i++) {
                // The loop polls up to 200 times, 25 ms apart, so the dictionary has about 5
                // seconds to open; idling the main looper runs whatever the opening posted back to
                // it.
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The user allows the permission: the activity pauses for the dialog and resumes.
            PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            shadowOf(app).grantPermissions(request.requestedPermissions);
            controller.pause();
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            controller.resume();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("Everyday Words Sample Dictionary",
                    ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        } finally {
            StartedApp.stopServing(server);
        }
    }

    @Test
    public void aLaterStartShowsTheDictionaryTitleOnceTheDictionaryHasOpened() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            s.restart(); // the permission is granted already: no dialog resumes the activity
            assertEquals("Everyday Words Sample Dictionary",
                    ((TextView) s.main.findViewById(R.id.toolbar_title)).getText().toString());
        }
    }
}

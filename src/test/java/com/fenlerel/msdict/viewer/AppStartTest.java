package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsEulaThenHomeScreenWithTheDictionaryTitle() {
        MSDictApp app = (MSDictApp) RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(EulaActivity.class.getName(), info.activityInfo.name);

        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class,
                launch.setClassName(app, info.activityInfo.name)).setup().get();
        Button accept = eula.findViewById(R.id.buttonAccept);
        ((CheckBox) eula.findViewById(R.id.checkAccept)).setChecked(true);
        assertTrue(accept.isEnabled());
        accept.performClick();

        Intent next = shadowOf(eula).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(eula.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof HomeFragment);
        TextView title = main.findViewById(R.id.toolbar_title);
        assertEquals(MSDictApp.getDictTitle(main), title.getText().toString());
        assertFalse(title.getText().toString().isEmpty());
    }

    @Test
    public void applicationInstallsTheCrashHandler() {
        assertNotNull(RuntimeEnvironment.getApplication());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }
}

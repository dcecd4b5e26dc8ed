package com.fenlerel.msdict.viewer.taptotranslate;

import static org.junit.Assert.assertEquals;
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
import android.os.Looper;

import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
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

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TTTServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetSettings() throws Exception {
        // the settings object lives in a static field; each test starts as a new install
        Field f = TapToTranslateSettings.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void startRunsInTheForegroundAndItsStopActionStopsTheService() {
        ServiceController<TTTService> service = Robolectric.buildService(TTTService.class,
                new Intent("com.fenlerel.msdict.intent.action.TTT_START")).create().startCommand(0, 1);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("com.fenlerel.msdict.intent.action.TTT_STOP", stop.getAction());

        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void copiedWordShowsTheCircleOrIsLookedUpAtOnceAsThePromptTypeSays() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        TTTSettingsFragment.setTttEnabled(app, true);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.fenlerel.msdict.intent.action.TTT_START", start.getAction());
        Robolectric.buildService(TTTService.class, start).create().startCommand(0, 1);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);

        // prompt type "icon" (the default): the circle shows, and its tap looks the word up
        clipboard.setPrimaryClip(ClipData.newPlainText("", "apple"));
        Intent circle = shadowOf(app).getNextStartedActivity();
        assertEquals(TTTCircleActivity.class.getName(), circle.getComponent().getClassName());
        TTTCircleActivity activity = Robolectric.buildActivity(TTTCircleActivity.class, circle).setup().get();
        activity.findViewById(R.id.imageCircleIcon).performClick();
        assertSearchFor("apple", shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());

        // prompt type "immediate": the word is looked up at once
        TapToTranslateSettings.getInstance().setEntryType(app.getString(R.string.settings_ttt_prompt_immediate), true, app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        clipboard.setPrimaryClip(ClipData.newPlainText("", "pear"));
        assertSearchFor("pear", shadowOf(app).getNextStartedActivity());
    }

    private static void assertSearchFor(String word, Intent search) {
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(word, search.getStringExtra(SearchManager.QUERY));
    }
}

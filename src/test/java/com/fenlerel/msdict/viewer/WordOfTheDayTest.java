package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.dictionary.DictionaryReaderTest.WORDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenlerel.msdict.notifications.NotificatorJobService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The word of the day as a new user meets it: the home card, its screen, the daily notification
 * and the home-screen widget, over the sample dictionary served by the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class WordOfTheDayTest {
    /** With the fixed word of the day (default config) day n shows the sample's word n mod 12 (WORDS, in index order). */
    private static int today() {
        return (int) (LocalDate.now().toEpochDay() % WORDS.size());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void homeCardShowsTheDaysWordAndStepsThroughTheDays() throws Exception {
        try (StartedApp s = StartedApp.prepare()) {
            // a paying user, for whom the card's sound button plays
            s.buyApp();
            MainActivity main = s.main();
            assertEquals(WORDS.get(today()), text(main.getWindow().getDecorView(), R.id.textWotdTitle));
            assertEquals(DateFormat.getDateInstance().format(new Date()), text(main.getWindow().getDecorView(), R.id.textWotdDate));
            assertFalse(main.findViewById(R.id.imageWotdRight).isEnabled());

            // each day back shows the word before in the list, down to kettle
            int day = today();
            do {
                main.findViewById(R.id.imageWotdLeft).performClick();
                s.idle();
                day = (day + WORDS.size() - 1) % WORDS.size();
                assertEquals(WORDS.get(day), text(main.getWindow().getDecorView(), R.id.textWotdTitle));
            } while (!WORDS.get(day).equals("kettle"));
            assertTrue(main.findViewById(R.id.imageWotdRight).isEnabled());
            assertTrue(text(main.getWindow().getDecorView(), R.id.textWotdSubtitle).startsWith("noun A pot with a lid"));

            // kettle's Speex pronunciation: 0.3 s of 8 kHz 16-bit PCM
            main.findViewById(R.id.imageWotdSound).performClick();
            s.idle();
            assertEquals(4800, s.pcm.get());
            main.findViewById(R.id.imageWotdInfo).performClick();
            assertEquals(main.getString(R.string.word_day_note_dialog_title),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

            main.findViewById(R.id.imageWotdRight).performClick();
            s.idle();
            assertEquals("lamp", text(main.getWindow().getDecorView(), R.id.textWotdTitle));
        }
    }

    @Test
    public void wordOfTheDayScreenPagesByDate() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            MainActivity main = s.main;
            main.findViewById(R.id.textWotdTitle).performClick();
            s.idle();
            WotdFragment screen = (WotdFragment) main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
            SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
            assertEquals(format.format(new Date()), text(screen.getView(), R.id.textWotdDate));
            assertEquals("?article&open&idx=" + today(), shownArticle(screen));

            // a swipe to the page before shows yesterday and its word
            ((ViewPager) screen.getView().findViewById(R.id.pagerArticle)).setCurrentItem(363);
            s.idle();
            assertEquals(format.format(new Date(System.currentTimeMillis() - 86400000L)),
                    text(screen.getView(), R.id.textWotdDate));
            assertEquals("?article&open&idx=" + (today() + WORDS.size() - 1) % WORDS.size(), shownArticle(screen));
        }
    }

    /** The query of the article on the page shown, once its view holds the article's text. */
    private static String shownArticle(WotdFragment screen) {
        WotdArticleFragment page = (WotdArticleFragment) screen.pagerAdapter.getCurrentFragment();
        String text = ((com.fenlerel.msdict.viewer.views.ArticleView) page.getView().findViewById(R.id.article)).getText();
        assertTrue(text, text.contains("noun") || text.contains("verb"));
        return page.getArticleUrl().substring(page.getArticleUrl().indexOf('?'));
    }

    @Test
    public void dailyNotificationShowsTheWordAndOpensItsScreen() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            JobScheduler jobs = (JobScheduler) s.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // a package update refreshes the schedule: tomorrow's word, since the install day has none
            jobs.cancelAll();
            s.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(s.app.getPackageName()));
            s.idle();
            assertNotNull(jobs.getPendingJob(1201));

            NotificationManager notifications = (NotificationManager) s.app.getSystemService(Context.NOTIFICATION_SERVICE);
            runJob(s, 1201);
            Notification shown = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals(s.app.getString(R.string.msg_word_day_notification_title),
                    shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(WORDS.get(today()), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            s.controller.newIntent(tap);
            s.idle();
            assertTrue(s.main.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof WotdFragment);

            // with the word_day setting off the job posts nothing
            notifications.cancelAll();
            PreferenceManager.getDefaultSharedPreferences(s.app).edit().putBoolean("word_day", false).commit();
            runJob(s, 1201);
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

            // nor does it offline while the dictionary is still on the server
            PreferenceManager.getDefaultSharedPreferences(s.app).edit().putBoolean("word_day", true).commit();
            ConnectivityManager net = (ConnectivityManager) s.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo online = net.getActiveNetworkInfo();
            shadowOf(net).setActiveNetworkInfo(null);
            runJob(s, 1201);
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
            shadowOf(net).setActiveNetworkInfo(online);

            // the default config schedules no bulk or personal promo; a trial alarm with 4 to 27
            // days left brings the first trial notice, which opens the purchase
            assertNull(jobs.getPendingJob(1202));
            assertNull(jobs.getPendingJob(1203));
            runJob(s, 1204);
            Notification trial = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals(s.app.getString(R.string.msg_trial_notification1_title),
                    trial.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("com.fenlerel.msdict.intent.action.BUY", shadowOf(trial.contentIntent).getSavedIntent().getAction());
        }
    }

    private static void runJob(StartedApp s, int jobId) {
        NotificatorJobService service = Robolectric.buildService(NotificatorJobService.class).create().get();
        service.onStartJob(new JobParameters(null, null, jobId, new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null));
        s.idle();
    }

    /** The launcher's side of the widget: an update of the provider reaches the widgets placed. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    @Config(shadows = WidgetHost.class)
    public void widgetShowsTheWordOfTheDayAndItsButtonsDoWhatTheySay() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            WidgetHost host = Shadow.extract(AppWidgetManager.getInstance(s.app));
            int widget = host.createWidget(FeaturedWordsWidget.class, R.layout.app_widget);
            runService(s, shadowOf(s.app).getNextStartedService());
            View shown = host.getViewFor(widget);
            assertEquals(View.VISIBLE, shown.findViewById(R.id.image).getVisibility());
            assertEquals(View.GONE, shown.findViewById(R.id.text).getVisibility());
            // at its smallest size (250 x 110 dp) the article gives way: the buttons' row keeps its height
            float dp = s.app.getResources().getDisplayMetrics().density;
            shown.measure(View.MeasureSpec.makeMeasureSpec((int) (250 * dp), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec((int) (110 * dp), View.MeasureSpec.EXACTLY));
            shown.layout(0, 0, shown.getMeasuredWidth(), shown.getMeasuredHeight());
            View buttons = (View) shown.findViewById(R.id.random_word).getParent();
            int laidOut = buttons.getHeight();
            buttons.measure(View.MeasureSpec.makeMeasureSpec(buttons.getWidth(), View.MeasureSpec.EXACTLY), 0);
            assertEquals(buttons.getMeasuredHeight(), laidOut);

            // the content opens today's word through the launcher activity
            shown.findViewById(R.id.content).performClick();
            Intent open = shadowOf(s.app).getNextStartedActivity();
            assertEquals(EulaActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(s.key() + "?article&open&idx=" + today(), open.getDataString());

            shown.findViewById(R.id.search).performClick();
            Intent search = shadowOf(s.app).getNextStartedActivity();
            assertEquals("com.fenlerel.msdict.intent.action.LOCATE", search.getAction());
            assertEquals(EulaActivity.class.getName(), search.getComponent().getClassName());

            // the random word button asks the service for another word, which fills the widget again
            shown.findViewById(R.id.random_word).performClick();
            Intent random = shadowOf(s.app).getNextStartedService();
            assertEquals("com.fenlerel.msdict.RANDOM_WORD", random.getAction());
            runService(s, random);
            host.getViewFor(widget).findViewById(R.id.content).performClick();
            assertTrue(shadowOf(s.app).getNextStartedActivity().getDataString().contains("?article&open&idx="));
        }
    }

    private static void runService(StartedApp s, Intent intent) {
        Robolectric.buildService(ArticlePreviewService.class, intent).create().startCommand(0, 1);
        s.idle();
    }
}

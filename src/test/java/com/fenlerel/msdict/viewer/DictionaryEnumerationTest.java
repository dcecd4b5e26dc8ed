/*
 * Acts as a client app against the dictionary enumeration surfaces. An ordered broadcast's result
 * extras must list the two sample dictionaries' ids, names and packages, plus the preview service.
 * A content provider must return the same rows. The preview service answers a word request through
 * a PendingIntent broadcast carrying RemoteViews. The sample files are served from a temporary
 * folder for each test, and the DictionaryManager singleton is cleared before and after, so each
 * test builds it against that server.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.stubs.DictionaryServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Other apps list the configured dictionaries and ask the preview service for an article. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DictionaryEnumerationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DictionaryServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        File served = tmp.newFolder("served");
        server = StartedApp.serveSample(served);
        // Clearing the singleton's instance field forces a new DictionaryManager for this test's
        // server instead of one left by an earlier test.
        StartedApp.reset(DictionaryManager.class, "instance");
    }

    @After
    public void tearDown() throws Exception {
        // The field is cleared again before the server stops, so no later test receives a manager
        // that points at it.
        StartedApp.reset(DictionaryManager.class, "instance");
        StartedApp.stopServing(server);
    }

    /** Asks the preview service for a word, as a client app does, and returns the views it sends back. */
    private View preview(String dictionaryId, String word) throws InterruptedException {
        final List<RemoteViews> answers = Collections.synchronizedList(new ArrayList<RemoteViews>());
        // The action name carries the word, so each request gets its own receiver and replies for
        // one word do not reach another.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getParcelableExtra("preview"));
            }
        }, new IntentFilter("client.PREVIEW_" + word), Context.RECEIVER_EXPORTED);
        // The extras name the dictionary, the key to put the answer's RemoteViews under, and the
        // PendingIntent to fire with them. FLAG_MUTABLE lets the sender fill that extra into the
        // intent.
        Intent request = new Intent(Intent.ACTION_SEARCH).setClass(app, ArticlePreviewService.class)
                .putExtra(SearchManager.QUERY, word)
                .putExtra("com.fenlerel.msdict.preview.extra.DICTIONARY_ID", dictionaryId)
                .putExtra("com.fenlerel.msdict.preview.extra.RESULT_REMOTEVIEWS_KEY", "preview")
                .putExtra("com.fenlerel.msdict.preview.extra.RESULT_PENDING_INTENT", PendingIntent.getBroadcast(
                        app, 0, new Intent("client.PREVIEW_" + word), PendingIntent.FLAG_MUTABLE));
        Robolectric.buildService(ArticlePreviewService.class, request).create().startCommand(0, 1);
        // Polls every 20 ms for up to 20 seconds, idling the main looper so the broadcast is
        // delivered. If nothing arrived, get(0) throws and fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The RemoteViews are inflated into a parent layout so that the test can look up their
        // child views.
        return answers.get(0).apply(app, new FrameLayout(app));
    }

    @Test
    public void otherAppsListTheDictionaryAndGetArticlePreviews() throws Exception {
        final Bundle[] result = new Bundle[1];
        // This receiver is the ordered broadcast's final receiver, so it reads the extras the
        // app's receivers left in the result; true creates an empty bundle if none was set.
        app.sendOrderedBroadcast(new Intent("com.fenlerel.msdict.intent.action.ENUMERATE_DICTS"), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultExtras(true);
                    }
                }, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Expected values come from DictionaryManager, and the first entry's key is the id
        // previewed below.
        DictionaryInfo[] dicts = DictionaryManager.getInstance(app).getDictionaries();
        String id = dicts[0].getKey();
        String appName = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
        assertEquals(Arrays.asList(id, dicts[1].getKey()), result[0].getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_IDS"));
        // Each name is the app label followed by the dictionary's server URL in parentheses.
        String pdb = "http://127.0.0.1:" + server.getPort() + "/pdb?file=";
        assertEquals(Arrays.asList(appName + " (" + pdb + "sample.pdb)", appName + " (" + pdb + "sample-es.pdb)"),
                result[0].getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_NAMES"));
        assertEquals(Arrays.asList(app.getPackageName(), app.getPackageName()),
                result[0].getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_PACKAGES"));
        assertEquals(new ComponentName(app, ArticlePreviewService.class),
                result[0].getParcelable(app.getPackageName() + ".preview-service"));

        // Queried with no projection or filter, the provider must give the same first row as the
        // broadcast and two rows in all.
        try (Cursor c = app.getContentResolver().query(
                Uri.parse("content://com.fenlerel.msdict.viewer.DictionaryEnumerationProvider"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(id, c.getString(c.getColumnIndexOrThrow("id")));
            assertEquals(appName + " (" + pdb + "sample.pdb)", c.getString(c.getColumnIndexOrThrow("name")));
            assertEquals(app.getPackageName(), c.getString(c.getColumnIndexOrThrow("pack")));
            assertEquals(2, c.getCount());
        }

        View found = preview(id, "pear");
        ImageView image = found.findViewById(R.id.image);
        assertEquals(View.VISIBLE, image.getVisibility());
        Bitmap article = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Counting pixels with non-zero alpha shows that the article was drawn into the bitmap,
        // not just an empty image of some size.
        int drawn = 0;
        for (int x = 0; x < article.getWidth(); x++)
            for (int y = 0; y < article.getHeight(); y++)
                if (Color.alpha(article.getPixel(x, y)) != 0) drawn++;
        assertTrue(drawn > 0);

        // A word missing from the dictionary comes back as a text view with the not-found message
        // and the word in quotes.
        TextView missing = preview(id, "zebra").findViewById(R.id.text);
        assertEquals(app.getString(R.string.word_not_found, "\"zebra\""), missing.getText().toString());
    }
}

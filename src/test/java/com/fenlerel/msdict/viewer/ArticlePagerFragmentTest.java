/*
 * Covers reading articles found by the search: opening a result in the pager and swiping to its
 * neighbour, submitting a typed word, and following a link and going Back. It also covers the
 * error dialog when the server is stopped, and playing Opus and Speex sounds from an article or a
 * toolbar speaker. The static helpers are shared with other tests. openFirstResult types a first
 * letter, taps the first result row, and waits in awaitTitle until the pager shows that word with
 * non-empty text. The sound tests start from prepare() and buy the app before main() builds the
 * screen.
 */
package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.StartedApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.views.ArticleViewTest;
import com.fenlerel.msdict.viewer.views.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Reading articles found by the search: the pager, its title, links and Back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticlePagerFragmentTest {

    /**
     * All three conditions must hold at once (the details pane holds the pager, its title is the
     * word, and the page has text), so a pager still showing the previous article does not pass.
     */
    static void awaitTitle(StartedApp s, String word) throws InterruptedException {
        await(() -> s.main.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof ArticlePagerFragment
                && word.equals(title(s)) && article(s).getText().length() > 0);
    }

    static ArticlePagerFragment pager(StartedApp s) {
        return (ArticlePagerFragment) s.main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
    }

    /** The article view of the page on screen, laid out at phone size. */
    static ArticleView article(StartedApp s) {
        // Laying the view out at a fixed 480x800 on every call makes heights and touch positions
        // comparable between calls.
        ArticleView view = pager(s).pagerAdapter.getCurrentFragment().getView().findViewById(R.id.article);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    static String title(StartedApp s) {
        return pager(s).titleView.getText().toString();
    }

    /** Types b and taps bread in the results once they have settled. */
    static void openBread(StartedApp s) throws InterruptedException {
        openFirstResult(s, "bread");
    }

    /** Types the word's first letter and taps the first result, which is the word. */
    static void openFirstResult(StartedApp s, String word) throws InterruptedException {
        SearchResults.type(s, word.substring(0, 1));
        // Item 1 is used rather than 0 because the list adds a header row.
        shadowOf((ListView) s.main.findViewById(android.R.id.list)).performItemClick(1); // 0: header
        awaitTitle(s, word);
    }

    /** Plays kettle's sound from the speaker (0.3 s of 8 kHz 16-bit PCM) and checks it stays in place. */
    static void playKettleInPlace(StartedApp s, View speaker) throws InterruptedException {
        s.idle();
        int[] before = new int[2];
        int[] after = new int[2];
        speaker.getLocationInWindow(before);
        speaker.performClick(); // kettle.spx
        // 4800 is 0.3 s x 8000 samples/s x 2 bytes, the whole clip. The check repeated after
        // idling shows that nothing more arrived.
        await(() -> s.pcm.get() == 4800);
        s.idle();
        speaker.getLocationInWindow(after);
        assertEquals(4800, s.pcm.get());
        // Only the horizontal position is compared; a vertical move would still pass.
        assertEquals(before[0], after[0]);
    }

    @Test
    public void aResultOpensInThePagerWithItsNeighboursAndSubmitOpensTheTypedWord() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            openBread(s);
            assertEquals("bread", title(s));
            assertTrue(article(s).getText().contains("baking a dough of flour"));

            pager(s).pager.setCurrentItem(1); // swipe
            awaitTitle(s, "butter");
            assertEquals("butter", title(s));
            assertTrue(article(s).getText().contains("A soft yellow fat"));

            // Back leaves the pager for the screen with the search box. Submitting pear then opens
            // it directly, without a tap in the results.
            s.main.onBackPressed();
            ((SearchView) s.main.findViewById(R.id.search_view)).setQuery("pear", true);
            awaitTitle(s, "pear");
            assertEquals("pear", title(s));
            assertTrue(article(s).getText().contains("narrow at the stalk"));
        }
    }

    @Test
    public void aLinkOpensTheLinkedArticleAndBackReturns() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            openBread(s);
            ArticleView bread = article(s);
            ArticleViewTest.tap(bread, bread.getText().indexOf("butter") + 1);
            awaitTitle(s, "butter");
            assertEquals("butter", title(s));
            assertTrue(article(s).getText().contains("A soft yellow fat"));

            s.main.onBackPressed();
            awaitTitle(s, "bread");
            assertEquals("bread", title(s));
        }
    }

    @Test
    public void aWordTheStoppedServerCannotSendEndsInTheErrorDialogAfterOneRetry() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            // Because the server is stopped first, the uncached record can only fail. idleUntil
            // gets a limit of 10 for the retry and the dialog to appear.
            s.server.stop();
            s.showArticle("door"); // its record is not cached
            s.idleUntil(10, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Cannot load record from server.", shadowOf(error).getMessage().toString());
            error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void afterAnOpusSoundTheNextResultOpens() throws Exception {
        try (StartedApp s = StartedApp.prepare()) {
            s.buyApp(); // a free user gets the buy screen instead of the sound
            s.main();
            openFirstResult(s, "lamp");
            ArticleView lamp = article(s);
            ArticleViewTest.tap(lamp, lamp.getText().indexOf("Listen") + 1); // lamp.opus
            // The wait ends once some PCM has come out and top.oply.opuslib.b.a().d() returns
            // false; only then does the test go on to the next result.
            await(() -> s.pcm.get() > 0 && !top.oply.opuslib.b.a().d());

            s.main.onBackPressed();
            // Opening bread afterwards shows that the sound left the app able to load another
            // article.
            openBread(s);
            assertTrue(article(s).getText().contains("baking a dough of flour"));
        }
    }

    @Test
    public void theToolbarSpeakerPlaysTheSpeexSoundAndKeepsItsPlace() throws Exception {
        try (StartedApp s = StartedApp.prepare()) {
            s.buyApp();
            s.main();
            openFirstResult(s, "kettle");
            // This speaker sits in the pager fragment's own toolbar.
            View speaker = pager(s).getView().findViewById(R.id.icon_audio);
            playKettleInPlace(s, speaker);
            assertEquals(View.VISIBLE, speaker.getVisibility());
        }
    }

    /**
     * The qualifiers select a large landscape tablet configuration, where the speaker is taken
     * from the main toolbar.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void onATabletTheMainToolbarSpeakerPlaysTheSoundAndKeepsItsPlace() throws Exception {
        try (StartedApp s = StartedApp.prepare()) {
            s.buyApp();
            s.main();
            openFirstResult(s, "kettle");
            View speaker = s.main.findViewById(R.id.imageAudio); // the article's own toolbar is hidden
            playKettleInPlace(s, speaker);
            // isShown together with a positive width shows that the speaker is visible and laid
            // out, not merely present in the hierarchy.
            assertTrue(speaker.isShown() && speaker.getWidth() > 0);
        }
    }
}

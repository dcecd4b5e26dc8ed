/*
 * Exercises the tools of an opened article: the text-size popup and its stored preference, Back
 * within an article's own history, the favourites star, the long-press action mode's copy
 * commands, and the share button. Each test starts the app and opens bread through the search
 * helpers of ArticlePagerFragmentTest. It then measures or reads the article view that those
 * helpers lay out at 480x800.
 */
package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.ArticlePagerFragmentTest.article;
import static com.fenlerel.msdict.viewer.ArticlePagerFragmentTest.openBread;
import static com.fenlerel.msdict.viewer.ArticlePagerFragmentTest.pager;
import static com.fenlerel.msdict.viewer.StartedApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;

import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.views.ArticleViewTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The article's own tools: text size, the long-press menu and share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleFragmentTest {

    @Test
    public void fontSizeControlEnlargesTheTextAndThePreferenceKeepsIt() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            openBread(s);
            // Document height at the fixed 480-pixel width measures the text size, because larger
            // type wraps into more lines.
            int normal = article(s).getDocumentHeightInPixels();

            shadowOf(s.main).clickMenuItem(R.id.menuFontSize);
            SeekBar bar = pager(s).fontSizePopup.getContentView().findViewById(R.id.fontSizeBar);
            assertEquals(3, bar.getProgress()); // "normal"
            // Moving the bar one step writes the new step, as a string, to the TextSize preference
            // straight away.
            bar.setProgress(4);
            assertEquals("4", PreferenceManager.getDefaultSharedPreferences(s.main).getString("TextSize", null));
            int larger = article(s).getDocumentHeightInPixels();
            assertTrue(larger > normal);

            // Leaving and reopening the article rebuilds the view, so an equal height shows that
            // the size was read back from the preference.
            s.main.onBackPressed();
            openBread(s);
            assertEquals(larger, article(s).getDocumentHeightInPixels());
        }
    }

    @Test
    public void backInAnArticleShowsTheArticleItHeldBefore() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            openBread(s);
            ArticleFragment page = (ArticleFragment) pager(s).pagerAdapter.getCurrentFragment();
            page.loadUrl(pager(s).urls.get(1)); // butter, as MainActivity loads a link into its article
            // The link loads asynchronously, so the test waits for the new text before checking
            // the page's own history.
            await(() -> article(s).getText().contains("A soft yellow fat"));
            assertTrue(page.canGoBack());
            page.goBack();
            await(() -> article(s).getText().contains("baking a dough of flour"));
            assertTrue(article(s).getText().contains("baking a dough of flour"));
        }
    }

    @Test
    public void theStarBookmarksTheArticleAndShowsItAtOnce() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            openBread(s);
            Toolbar bar = s.main.findViewById(R.id.toolbar);
            bar.getMenu().performIdentifierAction(R.id.menuFavorites, 0);
            // Idling lets the bookmark save and the menu icon update run before both are checked.
            s.idle();
            assertEquals(1, BookmarkManager.getRootBookmark(s.main).getChildCount());
            assertEquals(R.drawable.star_active,
                    shadowOf(bar.getMenu().findItem(R.id.menuFavorites).getIcon()).getCreatedFromResId());
        }
    }

    @Test
    public void longPressMenuCopiesTheWordOrAllAndShareHandsOnTheArticle() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            openBread(s);
            ArticleView view = article(s);
            // Touching one character into the word places the long press inside flour, which the
            // copy item then takes as the selected word.
            ArticleViewTest.touch(view, view.getText().indexOf("flour") + 1);
            view.performLongClick();
            Menu menu = s.main.actionMode.getMenu();
            assertFalse(menu.findItem(R.id.open).isEnabled()); // DictionaryManager.alwaysTrue: "offline-only"

            ClipboardManager clipboard = (ClipboardManager) s.main.getSystemService(Context.CLIPBOARD_SERVICE);
            menu.performIdentifierAction(R.id.copy, 0);
            assertEquals("flour", clipboard.getText().toString());
            // A fresh long press fetches the action mode again before copy_all, rather than
            // reusing the earlier menu.
            view.performLongClick();
            s.main.actionMode.getMenu().performIdentifierAction(R.id.copy_all, 0);
            assertEquals(view.getText(), clipboard.getText().toString());

            s.main.findViewById(R.id.fabShare).performClick();
            // Share starts a chooser, and the SEND intent is the one wrapped in its EXTRA_INTENT.
            Intent send = shadowOf(s.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("bread", send.getStringExtra(Intent.EXTRA_SUBJECT));
            // The shared text is a fixed heading with the word, followed by the full article text.
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                    .startsWith("bread \u2013 definition from Dictionary for Android. Download it from "));
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(view.getText()));
        }
    }
}

package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.views.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SearchScratchTest {
    void settle(StartedApp s, int n) { for (int i = 0; i < n; i++) s.idle(); }

    static ArticleView layout(ArticleFragment3 a3) {
        ArticleFragment af = (ArticleFragment) a3.pagerAdapter.getCurrentFragment();
        ArticleView av = af.getView().findViewById(R.id.article);
        av.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        av.layout(0, 0, 480, 800);
        return av;
    }

    @Test public void articleTools() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        try (StartedApp s = StartedApp.prepare()) {
            InAppBillingService.setPurchase(s.app.getPackageName(), "inapp.viewer", "inapp");
            MainActivity main = s.main();
            settle(s, 5);
            SearchView sv = main.findViewById(R.id.search_view);
            sv.setQuery("bread", false);
            settle(s, 10);
            System.out.println("ARTICLE " + SearchResults.openArticle(s, "bread"));
            ArticleFragment3 a3 = (ArticleFragment3) main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
            ArticleView av = layout(a3);
            int h0 = av.getDocumentHeightInPixels();
            boolean clicked = shadowOf(main).clickMenuItem(R.id.menuFontSize);
            settle(s, 2);
            System.out.println("MENU clicked " + clicked + " popup " + a3.fontSizePopup + " showing " + (a3.fontSizePopup == null ? null : a3.fontSizePopup.isShowing()));
            if (a3.fontSizePopup != null) {
                android.widget.SeekBar bar = a3.fontSizePopup.getContentView().findViewById(R.id.fontSizeBar);
                System.out.println("BAR " + bar.getProgress() + " max " + bar.getMax());
                bar.setProgress(4);
            }
            settle(s, 2);
            av = layout(a3);
            System.out.println("SIZE pref " + android.preference.PreferenceManager.getDefaultSharedPreferences(main).getString("TextSize", null) + " h0 " + h0 + " h1 " + av.getDocumentHeightInPixels());
            // long press
            av.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));
            com.fenlerel.layout.ArticleLayoutLine p = av.getDocView().getCaretPosition(av.getText().indexOf("flour") + 2);
            long t = android.os.SystemClock.uptimeMillis();
            av.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, p.left - 2, p.top + 4, 0));
            boolean lp = av.performLongClick();
            av.onTouchEvent(android.view.MotionEvent.obtain(t, t + 900, android.view.MotionEvent.ACTION_UP, p.left - 2, p.top + 4, 0));
            java.lang.reflect.Field fm = MainActivity.class.getDeclaredField("actionMode"); fm.setAccessible(true);
            android.view.ActionMode mode = (android.view.ActionMode) fm.get(main);
            System.out.println("LONG " + lp + " sel " + av.getSelectedText() + " mode " + mode + " menu " + (mode == null ? null : mode.getMenu().size()));
            if (mode != null) {
                android.view.MenuItem open = mode.getMenu().findItem(R.id.open);
                System.out.println("OPEN enabled " + open.isEnabled() + " copy " + mode.getMenu().findItem(R.id.copy).isEnabled());
                mode.getMenu().performIdentifierAction(R.id.copy, 0);
                android.content.ClipboardManager cm = (android.content.ClipboardManager) main.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                System.out.println("CLIP " + cm.getText());
                mode.getMenu().performIdentifierAction(R.id.copy_all, 0);
                System.out.println("CLIPALL " + cm.getText());
                av.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, p.left - 2, p.top + 4, 0));
                av.performLongClick();
                mode = (android.view.ActionMode) fm.get(main);
                System.out.println("MODE2 " + mode + " sel " + av.getSelectedText() + " open " + (mode == null ? null : mode.getMenu().findItem(R.id.open).isEnabled()));
                if (mode != null) mode.getMenu().performIdentifierAction(R.id.open, 0);
                settle(s, 10);
                androidx.fragment.app.Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
                System.out.println("OPENED " + f + " " + (f instanceof ArticleFragment3 ? ((ArticleFragment3) f).urls + " " + ((ArticleFragment3) f).titleView.getText() : ""));
            }
            // share
            main.findViewById(R.id.fabShare).performClick();
            android.content.Intent share = shadowOf(main).getNextStartedActivity();
            System.out.println("SHARE " + share + " " + (share == null ? null : share.getExtras()));
            if (share != null) { android.content.Intent in = share.getParcelableExtra(android.content.Intent.EXTRA_INTENT); System.out.println("SHARE TEXT " + (in == null ? null : in.getStringExtra(android.content.Intent.EXTRA_TEXT))); }
        }
    }

    @Test public void toc() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TocFragment.indexed = false;
        try (StartedApp s = StartedApp.prepare()) {
            InAppBillingService.setPurchase(s.app.getPackageName(), "inapp.viewer", "inapp");
            MainActivity main = s.main();
            settle(s, 5);
            DownloadServiceTest.clickDrawerItem(main, 102);
            settle(s, 10);
            androidx.fragment.app.Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
            System.out.println("TOC FRAG " + f);
            ListView list = f.getView().findViewById(android.R.id.list);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                android.widget.TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.text);
                System.out.println("TOC ROW " + i + " " + t.getText() + " " + list.getAdapter().getItem(i));
            }
            shadowOf(list).performItemClick(0);
            settle(s, 10);
            f = main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
            System.out.println("OPENED " + f + " args " + f.getArguments());
            list = f.getView().findViewById(android.R.id.list);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                android.widget.TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.text);
                System.out.println("SUB ROW " + i + " " + t.getText() + " " + list.getAdapter().getItem(i));
            }
            if (list != null) { shadowOf(list).performItemClick(1); settle(s, 10); }
            f = main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
            System.out.println("OPENED2 " + f);
            if (f instanceof ArticleFragment3) {
                ArticleFragment af = (ArticleFragment) ((ArticleFragment3) f).pagerAdapter.getCurrentFragment();
                System.out.println("TEXT " + ((ArticleView) af.getView().findViewById(R.id.article)).getText());
            }
        }
    }

    @Test public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        try (StartedApp s = StartedApp.prepare()) {
            InAppBillingService.setPurchase(s.app.getPackageName(), "inapp.viewer", "inapp");
            MainActivity main = s.main();
            settle(s, 5);
            SearchView sv = main.findViewById(R.id.search_view);
            sv.setQuery("b", false);
            settle(s, 10);
            ListView list = main.findViewById(android.R.id.list);
            shadowOf(list).performItemClick(1);
            settle(s, 10);
            ArticleFragment3 a3 = (ArticleFragment3) main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
            System.out.println("URLS " + a3.urls + " pos " + a3.position + " title " + a3.titleView.getText() + " cur " + a3.pagerAdapter.getCurrentFragment());
            ArticleFragment af = (ArticleFragment) a3.pagerAdapter.getCurrentFragment();
            ArticleView av = af.getView().findViewById(R.id.article);
            System.out.println("WORD " + af.getWord() + " has " + af.hasArticle() + " text " + av.getText());
            av.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
            av.layout(0, 0, 480, 800);
            av.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));
            com.fenlerel.layout.ArticleLayoutLine p = av.getDocView().getCaretPosition(av.getText().indexOf("butter") + 2);
            System.out.println("FULL " + com.fenlerel.msdict.support.AppUtils.isFullVersion(main) + " unlocked " + MSDictApp.isUnlocked(main) + " dlgBefore " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
            int off = av.getDocView().offsetAtPoint((int) p.left - 2, (int) p.top + 4, true);
            System.out.println("TAP off " + off + " word " + av.getDocView().getWordAt(off) + " prefix " + (av.getDocView().getWordAt(off) == null ? null : av.getDocView().getWordAt(off).prefix));
            long t = android.os.SystemClock.uptimeMillis();
            av.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, p.left - 2, p.top + 4, 0));
            av.onTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, p.left - 2, p.top + 4, 0));
            settle(s, 10);
            ArticleFragment3 b3 = (ArticleFragment3) main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
            System.out.println("LINK -> " + b3 + " urls " + b3.urls + " title " + b3.titleView.getText() + " dlg " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
            android.app.Dialog dl = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dl instanceof android.app.AlertDialog) System.out.println("DIALOG " + shadowOf((android.app.AlertDialog) dl).getMessage() + " / " + shadowOf((android.app.AlertDialog) dl).getTitle());
            main.onBackPressed();
            settle(s, 10);
            androidx.fragment.app.Fragment back = main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
            System.out.println("BACK -> " + back + " " + (back instanceof ArticleFragment3 ? ((ArticleFragment3) back).titleView.getText() : ""));
            a3 = (ArticleFragment3) back;
            a3.pager.setCurrentItem(1);
            settle(s, 10);
            af = (ArticleFragment) a3.pagerAdapter.getCurrentFragment();
            av = af.getView().findViewById(R.id.article);
            System.out.println("SWIPED title " + a3.titleView.getText() + " WORD " + af.getWord() + " text " + av.getText());
        }
    }
}

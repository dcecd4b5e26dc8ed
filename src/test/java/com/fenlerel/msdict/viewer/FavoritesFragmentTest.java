/*
 * Robolectric tests of the favorites screen: the folder list, the dialogs that create, rename and
 * move bookmarks, and the relink dialog. setUp rebuilds the root bookmark tree before each test
 * and persists it, so every test starts from the entry pear and the folder Work holding apple and
 * plum. show attaches a FavoritesFragment to a recording Host activity. Tests then click rows or
 * dialog buttons, run the main looper, and check the Host's recorded calls and the bookmarks
 * reloaded from preferences. The last two tests start the whole app through StartedApp instead.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.fenlerel.msdict.dictionary.TreeNode;
import com.fenlerel.msdict.viewer.ads.FavoritesRelinkDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

    /** Stands in for MainActivity: records what the list asks it to open. */
    public static class Host extends FragmentActivity
            implements FavoritesFragment.FavoritesListener, MSDictApp.FragmentListener {
        /**
         * Last list passed to showArticles; stays null until a bookmark is opened.
         */
        ArrayList<String> shownUrls;
        /**
         * Starts at -1, so a test can tell that showArticles was called.
         */
        int shownIndex = -1;
        /**
         * Last link passed to openUrl, such as //bookmarks/0 for the first root folder.
         */
        String openedUrl;

        @Override
        public void showArticles(ArrayList<String> urls, int selectedIndex) {
            shownUrls = urls;
            shownIndex = selectedIndex;
        }

        @Override
        public void openUrl(Fragment from, String url) {
            openedUrl = url;
        }
    }

    private Context context;
    private TreeNode root;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        root = BookmarkManager.getRootBookmark(context);
        // Cleared first so each test starts from the same children, whatever an earlier test left
        // in this tree.
        root.clearChildren();
        root.addEntry("pear", "dict?p");
        root.addGroup("Work");
        // Child 0 is the Work folder here, as the first test's assertion also expects, and apple
        // and plum go into it.
        root.getChild(0).addEntry("apple", "dict?a");
        root.getChild(0).addEntry("plum", "dict?m");
        // Persisted so that the tests which reload from preferences compare against this tree
        // rather than older stored data.
        BookmarkManager.persistBookmarks(context);
    }

    private Host show(FavoritesFragment fragment) {
        // commitNow attaches the fragment at once, and idle runs the work posted to the main
        // looper. The list view therefore exists and is filled when show returns, so tests call
        // list only after show.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private ListView list(FavoritesFragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.favorites_list);
    }

    @Test
    public void rootListsFoldersFirstAndOpensThemByLink() {
        // The root shows two rows, Work and pear, with the folder first. Clicking a folder goes
        // through openUrl with a //bookmarks/ link, and parseFolder turns that link back into the
        // index path {0}.
        FavoritesFragment fragment = new FavoritesFragment();
        Host host = show(fragment);
        ListView list = list(fragment);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Work", ((TreeNode) list.getAdapter().getItem(0)).getName());

        list.performItemClick(null, 0, 0);
        assertEquals("//bookmarks/0", host.openedUrl);
        assertTrue(Arrays.equals(new int[] {0}, FavoritesFragment.parseFolder(host.openedUrl)));
    }

    @Test
    public void bookmarkOpensItsArticleAmongTheFolderEntries() {
        // parseFolder gives {0}, so the fragment lists Work's contents: plum at row 0 and apple at
        // row 1. Clicking row 1 passes the urls of the whole folder with index 1.
        FavoritesFragment fragment = FavoritesFragment.newInstance(FavoritesFragment.parseFolder("//bookmarks/0"));
        Host host = show(fragment);
        list(fragment).performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("dict?m", "dict?a"), host.shownUrls); // newest entry first
        assertEquals(1, host.shownIndex);
    }

    @Test
    public void newFolderRefusesEmptyNameAndIsSaved() {
        FavoritesFragment fragment = new FavoritesFragment();
        Host host = show(fragment);
        // Idling lets the dialog show before ShadowDialog reads it.
        shadowOf(host).clickMenuItem(1); // "new folder"
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK starts disabled because the name field is empty; typing a name enables it.
        assertFalse(ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.name)).setText("Fruit");
        assertTrue(ok.isEnabled());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Read back from preferences rather than from root, to prove the folder was saved. The
        // folder has no value, and the list grows from 2 rows to 3.
        TreeNode saved = BookmarkManager.loadBookmarks(MSDictApp.getBookmarkPreferences(context));
        assertEquals("Fruit", saved.getChild(0).getName());
        assertNull(saved.getChild(0).getValue());
        assertEquals(3, list(fragment).getAdapter().getCount());
    }

    @Test
    public void aFolderBesideTenOtherBookmarksKeepsItsOwnEntry() {
        // Eleven root children, two folders and nine entries, so indexes reach two digits. After
        // saving and reloading, fig must still be under child 1 and w0 must be at index 10, not
        // mixed up with child 1.
        root.clearChildren();
        root.addGroup("Old");
        root.addGroup("Work");
        root.getChild(1).addEntry("fig", "dict?f"); // child 0 of child 1
        for (int i = 0; i < 9; i++) {
            root.addEntry("w" + i, "dict?" + i);
        }
        BookmarkManager.persistBookmarks(context);
        TreeNode saved = BookmarkManager.loadBookmarks(MSDictApp.getBookmarkPreferences(context));
        assertEquals("fig", saved.getChild(1).getChild(0).getName());
        assertEquals("w0", saved.getChild(10).getName()); // child 10
    }

    @Test
    public void renameRefusesEmptyName() {
        Host host = show(new FavoritesFragment());
        // Opens the rename dialog for root child 1, the entry pear, directly rather than through
        // the list.
        RenameBookmarkDialog.newInstance(root.getChild(1)).show(host.getSupportFragmentManager(), "r");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.name);
        name.setText("");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("pears");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pears", BookmarkManager.loadBookmarks(MSDictApp.getBookmarkPreferences(context))
                .getChild(1).getName());
    }

    @Test
    public void folderMovesOutOfItsFolderToTheTop() {
        // Work now also holds the folder Old, which is row 0 of Work's list.
        root.getChild(0).addGroup("Old");
        FavoritesFragment fragment = FavoritesFragment.newInstance(FavoritesFragment.parseFolder("//bookmarks/0"));
        show(fragment);
        list(fragment).getChildAt(0).performLongClick(); // "Old"
        // The Move item opens a folder chooser, and its OK button is enabled at once.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // "Move"
        shadowOf(Looper.getMainLooper()).idle();

        Button ok = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ok.isEnabled()); // the folder list starts at the top level
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the move Old is root child 1, Work is back to two children, and the open list
        // drops to 2 rows.
        TreeNode saved = BookmarkManager.loadBookmarks(MSDictApp.getBookmarkPreferences(context));
        assertEquals("Old", saved.getChild(1).getName());
        assertEquals(2, saved.getChild(0).getChildCount());
        assertEquals(2, list(fragment).getAdapter().getCount());
    }

    @Test
    public void relinkDialogClosesOnceTheBookmarksInAFolderAreLinkedAgain() throws Exception {
        // StartedApp runs the whole app and is closed by try-with-resources.
        try (StartedApp s = StartedApp.start()) {
            root.getChild(1).detach(); // left: the two bookmarks in Work
            for (TreeNode bookmark : Arrays.asList(root.getChild(0).getChild(0), root.getChild(0).getChild(1))) {
                // The two remaining bookmarks get values built on s.key(), so they point into the
                // started dictionary.
                bookmark.setValue(s.key() + "?article&open&txt=" + bookmark.getName());
            }
            BookmarkManager.resetBookmarks(s.app); // as after damaged dictionary data
            // After the reset, showCacheIndexDialog brings up the relink dialog, which is found by
            // its canonical class name used as the fragment tag.
            s.main.showCacheIndexDialog();
            s.idle();
            String tag = FavoritesRelinkDialog.class.getCanonicalName();
            s.main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.buttonRelink).performClick();
            // Relinking may take several looper passes, so idleUntil is given a limit of 10 and
            // waits until the dialog's fragment is gone.
            s.idleUntil(10, () -> s.main.getSupportFragmentManager().findFragmentByTag(tag) == null);
            assertNull(s.main.getSupportFragmentManager().findFragmentByTag(tag));
        }
    }

    @Test
    public void drawerShowsTheListWithoutTheSearchBarsAbove() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            // After drawer item 202 is chosen, both the language bar and the search view must be
            // hidden.
            s.clickDrawerItem(202);
            s.idle();
            assertEquals(View.GONE, s.main.findViewById(R.id.languageBar).getVisibility());
            assertEquals(View.GONE, s.main.findViewById(R.id.search_view).getVisibility());
        }
    }
}

/*
 * The fragment's argument holds the shown folder as child indexes from the bookmark root.
 * getFolder walks those indexes again on every call, so the screen follows edits made elsewhere.
 * refresh loads the folder into the adapter and switches between the list and the empty text. It
 * runs when the view is created, on resume, from the dialog callback, and from a listener on the
 * bookmark preferences that is registered in onResume and removed in onStop. Delete writes the
 * tree at once and calls no refresh; the list updates through that listener.
 */
package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.dictionary.TreeNode;
import com.fenlerel.msdict.viewer.paging.CardDeck;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

import java.util.ArrayList;

/**
 * List screen of one folder of the bookmark tree: its subfolders first, then its entries. A folder
 * opens its own screen through a "//bookmarks/..." link, an entry opens its article among the
 * folder's other entries. The options menu adds a folder and starts flashcards over the folder;
 * a long press offers the bookmark dialogs. The dialogs save the tree, and the saved preferences
 * refresh the list.
 */
public class FavoritesFragment extends BannerFragment implements AdapterView.OnItemClickListener,
        BookmarkDialogFragment.OnChangedListener {

    /** Implemented by the activity that shows the articles of the entries. */
    public interface FavoritesListener {
        /**
         * The list holds only entry values, never folders, and selectedIndex counts entries only.
         */
        void showArticles(ArrayList<String> urls, int selectedIndex);
    }

    /** Prefix of the links that name a folder as the child indexes leading to it. */
    public static final String FOLDER_LINK = "//bookmarks/";

    /**
     * Ids 1 and 2 belong to the options menu; ids 3 to 6 belong to the long-press menu.
     */
    private static final int MENU_NEW_FOLDER = 1;
    private static final int MENU_FLASHCARDS = 2;
    private static final int MENU_EDIT = 3;
    private static final int MENU_RENAME = 4;
    private static final int MENU_MOVE = 5;
    private static final int MENU_DELETE = 6;

    private ListView listView;
    private TextView emptyView;
    private BookmarkAdapter adapter;
    /** The node the context menu was opened for. */
    private TreeNode menuNode;

    /**
     * A change to any key of the bookmark preferences reloads the list; this is how deletes and
     * the dialogs' saves reach the screen.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            refresh();
        }
    };

    /**
     * A null or empty array shows the root: getFolder treats a missing array as the root, and an
     * empty one walks nothing.
     */
    public static FavoritesFragment newInstance(int[] folder) {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        args.putIntArray("bookmark-path", folder);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the child indexes of a folder link: "//bookmarks/1/0" gives {1, 0}, and
     * "//bookmarks/" gives the root, an empty array.
     */
    public static int[] parseFolder(String url) {
        // A string without the prefix is read as a bare index path. Empty segments are skipped, so
        // "//bookmarks/1//0/" also gives {1, 0}. A segment that is not a number throws
        // NumberFormatException.
        String rest = url.startsWith(FOLDER_LINK) ? url.substring(FOLDER_LINK.length()) : url;
        ArrayList<Integer> parts = new ArrayList<Integer>();
        for (String part : rest.split("/")) {
            if (part.length() > 0) {
                parts.add(Integer.parseInt(part));
            }
        }
        int[] path = new int[parts.size()];
        for (int i = 0; i < path.length; i++) {
            path[i] = parts.get(i);
        }
        return path;
    }

    /** The link that opens the given folder. */
    public static String folderLink(TreeNode folder) {
        // Indexes are joined by '/' with no trailing slash. A folder at {2, 0} gives
        // "//bookmarks/2/0", and the root gives "//bookmarks/", which parseFolder reads back as an
        // empty array.
        StringBuilder sb = new StringBuilder(FOLDER_LINK);
        int[] path = MoveBookmarkDialog.bookmarkPath(folder);
        for (int i = 0; i < path.length; i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(path[i]);
        }
        return sb.toString();
    }

    /**
     * The folder shown. Walking stops at an index that no longer names a subfolder, so a folder
     * removed since shows its nearest remaining parent.
     */
    TreeNode getFolder() {
        // Starts at the root on every call; the fragment keeps no copy of the tree.
        TreeNode folder = BookmarkManager.getRootBookmark(getActivity());
        int[] path = getArguments() != null ? getArguments().getIntArray("bookmark-path") : null;
        if (path != null) {
            for (int index : path) {
                // Example: for the path {1, 5}, where the root's child 1 is a folder with 3
                // children, index 5 fails the bound check and child 1 is returned.
                if (index < 0 || index >= folder.getChildCount() || !folder.getChild(index).isGroup()) {
                    break;
                }
                folder = folder.getChild(index);
            }
        }
        return folder;
    }

    /** The entry links of the folder, in list order. */
    private ArrayList<String> getEntryUrls(TreeNode folder) {
        ArrayList<String> urls = new ArrayList<String>();
        for (int i = 0; i < folder.getChildCount(); i++) {
            TreeNode child = folder.getChild(i);
            if (!child.isGroup()) {
                urls.add(child.getValue());
            }
        }
        return urls;
    }

    void refresh() {
        // Before onCreateView neither the adapter nor the views exist, so preference or dialog
        // callbacks that arrive that early are ignored.
        if (adapter == null) {
            return;
        }
        adapter.setFolder(getFolder());
        boolean empty = adapter.getCount() == 0;
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        // The title and menu belong to the activity, so they are changed only while this fragment
        // is resumed. invalidateOptionsMenu makes onPrepareOptionsMenu recompute the flashcards
        // item.
        if (isResumed()) {
            getActivity().setTitle(getFolder().getName());
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onChanged() {
        refresh();
    }

    /** A folder opens its screen; an entry opens its article with the folder's entries around it. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TreeNode node = adapter.getItem(position);
        if (node.isGroup()) {
            if (getActivity() instanceof MSDictApp.FragmentListener) {
                ((MSDictApp.FragmentListener) getActivity()).openUrl(this, folderLink(node));
            }
        } else if (getActivity() instanceof FavoritesListener) {
            // The clicked entry's parent is the shown folder, since the adapter lists only that
            // folder's children.
            TreeNode folder = node.getParent();
            ArrayList<String> urls = getEntryUrls(folder);
            // selected counts the entries, not folders, that come before the clicked node, which
            // matches its index in urls. Children [folder, A, folder, B] with B clicked give urls
            // [A, B] and selected 1. The != identity test stops at this exact node even when two
            // entries share a value.
            int selected = 0;
            for (int i = 0; i < folder.getChildCount() && folder.getChild(i) != node; i++) {
                if (!folder.getChild(i).isGroup()) {
                    selected++;
                }
            }
            ((FavoritesListener) getActivity()).showArticles(urls, selected);
        }
    }

    /** Starts flashcards over the entries of the shown folder. */
    void startFlashcards() {
        TreeNode root = BookmarkManager.getRootBookmark(getActivity());
        CardDeck deck = new CardDeck(root, RecentSearches.restore(getActivity()));
        // The deck is built over the whole tree plus recent searches, and the shown folder must be
        // one of its sources. A negative index starts nothing.
        int source = deck.indexOf(getFolder(), root);
        if (source < 0) {
            return;
        }
        Intent intent = new Intent(getActivity(), FlashcardActivity.class);
        intent.putExtra("TITLE", getFolder().getName());
        intent.putExtra("SOURCE", source);
        startActivity(intent);
    }

    @Override
    protected void resetMainActivity() {
        // Only MainActivity has the toolbar and bars reset here; under any other host nothing is
        // changed.
        if (!(getActivity() instanceof MainActivity)) {
            return;
        }
        MainActivity activity = (MainActivity) getActivity();
        activity.hideOfflineBar();
        activity.setDrawerIndicator(true);
        activity.requestStoragePermission().setVisibility(View.GONE);
        activity.showSettingsDialog().setVisibility(View.GONE);
        activity.clearToolbarMenu();
        activity.setToolbarTitleVisible(true);
        activity.setTitle(getFolder().getName());
        activity.getToolbarShadowView().setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        listView = rootView.findViewById(R.id.favorites_list);
        emptyView = rootView.findViewById(R.id.favorites_empty);
        adapter = new BookmarkAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Enables the long-press menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        setHasOptionsMenu(true);
        // Fills the list before it is first shown; onResume refreshes it again.
        refresh();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, MENU_NEW_FOLDER, Menu.NONE, R.string.title_new_folder);
        menu.add(Menu.NONE, MENU_FLASHCARDS, Menu.NONE, R.string.menu_flashcards);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem flashcards = menu.findItem(MENU_FLASHCARDS);
        if (flashcards != null) {
            // Recomputed each time the menu is prepared, so an empty folder keeps flashcards
            // disabled.
            flashcards.setEnabled(getFolder().countEntries() > 0);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_NEW_FOLDER) {
            // This fragment is the dialog's listener, so onChanged refreshes the list after a
            // save.
            BookmarkDialogFragment dialog = BookmarkDialogFragment.newInstance(getFolder(), null);
            dialog.setListener(this);
            dialog.show(getFragmentManager(), "bookmark-dialog");
            return true;
        } else if (item.getItemId() == MENU_FLASHCARDS) {
            startFlashcards();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The node is kept because onContextItemSelected receives only the menu item, not the row
        // position.
        menuNode = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        menu.setHeaderTitle(menuNode.getName());
        // Only entries get the edit item; folders get rename, move and delete.
        if (!menuNode.isGroup()) {
            menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.title_edit_bookmark);
        }
        menu.add(Menu.NONE, MENU_RENAME, Menu.NONE, R.string.menu_rename_bookmark);
        menu.add(Menu.NONE, MENU_MOVE, Menu.NONE, R.string.menu_move_bookmark);
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.btn_remove_bookmark);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // With no node recorded, the item is passed on unhandled.
        if (menuNode == null) {
            return super.onContextItemSelected(item);
        }
        TreeNode node = menuNode;
        switch (item.getItemId()) {
            case MENU_EDIT: {
                // The edit form of the bookmark dialog: name, folder and remove.
                BookmarkDialogFragment dialog = new BookmarkDialogFragment();
                Bundle args = new Bundle();
                // The dialog receives the bookmark as its index path, not as the node.
                args.putIntArray("bookmark-path", BookmarkDialogFragment.getBookmarkPath(node));
                args.putBoolean("create-bookmark", false);
                dialog.setArguments(args);
                dialog.setListener(this);
                dialog.show(getFragmentManager(), "bookmark-dialog");
                return true;
            }
            case MENU_RENAME:
                RenameBookmarkDialog.newInstance(node).show(getFragmentManager(), "rename-bookmark");
                return true;
            case MENU_MOVE:
                // A folder is moved with the dialog that leaves it out of the folders offered.
                if (node.isGroup()) {
                    BookmarkFolderDialog.newInstance(node).show(getFragmentManager(), "move-bookmark");
                } else {
                    MoveBookmarkDialog.newInstance(node).show(getFragmentManager(), "move-bookmark");
                }
                return true;
            case MENU_DELETE:
                // Removes the node from its parent in memory, then saves the tree. The list is not
                // refreshed here; it relies on the preference listener.
                node.detach();
                BookmarkManager.persistBookmarks(getActivity());
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        resetMainActivity();
        // The listener is registered after resume, and refresh then picks up any saves made while
        // the fragment was stopped.
        MSDictApp.getBookmarkPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);
        refresh();
    }

    @Override
    public void onStop() {
        MSDictApp.getBookmarkPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onStop();
    }

    /** The children of the shown folder. */
    private class BookmarkAdapter extends BaseAdapter {
        /**
         * Null until the first setFolder, so getCount reports 0 until then.
         */
        private TreeNode folder;

        void setFolder(TreeNode folder) {
            this.folder = folder;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return folder == null ? 0 : folder.getChildCount();
        }

        @Override
        public TreeNode getItem(int position) {
            return folder.getChild(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change whenever the folder's children are reordered
            // or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so both the icon and the title are set again on every call.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_bookmark, parent, false);
            }
            TreeNode node = getItem(position);
            ImageView icon = view.findViewById(R.id.bookmark_icon);
            if (node.isGroup()) {
                icon.setImageResource(R.drawable.arrow_full_right);
            } else {
                icon.setImageDrawable(ThemeDrawables.getArticleStarActive(getActivity()));
            }
            ((TextView) view.findViewById(R.id.bookmark_title)).setText(node.getName());
            return view;
        }
    }
}

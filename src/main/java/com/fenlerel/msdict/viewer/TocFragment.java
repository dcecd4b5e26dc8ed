/*
 * Lists the contents entries of the installed dictionaries and opens the chosen entry through the
 * host activity. A chain of IndexTask operations queued on DictionaryManager loads the contents
 * trees into the static entries list once per process, one dictionary after another. Each result
 * appends an IndexEntry, and each completion refreshes the list and queues the next task. Without
 * a url, MergedTocAdapter shows the top-level entries of every loaded dictionary, with a header
 * row per dictionary when there are several; with a url, UrlTocAdapter shows the children of one
 * node. Tapping a row turns it into a record URL via buildUrl and hands it to the activity.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.PopupManager;
import com.fenlerel.layout.Element;
import com.fenlerel.msdict.dictionary.RecordTree;
import com.fenlerel.msdict.location.LinkParser;
import com.fenlerel.msdict.location.MsdictUri;
import com.fenlerel.msdict.location.RecordLocation;
import com.fenlerel.msdict.support.AppUtils;
import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.OperationErrorHandler;
import com.fenlerel.msdict.viewer.html.HtmlFormatter;

import java.util.ArrayList;

/**
 * Shows the table of contents of the available dictionaries,
 * or the part of it below the entry given by a url.
 */
public class TocFragment extends BaseMenuFragment {
    private ListView listView;
    private MenuAdapter adapter;

    /**
     * Holds a selectByTitle query that arrived before the adapter existed; refreshAdapter applies
     * it and clears it.
     */
    private String pendingQuery = null;

    /**
     * Dictionary position obtained from the activity on first creation and kept across recreation;
     * loadIndex selects it once loading has finished.
     */
    private int dictIndex;

    /**
     * Set once selectIndex has been called, and saved with the instance state so a recreated
     * fragment does not select again.
     */
    private boolean indexRestored;

    /**
     * One loaded dictionary: key is the manager's dictionary name used in URLs, name is the title
     * shown in header rows, and tree holds the contents parsed from the returned HTML.
     */
    private static class IndexEntry {
        String key;
        String name;
        RecordTree tree;

        IndexEntry(String key, String name, Element html) {
            this.key = key;
            this.name = name;
            this.tree = new RecordTree(html);
        }
    }

    /**
     * Shared by every instance of the fragment: once indexed is true, later fragments reuse
     * entries instead of loading again. entries grows in the order the dictionaries finish
     * loading.
     */
    static boolean indexed;
    static ArrayList<IndexEntry> entries;
    /** The IndexTask of this fragment queued last; onDestroy removes it. */
    IndexTask indexTask;

    /**
     * Depth-first search through the nodes that have children, returning the subtree whose key
     * equals key. Leaf rows are skipped, so a leaf is never returned, and null means there is no
     * match at any depth.
     */
    static RecordTree findNode(RecordTree tree, String key) {
        for (int i = 0; i < tree.childCount(); i++) {
            if (!tree.hasChildren(i)) {
                continue;
            }
            RecordTree child = tree.subtree(i);
            if (key.equals(tree.keyAt(i))) {
                return child;
            }
            RecordTree r = findNode(child, key);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    public TocFragment() {
    }

    /**
     * A null url leaves the arguments empty, which makes onCreate choose the merged list of all
     * dictionaries.
     */
    public static TocFragment newInstance(String url) {
        TocFragment f = new TocFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        if (url != null) {
            args.putString("url", url);
        }

        return f;
    }

    /**
     * True when the list's own background is a dark colour, whatever the theme.
     */
    boolean hasDarkBackground() {
        View view = getView();
        if (view != null && view.getBackground() instanceof android.graphics.drawable.ColorDrawable) {
            int c = ((android.graphics.drawable.ColorDrawable) view.getBackground()).getColor();
            // Weighted brightness with weights summing to 1000. For example, 0x404040 gives 64 *
            // 1000 = 64000, below 128000, so it counts as dark, while 0x808080 gives exactly
            // 128000 and counts as light. A background that is not a plain colour counts as light.
            return Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128000;
        }
        return false;
    }

    private void loadIndex() {
        // Runs once per fragment state; IndexTask.onDone calls it after the last dictionary has
        // loaded.
        if (!indexRestored) {
            indexRestored = true;
            DictionaryManager man = DictionaryManager.getInstance(getActivity());
            man.selectIndex(dictIndex);
        }
    }

    /**
     * Loads the contents tree of each dictionary in turn.
     */
    private class IndexTask extends OperationErrorHandler {
        /**
         * Position of the dictionary this task loads; onDone increments it to pick the next one.
         */
        int index;
        boolean failed = false;

        /**
         * The request URL is built from the key of dictionary i in the manager's list, so i must
         * lie within that list.
         */
        IndexTask(Context context, int i) {
            super(
                    DictionaryManager.getInstance(context).getDictionaries()[i].getKey() + "?special&locate&idx=0"
            );
            this.index = i;
        }

        @Override
        protected Context getContext() {
            return getActivity();
        }

        @Override
        public void onDone() {
            // Refreshing after every dictionary lets its rows appear as soon as it finishes, even
            // when this task failed.
            refreshAdapter();
            // A failure ends the chain, so indexed stays false and the remaining dictionaries are
            // not loaded.
            if (this.failed) {
                return;
            }
            index++;
            DictionaryManager man = DictionaryManager.getInstance(getActivity());
            // After the last dictionary the list is marked complete, the saved dictionary is
            // selected and the first row is opened.
            if (index >= man.getDictionaries().length) {
                indexed = true;
                loadIndex();
                updateSelection();
                return;
            }
            // The new task replaces indexTask so onDestroy removes the one that is currently
            // queued.
            indexTask = new IndexTask(getContext(), this.index);
            man.queueTask(indexTask);
        }

        @Override
        public void showResult(String url, Element html, final String current) {
            // The key and title come from the manager's current dictionary at the moment the
            // result arrives, not from index.
            DictionaryManager man = DictionaryManager.getInstance(getActivity());
            IndexEntry e =
                    new IndexEntry(man.getCurrentDictionaryName(), man.getCurrentTitle(), html);
            entries.add(e);
        }

        @Override
        public void handleError(Throwable e) {
            // Marks the task so that onDone stops the chain instead of queueing the next
            // dictionary.
            failed = true;
            super.handleError(e);
        }
    }

    /**
     * Builds the record URL for child i of node: the dictionary name, "?", then a RecordLocation
     * of type 1 holding the child's key. The method is 0 for a child that has its own children and
     * 1 for a leaf.
     */
    String buildUrl(String dictName,
                            RecordTree node,
                            int i) {
        RecordLocation loc = new RecordLocation();
        loc.setType((byte) 1);
        loc.setText(node.keyAt(i));
        if (node.hasChildren(i)) {
            loc.setMethod((byte) 0);
        } else {
            loc.setMethod((byte) 1);
        }
        String dict = dictName;
        return dict + "?" + loc.toString();
    }

    void openItem(int position) {
        // The row is marked selected before the type check, so a header row, whose item is null,
        // is highlighted but opens nothing.
        adapter.setSelectedPosition(position);
        Object o = adapter.getItem(position);
        if (!(String.class.isInstance(o))) {
            return;
        }
        String url = (String) o;
        // When the app is locked and the host is MainActivity, the download prompt shows instead
        // of the entry. Otherwise the host must implement MSDictApp.FragmentListener to open the
        // URL.
        if (!AppUtils.isFullVersion(getActivity()) && !MainActivity.isUnlocked(getActivity())
                && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).handleDownloadAction(PopupManager.chooseDownloadOrNone(getActivity(), true), null);
        } else {
            ((MSDictApp.FragmentListener) getActivity()).openUrl(this, url);
        }
    }

    @Override
    protected void refresh() {
        updateSelection();
    }

    /**
     * Matches query against the URLs that getItem returns, not against the displayed text; header
     * rows return null and never match. A null query or no match clears the selection with -1.
     */
    public void selectByTitle(String query) {
        if (adapter == null) {
            pendingQuery = query;
            return;
        }
        if (query == null) {
            adapter.setSelectedPosition(-1);
            return;
        }
        for (int i=0; i< adapter.getCount(); i++) {
            Object item= adapter.getItem(i);
            if (query.equals(item)) {
                adapter.setSelectedPosition(i);
                return;
            }
        }
        adapter.setSelectedPosition(-1);
    }

    /**
     * Opens the first entry once the view exists, the host agrees through RefreshHost.canRefresh,
     * and at least one row is loaded. Otherwise it does nothing; IndexTask.onDone and refresh call
     * it again later.
     */
    void updateSelection() {
        if (getView() == null) {
            return;
        }
        if (!((RefreshHost) getActivity()).canRefresh(this)) {
            return;
        }

        if (adapter.getCount() == 0) {
            return;
        }
        // skip the first dictionary header when headers are shown
        int first = (adapter instanceof MergedTocAdapter
                && ((MergedTocAdapter) adapter).hasMultipleDicts()) ? 1 : 0;
        openItem(first);
    }

    /**
     * Called on start, on resume and after each dictionary loads; does nothing until the view and
     * the list exist.
     */
    void refreshAdapter() {
        if (getView() == null) {
            return;
        }
        if (listView == null) {
            return;
        }
        // A url list can find its node only after the entries have loaded, so each refresh retries
        // the lookup.
        if (listView.getAdapter() instanceof UrlTocAdapter) {
            ((UrlTocAdapter) listView.getAdapter()).loadTree();
        }
        ((MenuAdapter) listView.getAdapter()).notifyDataSetChanged();
        if (pendingQuery != null) {
            selectByTitle(pendingQuery);
            pendingQuery = null;
        }
    }

    /**
     * Sets up the shared toolbar for the contents screen each time the fragment resumes; the host
     * must be MainActivity.
     */
    @Override
    protected void resetMainActivity() {
        ((MainActivity) getActivity()).clearToolbarMenu();
        ((MainActivity) getActivity()).setDrawerIndicator(true);
        ((MainActivity) getActivity()).setToolbarEndMargin((int) DisplayUtils.dpToPx(72.0F));
        ((MainActivity) getActivity()).setTitle(R.string.drawer_contents);
        ((MainActivity) getActivity()).setToolbarTitleVisible(true);
        ((MainActivity) getActivity()).requestStoragePermission().setVisibility(View.GONE);
        ((MainActivity) getActivity()).showSettingsDialog().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getToolbarShadowView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the activity supplies the dictionary position through
        // copyRequiredFiles. After recreation the saved values are used, and missing keys leave
        // the defaults.
        if (savedInstanceState == null) {
            dictIndex =  ((MainActivity) getActivity()).copyRequiredFiles();
            indexRestored = false;
        } else {
            if (savedInstanceState.containsKey("dictIndex")) {
                dictIndex = savedInstanceState.getInt("dictIndex");
            }
            if (savedInstanceState.containsKey("indexRestored")) {
                indexRestored = savedInstanceState.getBoolean("indexRestored");
            }
        }

        // Loading starts only while no fragment has completed it, and the list is reset first.
        // With no dictionaries there is nothing to load, so the empty list is marked complete at
        // once.
        if (!indexed) {
            entries = new ArrayList<IndexEntry>();
            DictionaryManager man = DictionaryManager.getInstance(getActivity());
            if (man.getDictionaries() == null || man.getDictionaries().length == 0) {
                indexed = true;
            } else {
                indexTask = new IndexTask(getActivity(), 0);
                man.queueTask(indexTask);
            }
        }

        String url = null;
        if (getArguments() != null) {
            url = getArguments().getString("url");
        }

        if (url == null) {
            adapter = new MergedTocAdapter();
        } else {
            adapter = new UrlTocAdapter(url);
        }
    }

    @Override
    public void onDestroy() {
        // Ends this fragment's loading; a recreated fragment starts a new list, as indexed is
        // still false.
        DictionaryManager.getInstance(getActivity()).removeTask(indexTask);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.toc, container, false);
        listView = v.findViewById(android.R.id.list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                openItem(position);
            }
        });

        listView.setAdapter(adapter);

        // The empty placeholder stays hidden, since entries may still be loading.
        v.findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);

        ((MainActivity) getActivity()).clearToolbarMenu();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up rows loaded while the fragment was paused, then restores the toolbar.
        refreshAdapter();
        resetMainActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so that onCreate after recreation neither asks the activity again nor repeats
        // selectIndex.
        outState.putInt("dictIndex", dictIndex);
        outState.putBoolean("indexRestored", indexRestored);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshAdapter();
    }

    /**
     * Flattens the top-level entries of every dictionary into one list. With two or more
     * dictionaries, each one is preceded by a header row; trees with 3 and 2 children give 7 rows:
     * 0 header, 1-3 first dictionary, 4 header, 5-6 second dictionary.
     */
    private class MergedTocAdapter extends MenuAdapter {
        boolean hasMultipleDicts() {
            return entries.size() > 1;
        }

        @Override
        public boolean areAllItemsEnabled() { return false; }

        @Override
        public boolean isEnabled(int position) {
            int type = getItemViewType(position);
            return (type != 2);
        }

        @Override
        public int getCount() {
            // A header per dictionary is counted only when there is more than one, matching the
            // walk in getItem, getItemViewType and getView.
            int ret = 0;
            for (int i=0; i<entries.size(); i++) {
                if (hasMultipleDicts()) {
                    ret++;
                }
                ret += entries.get(i).tree.childCount();
            }
            return ret;
        }

        @Override
        public boolean isEmpty() {
            return (entries == null) || (entries.size() == 0);
        }

        @Override
        public Object getItem(int position) {
            // Walks the dictionaries, subtracting each one's header and rows. With trees of 3 and
            // 2, position 5 becomes 4, then 1 after the first tree, then 0 under the second
            // header, giving child 0 of the second dictionary. Headers and positions past the end
            // give null.
            for (int i=0; i<entries.size(); i++) {
                if (hasMultipleDicts()) {
                    if (position == 0) {
                        return null;
                    }
                    position--;
                }
                int n = entries.get(i).tree.childCount();
                if (position < n) {
                    return buildUrl(entries.get(i).key, entries.get(i).tree, position);
                }
                position -= n;
            }
            return null;
        }

        @Override
        public int getViewTypeCount() { return 3; }

        // 0: leaf entry, 1: entry with children, 2: dictionary header
        @Override
        public int getItemViewType(int position) {
            for (int i=0; i<entries.size(); i++) {
                if (hasMultipleDicts()) {
                    if (position == 0) {
                        return 2;
                    }
                    position--;
                }
                int n = entries.get(i).tree.childCount();
                if (position < n) {
                    if (entries.get(i).tree.hasChildren(position)) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
                position -= n;
            }
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            ImageView icon = v.findViewById(R.id.icon);
            TextView text = v.findViewById(R.id.text);

            String s = null;

            // Uses the same position walk; a header row shows the dictionary title in bold on a
            // shaded background.
            for (int i=0; i<entries.size(); i++) {
                if (hasMultipleDicts()) {
                    if (position == 0) {
                        s = entries.get(i).name;
                        text.setTypeface(text.getTypeface(), Typeface.BOLD);
                        if (BaseThemeActivity.isDarkTheme(getActivity())) {
                            v.setBackgroundColor(
                                    getResources().getColor(R.color.color_grey_17));
                        } else {
                            v.setBackgroundColor(
                                    Color.argb(0x30, 0x00, 0x00, 0x00));
                        }
                        break;
                    }
                    position--;
                }
                int n = entries.get(i).tree.childCount();
                if (position < n) {
                    s = entries.get(i).tree.textAt(position);
                    if (entries.get(i).tree.hasChildren(position)) {
                        ImageView image = v.findViewById(R.id.menu_icon);
                        // The black arrow is used only when both the list background and the theme
                        // are light.
                        if (!hasDarkBackground() && !BaseThemeActivity.isDarkTheme(getActivity())) {
                            image.setImageResource(R.drawable.arrow_full_right_black);
                        } else {
                            image.setImageResource(R.drawable.arrow_full_right);
                        }
                        image.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                position -= n;
            }
            // Text is formatted as HTML with the app's symbol typeface; s stays null for a
            // position past the end.
            text.setText(HtmlFormatter.formatHtml(s, MSDictApp.getSymbolTypeface(getActivity())));
            icon.setImageResource(android.R.color.transparent);

            return v;
        }
    }

    /**
     * Shows the children of the node named in a url; it stays empty until loadTree finds that node
     * in the loaded entries.
     */
    private class UrlTocAdapter extends MenuAdapter {
        String dictName;
        String dictTitle;
        RecordTree tree;

        UrlTocAdapter(String url) {
            // The url's path names the dictionary, and the value parsed from its query is the node
            // key passed to findNode.
            MsdictUri uri = MsdictUri.parse(url);
            this.dictName = uri.getPath();
            this.dictTitle = LinkParser.parse(uri.getQuery()).getValue();
        }

        public void loadTree() {
            // The lookup runs only while no node has been found, and the dictionary name is
            // matched ignoring case. A miss leaves tree null, so the next refresh tries again.
            if (tree == null) {
                for (int i=0; i< entries.size(); i++) {
                    IndexEntry e = entries.get(i);
                    if (e.key.equalsIgnoreCase(this.dictName)) {
                        tree = findNode(e.tree, this.dictTitle);
                        break;
                    }
                }
            }
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (this.tree == null) {
                return 0;
            }
            return tree.childCount();
        }

        /**
         * Items are record URLs under the same dictionary, built the same way as in the merged
         * list.
         */
        @Override
        public Object getItem(int position) {
            return buildUrl(this.dictName, this.tree, position);
        }

        @Override
        @TargetApi(11)
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            ImageView icon = v.findViewById(R.id.icon);
            TextView text = v.findViewById(R.id.text);

            String s = tree.textAt(position);
            text.setText(HtmlFormatter.formatHtml(s, MSDictApp.getSymbolTypeface(getActivity())));
            if (tree.hasChildren(position)) {
                ImageView image = v.findViewById(R.id.menu_icon);
                if (!hasDarkBackground() && !BaseThemeActivity.isDarkTheme(getActivity())) {
                    image.setImageResource(R.drawable.arrow_full_right_black);
                } else {
                    image.setImageResource(R.drawable.arrow_full_right);
                }
                image.setVisibility(View.VISIBLE);
            }
            icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), android.R.color.transparent));
            return v;
        }

        @Override
        public boolean isEmpty() {
            return (tree == null) || (tree.childCount() == 0);
        }
    }
}

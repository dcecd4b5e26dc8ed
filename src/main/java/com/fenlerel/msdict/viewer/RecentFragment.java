/*
 * Shows the recent-searches history as a list, or as a grid of two or three columns on tablets.
 * Rows support a left swipe to delete, which can be undone for three seconds, and a favorite
 * toggle; the menu can clear the history or start flashcards. The adapter fetches the history
 * through RecentSearches.restore on every call. A listener on the history preferences, registered
 * in onResume and removed in onStop, switches between the list and the empty-state text. Tapping a
 * row hands a window of nearby entries to the hosting activity through RecentWordListener, and a
 * position passed in arguments or saved state is opened the same way after resume.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlerel.msdict.dictionary.TreeNode;
import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.viewer.paging.CardDeck;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;
import com.fenlerel.msdict.viewer.html.HtmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RecentFragment extends BannerFragment {

    private ImageView headerImage;
    private TextView emptyView;

    /**
     * Implemented by the hosting activity to open a list of entry URIs with one of them selected;
     * showWordAt calls it only when the activity implements it.
     */
    public interface RecentWordListener {
        void openWordList(ArrayList<String> items, int selectedIndex);
    }
    private RecyclerView recyclerView;
    private RecentAdapter adapter;
    private static final int MENU_FLASHCARDS = 1;
    /**
     * History index to open once the fragment resumes, or -1 for none; it survives recreation
     * through onSaveInstanceState.
     */
    private int pendingPosition;

    /**
     * Any change to the history preferences, such as a removal or a clear, reruns the empty-view
     * check.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updateEmptyView();
        }
    };

    /**
     * True if any stored entry's URI is an Opus dictionary according to BookmarkManager; false
     * when there is no history or no such entry.
     */
    private boolean hasAnyRecentWord() {
        RecentSearches recent = RecentSearches.restore(getActivity());
        if (recent != null) {
            for (int i = 0; i < recent.size(); i++) {
                RecentSearches.Entry entry = recent.get(i);
                String uri = entry.getUri();
                if (BookmarkManager.isOpusDictionary(getActivity(), uri)) {
                    return true;
                }
            }
            return false;
        }
        else
            return false;
    }

    /**
     * Chooses the layout by device: three grid columns on a tablet in landscape, two in portrait,
     * and a single vertical list elsewhere.
     */
    private void setupRecyclerView() {
        RecyclerView.LayoutManager layoutManager = null;
        if (DisplayUtils.isTablet(getActivity())) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                layoutManager = new GridLayoutManager(getActivity(), 3);
            else
                layoutManager = new GridLayoutManager(getActivity(), 2);
        } else
            layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        adapter = new RecentAdapter();

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // The cast holds for both choices because GridLayoutManager extends LinearLayoutManager;
        // the divider follows the manager's orientation.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), ((LinearLayoutManager) layoutManager).getOrientation());
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.recent_list_spacer));
        recyclerView.addItemDecoration(itemDecoration);
        setupSwipeDelete();
    }

    private void setupSwipeDelete() {
        // Only left swipes are enabled, and dragging is off because onMove always returns false.
        ItemTouchHelper.SimpleCallback swipeHandler = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                // Rows already waiting for removal, or without an adapter position, report no
                // swipe direction, so they cannot be swiped again.
                if (position != RecyclerView.NO_POSITION && !((RecentAdapter)recyclerView.getAdapter()).isPendingRemoval(position))
                    return super.getSwipeDirs(recyclerView, viewHolder);
                return 0;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Swiping does not delete at once; it schedules a delayed removal and shows the
                // undo button for that row.
                int position = viewHolder.getAdapterPosition();
                ((RecentAdapter)recyclerView.getAdapter()).scheduleRemoval(position);
            }
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    View itemView = viewHolder.itemView;
                    // A row dragged left is drawn at half opacity; at rest or dragged right it
                    // returns to full opacity.
                    if (dX < 0)
                        itemView.setAlpha(0.5f);
                    else
                        itemView.setAlpha(1f);
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeHandler);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void updateEmptyView() {
        if (isHistoryEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends at most 71 URIs, up to 35 on each side of the tapped entry, and shifts the selected
     * index into that window. With 60 entries and position 50, beg is 15 and end is min(59, 85) =
     * 59, so indices 15 to 59 (45 items) are sent with selectedIndex 35. With position 10, beg is
     * negative, so the window starts at 0 and selectedIndex stays 10.
     */
    protected void showWordAt(int position) {
        MSDictApp.FragmentListener listener = (MSDictApp.FragmentListener) getActivity();
        RecentSearches recent = RecentSearches.restore(getActivity());
        // The tapped index is stored as the history's selected index before the window is built.
        recent.setSelectedIndex(position);
        ArrayList<String> items = new ArrayList<String>();
        int selectedIndex = position;
        int beg = position - 35;
        int end = position + 35;
        end = Math.min(recent.size() - 1, end);
        if (beg > 0) {
            selectedIndex -= beg;
            position = beg;
        }
        else
            position = 0;
        for (int i = position; i <= end; i++)
            items.add(recent.get(i).getUri());
        if (getActivity() instanceof RecentWordListener)
            ((RecentWordListener) getActivity()).openWordList(items, selectedIndex);
    }

    /**
     * Reads the stored history on each call, so the result reflects removals made anywhere.
     */
    public boolean isHistoryEmpty() {
        RecentSearches recents = RecentSearches.restore(getActivity());
        return recents.size() == 0;
    }

    void clearHistory() {
        RecentSearches recents = RecentSearches.restore(getActivity());
        recents.clear();
        recents.save(getActivity());
    }

    /**
     * Starts flashcards over the recent words, which follow the bookmark folders in the deck.
     */
    void startFlashcards() {
        // The deck combines the root bookmark folder and the restored history; FlashcardActivity
        // receives only its size as SOURCE, along with the recent-history title.
        CardDeck deck = new CardDeck(BookmarkManager.getRootBookmark(getActivity()), RecentSearches.restore(getActivity()));
        Intent intent = new Intent(getActivity(), FlashcardActivity.class);
        intent.putExtra("TITLE", getString(R.string.drawer_recent));
        intent.putExtra("SOURCE", deck.size());
        startActivity(intent);
    }

    void confirmClearHistory() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.clear_history_dialog_title);
        alertDialogBuilder.setMessage(R.string.clear_history_dialog_description);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // After clearing, pending swipe removals are cancelled as well, so no delayed
                // removal runs against the emptied history.
                if (arg1 == DialogInterface.BUTTON_POSITIVE) {
                    clearHistory();
                    if (adapter != null)
                        adapter.cancelPendingRemovals();
                }
            }
        });

        alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Sets up the shared MainActivity toolbar for this screen: the drawer indicator, the
     * recent-history title and the header image are shown, and the offline bar, storage-permission
     * view and settings view are hidden.
     */
    @Override
    protected void resetMainActivity() {
        ((MainActivity) getActivity()).hideOfflineBar();
        ((MainActivity) getActivity()).setDrawerIndicator(true);
        ((MainActivity) getActivity()).requestStoragePermission().setVisibility(View.GONE);
        ((MainActivity) getActivity()).setToolbarEndMargin((int) DisplayUtils.dpToPx(24));
        ((MainActivity) getActivity()).setToolbarTitleVisible(true);
        ((MainActivity) getActivity()).setTitle(getString(R.string.drawer_recent));
        headerImage.setVisibility(View.VISIBLE);
        headerImage.setImageResource(R.drawable.redesign_recent_white);
        ((MainActivity) getActivity()).getTitleImageView().setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).showSettingsDialog().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getToolbarShadowView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments supply the position on first creation. After recreation only the saved state
        // is read, which onSaveInstanceState fills with the value not yet used or with -1.
        pendingPosition = -1;
        if (savedInstanceState == null) {
            if (getArguments() != null && getArguments().containsKey("position"))
                pendingPosition = getArguments().getInt("position");
        } else {
            if (savedInstanceState.containsKey("position"))
                pendingPosition = savedInstanceState.getInt("position");
        }

        // If any history entry points to an Opus dictionary, the whole history is cleared when the
        // fragment is created.
        if (hasAnyRecentWord())
            clearHistory();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.history, menu);
        // The flashcards item is added in code beside the items from the menu resource, under the
        // MENU_FLASHCARDS id that onOptionsItemSelected checks.
        menu.add(Menu.NONE, MENU_FLASHCARDS, Menu.NONE, R.string.menu_flashcards);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_swipe_list, container, false);
        headerImage = ((MainActivity) getActivity()).getTitleImageView();
        recyclerView = rootView.findViewById(R.id.recycler_view);
        emptyView = rootView.findViewById(R.id.textNoItems);
        setupRecyclerView();
        ((MainActivity)getActivity()).clearToolbarMenu();
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.clear_history) {
            confirmClearHistory();
            return true;
        } else if (item.getItemId() == MENU_FLASHCARDS) {
            startFlashcards();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        RecentSearches recents = RecentSearches.restore(getActivity());
        // Both actions are enabled only when the history has at least one entry.
        menu.findItem(R.id.clear_history).setEnabled(recents.size() > 0);
        menu.findItem(MENU_FLASHCARDS).setEnabled(recents.size() > 0);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tablets show the search view and reload MainActivity's configuration; phones hide the
        // search view.
        if (DisplayUtils.isTablet(getActivity())) {
            View view = getActivity().findViewById(R.id.search_view);
            if (view != null)
                view.setVisibility(View.VISIBLE);
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).loadConfiguration();
        } else {
            View view = getActivity().findViewById(R.id.search_view);
            if (view != null)
                view.setVisibility(View.GONE);
        }
        resetMainActivity();
        // Registered here and removed in onStop, so empty-state updates happen only between
        // onResume and onStop.
        MSDictApp.getHistoryPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);
        updateEmptyView();
        if (pendingPosition != -1) {
            final int position = pendingPosition;
            // Cleared before posting so a later resume does not open the word again; posting
            // defers showWordAt until after onResume returns.
            pendingPosition = -1;
            new Handler().post(new Runnable() {
                public void run() {
                    showWordAt(position);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        int position = pendingPosition;
        outState.putInt("position", position);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        MSDictApp.getHistoryPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        headerImage.setVisibility(View.GONE);
        // Pending swipe removals are completed at once instead of waiting for their timers, so
        // they are saved before the fragment stops.
        if (adapter != null)
            adapter.releasePendingCallbacks();
        super.onStop();
    }

    /**
     * Adapter whose rows come from RecentSearches.restore on each call. A swiped row's URI goes
     * into pendingWords, and a removal Runnable is posted to run three seconds later and kept by
     * URI in pendingRunnables. While its removal is pending, the row shows only the undo button.
     */
    private class RecentAdapter extends RecyclerView.Adapter {
        private Handler handler = new Handler();
        private HashMap<String, Runnable> pendingRunnables = new HashMap<>();
        private List<String> pendingWords = new ArrayList<>();
        /**
         * Root bookmark folder, read once at construction and used only to mark rows as favorites
         * when binding.
         */
        private TreeNode favoriteStore;

        public RecentAdapter() {
            favoriteStore = BookmarkManager.getRootBookmark(getActivity());
        }

        /**
         * Drops all posted removals and the pending list, so rows that were waiting for removal
         * stay in the history.
         */
        public void cancelPendingRemovals() {
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
            if (pendingWords != null)
                pendingWords.clear();
        }

        /**
         * Rows are matched by URI rather than by index, because indices shift as entries are
         * removed.
         */
        public boolean isPendingRemoval(int index) {
            RecentSearches recents = RecentSearches.restore(getActivity());
            RecentSearches.Entry entry = recents.get(index);
            final String uri = entry.getUri();
            return pendingWords.contains(uri);
        }

        public void releasePendingCallbacks() {
            if (pendingWords != null) {
                if (handler != null)
                    handler.removeCallbacksAndMessages(null);
                RecentSearches recents = RecentSearches.restore(getActivity());
                // Each removeItem call drops that URI from pendingWords, which is what ends this
                // loop.
                while (pendingWords.size() > 0) {
                    final String uri = pendingWords.get(0);
                    int p = recents.indexOfUri(uri);
                    removeItem(p);
                }
            }
        }

        /**
         * Removes the URI's bookmark if one exists; otherwise it adds a bookmark with the given
         * title under the root. Either way the bookmarks are persisted. Returns the new favorite
         * state, which the caller uses to set the icon's selection.
         */
        protected boolean toggleFavorite(String uri, String title) {
            TreeNode bookmarks = BookmarkManager.getRootBookmark(getActivity());
            TreeNode bookmark = bookmarks.findByValue(uri);
            boolean isFavorite = false;

            if (bookmark != null) {
                bookmark.detach();
                BookmarkManager.persistBookmarks(getActivity());
            } else {
                bookmarks.addEntry(title, uri);
                BookmarkManager.persistBookmarks(getActivity());
                isFavorite = true;
            }
            return isFavorite;
        }

        public void scheduleRemoval(int position) {
            RecentSearches recents = RecentSearches.restore(getActivity());
            RecentSearches.Entry entry = recents.get(position);
            final String uri = entry.getUri();
            // A URI that is already pending is ignored, so one entry never gets two timers.
            if (!pendingWords.contains(uri)) {
                pendingWords.add(uri);
                Runnable pendingRemovalRunnable = new Runnable() {
                    @Override
                    public void run() {
                        RecentSearches recents = RecentSearches.restore(getActivity());
                        // The index is looked up again when the timer fires, because earlier
                        // removals may have shifted it.
                        int p = recents.indexOfUri(uri);
                        removeItem(p);
                    }
                };
                // Three seconds (3000 ms) is the window for undo.
                handler.postDelayed(pendingRemovalRunnable, 3000);
                pendingRunnables.put(uri, pendingRemovalRunnable);
                notifyItemChanged(position);
            }
        }

        public void removeItem(int position) {
            RecentSearches recents = RecentSearches.restore(getActivity());
            RecentSearches.Entry entry = recents.get(position);
            final String uri = entry.getUri();
            // Clears the pending mark, so a removal triggered by the timer or by
            // releasePendingCallbacks leaves no stale URI behind.
            if (pendingWords.contains(uri))
                pendingWords.remove(uri);
            recents.remove(position);
            recents.save(getActivity());
            notifyItemRemoved(position);
            updateEmptyView();
        }

        @Override
        public int getItemCount() {
            RecentSearches recents = RecentSearches.restore(getActivity());
            return recents.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            RecentViewHolder holder = (RecentViewHolder)viewHolder;
            final RecentSearches recents = RecentSearches.restore(getActivity());
            final RecentSearches.Entry entry = recents.get(position);
            final String uri = entry.getUri();
            // Pending rows hide their content and offer only undo; the undo click cancels the
            // timer and rebinds the row at its current adapter position.
            if (pendingWords.contains(uri)) {
                holder.rowContent.setVisibility(View.GONE);
                holder.undoButton.setVisibility(View.VISIBLE);
                holder.undoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // user wants to undo the removal, let's cancel the pending task
                        Runnable pendingRemovalRunnable = pendingRunnables.get(uri);
                        if (pendingRemovalRunnable != null) {
                            pendingRunnables.remove(uri);
                            handler.removeCallbacks(pendingRemovalRunnable);
                        }
                        pendingWords.remove(uri);

                        // this will rebind the row in "normal" state
                        notifyItemChanged(viewHolder.getAdapterPosition());
                    }
                });
            } else {
                // A row is shown as a favorite when the root bookmark folder has a node whose
                // value is this URI.
                TreeNode bookmark = favoriteStore.findByValue(uri);
                final RecentSearches.Entry recent = recents.get(position);
                final String title = recent.getDisplayText();
                holder.rowContent.setVisibility(View.VISIBLE);
                holder.rowContent.setBackground(ThemeDrawables.createRippleButton(getActivity(), R.attr.color_background_wotd));
                HtmlUtils.setHtmlText(holder.titleView, title, HtmlUtils.TextSize.Smaller);
                if (bookmark != null)
                    holder.favoriteIcon.setSelected(true);
                else
                    holder.favoriteIcon.setSelected(false);
                holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean selected = toggleFavorite(uri, title);
                        holder.favoriteIcon.setSelected(selected);
                    }
                });
                holder.undoButton.setVisibility(View.GONE);
                // Listeners are reset because view holders are reused; otherwise an undo listener
                // from an earlier pending row would stay attached.
                holder.undoButton.setOnClickListener(null);
                holder.rowContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Looks up the URI's index in the history captured at bind time, instead
                        // of using the bound position.
                        int index = recents.indexOfUri(uri);
                        getOuterFragment().showWordAt(index);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecentViewHolder(parent);
        }

        final RecentFragment getOuterFragment() {
            return RecentFragment.this;
        }
    };

    /**
     * Holds the views of one list_item_recent row: the content area with its title and favorite
     * icon, and the undo button shown while removal is pending.
     */
    static class RecentViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rowContent;
        Button undoButton;
        TextView titleView;
        ImageView favoriteIcon;

        public RecentViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_recent, parent, false));
            rowContent = itemView.findViewById(R.id.relativeRowContent);
            titleView = itemView.findViewById(R.id.textWordTitle);
            favoriteIcon =itemView.findViewById(R.id.imageFavorite);
            undoButton =itemView.findViewById(R.id.buttonUndo);
        }
    }
}

package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.dictionary.TreeNode;

/**
 * Dialog that moves a bookmark or folder into another folder of the live bookmark tree. The node
 * is passed as a path of child indexes, so it can be found again when the fragment is recreated.
 */
public class MoveBookmarkDialog extends DialogFragment {

    /** Bookmark node being moved. */
    private TreeNode currentFolder = null;

    /** List of all folders. */
    private Spinner folderSpinner;

    /** Adapter containing folders. */
    private FolderAdapter folderAdapter;

    /** Position of selected item in spinner on opening. */
    private int selectedPosition = -1;

    /**
     * Converts the position of the bookmark to path expressed as integer
     * array.
     *
     * @param bookmark
     *            the position of the bookmark
     * @return the path to the bookmark
     */
    public static int[] bookmarkPath(TreeNode bookmark) {
        // Indexes run from the root down, and the root itself gives an empty array. Example: a
        // bookmark that is child 0 of the root's child 2 gives {2, 0}.
        int[] path;

        // compute depth
        int depth = 0;
        // Counts the ancestors, so depth equals the number of indexes needed.
        TreeNode node = bookmark.getParent();
        while (node != null) {
            node = node.getParent();
            depth++;
        }

        // get path
        path = new int[depth];
        // Fills the array from the end, since the walk goes upward from the bookmark.
        for (node = bookmark; depth > 0; --depth) {
            TreeNode parent = node.getParent();
            int i;
            // Matches by identity, not equality, so siblings that look alike are still told apart.
            for (i = 0; parent.getChild(i) != node; ++i);
            path[depth - 1] = i;
            node = parent;
        }
        return path;
    }

    /**
     * Create a new dialog for moving bookmark.
     *
     * @param target the tree node to be moved
     * @return a new instance of the dialog
     */
    static MoveBookmarkDialog newInstance(TreeNode target) {
        MoveBookmarkDialog f = new MoveBookmarkDialog();
        Bundle args = new Bundle();
        // Stores the path rather than the node, because a Bundle cannot hold a TreeNode.
        args.putIntArray("bookmark-path", bookmarkPath(target));
        f.setArguments(args);
        return f;
    }

    /**
     * Counts nodes in tree starting from current node.
     *
     * @param node Node to start from
     * @return The number of nodes
     */
    public static int countNodes(TreeNode node) {
        // Only folders are counted. A node with a value is a bookmark and adds 0, and so does
        // everything under it. Example: a root holding folder A (with one bookmark and folder B)
        // and bookmark C counts 1 + (1 + 0 + 1) + 0 = 3.
        String value = node.getValue();
        if (value != null) return 0;
        int count = 1;
        for (int i = 0; i < node.getChildCount(); ++i) {
            count += countNodes(node.getChild(i));
        }
        return count;
    }

    /**
     * Calculates position of node in tree starting from root and returning if
     * walking tree in depth manner.
     *
     * @param folder
     *            The folder
     * @return The position of the node
     */
    public static int positionOf(TreeNode folder) {
        // Gives the folder's index in a depth-first listing of folders, the same order findNode
        // walks. The root is 0. In the countNodes example, A is 1 and B is 1 + 0 + 1 = 2, because
        // the bookmark before B adds nothing.
        if (folder.getParent() == null) return 0;
        int count = 1;
        // Adds the folders in the subtrees of all earlier siblings. The starting 1 accounts for
        // the parent itself.
        for (int i = 0; folder.getParent().getChild(i) != folder; ++i) {
            count += countNodes(folder.getParent().getChild(i));
        }
        count += positionOf(folder.getParent());
        return count;
    }

    /**
     * Checks if the dialog selection state has changed if folder spinner
     * position has changed.
     *
     * @return true if the selection state changed
     */
    boolean isSelectionChanged() {
        boolean state;
        // False once the view is destroyed, because onDestroyView clears the spinner.
        state = folderSpinner != null
                && folderSpinner.getSelectedItemPosition() != selectedPosition;
        return state;
    }

    /*
     * (non-Javadoc)
     * @see
     * androidx.fragment.app.DialogFragment#onCreateDialog(android.os
     * .Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Rebuilds the node from the saved path against the current root on every creation. The
        // node must not be the root, because its parent's position is taken below.
        int[] path = getArguments().getIntArray("bookmark-path");

        // find selected node
        currentFolder = BookmarkManager.getRootBookmark(getActivity());
        for (int i = 0; i < path.length; ++i) {
            currentFolder = currentFolder.getChild(path[i]);
        }

        Context ctx = MSDictApp.asContext(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new SaveClickListener());

        View view = View.inflate(ctx, R.layout.move_bookmark, null);

        builder.setTitle(R.string.menu_move_bookmark);

        // set paths
        folderAdapter = new FolderAdapter();
        folderSpinner = view.findViewById(R.id.folder);
        folderSpinner.setAdapter(folderAdapter);
        // Starts the spinner on the folder that already holds the node, so OK stays off until
        // another folder is picked.
        selectedPosition = positionOf(currentFolder.getParent());
        folderSpinner.setSelection(selectedPosition);
        folderSpinner.setOnItemSelectedListener(new FolderSelectionListener());

        // hiding location line for folders
        if (currentFolder.getValue() == null) {
            view.findViewById(R.id.location).setVisibility(View.GONE);
        }

        builder.setView(view);
        return builder.create();
    }

    /*
     * (non-Javadoc)
     * @see androidx.fragment.app.DialogFragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        folderSpinner = null;
        super.onDestroyView();
    }

    /*
     * (non-Javadoc)
     * @see androidx.fragment.app.DialogFragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // The buttons of an AlertDialog exist only once it is shown, so the initial enabled state
        // is set here and not in onCreateDialog.
        boolean changed = isSelectionChanged();
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(changed);
    }

    /**
     * A listener to change state of dialog's buttons.
     */
    private class FolderSelectionListener implements AdapterView.OnItemSelectedListener {

        /*
         * (non-Javadoc)
         * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected
         * (android.widget.AdapterView, android.view.View, int, long)
         */
        @Override
        public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
            // The dialog can already be gone when a late selection event arrives.
            AlertDialog dialog = (AlertDialog)getDialog();
            if (dialog != null) {
                Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setEnabled(isSelectionChanged());
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * android.widget.AdapterView.OnItemSelectedListener#onNothingSelected
         * (android.widget.AdapterView)
         */
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * A listener to accept changes in dialog.
     */
    private class SaveClickListener implements DialogInterface.OnClickListener {

        /*
         * (non-Javadoc)
         * @see
         * android.content.DialogInterface.OnClickListener#onClick(android.
         * content.DialogInterface, int)
         */
        @Override
        public void onClick(DialogInterface dialog, int buttonId) {
            boolean dirty = false;
            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                // Recomputes the parent's position at click time, so nothing is moved or written
                // when the pick equals the current folder.
                if (positionOf(currentFolder.getParent())
                        != folderSpinner.getSelectedItemPosition()) {
                    int position = folderSpinner.getSelectedItemPosition();
                    TreeNode folder = folderAdapter.findNode(position);
                    currentFolder.moveTo(folder);
                    dirty = true;
                }
                // Bookmarks are persisted only after an actual move.
                if (dirty)
                    BookmarkManager.persistBookmarks(getActivity());
            }
        }
    }

    /**
     * The adapter of selectable folder data on spinner.
     */
    private class FolderAdapter extends ArrayAdapter {
        /** The root node of folder tree */
        private TreeNode rootNode;

        {
            // Instance initializers run after the super constructor, so getActivity() is usable
            // here as well.
            Activity context = getActivity();
            rootNode = BookmarkManager.getRootBookmark(context);
        }

        /**
         * The default constructor.
         */
        public FolderAdapter() {
            // Resource 0 is never inflated because both view methods are overridden. Items come
            // from the tree, not from the adapter's own list.
            super(getActivity(), 0);
        }

        /**
         * Finds a node for specified position. If position is not valid,
         * returns null instead.
         *
         * @param position Position of node to find
         * @return TreeNode found at specified position, or null.
         */
        private TreeNode findNode(int position) {
            // Inverse of positionOf. Example with the countNodes tree: position 2 becomes 1 among
            // the root's children. That lands in A (2 folders), then drops 1 for A itself and
            // finds B at 0.
            if (position == 0)
                return rootNode;
            int curPosition = position - 1;
            for (TreeNode folder = rootNode; folder != null;) {
                TreeNode next = null;
                int i;
                for (i = 0; i < folder.getChildCount(); ++i) {
                    TreeNode child = folder.getChild(i);
                    int count = countNodes(child);
                    // A bookmark child counts 0 and is always skipped, so only folders are
                    // returned.
                    if (curPosition < count) {
                        next = child;
                        break;
                    }
                    curPosition -= count;
                }
                folder = next;
                // Zero here means the chosen child itself. Otherwise one is dropped for that child
                // and the search goes down into its subtree. Positions past the end give null.
                if (curPosition == 0)
                    return folder;
                else
                    --curPosition;
            }
            return null;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            // The spinner lists every folder, including the root.
            return countNodes(rootNode);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return getNode(position);
        }

        /**
         * Getter for node at specified position.
         *
         * @param position The position of node in tree
         * @return The TreeNode at specified position
         */
        public TreeNode getNode(int position) {
            return findNode(position);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ArrayAdapter#getDropDownView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getDropDownView(int position, View convert, ViewGroup parent) {
            TextView view = (TextView)convert;
            if (view == null) {
                view = (TextView)View.inflate(parent.getContext(),
                        android.R.layout.simple_list_item_activated_1, null);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
                view.setTag(view.getTextColors());
            }
            String path = BookmarkFolderDialog.folderPath(findNode(position));
            // The folder the node already sits in is shown grey and cannot be picked.
            if (!isEnabled(position)) {
                view.setTextColor(Color.LTGRAY);
            } else {
                view.setTextColor((ColorStateList)view.getTag());
            }
            view.setText(path);
            // Sets an explicit width equal to the drop-down's, so long paths are not sized by
            // wrap_content alone.
            view.setWidth(parent.getWidth());
            return view;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            TextView view = (TextView)convert;
            if (view == null) {
                view = (TextView)View.inflate(parent.getContext(),
                        android.R.layout.simple_spinner_item, null);
                // Turns off ellipsizing for the closed spinner, which shows only the folder name.
                view.setEllipsize(null);
            }
            TreeNode folder = findNode(position);
            view.setText(folder.getName());
            return view;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ArrayAdapter#isEnabled(int)
         */
        @Override
        public boolean isEnabled(int position) {
            // Disables the starting position, which is the current parent, and the moved folder
            // with its own subfolders.
            int start = positionOf(currentFolder);
            return position != selectedPosition
                    && (position < start || position >= start + countNodes(currentFolder));
        }
    }
}

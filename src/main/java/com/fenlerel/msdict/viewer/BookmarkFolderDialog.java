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
 * The dialog to select a folder.
 */
public class BookmarkFolderDialog extends DialogFragment {
    /** Bookmark node being moved. */
    private TreeNode currentFolder = null;

    /** List of all folders. */
    private Spinner folderSpinner;

    /** Adapter containing folders. */
    private PickFolderAdapter folderAdapter;

    /** Position of selected item in spinner on opening. */
    private int selectedPosition = -1;

    // select receiving folder
    public static BookmarkFolderDialog newInstance(TreeNode target) {
        // Passes the node as a path of child indexes, in the same way as MoveBookmarkDialog.
        BookmarkFolderDialog f = new BookmarkFolderDialog();
        Bundle args = new Bundle();
        args.putIntArray("bookmark-path", MoveBookmarkDialog.bookmarkPath(target));
        f.setArguments(args);
        return f;
    }

    /**
     * Checks if the dialog selection state has changed if folder spinner
     * position has changed.
     *
     * @return true if the selection state changed
     */
    private boolean isSelectionChanged() {
        return folderSpinner != null
                && folderSpinner.getSelectedItemPosition() != selectedPosition;
    }

    /**
     * Maps a folder of the adapter's copy to the same folder in the live tree
     * by its child indexes, accounting for the node removed from the copy.
     *
     * @param rootNode Root of the live tree
     * @param folder Folder in the copied tree
     * @return The matching live node
     */
    private TreeNode findLiveFolder(TreeNode rootNode, TreeNode folder) {
        int[] path = MoveBookmarkDialog.bookmarkPath(folder).clone();
        int[] moved = getArguments().getIntArray("bookmark-path");
        int last = moved.length - 1;
        boolean sameBranch = last >= 0 && path.length > last;
        for (int i = 0; sameBranch && i < last; ++i)
            sameBranch = path[i] == moved[i];
        if (sameBranch && path[last] >= moved[last])
            ++path[last];
        TreeNode node = rootNode;
        for (int i = 0; i < path.length; ++i)
            node = node.getChild(path[i]);
        return node;
    }

    /**
     * Gets a path displayed in spinner from node in tree.
     *
     * @param node The node to examine
     * @return A new path
     */
    public static String folderPath(TreeNode node) {
        // Builds "A / B / C", stopping below a folder named Favorites in any letter case. Example:
        // Favorites > Work > Projects gives " / Work / Projects", where the leading " / " stands
        // for the Favorites level. Without such an ancestor, the path starts at the root's name.
        String path = node.getName();
        while (node.getParent() != null && !node.getParent().getName().equalsIgnoreCase("Favorites")) {
            node = node.getParent();
            path = node.getName() + " / " + path;
        }
        // additional hierarchy
        if (node.getParent() != null && node.getParent().getName().equalsIgnoreCase("Favorites")) {
            path = " / " + path;
        }
        return path;
    }

    /**
     * Navigates to a node specified as path, i.e. array of positions to the
     * node, then clears its children and detaches it.
     *
     * @param node A node to navigate
     * @param path A path specified as array of int.
     */
    private static void navigatePath(TreeNode node, int[] path) {
        // Works on the adapter's copy. Removing the node and its subfolders keeps them out of the
        // list, so a folder cannot be placed inside itself. An empty path clears and detaches the
        // copied root.
        for (int i = 0; i < path.length; ++i)
            node = node.getChild(path[i]);
        node.clearChildren();
        node.detach();
    }

    /*
     * (non-Javadoc)
     * @see androidx.fragment.app.DialogFragment#onCreateDialog(android.os .Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Locates the node in the live tree, which is the tree that moveTo changes.
        int[] path = getArguments().getIntArray("bookmark-path");
        currentFolder = BookmarkManager.getRootBookmark(getActivity());
        for (int i = 0; i < path.length; ++i)
            currentFolder = currentFolder.getChild(path[i]);

        Context ctx = MSDictApp.asContext(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new PickClickListener());

        View view = View.inflate(ctx, R.layout.move_bookmark, null);
        folderAdapter = new PickFolderAdapter();

        // set list view adapter
        builder.setTitle(R.string.menu_move_bookmark);
        folderSpinner = view.findViewById(R.id.folder);
        folderSpinner.setAdapter(folderAdapter);
        // The parent comes before the node in depth-first order, so removing the node from the
        // copy leaves the parent's position the same in both trees. Unlike in MoveBookmarkDialog,
        // the spinner is not moved to it and starts at 0.
        selectedPosition = MoveBookmarkDialog.positionOf(currentFolder.getParent());
        folderSpinner.setOnItemSelectedListener(new PickSelectionListener());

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
        // OK starts enabled unless the spinner already sits on the current parent.
        boolean changed = isSelectionChanged();
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(changed);
    }

    /**
     * Private class listening OK button clicks.
     */
    private class PickClickListener implements DialogInterface.OnClickListener {
        /*
         * (non-Javadoc)
         * @see android.content.DialogInterface.OnClickListener#onClick(android.
         * content.DialogInterface, int)
         */
        @Override
        public void onClick(DialogInterface dialog, int buttonId) {
            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                boolean dirty = false;
                // Positions after the removed node differ between the copy and the live tree. Only
                // this position test uses numbers; the target itself is mapped by its path.
                if (MoveBookmarkDialog.positionOf(currentFolder.getParent())
                        != folderSpinner.getSelectedItemPosition()) {
                    int position = folderSpinner.getSelectedItemPosition();
                    TreeNode folder = folderAdapter.findNode(position);
                    // search for the folder in the real tree
                    TreeNode rootNode = BookmarkManager.getRootBookmark(getActivity());
                    // Maps the folder from the copy back to the live tree by its child indexes.
                    TreeNode copy = findLiveFolder(rootNode, folder);
                    // If no live folder matches, nothing is moved and nothing is persisted.
                    if (copy != null) {
                        currentFolder.moveTo(copy);
                        dirty = true;
                    }
                }
                if (dirty) {
                    BookmarkManager.persistBookmarks(getActivity());
                }
            }
        }
    }

    /**
     * A listener to change items on selecting nodes in adapter.
     */
    private class PickSelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Dialog dialog = BookmarkFolderDialog.this.getDialog();
            if (dialog != null) {
                Button positive = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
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
     * Selectable folder adapter for folder selection dialog. It is similar to
     * MoveBookmarkDialog.FolderAdapter but has completely other tree.
     */
    private class PickFolderAdapter extends ArrayAdapter {
        /** The root node of folder tree */
        private TreeNode rootNode;

        /**
         * Copies the bookmark tree and removes the node being moved from it.
         */
        {
            // Copies the tree so that detaching the moved node does not touch the live bookmarks.
            Activity ctx = getActivity();
            // create a copy
            rootNode = BookmarkManager.getRootBookmark(ctx).copy();
            Bundle args = BookmarkFolderDialog.this.getArguments();
            // Uses the same path as onCreateDialog, so the path must still point at the node when
            // the adapter is built.
            navigatePath(rootNode, args.getIntArray("bookmark-path"));
        }

        /**
         * The default constructor.
         */
        public PickFolderAdapter() {
            super(getActivity(), 0);
        }

        /**
         * Finds a node for specified position. If position is not valid,
         * returns null instead.
         *
         * @param position The position of folder
         * @return The node down root at specified position
         */
        public TreeNode findNode(int position) {
            if (position == 0)
                return rootNode;
            int curPosition = position - 1;
            for (TreeNode folder = rootNode; folder != null;) {
                TreeNode next = null;
                int i;
                for (i = 0; i < folder.getChildCount(); ++i) {
                    TreeNode child = folder.getChild(i);
                    // Counts come from the copy, so positions here exclude the moved node and its
                    // subfolders.
                    int count = MoveBookmarkDialog.countNodes(child);
                    if (curPosition < count) {
                        next = child;
                        break;
                    }
                    curPosition -= count;
                }
                folder = next;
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
            return MoveBookmarkDialog.countNodes(rootNode);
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
         * @param position The position of node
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
            String path = folderPath(findNode(position));
            if (!isEnabled(position)) {
                view.setTextColor(Color.LTGRAY);
            } else {
                view.setTextColor((ColorStateList)view.getTag());
            }
            view.setText(path);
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
            // selectedPosition is set after the adapter is created. Until then it is -1 and every
            // row is enabled.
            return position != selectedPosition;
        }
    }
}

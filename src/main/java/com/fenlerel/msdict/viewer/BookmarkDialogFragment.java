package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.dictionary.TreeNode;

/**
 * Fragment that enables the user to edit/remove a particular bookmark
 */
public class BookmarkDialogFragment extends DialogFragment {

	/**
	 * Called only after a save or create has been persisted.
	 */
	public interface OnChangedListener {
		void onChanged();
	}

	private OnChangedListener listener;
	
	/**
	 * Returns an array of the path from the root to the bookmark
	 * 
	 * @param bookmark
	 *            to travel the path for
	 * @return child indexes leading from the root to the bookmark
	 */
	static int[] getBookmarkPath(TreeNode bookmark) {
		// First count places
		int lvl = 0;
		// The depth equals the number of ancestors, so the root yields an empty array.
		TreeNode p = bookmark.getParent();
		while (p != null) {
			lvl++;
			p = p.getParent();
		}

		// Now fill out the array
		int[] ret = new int[lvl];
		// The array is filled from the end while walking upward. For example, a node at child
		// index 2 of a node at index 1 under the root gives [1, 2].
		while (lvl > 0) {
			lvl--;
			p = bookmark.getParent();
			int ind = 0;
			// The node must be a child of its parent. The search has no upper bound of its own.
			for (; p.getChild(ind) != bookmark; ind++) {
			}
			ret[lvl] = ind;

			bookmark = p;
		}

		return ret;
	}

	/**
	 * Returns the index of a folder referenced by given node on the drop-down
	 * location list
	 * 
	 * @param folder
	 *            the folder that needs to be located on the list
	 * @return the adapter index for given folder
	 */
	static int folderIndexOf(TreeNode folder) {
		// This is the position in a pre-order list of groups, with root at 0. Take a root with
		// groups A (holding group A1) and B. Then A is 1, A1 is 2, and B is 1 + countEntries(A)=2
		// + folderIndexOf(root)=0, giving 3.
		TreeNode p = folder.getParent();
		if (p == null)
			return 0;

		int ret = 1;
		for (int i = 0; folder.getParent().getChild(i) != folder; i++) {
			ret += countEntries(folder.getParent().getChild(i));
		}

		return ret + folderIndexOf(folder.getParent());
	}

	/**
	 * Counts the total number of entries found under given subtree
	 * 
	 * @param t
	 *            the tree node to count entries for
	 * @return the number of entries (including the current one)
	 */
	static int countEntries(TreeNode t) {
		// We do not consider nodes that are not groups
		if (t.getValue() != null)
			return 0;

		// A group counts itself plus all nested groups; value-bearing nodes count 0. In the
		// example above, countEntries(root) is 4.
		int ret = 1;
		for (int i = 0; i < t.getChildCount(); i++) {
			ret += countEntries(t.getChild(i));
		}

		return ret;
	}

	EditText nameInput;
	Spinner folderSpinner;
	TreeNode bookmark = null;
	boolean createMode = false;
	String bookmarkUrl = null;
	String originalName = null;
	/**
	 * -1 means no folder spinner is in use; isInputValid compares against it only when a spinner
	 * exists.
	 */
	int originalFolderIndex = -1;
	FolderSpinnerAdapter folderAdapter = new FolderSpinnerAdapter();

	/**
	 * Releases the view references and hides the keyboard.
	 */
	@Override
	public void onDestroyView() {
		nameInput = null;
		folderSpinner = null;

		// Just in case it is still around
		hideKeyboard();

		super.onDestroyView();
	}

	/**
	 * Hides the keyboard.
	 */
	private void hideKeyboard() {
		// Without an attached activity, getActivity() is null, so this may be called after
		// detachment without failing.
		if (!isAdded()) {
			return;
		}

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getActivity().getCurrentFocus() != null && imm != null) {
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
					.getWindowToken(), 0);
		}
	}

	/**
	 * Creates a dialog for adding a new bookmark or folder
	 * 
	 * @param bookmarkPath
	 *            the node under which the new item is created; its path from
	 *            the root is stored in the arguments
	 * @param url
	 *            bookmark URL. Can be <b>null</b> if new bookmark group has to
	 *            be added
	 */
	static BookmarkDialogFragment newInstance(TreeNode bookmarkPath, String url) {

		BookmarkDialogFragment ret = new BookmarkDialogFragment();
		Bundle args = new Bundle();
		// Only child indexes go into the arguments. onCreateDialog walks them again from the root,
		// so the tree shape must be unchanged by then.
		args.putIntArray("bookmark-path", getBookmarkPath(bookmarkPath));
		args.putBoolean("create-bookmark", true);
		if (url != null)
			args.putString("bookmark-url", url);
		ret.setArguments(args);

		return ret;
	}

	/**
	 * Checks if the requirements are satisfied to saving the entered
	 * information.
	 * 
	 * @return whether the information is valid
	 */
	boolean isInputValid() {
		String s = nameInput.getText().toString();
		if (s == null || s.length() == 0) {
			return false;
		}

		// The OK button requires a non-empty name and either a different folder or a different
		// name. In create mode originalName is null, so any non-empty name passes.
		if (folderSpinner != null
				&& folderSpinner.getSelectedItemPosition() != originalFolderIndex) {
			return true;
		}

		return !s.equals(originalName);
	}

	/**
	 * Builds the alert dialog with the name field and, where applicable, the
	 * folder selection.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Extract the bookmark information from the fragment arguments
		int[] bookmarkPath = getArguments().getIntArray("bookmark-path");
		createMode = getArguments().getBoolean("create-bookmark", false);
		bookmarkUrl = getArguments().getString("bookmark-url");

		bookmark = BookmarkManager.getRootBookmark(getActivity());
		// Each index must still exist under the current root, or getChild fails.
		for (int i = 0; i < bookmarkPath.length; i++) {
			bookmark = bookmark.getChild(bookmarkPath[i]);
		}

		// Context used to build the dialog
		Context context = MSDictApp.asContext(getActivity());

		// An alert dialog based on a special layout will receive the event
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// Fill in the buttons
		builder.setNegativeButton(android.R.string.cancel, null);
		// Remove is offered only when editing an existing node.
		if (!createMode) {
			builder.setNeutralButton(
					R.string.btn_remove_bookmark,
					new ButtonClickListener());
		}
		builder.setPositiveButton(android.R.string.ok,
				new ButtonClickListener());

		// Inflate the content view
		View contentView = View.inflate(context,
				R.layout.edit_bookmark, null);
		nameInput = contentView.findViewById(R.id.name);
		nameInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// getDialog() can be null while the dialog is not yet created or is already gone.
				AlertDialog alertDialog = (AlertDialog) getDialog();
				if (alertDialog != null) {
					Button positiveButton = alertDialog
							.getButton(DialogInterface.BUTTON_POSITIVE);
					positiveButton.setEnabled(isInputValid());
				}
			}
		});

		if (createMode) {
			if (bookmarkUrl != null) {
				// If we are a bookmark for a topic then we ask users where
				// to put the item
				builder.setTitle(R.string.title_edit_bookmark);
				folderSpinner = (Spinner) contentView
						.findViewById(R.id.folder);
				folderSpinner.setAdapter(folderAdapter);
				// New topic bookmarks default to the root folder at index 0.
				originalFolderIndex = 0;
				folderSpinner.setSelection(originalFolderIndex);
			} else {
				builder.setTitle(R.string.title_new_folder);
				contentView.findViewById(R.id.location)
						.setVisibility(View.GONE);
			}
		} else {
			builder.setTitle(R.string.title_edit_bookmark);
			originalName = bookmark.getName();
			nameInput.setText(originalName);
			folderSpinner = (Spinner) contentView
					.findViewById(R.id.folder);
			folderSpinner.setAdapter(folderAdapter);
			// This index must use the same numbering as folderAdapter.getFolderAt so the spinner
			// shows the current parent.
			originalFolderIndex = folderIndexOf(bookmark.getParent());
			folderSpinner.setSelection(originalFolderIndex);
			folderSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							AlertDialog alertDialog = (AlertDialog) getDialog();
							if (alertDialog != null) {
								Button positiveButton = alertDialog
										.getButton(DialogInterface.BUTTON_POSITIVE);
								positiveButton.setEnabled(isInputValid());
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

			// Groups are not moved here. The location row is hidden, but the spinner keeps the
			// original index, so only a name change enables OK.
			if (bookmark.getValue() == null) {
				contentView.findViewById(R.id.location).setVisibility(
						View.GONE);
			}
		}

		// Make dialog fragment from our alert dialog
		builder.setView(contentView);
		return builder.create();
	}

	/**
	 * Updates the positive button state once the dialog is shown
	 */
	@Override
	public void onStart() {
		super.onStart();
		AlertDialog alertDialog = (AlertDialog) getDialog();
		Button positiveButton = alertDialog
				.getButton(DialogInterface.BUTTON_POSITIVE);
		// The button exists only after super.onStart() has shown the dialog. This sets the initial
		// state, for example disabled for an empty name in create mode.
		positiveButton.setEnabled(isInputValid());
	}

	public void setListener(OnChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener for save & remove bookmark buttons
	 */
	class ButtonClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_NEUTRAL) {
				// User wants to detach the bookmark
				bookmark.detach();

				// Store the change
				BookmarkManager.persistBookmarks(getActivity());

				// Finally hide the keyboard
				hideKeyboard();
				return;
			}
			if (which != DialogInterface.BUTTON_POSITIVE)
				return;

			String name = nameInput.getText().toString();
			boolean modified = false;

			// With a URL, a new entry goes into the chosen folder; without one, a new group goes
			// under the node from the path.
			if (createMode) {
				if (bookmarkUrl != null) {
					int selectedFolder = folderSpinner.getSelectedItemPosition();
					TreeNode targetFolder = folderAdapter
							.getFolderAt(selectedFolder);
					targetFolder.addEntry(name, bookmarkUrl);
				} else {
					bookmark.addGroup(name);
				}
				modified = true;
			} else {
				// Apply name change
				if (!name.equals(bookmark.getName())) {
					bookmark.setName(name);
					modified = true;
				}

				// Handle folder change
				if (folderIndexOf(bookmark.getParent()) != folderSpinner
						.getSelectedItemPosition()) {
					// We need to move the entity
					int selectedFolder = folderSpinner
							.getSelectedItemPosition();
					TreeNode targetFolder = folderAdapter
							.getFolderAt(selectedFolder);
					bookmark.moveTo(targetFolder);
					modified = true;
				}
			}
			// Persisting and notifying happen only when something actually changed.
			if (modified) {
				// Store the change
				BookmarkManager.persistBookmarks(getActivity());
				if (listener != null) {
					listener.onChanged();
				}
			}

			// Finally hide the keyboard
			hideKeyboard();
		}
	}

	/**
	 * A custom adapter to adapt data model to the spinner view
	 */
	class FolderSpinnerAdapter implements SpinnerAdapter {
		// Define the root of the tree we use as our model here
		TreeNode root;

		// Total number of elements in the tree (counting root)
		int count;

		public FolderSpinnerAdapter() {
			root = BookmarkManager.getRootBookmark(getActivity());
			// The count is taken once, so tree changes after construction are not reflected in the
			// spinner.
			count = countEntries(root);
		}

		/**
		 * Returns the i-th bookmark folder in the model
		 * 
		 * @param index
		 *            position of the folder in the flattened folder list
		 * @return the folder, or null if there is none at that position
		 */
		TreeNode getFolderAt(int index) {
			// Inverse of folderIndexOf, skipping whole subtrees by their group count. In the
			// example tree, index 2 enters A with remaining 0, then A1 matches. An index past the
			// end returns null.
			TreeNode cur = root;
			if (index == 0)
				return cur;

			int remaining = index - 1;
			while (cur != null) {
				boolean foundChild = false;
				for (int i = 0; i < cur.getChildCount(); i++) {
					int ec = countEntries(cur.getChild(i));
					if (remaining < ec) {
						// Go into this folder
						cur = cur.getChild(i);
						foundChild = true;
						if (remaining == 0)
							return cur;
						remaining--;
						break;
					} else {
						remaining -= ec;
					}
				}
				if (!foundChild)
					break;
			}

			return null;
		}

		/**
		 * Returns the total number of data items in this adapter
		 */
		@Override
		public int getCount() {
			return count;
		}

		/**
		 * Returns the view for the dropdown
		 */
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			TextView tv = (TextView) convertView;
			if (tv == null)
				tv = (TextView) View.inflate(parent.getContext(),
						android.R.layout.simple_list_item_activated_1, null);

			TreeNode folder = getFolderAt(position);

			String name = folder.getName();
			// Two spaces are prefixed per ancestor, so depth shows as indentation in the
			// drop-down.
			while (folder.getParent() != null) {
				folder = folder.getParent();
				name = "  " + name;
			}
			tv.setText(name);

			return tv;
		}

		/**
		 * Returns the item at the specified position
		 */
		@Override
		public Object getItem(int position) {
			return getFolderAt(position);
		}

		/**
		 * Returns the specified element ID (we don't have any so we always
		 * return zero)
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * We support only one type of views so this will always return zero
		 */
		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView) convertView;
			if (tv == null) {
				tv = (TextView) View.inflate(parent.getContext(),
						android.R.layout.simple_spinner_item, null);
				tv.setEllipsize(null);
			}

			TreeNode folder = getFolderAt(position);
			tv.setText(folder.getName());

			return tv;
		}

		/**
		 * There is only one view type so this method returns 1
		 */
		@Override
		public int getViewTypeCount() {
			return 1;
		}

		/**
		 * IDs are not stable, so this method returns false.
		 */
		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		/**
		 * No observers are supported
		 * 
		 * @param observer
		 *            is ignored
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// We do not support observers
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// We do not support observers
		}
	}
}

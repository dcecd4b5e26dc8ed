/*
 * Lets the user rename one bookmark node. newInstance turns the node into a path of child indices
 * from the root, and onCreateDialog walks that path from BookmarkManager's root bookmark to find
 * the node again, so the arguments hold only ints. A text watcher keeps the OK button enabled only
 * while the text is non-empty and differs from the starting name. Pressing OK sets the new name
 * and persists the bookmarks.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.dictionary.TreeNode;

public class RenameBookmarkDialog extends DialogFragment {
	EditText nameInput;
	TreeNode bookmark = null;
	String originalName = null;

	static RenameBookmarkDialog newInstance(TreeNode source) {
		RenameBookmarkDialog dialog = new RenameBookmarkDialog();
		Bundle args = new Bundle();
		int[] path = computePath(source);
		args.putIntArray("bookmark-path", path);
		dialog.setArguments(args);
		return dialog;
	}

	private void hideKeyboard() {
		if (isAdded()) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (getActivity().getCurrentFocus() != null
					&& imm != null) {
				imm.hideSoftInputFromWindow(
						getActivity().getCurrentFocus().getWindowToken(), 0);
			}
		}
	}

	/**
	 * Counts ancestors to size the array, then climbs back up and fills entries from the last, so
	 * result[0] is the index under the root. For example, child 2 of a node that is child 0 of the
	 * root gives {0, 2}, and the root itself gives an empty array. The node must be one of its
	 * parent's children, because children are matched by reference.
	 */
	static int[] computePath(TreeNode node) {
		TreeNode parent = node.getParent();
		int depth = 0;
		while (parent != null) {
			depth++;
			parent = parent.getParent();
		}
		int[] result = new int[depth];
		for (int ix = depth - 1; ix >= 0; ix--) {
			parent = node.getParent();
			for (int jx = 0; ; jx++) {
				if (parent.getChild(jx) == node) {
					result[ix] = jx;
					break;
				}
			}
			node = parent;
		}
		return result;
	}

	/**
	 * Empty text counts as unchanged, so a blank name keeps OK disabled.
	 */
	boolean isNameChanged() {
		String newName = nameInput.getText().toString();
		if (newName == null || newName.length() == 0) {
			return false;
		}
		return !newName.equals(originalName);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		int[] path = args.getIntArray("bookmark-path");
		// The node is found again from the root on every creation, including recreation from saved
		// state.
		bookmark = BookmarkManager.getRootBookmark(getActivity());
		for (int ix = 0; ix < path.length; ix++) {
			bookmark = bookmark.getChild(path[ix]);
		}

		Context context = MSDictApp.asContext(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new OkClickListener());

		View content = View.inflate(context, R.layout.rename_bookmark, null);
		nameInput = content.findViewById(R.id.name);
		nameInput.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, 
					int count, int after) { }
			public void onTextChanged(CharSequence s, int start, 
					int before, int count) { }

			public void afterTextChanged(Editable s) {
				// The setText call below fires this watcher before the dialog exists, when
				// getDialog is still null, so onStart sets the first button state instead.
				AlertDialog dialog = (AlertDialog)getDialog();
				if (dialog != null) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isNameChanged());
				}
			}

		});

		originalName = bookmark.getName();
		nameInput.setText(originalName);

		builder.setTitle(R.string.menu_rename_bookmark);
		builder.setView(content);
		return builder.create();
	}

	class OkClickListener implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				String newName = nameInput.getText().toString();
				boolean persist = false;
				// Compares against the bookmark's current name, so persisting happens only on a
				// real change.
				if (!newName.equals(bookmark.getName())) {
					bookmark.setName(newName);
					persist = true;
				}
				if (persist) {
					BookmarkManager.persistBookmarks(getActivity());
				}
				hideKeyboard();
				break;
			}
		}

	}

	@Override
	public void onDestroyView() {
		nameInput = null;
		hideKeyboard();
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		// Dialog buttons exist only once the dialog is shown, so the initial state is set here. It
		// starts disabled because the text still equals the original name.
		super.onStart();
		((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isNameChanged());
	}

}

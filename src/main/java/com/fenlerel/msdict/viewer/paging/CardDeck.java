package com.fenlerel.msdict.viewer.paging;

import com.fenlerel.msdict.dictionary.TreeNode;
import com.fenlerel.msdict.viewer.RecentSearches;

import java.util.ArrayList;
import java.util.List;

/**
 * The sources a flashcard session can be built from: every bookmark folder that holds entries,
 * in depth-first order starting with the root, followed by the recent searches when there are
 * any. Folders are kept as paths of child indexes, so a node is found again in the tree it is
 * given.
 */
public class CardDeck {
	private List<int[]> folders = new ArrayList<int[]>();
	private boolean hasRecent;

	public CardDeck(TreeNode root, RecentSearches recent) {
		if (root != null) {
			addFolders(root, new int[0]);
		}
		hasRecent = recent != null && recent.size() > 0;
	}

	private void addFolders(TreeNode folder, int[] path) {
		if (folder.countEntries() > 0) {
			folders.add(path);
		}
		for (int i = 0; i < folder.getChildCount(); i++) {
			TreeNode child = folder.getChild(i);
			if (child.isGroup()) {
				int[] childPath = new int[path.length + 1];
				System.arraycopy(path, 0, childPath, 0, path.length);
				childPath[path.length] = i;
				addFolders(child, childPath);
			}
		}
	}

	/** Number of bookmark folders in the deck; the recent section, if any, follows them. */
	public int size() {
		return folders.size();
	}

	public boolean hasRecentSection() {
		return hasRecent;
	}

	/** Returns the folder at the given deck index, found from root. */
	public TreeNode getNode(int index, TreeNode root) {
		TreeNode node = root;
		for (int i : folders.get(index)) {
			node = node.getChild(i);
		}
		return node;
	}

	/** Deck index of the folder, or -1 when it holds no entries. */
	public int indexOf(TreeNode folder, TreeNode root) {
		for (int i = 0; i < folders.size(); i++) {
			if (getNode(i, root) == folder) {
				return i;
			}
		}
		return -1;
	}
}

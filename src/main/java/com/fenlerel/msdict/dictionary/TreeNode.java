/*
 * Keeps a tree of named nodes in which a node with a null value is a group and a node with a value
 * is an entry. Each node owns a child list that is created only when needed, and it points back to
 * its parent only through a weak reference that insertChild sets. addGroup, addEntry, moveTo and
 * all four sorts keep groups ahead of entries. Counting, moving and sorting act on the direct
 * children only, while findByValue and indexOfValue search whole subtrees depth first.
 */
package com.fenlerel.msdict.dictionary;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TreeNode {
	private String key;
	private String value;
	private ArrayList<TreeNode> children = null;
	/**
	 * Weak, so a child does not keep its parent alive; getParent returns null when the link is
	 * unset or the parent has been collected.
	 */
	private WeakReference<TreeNode> parentRef = null;
	private boolean expanded;
	/**
	 * Set through setIndex, which insertChild calls, and read only by sortByIndex and
	 * sortByIndexDesc.
	 */
	private int index; 

	public TreeNode(String name, String newValue, int childCount) {
		key = name;
		value = newValue;
		// With no expected children the list stays null until ensureChildren creates it on the
		// first insert, and getChildCount reports zero meanwhile.
		if (childCount > 0) {
			children = new ArrayList<TreeNode>(childCount);
		}
	}
	
	private void ensureChildren() {
		if (children == null) {
			children = new ArrayList<TreeNode>(1);
		}
	}

	public final String getName() {
		return key;
	}

	public final String getValue() {
		return value;
	}
	
	public final void setName(String newKey) {
		key = newKey;
	}
	
	public void setValue(String newValue) {
		value = newValue;
	}

	public void setExpanded(boolean newValue) {
		expanded = newValue;
	}
	
	public boolean isExpanded() {
		return expanded;
	}
	
	public final int getChildCount() {
		return (children != null) ? children.size() : 0;
	}
	
	/**
	 * Uses children directly, so it throws when the list is null or the index is out of range; it
	 * returns the child only when that child's value is null.
	 */
	public TreeNode getGroupAt(int index) {
		TreeNode element = children.get(index);
		if (element.value != null) {
			// it's not a group
			return null;
		} else {
			return element;
		}
	}

	public TreeNode getChild(int indexer) {
		return children.get(indexer);
	}

	public void insertChild(TreeNode node, int index) {
		ensureChildren();
		if (index >= 0) {
			children.add(index, node);
		} else {
			children.add(node);
		}
		// Stores size minus one: a node appended to three existing children gets index 3.
		node.setIndex(children.size() - 1);
		// The parent link is set only here, so a node that was never inserted reports no parent
		// and a getIndexInParent of -1.
		node.parentRef = new WeakReference<TreeNode>(this);
	}
	
	public void setIndex(int newIndex) {
		index = newIndex;
	}

	/**
	 * Needs a live parent, since the node is first removed from it by position. It is then placed
	 * right after newParent's leading groups, and that slot is returned, e.g. 2 when newParent
	 * starts with two groups.
	 */
	public int moveTo(TreeNode newParent) {
		getParent().removeChild(getIndexInParent());

		// Try to put this after all the other groups
		int insertPos = 0;
		while (insertPos < newParent.getChildCount()) {
			if (newParent.getGroupAt(insertPos) == null)
				break;
			insertPos++;
		}
		newParent.insertChild(this, insertPos);
		return insertPos;
	}

	public int getIndexInParent() {
		if (parentRef == null) {
			return -1;
		}

		// Compares by identity, so a sibling with the same name and value is not mistaken for this
		// node.
		for (int i = 0; i < getParent().getChildCount(); i++) {
			if (getParent().getChild(i) == this)
				return i;
		}
		return -1;
	}

	public final TreeNode getParent() {
		return (parentRef == null) ? null : parentRef.get();
	}

	public void clearChildren() {
		if (children != null)
			children.clear();
	}

	public void removeChild(int index) {
		children.remove(index);
	}
	public void detach() {
		// List removal uses equals, which TreeNode does not override, so the match is by identity;
		// parentRef is left as it was.
		getParent().children.remove(this);
	}

	public void addGroup(String title) {
		TreeNode group = new TreeNode(title, null, 0);
		// Each new group goes to the very front, ahead of earlier groups.
		insertChild(group, 0);
	}

	public void addEntry(String title, String entryName) {
		TreeNode entry = new TreeNode(title, entryName, 0);
		// position stays -1, meaning append, when there are no children or every child is a group;
		// otherwise it is the first entry's index, so the newest entry comes first among the
		// entries.
		int position = -1;
		// Insert before the first entry, after the groups that precede it
		if (children != null) {
			int insertPos = 0;
			while (insertPos < children.size()) {
				if (children.get(insertPos).value != null)
					break;
				insertPos++;
			}
			if (insertPos != children.size())
				position = insertPos;
		}

		insertChild(entry, position);
	}

	/**
	 * Starts from all children and subtracts the groups: two groups and three entries give 3.
	 */
	public int countEntries() {
		int entryCount = getChildCount();
		for (int i = entryCount - 1; i >= 0; i--) {
			// If group, reduce entry count
			if (getGroupAt(i) != null) {
				entryCount--;
			}
		}
		return entryCount;
	}

	/**
	 * n counts from 1 over children whose value is non-empty, so n=2 returns the second such
	 * child; children with an empty value are skipped, and null is returned when fewer than n
	 * exist.
	 */
	public TreeNode getNthEntry(int n) {
		int entryCount = 0;

		for (int i = 0; i < getChildCount(); i++) {
			TreeNode entryNode = getChild(i);
			if (entryNode.getValue() != null && entryNode.getValue().length() > 0) {
				entryCount++;
			}

			if (entryCount == n) {
				return entryNode;
			}
		}

		return null;
	}

	/**
	 * Returns the position of the direct child whose subtree, that child included, holds
	 * thisValue, or -1 for a null argument or no match.
	 */
	public int indexOfValue(String thisValue) {
		if (thisValue == null) {
			return -1;
		}
		int count = getChildCount();

		for (int i = 0; i < count; i++) {
			if (getChild(i).findByValue(thisValue) != null)
				return i;
		}
		return -1;
	}
	
	/**
	 * Preorder search. thisValue must not be null once an entry is reached, because equals is
	 * called on it; groups are passed over since their value is null.
	 */
	public TreeNode findByValue(String thisValue) {
		if (getValue() != null && thisValue.equals(getValue())) {
			return this;
		}

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			TreeNode node = getChild(i).findByValue(thisValue);
			if (node != null)
				return node;
		}
		return null;
	}

	/**
	 * Groups first, then by key ignoring case. Null or empty keys come first and compare equal to
	 * each other.
	 */
	public void sortByName() {
		if (children != null) {
			java.util.Collections.sort(children,
					new java.util.Comparator<TreeNode>() {
						@Override
						public int compare(TreeNode c1, TreeNode c2) {
							if (c1.isGroup() && !c2.isGroup())
								return -1;
							if (!c1.isGroup() && c2.isGroup())
								return 1;

							if (TextUtils.isEmpty(c1.key)
									|| TextUtils.isEmpty(c2.key))
								return TextUtils.isEmpty(c1.key) == TextUtils.isEmpty(c2.key) ? 0
										: (TextUtils.isEmpty(c1.key) ? -1 : 1);

							return c1.key.toLowerCase().compareTo(
									c2.key.toLowerCase());
						}
					});
		}
	}

	/**
	 * Same group and empty-key rules as sortByName; only the order of non-empty keys is reversed,
	 * so empty keys still come first.
	 */
	public void sortByNameDesc() {
		if (children != null) {
			java.util.Collections.sort(children,
					new java.util.Comparator<TreeNode>() {
						@Override
						public int compare(TreeNode c1, TreeNode c2) {
							if (c1.isGroup() && !c2.isGroup())
								return -1;
							if (!c1.isGroup() && c2.isGroup())
								return 1;

							if (TextUtils.isEmpty(c1.key)
									|| TextUtils.isEmpty(c2.key))
								return TextUtils.isEmpty(c1.key) == TextUtils.isEmpty(c2.key) ? 0
										: (TextUtils.isEmpty(c1.key) ? -1 : 1);

							return -c1.key.toLowerCase().compareTo(
									c2.key.toLowerCase());
						}
					});
		}
	}

	/**
	 * Groups first, then ascending by the stored insertion index.
	 */
	public void sortByIndex() {
		if (children != null) {
			java.util.Collections.sort(children,
					new java.util.Comparator<TreeNode>() {
						@Override
						public int compare(TreeNode c1, TreeNode c2) {
							if (c1.isGroup() && !c2.isGroup())
								return -1;
							if (!c1.isGroup() && c2.isGroup())
								return 1;

							return c1.index - c2.index;
						}
					});
		}
	}

	public void sortByIndexDesc() {
		if (children != null) {
			java.util.Collections.sort(children,
					new java.util.Comparator<TreeNode>() {
						@Override
						public int compare(TreeNode c1, TreeNode c2) {
							if (c1.isGroup() && !c2.isGroup())
								return -1;
							if (!c1.isGroup() && c2.isGroup())
								return 1;

							return c2.index - c1.index;
						}
					});
		}
	}
	
	public String getChildName(int index) {
		return children.get(index).key;
	}

	public String getChildValue(int index) {
		return children.get(index).value;
	}

	public boolean isGroup() {
		return value == null;
	}
	
    @Override
    public Object clone ()  throws CloneNotSupportedException {
    	return copy();
    }
    
	/**
	 * Deep copy: each child is copied recursively and appended, so the copies get new parent links
	 * and indexes 0, 1, 2 in list order. expanded is not carried over.
	 */
	public TreeNode copy() {
		TreeNode node = new TreeNode(getName(), getValue(), getChildCount());
		if (children != null) {
			for (TreeNode child : children) {
				node.insertChild(child.copy(), -1);
			}
		}
		return node;
	}
}

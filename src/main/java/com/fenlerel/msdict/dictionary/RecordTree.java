package com.fenlerel.msdict.dictionary;

import com.fenlerel.AppConstants;
import com.fenlerel.layout.Element;
import com.fenlerel.msdict.viewer.config.MSDEngineBase;
import com.fenlerel.debug.Assert;

public class RecordTree {
    /**
     * The node given to setRoot; subtree keeps it unchanged, so key searches start from it.
     */
    Element head;
    /**
     * Node whose children the index methods address.
     */
    Element root;

    public RecordTree() {
    }

    public RecordTree(Element rootNode) {
        setRoot(rootNode);
    }

    /**
     * Used by subtree to pair the shared head with a new root.
     */
    private RecordTree(Element head, Element node) {
        this.head = head;
        this.root = node;
    }

    // Parses a "rec://<seq>/<offset>" reference of a link node.
    protected static boolean parseRecordRef(Element node, AppConstants recordSeq, AppConstants recordOffset) {
        String recordRef;
        boolean isRef;
        Element child;
        int recordRefLength;
        int recordRefIndex;

        Assert.check(node != null);
        Assert.check(node.getType() == 9);
        child = node.getFirstChild();
        Assert.check(child != null);
        Assert.check(child.getType() == 1 || child.getType() == 7);
        Assert.check(child.getNextSibling() == null || (child.getNextSibling().getType() == 8));
        // A plain text first child carries no reference, so false is returned and the out values
        // stay unchanged.
        isRef = (child.getType() == 7);
        if (isRef) {
            recordRef = child.getAttribute(1);
            if (recordRef == null) {
                return false;
            }

            Assert.check(recordRef.startsWith("rec://"));
            recordRefLength = 6;
            recordSeq.value = 0;
            while ((recordRef.charAt(recordRefLength) >= '0') && (recordRef.charAt(recordRefLength) <= '9')) {
                recordSeq.value *= 10;
                recordSeq.value += recordRef.charAt(recordRefLength) - '0';
                ++recordRefLength;
            }
            recordRefIndex = recordRefLength + 1;
            recordOffset.value = 0;
            // Stops at the first non-digit or the string end, so missing digits leave 0.
            while (recordRefIndex < recordRef.length() && recordRef.charAt(recordRefIndex) >= '0' && recordRef.charAt(recordRefIndex) <= '9') {

                recordOffset.value *= 10;
                recordOffset.value += recordRef.charAt(recordRefIndex) - '0';

                ++recordRefIndex;

            }
        }
        return isRef;
    }

    /**
     * Takes the text from the text element directly or from the one wrapped by the type-7 element.
     */
    protected static String readNodeText(Element node) {
        Element child;

        Assert.check(node != null);
        Assert.check(node.getType() == 9);
        child = node.getFirstChild();
        Assert.check(child != null);
        Assert.check(child.getNextSibling() == null || (child.getNextSibling().getType() == 8));
        if (child.getType() == 7) {
            child = child.getFirstChild();
            Assert.check(child != null && child.getNextSibling() == null);
        }
        Assert.check(child.getType() == 1);
        return MSDEngineBase.extractText(child);
    }

    /**
     * Like readNodeText, but a type-7 element's attribute 2, when present, is returned in place of
     * its text.
     */
    protected static String readKeyText(Element node) {
        Element child;

        Assert.check(node != null);
        Assert.check(node.getType() == 9);
        child = node.getFirstChild();
        Assert.check(child != null);
        Assert.check(child.getNextSibling() == null || (child.getNextSibling().getType() == 8));
        if (child.getType() == 7) {
            if (child.getAttribute(2) != null)
                return child.getAttribute(2);
            else
                child = child.getFirstChild();
        }
        Assert.check(child != null);
        Assert.check(child.getType() == 1);
        return MSDEngineBase.extractText(child);
    }

    /**
     * Counts type-9 nodes under root's type-8 last child; a null root or any other last child
     * gives 0.
     */
    public int childCount() {
        Element child;
        int count;

        if (root == null) {
            return 0;
        }
        Assert.check(root.getType() == 0 || root.getType() == 9);
        child = root.getLastChild();
        Assert.check(child != null);
        if (child.getType() == 8) {
            count = 0;
            child = child.getFirstChild();
            while (child != null) {
                Assert.check(child.getType() == 9);
                child = child.getNextSibling();
                ++count;
            }
        } else {
            count = 0;
        }
        return count;
    }

    public String textAt(int index) {
        Element match;

        match = nodeAt(index);
        return readNodeText(match);
    }

    /**
     * Returns the text of the first node in tree order whose key equals key; null when key is null
     * or nothing matches.
     */
    public String findText(String key) {
        String nodeKey;
        Element node;

        if (key == null) {
            return null;
        }
        node = head;
        while (node != null) {
            if (node.getType() == 9) {
                nodeKey = readKeyText(node);
                // compareTo returning 0 means an exact, case-sensitive match.
                if (nodeKey != null && nodeKey.compareTo(key) == 0) {
                    return readNodeText(node);
                }
            }
            node = node.getNextInTree();
        }
        return null;
    }

    /**
     * Accepts only a type-0 node whose sole child is of type 8; null clears the tree so childCount
     * returns 0.
     */
    public void setRoot(Element node) {
        head = null;
        root = null;
        if (node != null) {
            Assert.check(node.getType() == 0 && node.getLastChild() != null);
            Assert.check(node.getLastChild() == node.getFirstChild());
            Assert.check(node.getLastChild().getType() == 8);
            root = node;
            head = node;
        }
    }

    public boolean findRecordRef(String key, AppConstants recordRef, AppConstants recordSeq) {
        String nodeKey;
        Element node;

        if (key == null) {
            return false;
        }
        node = head;
        while (node != null) {
            if (node.getType() == 9) {
                nodeKey = readKeyText(node);
                if (nodeKey != null && nodeKey.compareTo(key) == 0) {
                    return parseRecordRef(node, recordRef, recordSeq);
                }
            }
            node = node.getNextInTree();
        }
        return false;
    }

    public String keyAt(int index) {
        Element match;

        match = nodeAt(index);
        return readKeyText(match);
    }

    /**
     * The new tree's root is the indexed child, which must itself have children.
     */
    public RecordTree subtree(int index) {
        Element match;

        Assert.check(hasChildren(index));
        match = nodeAt(index);
        return new RecordTree(head, match);
    }

    public boolean hasChildren(int index) {
        Element match;

        match = nodeAt(index);
        // A child with nested entries ends in a type-8 node; otherwise its last child is its text
        // or type-7 element.
        return match.getLastChild().getType() == 8;
    }

    /**
     * Walks the sibling chain index steps, so each call is linear and reading every child by index
     * is quadratic; a negative index returns the first child.
     */
    protected Element nodeAt(int index) {
        Element child;

        Assert.check(index < childCount());
        Assert.check(root.getType() == 0 || root.getType() == 9);
        child = root.getLastChild().getFirstChild();
        while (index > 0) {
            child = child.getNextSibling();
            --index;
        }
        return child;
    }
}

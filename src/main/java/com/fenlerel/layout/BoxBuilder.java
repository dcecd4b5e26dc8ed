/*
 * Builds a LayoutBox tree from an Element tree by walking the elements depth first without
 * recursion. It calls processNode when a node is entered and finishNode when it is left. The field
 * tail is the box that new children are appended to: it moves down when a box is created and back
 * up when that box's element finishes. Consecutive inline elements (types 1, 3, 7, 10, 11) and
 * images share one open TextBlock2, which closeBlock finalises before any block-level box is added
 * beside it.
 */
package com.fenlerel.layout;

import com.fenlerel.debug.Assert;

public class BoxBuilder {
    /**
     * root is the box for the top element; tail is the current insertion parent and must be root
     * again once the walk ends.
     */
    LayoutBox root, tail;
    /**
     * openBlock is the text block still accepting inline content; openNode is the last element
     * that joined it and is handed to prepare when the block closes.
     */
    private TextBlock2 openBlock;
    private Element openNode;

    public LayoutBox build(Element n)
    {
        // On failure the partly built tree is cleared so no half-linked boxes are returned.
        if (!buildTree(n)) {
            if (root != null)
                root.clear();
            return null;
        }
        return root;
    }

    protected void closeBlock()
    {
        if (openBlock != null) {
            Assert.check(tail == openBlock);
            // This must run while tail is still the block; afterwards tail moves to the block's
            // parent so following siblings are appended beside it.
            openBlock.prepare(openNode);
            tail = openBlock.getParent();
            openBlock = null;
        }
    }

    boolean processNode(Element node)
    {
        Assert.check(tail != null);
        LayoutBox box = null;
        switch (node.getType()) {
        // The top element gets no box of its own here because buildTree has already created root
        // for it.
        case 0:
            Assert.check(root != null && root == tail);
            return true;
        // After the assertion an unknown type falls through and is handled like an inline element.
        default:
            Assert.check(false);
        case 1:
        case 3:
        case 7:
        case 10:
        case 11:
            openNode = node;
            // continue the already opened text block
            if (openBlock != null)
                return true;
        // Inline cases reach this point only when no block is open, so closeBlock has nothing to
        // close for them; a type 2 element always starts a fresh block.
        case 2:
            closeBlock();
            box = openBlock = TextBlock2.create(openNode = node);
            break;
        case 4:
            closeBlock();
            box = ParagraphBox.create(node);
            break;
        case 5:
            Assert.check(openBlock == null);
            closeBlock();
            return true;
        case 6:
        case 8:
        case 12:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            closeBlock();
            box = LayoutBox.create(node);
            break;
        case 9:
            closeBlock();
            box = ListItemBox.create(node);
            break;
        // An image needs a text block as its parent: when none is open, one is created from the
        // image node and becomes tail, and the ImageBox is then nested inside it.
        case 13:
            if (openBlock == null) {
                openBlock = TextBlock2.create(node);
                if (openBlock == null)
                    return false;
                tail.appendChild(openBlock);
                tail = openBlock;
            }
            box = ImageBox.create(openNode = node);
            break;
        }
        if (box == null)
            return false;
        tail.appendChild(box);
        tail = box;
        return true;
    }

    void finishNode(Element node)
    {
        switch (node.getType()) {
        case 0:
            closeBlock();
            Assert.check(tail == root);
            return;
        case 1:
        // Inline elements leave the block open, and tail on it, so following inline siblings keep
        // adding to the same block.
        case 3:
        case 7:
        case 10:
        case 11:
            return;
        // A type 2 element ends its block, so the next inline sibling starts a new one.
        case 2:
            closeBlock();
            return;
        case 4:
        case 6:
        case 8:
        case 9:
        case 12:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            closeBlock();
            // After closeBlock, tail is this element's own box, so stepping to its parent leaves
            // the container.
            tail = tail.getParent();
            return;
        case 5:
            closeBlock();
            return;
        case 13:
            // tail is the ImageBox here; stepping up returns to the enclosing text block, which
            // stays open.
            Assert.check(openBlock != null);
            tail = tail.getParent();
            return;
        default:
            Assert.check(false);
            return;
        }
    }

    boolean buildTree(Element dom)
    {
        Assert.check(dom != null);
        Element node;
        root = LayoutBox.create(dom);
        tail = root;
        openBlock = null;
        openNode = null;
        if (dom == null)
            return false;
        node = dom;
        do {

            if (!processNode(node))
                return false;

            // With no child, nodes are finished upward until one has a next sibling, so each
            // element is finished after all its descendants; finishing dom ends the walk.
            if (node.getFirstChild() != null)
                node = node.getFirstChild();
            else
                while (true) {

                    finishNode(node);
                    if (node == dom)
                        return true;

                    if (node.getNextSibling() != null) {
                        node = node.getNextSibling();
                        break;
                    }
                    node = node.getParent();
                }
        } while (true);
    }
}

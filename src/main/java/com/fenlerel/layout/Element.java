/*
 * Node of a document tree linked through parent, sibling and first/last child references; type 1
 * nodes hold a char array of text, and other types hold attributes and a TextStyle. Traversal
 * methods walk the tree in document order. Attribute and link lookups climb from a node through
 * its ancestors. Style resolution starts from the nearest non-text node's style and merges in
 * ancestor styles until every requested flag is present, resolving relative alignment steps on the
 * way. toString serializes the subtree using tag names from the NAMES table.
 */
package com.fenlerel.layout;

import com.fenlerel.debug.Assert;

public class Element {
	protected int type; // 1 marks a text node
	protected Element parent;
	protected Element prev, next;
	protected Element firstChild, lastChild;
	protected char[] text;
	String[] attributes;
	protected TextStyle style;

	/**
	 * Indexed by element type. A null entry means that type is printed without tags, and type 26
	 * lies past the end, so tagName returns null for it.
	 */
	private static String[] NAMES = {"body", null, "p", "span", "table", "tr", "td",
			"a", "ul", "li", "br", null, "div", "img", "h1", "h2", "h3", "h4", "h5", "h6",
			"strong", "em", "b", "italic", "sup", "sub"};

	/**
	 * Expects a non-negative type; a type at or past NAMES.length yields null.
	 */
	public static String tagName(int element) {
		if (element < NAMES.length) {
			return NAMES[element];
		}
		return null;
	}

	public int getType() {
		return type;
	}

	/**
	 * Expects a fresh, unattached element: only prev and parent are set here, so its next link
	 * must already be null.
	 */
	public Element appendChild(Element element) {
		element.prev = lastChild;
		element.parent = this;
		if (null == firstChild) {
			lastChild = element;
			firstChild = element;
		} else {
			lastChild.next = element;
			lastChild = element;
		}
		return element;
	}

	/**
	 * Clamps the range to the text. For 5 chars, offset 3 and length 10 give the 2 chars from
	 * index 3, and any offset past 5 gives an empty string.
	 */
	public String getText(int offset, int length) {
		Assert.check(type == 1);
		if (offset > text.length) {
			return "";
		}
		if (length > text.length - offset) {
			length = text.length - offset;
		}
		return new String(text, offset, length);
	}

	/**
	 * name indexes a lazily allocated array of 7 slots, so it must be 0..6. Clearing a value
	 * before any attribute exists allocates nothing.
	 */
	public void setAttribute(int name, String value) {
		if (null == value && null == attributes) {
			return;
		}
		if (null == attributes) {
			attributes = new String[7];
		}
		if (null != value) {
			attributes[name] = value;
		} else {
			attributes[name] = null;
		}
	}

	public void setStyle(TextStyle style) {
		Assert.check(type != 1);
		this.style = style;
	}

	public static Element create(int type) {
		return new Element(type);
	}

	protected Element(int type) {
		this.type = type;
	}

	/**
	 * Walks from this node up to the root, merging each node's style for the requested flags into
	 * style, and stops early once style holds all of them; flags outside the 0x39ad5 mask are
	 * ignored. Alignment values 6 and 7 are relative steps: each one met while flag 0x10 is
	 * requested clears 0x10 and shifts direction, so that a higher node can supply a base
	 * alignment.
	 */
	protected void applyStyle(TextStyle style, int flags) {
		if (0 == (flags & 0x39ad5)) {
			return;
		}
		int direction = 0;
		Element es = this;
		do {
			if (0 != (style.flags & flags & 0x10)) {
				if (style.alignment == 6) { // Relative step down
					direction--;
					style.flags &= ~0x10;
				} else if (style.alignment == 7) { // Relative step up
					direction++;
					style.flags &= ~0x10;
				}
			}
			if ((style.flags & flags) == flags) {
				return;
			}
			if (null != es.getStyle()) {
				style.mergeFrom(es.getStyle(), flags);
			}
			es = es.getParent();
		} while (null != es);
		// Example: two step-down marks (direction -2) over a base alignment of 1 give -1, which is
		// clamped to 0; one step up over 3 gives 4.
		if (0 != direction) { // Apply the relative steps, clamped to 0..5
			if (style.alignment + direction < 0) {
				style.alignment = 0;
			} else if (style.alignment + direction > 5) {
				style.alignment = 5;
			} else {
				style.alignment += direction;
			}
			Assert.check(0 != (style.flags & 0x10));
		}
	}

	public void setText(String text) {
		Assert.check(type == 1);
		setTextRange(text, text.length());
	}

	/**
	 * Copies the first length chars of range, replacing any earlier text; a length beyond
	 * range.length() makes getChars throw.
	 */
	public void setTextRange(String range, int length) {
		Assert.check(type == 1);
		text = new char[length];
		range.getChars(0, length, text, 0);
	}

	public Element childAt(int type) {
		Element element = create(type);
		appendChild(element);
		return element;
	}

	/**
	 * Unlinks this node from its siblings and parent, fixing the parent's first or last child when
	 * this node sat at an end, then removes every descendant. The loop descends to the deepest
	 * node whose first child is a leaf and detaches that leaf, climbing back when a node runs out
	 * of children, so the subtree is emptied leaf first and each detach call is only one level
	 * deep. The final pass clears this node's own links.
	 */
	public void detach() {
		text = null;
		style = null;
		if (null != getPrevSibling()) {
			getPrevSibling().next = getNextSibling();
		} else if (null != getParent()) {
			getParent().firstChild = getNextSibling();
		}
		if (null != getNextSibling()) {
			getNextSibling().prev = getPrevSibling();
		} else if (null != getParent()) {
			getParent().lastChild = getPrevSibling();
		}
		Element element = this;
		while (true) {
			if (null == element.getFirstChild()) {
				if (element == this) {
					firstChild = null;
					lastChild = null;
					prev = null;
					next = null;
					parent = null;
					break;
				} else {
					// After the climb, the parent's first child is the node just emptied, and the
					// next detach call removes it.
					element = element.getParent();
				}
			}
			while (null != element.getFirstChild().getFirstChild()) {
				element = element.getFirstChild();
			}
			element.getFirstChild().detach();
		}
	}

	public void appendText(String text) {
		appendTextRange(text, text.length());
	}

	/**
	 * Concatenates into a new array of n + length chars; with no text yet it falls back to
	 * setTextRange.
	 */
	public void appendTextRange(String range, int length) {
		if (null == text) {
			setTextRange(range, length);
		} else {
			int n = text.length;
			char[] merged = new char[n + length];
			System.arraycopy(text, 0, merged, 0, n);
			range.getChars(0, length, merged, n);
			text = merged;
		}
	}

	/**
	 * Text nodes carry no style, so resolution starts at the parent, and a parentless text node
	 * leaves target untouched. The start node's style is copied whole, then the nodes above it
	 * fill in the requested flags through applyStyle.
	 */
	public void inheritStyle(TextStyle target, int flags) {
		Element e = this;
		if (1 == getType()) {
			Assert.check(null == style);
			e = getParent();
			if (null == e) {
				return;
			}
		}
		if (null != e.getStyle()) {
			target.copyFrom(e.getStyle());
		}
		if (null != e.getParent()) {
			e.getParent().applyStyle(target, flags & 0x39ad5);
		}
	}

	public TextStyle getStyle() {
		Assert.check(type != 1 || null == style);
		return style;
	}

	public String getAttribute(int name) {
		if (null != attributes) {
			return attributes[name];
		}
		return null;
	}

	public Element getParent() {
		return parent;
	}

	/**
	 * Starting with this node, returns the value from the nearest non-text node that has the
	 * attribute set, or null if no node up to the root has it.
	 */
	public String findAttribute(int id) { // Find the identified attribute
		Element e = this;
		do {
			if (e.getType() != 1) {
				String attr = e.getAttribute(id);
				if (null != attr) {
					return attr;
				}
			}
			e = e.getParent();
		} while (null != e);
		return null;
	}

	public Element getPrevSibling() {
		return prev;
	}

	public Element getNextSibling() {
		return next;
	}

	public Element getFirstChild() {
		return firstChild;
	}

	public Element getLastChild() {
		return lastChild;
	}

	/**
	 * Pre-order successor: the first child; otherwise the next sibling of the nearest node, from
	 * this one up to the root, that has one; otherwise null when this is the last node of the
	 * tree.
	 */
	public Element getNextInTree() {
		Element e = this;
		if (null != getFirstChild()) {
			return getFirstChild();
		}
		for (; e != null; e = e.getParent()) {
			if (null != e.getNextSibling()) {
				return e.getNextSibling();
			}
		}
		return e;
	}

	/**
	 * Pre-order predecessor: the deepest last descendant of the previous sibling, or the parent
	 * when this is a first child (null at the root).
	 */
	public Element getPrevInTree() {
		if (null != getPrevSibling()) {
			Element e = getPrevSibling();
			while (null != e.getLastChild()) {
				e = e.getLastChild();
			}
			return e;
		}
		return getParent();
	}

	/**
	 * Text nodes count their chars, and types 10, 11 and 13 take one position each; every other
	 * node takes no positions itself.
	 */
	public int getTextLength() {
		if (getType() == 1) {
			return (null == text) ? 0 : text.length;
		}
		if (getType() == 10 || getType() == 11 || getType() == 13) {
			return 1;
		}
		return 0;
	}

	public char[] getTextChars() {
		return text;
	}

	/**
	 * Every type except text nodes and types 3, 7 and 26 counts as a block.
	 */
	public boolean isBlock() {
		int type = getType();
		return type != 1 && type != 3
				&& type != 7 && type != 26;
	}

	/**
	 * True when this node or an ancestor is type 7 (the "a" entry of NAMES) with attribute 1 set.
	 */
	public boolean hasHref() {
		Element e = this;
		do {
			if (e.getType() == 7
					&& e.getAttribute(1) != null) {
				return true;
			}
			e = e.getParent();
		} while (null != e);
		return false;
	}

	public String getTagName() {
		return tagName(getType());
	}

	/**
	 * Emits the opening tag, then the children in order, then this node's own text, then the
	 * closing tag. Types with no NAMES entry, such as text nodes, emit only their content.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		String tag = getTagName();
		if (null != tag) {
			sb.append('<');
			sb.append(getTagName());
			sb.append('>');
		}
		Element child = getFirstChild();
		while (null != child) {
			sb.append(child.toString());
			child = child.getNextSibling();
		}
		if (null != text && text.length > 0) {
			sb.append(text);
		}
		if (null != tag) {
			sb.append("</");
			sb.append(getTagName());
			sb.append('>');
		}
		return sb.toString();
	}
}

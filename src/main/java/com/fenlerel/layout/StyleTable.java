/*
 * Chained hash table from style name to TextStyle with a fixed 17 buckets and no resizing. put
 * always prepends, so when a name is added twice, get finds the newest entry first and the older
 * one is shadowed.
 */
package com.fenlerel.layout;

import com.fenlerel.debug.Assert;

public class StyleTable {
    static class Entry {
        TextStyle value; // styleValue
        String key;      // styleName
        Entry next;
    }
	public StyleTable() {
		buckets = new Entry[17];
	}
	
	/**
	 * Returns null when the name is absent; a null name fails the assertion in bucketIndex.
	 */
	public TextStyle get(String styleName) {
		int n = this.bucketIndex(styleName);
		Entry e;
		for (e = this.buckets[n]; e != null; e = e.next) {
			if (styleName.equals(e.key))
				return e.value;
		}
		return null;
	}
	
	void clear() {
		int i;
		for (i = 0; i < 17; ++i) {
			Entry e = buckets[i];
			// Unlinks every entry before dropping the bucket; the entries' values are left
			// untouched.
			while (e != null) {
                e.key = null;
                Entry tmpNext = e.next;
                e.next = null;
                e = tmpNext;
            }
			buckets[i] = null;
		}
	}
	
	public boolean put(String styleName, TextStyle styleValue) {
		Entry entry = new Entry();
		entry.value = styleValue;
		entry.key = styleName;
		int n = this.bucketIndex(entry.key);
		entry.next = buckets[n];
		buckets[n] = entry;
		return true;
	}
	
	protected int bucketIndex(String nm) {
		Assert.check(nm != null);
		int hc = nm.hashCode();
		// The remainder is negative for a negative hash, so abs keeps the index in 0–16. Example:
		// a hash of -20 gives -3, which becomes bucket 3.
		return Math.abs(hc % 17);
	}
	
	Entry[] buckets;
}

package com.fenlerel.msdict.viewer;

/**
 * One row of the navigation drawer: a label and the numeric code of the entry.
 */
public abstract class DrawerItem {

    public enum ItemType {
        TYPE_ITEM,
        TYPE_HEADER
    }

    private final String label;
    private final int id;

    protected DrawerItem(String label, int id) {
        this.label = label;
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public int getId() {
        return id;
    }

    public abstract ItemType getType();
}

package com.fenlerel.msdict.viewer;

/**
 * One row of the navigation drawer: a label, an icon resource and the numeric code of the entry.
 */
public abstract class DrawerItem {

    public enum ItemType {
        TYPE_ITEM,
        TYPE_HEADER
    }

    private final String label;
    private final int icon;
    private final int id;

    protected DrawerItem(String label, int icon, int id) {
        this.label = label;
        this.icon = icon;
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public int getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public abstract ItemType getType();
}

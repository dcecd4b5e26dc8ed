package com.fenlerel.msdict.viewer;

/** A selectable drawer row; the rows draw no icon, so the icon resource is not kept. */
public class DrawerEntry extends DrawerItem {

    public DrawerEntry(String label, int icon, int id) {
        super(label, id);
    }

    @Override
    public ItemType getType() {
        return ItemType.TYPE_ITEM;
    }
}

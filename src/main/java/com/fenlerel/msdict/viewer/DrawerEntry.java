package com.fenlerel.msdict.viewer;

/** A selectable drawer row. */
public class DrawerEntry extends DrawerItem {

    public DrawerEntry(String label, int icon, int id) {
        super(label, icon, id);
    }

    @Override
    public ItemType getType() {
        return ItemType.TYPE_ITEM;
    }
}

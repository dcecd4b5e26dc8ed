package com.fenlerel.msdict.viewer;

/** A separator row between drawer groups; it has no entry code. */
public class DrawerSeparator extends DrawerItem {

    public DrawerSeparator(String label, int icon) {
        super(label, -1);
    }

    @Override
    public ItemType getType() {
        return ItemType.TYPE_HEADER;
    }
}

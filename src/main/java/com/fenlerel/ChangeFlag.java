package com.fenlerel;

/** A mutable boolean holder: a method reports through it whether something changed. */
public class ChangeFlag {
    public boolean changed;

    public ChangeFlag(boolean changed) {
        this.changed = changed;
    }
}

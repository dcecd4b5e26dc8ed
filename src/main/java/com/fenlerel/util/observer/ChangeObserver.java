package com.fenlerel.util.observer;

/**
 * Runs an action each time the observed state reports a change.
 */
public class ChangeObserver {
    private final Runnable action;

    public ChangeObserver(Runnable action) {
        this.action = action;
    }

    public void onChanged() {
        action.run();
    }
}

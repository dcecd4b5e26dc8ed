package com.fenlerel.msdict.viewer.config;

/**
 * A queued task that runs an action once the engine has finished with its dictionary.
 */
public abstract class RunnableTask extends OperationErrorHandler {
    private final Runnable action;

    public RunnableTask(String key, Runnable action) {
        super(key);
        this.action = action;
    }

    @Override
    public void onDone() {
        if (action != null) {
            action.run();
        }
    }
}

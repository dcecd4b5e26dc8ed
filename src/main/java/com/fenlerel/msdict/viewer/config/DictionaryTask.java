package com.fenlerel.msdict.viewer.config;

/**
 * A queued task that opens a dictionary by name; subclasses react to its load events.
 */
public abstract class DictionaryTask extends OperationErrorHandler {

    public DictionaryTask(String dictionaryName) {
        super(dictionaryName);
    }
}

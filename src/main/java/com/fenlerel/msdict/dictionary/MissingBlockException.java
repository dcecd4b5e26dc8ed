package com.fenlerel.msdict.dictionary;

/** A block the dictionary needs is not available (not yet downloaded). */
public class MissingBlockException extends DictException {
    public MissingBlockException() {
    }
}

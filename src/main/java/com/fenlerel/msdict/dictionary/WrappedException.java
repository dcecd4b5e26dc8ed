package com.fenlerel.msdict.dictionary;

/** Carries a DictException through callbacks that cannot throw checked exceptions. */
public class WrappedException extends RuntimeException {
    public DictException cause;

    public WrappedException(DictException cause) {
        super(cause);
        this.cause = cause;
    }

    public void rethrow() throws DictException {
        throw cause;
    }
}

package com.fenlerel.msdict.dictionary;

/** The base of the dictionary engine's own errors. */
public class DictException extends Exception {
    public DictException() {
    }

    public DictException(String message) {
        super(message);
    }

    public DictException(Throwable cause) {
        super(cause);
    }
}

package com.fenlerel.msdict.dictionary;

/** A block's data can no longer be trusted (for example, the server's data changed). */
public class CorruptBlockException extends DictException {
    public CorruptBlockException() {
    }

    public CorruptBlockException(String message) {
        super(message);
    }
}

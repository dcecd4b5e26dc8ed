package com.fenlerel.msdict.dictionary;

/** The dictionary data does not have the expected format. */
public class FormatException extends DictException {
    public FormatException() {
    }

    public FormatException(Throwable cause) {
        super(cause);
    }
}

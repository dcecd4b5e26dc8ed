package com.fenlerel.dict.index;

/** A pronunciation index or audio download error, identified by its numeric code. */
public class IndexException extends Exception {
    private final int code;

    public IndexException(int code) {
        this.code = code;
    }

    public IndexException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

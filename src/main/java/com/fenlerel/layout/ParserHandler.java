package com.fenlerel.layout;

/** Receives the elements that PackedBitDecoder reads from a tag, length, content stream. */
public interface ParserHandler {
    /** Opens a container element of the given code value. */
    void startElement(int code);

    /** Closes the container element opened with the same code value. */
    void endElement(int code);

    /** Delivers the whole content of a value element. */
    void elementData(int code, byte[] data, int offset, int length);

    /** Delivers raw content of an element that has no code. */
    void characters(byte[] data, int offset, int length);

    /** Maps a tag number to its code, or null when the tag is not handled. */
    PackedBitDecoder.Code getCode(int tag);
}

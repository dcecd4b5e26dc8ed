package com.fenlerel.dict.index;

import java.io.IOException;
import java.io.InputStream;

/** One request to the pronunciation server. */
public interface Source {
    void open(String url) throws IOException;

    /** The response's content type, or null. */
    String getContentType();

    InputStream getInputStream() throws IOException;

    void close() throws IOException;
}

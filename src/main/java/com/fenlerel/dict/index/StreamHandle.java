package com.fenlerel.dict.index;

import java.io.IOException;

/** Keeps the sort resources downloaded together with a pronunciation index. */
public interface StreamHandle {
    void setSortResources(byte[] data) throws IOException;

    /** The stored resources, or null when none are stored. */
    byte[] getSortResources() throws IOException;

    /** Forgets the stored resources. */
    void reset() throws IOException;
}

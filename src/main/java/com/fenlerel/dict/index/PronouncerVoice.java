package com.fenlerel.dict.index;

/** Makes the connections the pronunciation code downloads through. */
public interface PronouncerVoice {
    Source newSource();
}

package com.fenlerel.msdict.search.cache;

import java.io.IOException;

/** Keeps the records a WirelessDictionary downloaded, with the server's record count and version. */
public interface RecordStore {
    /** The number of records the server reported. */
    int getRecordCount();

    /** The number of records held. */
    int getTotalRecords();

    void setRecordCount(int count) throws IOException;

    /** The server's timestamp the records were fetched under, or null. */
    String getVersion();

    void setVersion(String version) throws IOException;

    void storeRecord(int index, byte[] data) throws IOException;

    boolean isRecordCached(int index);

    int getRecordLength(int index) throws IOException;

    /** Copies at most data.length bytes of the record from byteOffset; returns the count. */
    int readBytes(int index, int byteOffset, byte[] data) throws IOException;

    void clear();
}

package com.fenlerel.msdict.dictionary;

import java.io.IOException;

/** Supplies the numbered blocks (records) of a dictionary, from a file or over the network. */
public interface BlockLoader {
    /** True when the block can be read now. */
    boolean isLoaded(int block);

    /** Copies the block's bytes from offset into buffer, at most buffer.length; returns the count. */
    int readBlock(int block, int offset, byte[] buffer) throws FormatException, IOException;

    int getBlockSize(int block) throws FormatException, IOException;

    /** True when every block is available without further loading. */
    boolean isComplete();

    /** True while a load is running. */
    boolean isBusy();

    /** Asks for the block; it may still be missing when this returns. */
    void loadBlock(int block) throws FormatException, CorruptBlockException, IOException;

    /** Starts loading the block and runs onComplete once it is there. */
    void loadBlockAsync(int block, Runnable onComplete) throws FormatException, CorruptBlockException, IOException;

    void close() throws IOException;

    /** A loader is remote while some of its blocks still have to be fetched. */
    default boolean isRemote() {
        return !isComplete();
    }
}

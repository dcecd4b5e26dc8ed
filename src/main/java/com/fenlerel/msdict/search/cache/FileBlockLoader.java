package com.fenlerel.msdict.search.cache;

import com.fenlerel.msdict.dictionary.BlockLoader;
import com.fenlerel.msdict.dictionary.FormatException;

import java.io.File;
import java.io.IOException;

/** Reads the blocks of a dictionary file that is wholly on local storage. */
public class FileBlockLoader implements BlockLoader {
    private final DictFile file;

    public FileBlockLoader(File file) throws IOException {
        this.file = new DictFile(file);
    }

    @Override
    public boolean isLoaded(int block) {
        return block >= 0 && block < file.entries.size();
    }

    @Override
    public int readBlock(int block, int offset, byte[] buffer) throws FormatException, IOException {
        int read = file.readRecord(block, offset, buffer);
        // A block the entry table places past the end of the file: the file is cut short.
        if (read < Math.min(buffer.length, file.entrySize(block) - offset))
            throw new FormatException();
        return read;
    }

    @Override
    public int getBlockSize(int block) throws IOException {
        return file.entrySize(block);
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void loadBlock(int block) {
    }

    @Override
    public void loadBlockAsync(int block, Runnable onComplete) {
        if (onComplete != null)
            onComplete.run();
    }

    @Override
    public void close() {
    }
}

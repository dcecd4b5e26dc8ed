/*
 * Maps logical index and wav paths onto files under the configured cache directory, and hands
 * index files to FileIndex. Every method except exists passes its path through resolvePath. exists
 * takes the path as given, which matches the full names download builds from wavDir. The shared
 * instance is made on the first getInstance and kept until resetInstance; config passed on later
 * calls is ignored.
 */
package com.fenlerel.dict.storage;

import com.fenlerel.dict.index.IndexException;
import com.fenlerel.dict.index.SearchableIndex;
import com.fenlerel.dict.index.Storage;
import com.fenlerel.dict.index.StreamHandle;
import com.fenlerel.msdict.search.cache.FileSystemCache;
import com.fenlerel.msdict.viewer.config.DictionaryConfig;

import java.io.File;

public class FileStorage implements Storage {
	private DictionaryConfig viewerConfig;

	private static FileStorage instance;

	public FileStorage(DictionaryConfig viewerConfig) {
		this.viewerConfig = viewerConfig;
	}

	public static FileStorage getInstance(DictionaryConfig viewerConfig) {
		if (instance == null)
			instance = new FileStorage(viewerConfig);
		return instance;
	}

	public static void resetInstance() {
		instance = null;
	}

	private String resolvePath(String path) {
		// The path is turned into a directory name by FileSystemCache.toDirName, then each run of
		// dots is collapsed; a..b and a...b both end as a.b.
		String resolved = viewerConfig.getCacheDir() + FileSystemCache.toDirName(path);
		while (resolved.contains(".."))
			resolved = resolved.replace("..", ".");
		return resolved;
	}

	@Override
	public SearchableIndex openIndex(String path) throws java.io.IOException, IndexException {
		path = resolvePath(path);
		return FileIndex.openFile(path);
	}

	@Override
	public SearchableIndex createIndex(String path, java.io.InputStream is) throws java.io.IOException,
			IndexException {
		path = resolvePath(path);
		return new FileIndex(path, is);
	}

	@Override
	public StreamHandle openWriter(String fileName) throws java.io.IOException {
		String path = resolvePath(fileName);
		return new FileStreamHandle(path);
	}
	
	@Override
	public void deleteIndex(String path) throws java.io.IOException, IndexException {
		path = resolvePath(path);
		// Empties the index by rewriting its header rather than removing the file.
		FileIndex.createFile(path);
	}

	@Override
	public void createWavDir(String path) throws java.io.IOException {
		// Builds the same path as wavDir, so the directory created here is the one download writes
		// into.
		path = resolvePath(path) + "wav/";
		File dir = new File(path);
		dir.mkdirs();
	}
	
	@Override
	public boolean exists(String path) {
		File file = new File(path);
		return file.exists();
	}

	@Override
	public String wavDir(String path) {
		return  resolvePath(path) + "wav/";
	}

}

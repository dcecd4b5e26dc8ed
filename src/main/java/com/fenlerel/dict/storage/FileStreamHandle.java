/*
 * Keeps one index's sort resources in a single file; when that file is missing, no resources are
 * stored.
 */
package com.fenlerel.dict.storage;

import com.fenlerel.dict.index.StreamHandle;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

/** Keeps sort resources in the file SORT.dat of an index directory. */
public class FileStreamHandle implements StreamHandle {
	private final File file;

	public FileStreamHandle(String path) {
		// The path is joined without a separator, so it must already end with one: "dir/" gives
		// dir/SORT.dat.
		file = new File(path + "SORT.dat");
	}

	@Override
	public void setSortResources(byte[] data) throws IOException {
		Files.createParentDirs(file);
		Files.write(data, file);
	}

	@Override
	public byte[] getSortResources() throws IOException {
		return file.exists() ? Files.toByteArray(file) : null;
	}

	@Override
	public void reset() {
		file.delete();
	}
}

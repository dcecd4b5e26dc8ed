package com.fenlerel.dict.storage;

import com.fenlerel.dict.index.StreamHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Keeps sort resources in the file SORT.dat of an index directory. */
public class FileStreamHandle implements StreamHandle {
	private final File file;

	public FileStreamHandle(String path) {
		file = new File(path + "SORT.dat");
	}

	@Override
	public void setSortResources(byte[] data) throws IOException {
		File parent = file.getParentFile();
		if (parent != null)
			parent.mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	@Override
	public byte[] getSortResources() throws IOException {
		if (!file.exists())
			return null;
		FileInputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				bo.write(buf, 0, n);
			return bo.toByteArray();
		} finally {
			in.close();
		}
	}

	@Override
	public void reset() {
		file.delete();
	}
}

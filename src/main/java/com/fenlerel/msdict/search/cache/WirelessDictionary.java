/*
 * Downloads dictionary records over HTTP into a RecordStore on a background thread and serves
 * block reads from that store. loadBlockAsync starts a DownloadTask only when no download is
 * running. The task fetches the record and the server timestamp, stores the record under the
 * static lock, then reports through DownloadListener. The lock and downloadThread are static, so
 * one download at a time is allowed across all instances. readBlock and getBlockSize expect the
 * record to be cached already.
 */
package com.fenlerel.msdict.search.cache;

import android.util.Log;

import com.fenlerel.debug.Assert;
import com.fenlerel.msdict.dictionary.FormatException;
import com.fenlerel.msdict.dictionary.BlockLoader;
import com.fenlerel.msdict.dictionary.CorruptBlockException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WirelessDictionary implements BlockLoader {

	static Object lock = new Object();
	DownloadListener callback;
	boolean cancelled = false;
	private RecordStore cache = null;
	private HttpRecordLoader server = null;

	static Thread downloadThread = null;

	public static class DownloadException extends IOException {
		public DownloadException(String msg) {
			super(msg);
		}
	}

	/**
	 * The join happens outside the lock because the download thread needs the lock in
	 * onDownloadError to finish. Joining while holding the lock would wait forever.
	 */
	public static void stopDownloadThread() {
		Thread t;
		synchronized(lock) {
			t = downloadThread;
			if (downloadThread != null) downloadThread.interrupt();
		}
		if (t != null)
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Cache folders are changed only by the download thread or while no download runs; any other
	 * access is logged.
	 */
	static void checkCacheAccess() {
		synchronized (lock) {
			if (downloadThread != null && downloadThread != Thread.currentThread())
				Assert.log("[WirelessDictionaryDB] ", "Cache accessed while a download runs.");
		}
	}

	class DownloadTask implements Runnable {

		int recordIndex;
		private Runnable onComplete;

		public DownloadTask(int recordIndex) {
			this.recordIndex = recordIndex;
		}

		private void setOnComplete(Runnable onComplete) {
			this.onComplete = onComplete;
		}

		public void fetchRecord() throws IOException, CorruptBlockException {

			int recordCount;
			synchronized (WirelessDictionary.this) {
				recordCount = cache.getRecordCount();
			}
			// The server is asked for the count only when the store reports zero. RecordCache
			// always reports 1.
			if (recordCount == 0) {
				int count;
				try {
					count = server.loadRecordCount();
				} catch (IOException e) {
					e.printStackTrace();
					throw new DownloadException(
							"Cannot get record count from server.");
				}
				synchronized (WirelessDictionary.lock) {
					cache.setRecordCount(count);
				}
			}

			ByteArrayOutputStream os = new ByteArrayOutputStream(0xffff);
			byte array[];
			try {
				server.loadRecord(recordIndex, os);
				array = os.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
				throw new DownloadException("Cannot load record from server.");
			} finally {
				os.close();
			}
			String timestamp = server.getTimestamp();

			synchronized (WirelessDictionary.lock) {
				String oldTimestamp = cache.getVersion();
				// The first download records the server timestamp. A later timestamp that differs
				// clears the store, records the new version and throws, so the freshly loaded
				// record is not stored.
				if (oldTimestamp == null) {
					cache.setVersion(timestamp);
				} else {
					if (timestamp.compareTo(oldTimestamp) != 0) {
						cache.clear();
						cache.setVersion(timestamp);
						throw new CorruptBlockException(server.getBaseUrl());
					}
				}
				cache.storeRecord(recordIndex, array);
			}

		}

		@Override
		public void run() {
			try {
				fetchRecord();
				// A null error reports success and clears downloadThread before onComplete runs,
				// so onComplete can start another load.
				onDownloadError(null);
				if (onComplete != null)
					onComplete.run();
			} catch (Exception e) {
				onDownloadError(e);
			}
		}

	}

	public WirelessDictionary(String baseUrl, RecordStore store,
			DownloadListener callback) throws IOException {

		server = new HttpRecordLoader(baseUrl);
		this.callback = callback;
		this.cache = store;
		// A null store falls back to a single-record RecordCache.
		if (this.cache == null)
			cache = new RecordCache();

	}

	@Override
	public int readBlock(int recordIndex, int offset, byte[] array)
			throws FormatException, IOException {
		synchronized (lock) {
			Assert.log("[WirelessDictionaryDB] ", "Reading record #"
					+ recordIndex + ".");
			Assert.check(cache.isRecordCached(recordIndex));
			int read = cache.readBytes(recordIndex, offset, array);
			Assert.log("[WirelessDictionaryDB] ", "Record #" + recordIndex
					+ " is read with length " + read + ".");
			return read;
		}
	}

	@Override
	public void loadBlockAsync(int recordIndex, Runnable onComplete)
			throws FormatException, CorruptBlockException, IOException {

		synchronized (lock) {
			// A request made while any download runs is dropped, even for another record, and its
			// onComplete never runs.
			if (downloadThread != null)
				return;

			DownloadTask r = new DownloadTask(recordIndex);
			if (onComplete != null)
				r.setOnComplete(onComplete);

			downloadThread = new Thread(r);
			downloadThread.setPriority(Thread.MIN_PRIORITY);
			downloadThread.start();

		}

	}

	void onDownloadError(Throwable ex) {
		synchronized (lock) {
			downloadThread = null;
			if (ex != null)
				Log.d("[WirelessDictionaryDB] ", "Download failed: " + ex);
			// After close, failures are still reported, but with a null exception.
			if (cancelled)
				ex = null;
			callback.onLoadFinished(this, ex);
		}
	}

	@Override
	public boolean isBusy() {
		synchronized (lock) {
			return (downloadThread != null);
		}
	}

	@Override
	public boolean isLoaded(int recordIndex) {
		synchronized (lock) {
			return cache.isRecordCached(recordIndex);
		}
	}

	@Override
	public void loadBlock(int recordIndex) throws FormatException,
			CorruptBlockException, IOException {
		// This returns once the thread starts. The result arrives only through the listener.
		loadBlockAsync(recordIndex, null);
	}

	@Override
	public boolean isComplete() {
		synchronized (lock) {
			// With RecordCache both counts are 1, so this is true.
			return cache.getRecordCount() == cache.getTotalRecords();
		}
	}

	@Override
	public int getBlockSize(int recordIndex) throws FormatException,
			IOException {
		synchronized (lock) {
			Assert.check(cache.isRecordCached(recordIndex));
			return cache.getRecordLength(recordIndex);
		}
	}

	@Override
	public void close() throws IOException {
		synchronized (lock) {
			// This only marks the instance as cancelled. A running download continues.
			cancelled = true;
		}
	}
}

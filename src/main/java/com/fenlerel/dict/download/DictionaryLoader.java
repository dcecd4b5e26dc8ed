/*
 * Loads a searchable word index for a named dictionary, either from storage or by downloading it
 * on a background thread, and answers word lookups against it. loadIndex opens the stored index;
 * when there is none it records the dictionary, URL builder and name in fields and calls
 * startLoad, which fetches the sort resources and then the index data from URLs made by the
 * UrlBuilder. The thread hands its result to onLoadFinished, which stores the index and clears
 * loaderThread.
 */
package com.fenlerel.dict.download;

import com.fenlerel.debug.Assert;
import com.fenlerel.dict.index.SearchableIndex;
import com.fenlerel.dict.index.IndexException;
import com.fenlerel.dict.index.Source;
import com.fenlerel.dict.index.StreamHandle;
import com.fenlerel.msdict.dictionary.DictException;
import com.fenlerel.msdict.viewer.config.MSDEngineBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DictionaryLoader {

	protected String		dictName;
	/**
	 * Written by the loader thread in onLoadFinished and read by lookup on caller threads, hence
	 * volatile.
	 */
	protected volatile PageIndex	index;
	protected MSDEngineBase			dictionary;
	
	protected UrlBuilder	source;
	
	/**
	 * Set when the stored index is empty or an index download begins; only the audio-list branch
	 * clears it, and while it is true lookup returns 1.
	 */
	protected volatile boolean	loading			= false;
	/**
	 * Non-null from startLoad until onLoadFinished; isRunning tests this field alone.
	 */
	protected volatile Thread	loaderThread;
	
	
	public DictionaryLoader() {}
	
	/**
	 * Returns 1 while a load is running or loading is set, 2 when no index has been built, and
	 * otherwise the page found by PageIndex.
	 */
	public int lookup(String word) {
		if (isRunning() || loading) return 1;
		if (index == null) return 2;
		else return index.lookup(word);
	}
	
	
	/**
	 * Copies the stream to its end in 4096-byte chunks and then closes it; if read throws, the
	 * exception propagates and the stream is left open.
	 */
	ByteArrayOutputStream readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream	bo	= new ByteArrayOutputStream();
		byte					buf[] = new byte[4096];
		int						read = 0;
		
		while (read != -1) {
			read = in.read(buf);
			if (read != -1) bo.write(buf, 0, read);
		}
		in.close();
		return bo;
	}

	
	/**
	 * Requires that no loader thread exists; init copies the dictionary field as it is at call
	 * time, so loadIndex must set this.dictionary before calling here.
	 */
	void startLoad(final UrlBuilder urls, final StreamHandle handle) {
		Assert.check(loaderThread == null);
		Runnable r = new Runnable() {
			private MSDEngineBase dictionary;
			private UrlBuilder urls;
			private StreamHandle handle;
			
			Runnable init(MSDEngineBase dictionary, UrlBuilder urls, StreamHandle handle)
			{
				this.dictionary = dictionary;
				this.urls = urls;
				this.handle = handle;
				
				return this;
			}
			
			public void run() {
				String		sortRscsUrl	= urls.strcmpUrl();
				byte[]		sortRscs	= null;
				InputStream	sortRscsIn	= null;
				Source		sortSrc		= null;
				
				try {
					// First phase, sort resources: a null content type ends the load with code 4,
					// strcmp data is buffered and given to the handle, and any other type goes on
					// with no sort resources.
					Source s = dictionary.getPronouncerVoice().newSource();
					s.open(sortRscsUrl);
					sortSrc	= s;
					ContentTypeChecker		ct;
					ct = new ContentTypeChecker(s.getContentType());
					if (ct.isNull()) {
						closeSource(s);
						onLoadFinished(null, null, new IndexException(4));
						return;
					}
					if (ct.isStrcmpData()) {
						sortRscsIn	= s.getInputStream();
						byte		buf[] = new byte[1024];
						int			read = 0;
						ByteArrayOutputStream b = new ByteArrayOutputStream();
						
						//write header
						byte[]	header = {(byte)'S', (byte)'O', (byte)'R', (byte)'T',
										 (byte)'R', (byte)'S', (byte)'C', (byte)'S'};
						// The 8 marker bytes come before the downloaded bytes, so the downloaded
						// data begins at offset 8 of sortRscs.
						b.write(header);
						
						while (read != -1) {
							read = sortRscsIn.read(buf);
							if (read != -1) {
								b.write(buf, 0, read);
							}
						}
						
						sortRscs	= b.toByteArray();
						
						// the downloaded data must not carry the header itself
						Assert.check("SORTRSCS".compareTo(new String(sortRscs, 8, 8)) != 0);
						
						handle.setSortResources(sortRscs);
					}
					
					s.close();
					sortSrc	= null;
				} catch (IOException e) {
					closeSource(sortSrc);
					onLoadFinished(null, null, e);
					return;
				}
				
				// Second phase, the index itself; in still holds the sort resources stream unless
				// the audio-list branch replaces it.
				String			indexUrl	= urls.audioListUrl();
				InputStream		in = sortRscsIn;
				IndexException	error = null;
				ByteArrayOutputStream indata = null;
				Source			indexSrc = null;
				try {
					Source s = dictionary.getPronouncerVoice().newSource();
					s.open(indexUrl);
					indexSrc = s;
					ContentTypeChecker		ct;
					// Set before the content type is examined, so lookups return 1 during the
					// download.
					loading	= true;
					ct = new ContentTypeChecker(s.getContentType());
					
					// Null content type gives code 4, plain text is read into the checker, an
					// audio list is read fully, an empty list deletes the stored index, and any
					// other type gives code 5; IO failures become code 7.
					if (ct.isNull()) {
						throw new IndexException(4);
					} else if (ct.isPlainText()) {
						ct.readInto(s);
					} else if (ct.isAudioList()) {
						in = s.getInputStream();
						indata = readAll(in);
						// only received index data clears the flag
						loading	= false;
					} else if (ct.isEmptyList()) {
						dictionary.getPronouncerStorage().deleteIndex(dictName);
					} else {
						throw new IndexException(5);
					}
					s.close();
					indexSrc = null;
				} catch (IOException e) {
					error = new IndexException(7, e.getMessage());
				}
				catch (IndexException ee) {
					error = ee;
				}
				finally {
					// After a normal close indexSrc is null, so this only closes a source left
					// open by an exception.
					closeSource(indexSrc);
					if (in != null && !isRunning()) {
						try {
							in.close();
						} catch (IOException e) {
							error = new IndexException(7, e.getMessage());
						}
					}
				}
				// Only the audio-list branch sets indata; the sort resources travel with it so
				// PageIndex can build its comparator.
				if (indata != null) {
					onLoadFinished(new ByteArrayInputStream(indata.toByteArray()), sortRscs, error);
				}
				else {
					onLoadFinished(null, null, error);
				}
			}
		}.init(dictionary, urls, handle);
		
		loaderThread	= new Thread(r);
		// Minimum priority keeps the download from competing with the caller's thread.
		loaderThread.setPriority(Thread.MIN_PRIORITY);
		loaderThread.start();
	}
	
	/**
	 * A failure to open the stored index counts as no index; an empty stored index only sets
	 * loading, a non-empty one is wrapped with the handle's sort resources, and no index resets
	 * the handle and starts a download.
	 */
	protected void loadIndex(MSDEngineBase dictionary, UrlBuilder builder, String dictName)
	{
		SearchableIndex	idx = null;
		try {
			try {
				idx	= dictionary.getPronouncerStorage().openIndex(dictName);
			} catch (IOException e) {
				// no usable cached index, it gets downloaded below
			}

			StreamHandle handle = dictionary.getPronouncerStorage().openWriter(dictName);

			if (idx == null) {
				this.dictionary = dictionary;
				this.source = builder;
				this.dictName = dictName;
				// The writer is reset before a download begins.
				handle.reset();
			} else if (idx.isEmpty()) {
				loading	= true;
				return;
			} else if (idx != null) {
				index = new PageIndex(idx, handle.getSortResources());
				return;
			}
			
			startLoad(builder, handle);
		} catch (IndexException e) {
			dictionary.reportError(e);
			return;
		} catch (DictException e) {
			dictionary.reportError(e);
			return;
		} catch (IOException e) {
			dictionary.reportError(e);
			return;
		}
	}
	
	public void load(MSDEngineBase dictionary, String dict) {
		UrlBuilder builder = new WordUrlBuilder(dict);
		loadIndex(dictionary, builder, dict);
	}
	
	/**
	 * The code and compression parameters go to ParamUrlBuilder unchanged; the stored index name
	 * is dict in both load paths.
	 */
	public void loadCustom(MSDEngineBase dictionary, String dict, short oc0, short oc1, short gc0, short gc1, 
			int compression, String format) {
		UrlBuilder builder = new ParamUrlBuilder(dict, format, oc0, oc1, gc0, gc1, compression);
		loadIndex(dictionary, builder, dict);	
	
	}
	
	/**
	 * Runs on the loader thread. Clearing loaderThread once the index is set lets lookup proceed
	 * and lets a new startLoad pass its check.
	 */
	void onLoadFinished(InputStream in, byte[] sortRscs, Throwable error) {
		
		// The index is built only when data arrived without error; a failure in createIndex or
		// PageIndex becomes the reported error.
		if (in != null && error == null) {
			try {
				SearchableIndex idx = dictionary.getPronouncerStorage().createIndex(dictName, in);
				index = new PageIndex(idx, sortRscs);
			} catch (IOException e) {
				error = e;
			} catch (IndexException e) {
				error = e;
			} catch (DictException e) {
				error = e;
			}
		}
		
		// Cleared before reporting so lookup and a later startLoad no longer see a running load.
		loaderThread = null;
		
		if (dictionary != null) {
			// Also called on success, with a null error.
			dictionary.reportError(error);
		}
	}
	
	boolean isRunning() {
		return loaderThread != null;
	}
	
	/**
	 * Swallows any close failure and accepts null.
	 */
	private static void closeSource(Source s) {
		if (s == null) return;
		try {
			s.close();
		} catch (Exception e) {
			// the error already in hand is the one reported
		}
	}
	
}

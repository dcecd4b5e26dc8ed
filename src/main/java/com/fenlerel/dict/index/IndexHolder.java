/*
 * Holds the open pronunciation downloader and a DictionaryLoader for word lookups, and routes
 * listener setup and word loads to the downloader. Each open method replaces the downloader with a
 * new DownloadManager. Loads made before one is opened do nothing, and download errors go to the
 * session's finishWithError instead of being thrown.
 */
package com.fenlerel.dict.index;

import com.fenlerel.dict.download.DictionaryLoader;
import com.fenlerel.dict.download.DownloadManager;
import com.fenlerel.msdict.viewer.config.MSDEngineBase;

public class IndexHolder {

    protected Downloader index;
    protected DictionaryLoader resolver = new DictionaryLoader();
    
    public int lookupId(String word) {
        if (resolver != null)
            return resolver.lookup(word);
        else
            return 1;
    }

    /**
     * Reaches only the current downloader. A DownloadManager opened later starts with no listener,
     * and its download then fails with IndexException(1), so call this after opening.
     */
    public void setListener(AudioSink listener) {
        if (index != null)
            index.setListener(listener);
    }
    
    
    public void loadWord(MSDEngineBase viewerSession, String word) {
        if (index != null) {
            try {
                index.download(viewerSession, word);
            } catch (IndexException e) {
               
                viewerSession.finishWithError(e);
            }
        }
    }

    
    public void openIndex(MSDEngineBase viewerSession, String url, short publisherId, short productId, short siteId, short bundleId, int version, String language) throws Exception {
        // Cleared first, so if create throws, the holder keeps no downloader.
        index = null;
        DownloadManager fs = DownloadManager.create(viewerSession, url, publisherId, productId, siteId, bundleId, version, language);
        if (fs != null) {
            index = fs;
        }
        resolver.loadCustom(viewerSession, url, publisherId, productId, siteId, bundleId, version, language);
    }

    
    public void openWordIndex(MSDEngineBase viewerSession, String wordNURL) throws Exception {
        boolean exist = index != null;
        // Replaced whether or not an index was already open.
        index = DownloadManager.createFor(viewerSession, wordNURL);
        resolver.load(viewerSession, wordNURL);        
        // a sample lookup when an index was already open
        if (exist)
            lookupId("absurdalny");
    }
   
}

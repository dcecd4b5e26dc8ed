/*
 * Holds one dictionary's metadata. setFields derives a missing download url, or source download
 * url, from a fixed cgi url prefix, and derives the key from the url; the getters only return
 * fields.
 */
package com.fenlerel.msdict.viewer;

public class DictionaryInfo {
    protected boolean premium = false;
    public String title;
    protected int size;
    protected String name;
    protected String key;
    protected int entryCount;
    protected String language;
    protected String url;
    protected String downloadUrl;
    protected String sourceUrl;
    protected String sourceDownloadUrl;


    public String getUrl() {
        return url;
    }

    public DictionaryInfo(String name, String title, int size,
            int entryCount, String url, String language,
            String downloadUrl, String sourceUrl, String sourceDownloadUrl, boolean premium) {
        setFields(name, title, size, entryCount, url, language,
                downloadUrl, sourceUrl, sourceDownloadUrl, premium);
    }
    
    void setFields(String name, String title, int size, int entryCount,
            String url, String language, String downloadUrl,
            String sourceUrl, String sourceDownloadUrl, boolean premium) {
        this.url = url;
        this.name = name;
        this.title = title;
        this.size = size;
        this.entryCount = entryCount;
        this.language = language;
        this.downloadUrl = downloadUrl;
        
        // url must be non-null. When no download url is given, a url beginning with the fixed cgi
        // prefix gets one built from the fixed dicts base plus the text after that prefix, which
        // is the file parameter's value.
        if (downloadUrl == null 
            && url.startsWith("http://dicts.vendor.example/cgi-bin/pdb?file=")) {
            this.downloadUrl = "http://dicts.vendor.example/dicts/" 
                    + url.substring("http://dicts.vendor.example/cgi-bin/pdb?file=".length());
        }

        this.sourceUrl = sourceUrl;
        this.sourceDownloadUrl = sourceDownloadUrl;
        
        // Same derivation for the source url, which may be null.
        if (sourceUrl != null && sourceDownloadUrl == null
            && sourceUrl.startsWith("http://dicts.vendor.example/cgi-bin/pdb?file=")) {
            this.sourceDownloadUrl = "http://dicts.vendor.example/dicts/" 
                    + sourceUrl.substring("http://dicts.vendor.example/cgi-bin/pdb?file=".length());
        }
        
        this.premium = premium;

        int idx = url.indexOf(":");
        if (idx >= 0) {
            idx++;
            while (url.charAt(idx) == '/') {
                idx++;
            }

            key = url.substring(idx);
        } else {
            key = url;
        }
        key = key.replace('/', '.');
        key = key.replace('?', '.');
        key = key.replace(':', '.');
    }
    
    /**
     * Returns the url, not the name field.
     */
    public String 	getName() {
    	return url;
    }
    
    public String	getKey() {
		return key;
	}
    
    public String 	getTitle() {
    	return title;
    }
    
    public String 	getLanguage() {
    	return language;
    }
    
    public int 		getSize() {
    	return size;
    }

    public int 		getEntryCount() {
    	return entryCount;
    }
    
    public String 	getDownloadUrl() {
    	return downloadUrl;
    }

    public String 	getSourceUrl() {
    	return sourceUrl;
    }

    public String 	getSourceDownloadUrl() {
    	return sourceDownloadUrl;
    }
    
    public boolean 	isPremium() {
    	return premium;
    }
}

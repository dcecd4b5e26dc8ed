/*
 * Builds service URLs by appending an endpoint name and a fixed query to baseUrl. The query
 * carries the publisher, product, site, bundle, version and language values, so baseUrl must end
 * where a path segment can follow. playUrl also encodes the word one character at a time through
 * RecordLocation.appendEncoded.
 */
package com.fenlerel.dict.download;

import com.fenlerel.msdict.location.RecordLocation;

public class ParamUrlBuilder implements UrlBuilder {
    
    protected String baseUrl;
    protected short publisherId;
    protected short productId;
    protected short siteId;
    protected short bundleId;
    protected int version;
    protected String languageId;
    
    public ParamUrlBuilder(String baseUrl, String languageId, short publisherId, short productId, short siteId, short bundleId, int version) {
        this.baseUrl = baseUrl;
        this.languageId = languageId;
        this.publisherId = publisherId;
        this.productId = productId;
        this.siteId = siteId;
        this.bundleId = bundleId;
        this.version = version;
    }
    
    @Override
    public String audioListUrl() {
        String url = baseUrl + "audiolist?publisherId=" + publisherId + "&productId=" + productId + "&siteId=" + siteId
            + "&bundleId=" + bundleId + "&version=" + version + "&languageId=" + languageId;
        return url;
    }

    @Override
    public String playUrl(String ext, String word) {
        // Each character is encoded separately by appendEncoded into one shared buffer.
        StringBuffer wordStr = new StringBuffer();
        for (int i = 0; i < word.length(); i++)
            RecordLocation.appendEncoded(word.charAt(i), wordStr);
        // ext supplies its own = and trailing &. With ext =wav&, the URL ends in
        // &outFmt=wav&wordId= followed by the encoded word.
        String url = baseUrl + "play?publisherId=" + publisherId + "&productId=" + productId + "&siteId=" + siteId
            + "&bundleId=" + bundleId + "&version=" + version + "&languageId=" + languageId
            + "&outFmt" + ext + "wordId=" + wordStr.toString();
        return url;
    }

    @Override
    public String strcmpUrl() {
        String url = baseUrl + "strcmp?publisherId=" + publisherId + "&productId=" + productId + "&siteId=" + siteId
            + "&bundleId=" + bundleId + "&version=" + version + "&languageId=" + languageId;
        return url;
    }
      
}

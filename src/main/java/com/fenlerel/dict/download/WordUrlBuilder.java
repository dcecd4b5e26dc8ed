/*
 * Derives every service URL from one complete play URL. Audio list and strcmp URLs are made by
 * renaming the playN? endpoint, and play URLs by appending format and word parameters.
 */
package com.fenlerel.dict.download;

import com.fenlerel.msdict.location.RecordLocation;

public class WordUrlBuilder implements UrlBuilder {

    protected String baseUrl;

    public WordUrlBuilder(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Replaces each non-overlapping match from left to right; replacing playN? in /x/playN?a=1
     * gives /x/audiolistN?a=1. The pattern must be non-empty, because an empty one matches at s
     * every time and s never advances.
     */
    private String replaceAll(String str, String pattern, String replace) {
        StringBuffer res = new StringBuffer();
        int s = 0;
        int e = 0;
        while ((e = str.indexOf(pattern, s)) != -1) {
            res.append(str.substring(s, e));
            res.append(replace);
            s = e + pattern.length();
        }
        res.append(str.substring(s, str.length()));
        return res.toString();
    }

    @Override
    public String audioListUrl() {
        return replaceAll(baseUrl, "playN?", "audiolistN?");
    }   
    
    @Override
    public String playUrl(String ext, String word) {
        StringBuffer wordStr = new StringBuffer();
        for (int i = 0; i < word.length(); i++)
            RecordLocation.appendEncoded(word.charAt(i), wordStr);
        // The appended parameters begin with &, so they extend a query that baseUrl already
        // contains.
        return baseUrl + "&outFmt" + ext + "wordId=" + wordStr.toString();
    }

    @Override
    public String strcmpUrl() {
        return replaceAll(baseUrl, "playN?", "strcmpN?");
    }
}

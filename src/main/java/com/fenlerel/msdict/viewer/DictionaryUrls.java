package com.fenlerel.msdict.viewer;

/**
 * Base download locations; more than one entry is allowed.
 */
public class DictionaryUrls {
	public static final String[] baseUrls = {
		"http://www.vendor.example/dictionaries/",
	};
}

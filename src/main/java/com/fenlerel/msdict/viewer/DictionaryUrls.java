package com.fenlerel.msdict.viewer;

/**
 * Base download locations; more than one entry is allowed.
 */
public class DictionaryUrls {
	public static final String[] baseUrls = {
		"http://www.vendor.example/dictionaries/",
	};

	/** Web site named on the About screen; null when none is configured, which hides the label. */
	public static String siteUrl = null;
}

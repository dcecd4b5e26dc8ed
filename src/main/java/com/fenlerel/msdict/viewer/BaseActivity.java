package com.fenlerel.msdict.viewer;

/**
 * Base of the dictionary screens: the themed activity the billing and dictionary layers build on.
 */
public abstract class BaseActivity extends BaseThemeActivity {
}

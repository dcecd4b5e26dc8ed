/*
 * Stores two tap-to-translate flags, whether the feature is allowed and whether a refresh is
 * needed, in the app-private preferences file "TTT_PREFS". Each write goes through an editor and
 * is committed synchronously, and each read falls back to true when the key has never been
 * written.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public class TapToTranslatePrefs
{
	private static final String PREFS_KEY_ALLOWED = "PREFS_KEY_ALLOWED";
	private static final String PREFS_KEY_NEED_REFRESH = "PREFS_KEY_NEED_REFRESH";
	public static void allow(@NonNull Context context)
	{
		setAllowed(context, true);
	}

	static void disallow(@NonNull Context context)
	{
		setAllowed(context, false);
	}

	public static void setNeedRefresh(@NonNull Context context, boolean needRefresh)
	{
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean(PREFS_KEY_NEED_REFRESH, needRefresh);
		// commit writes synchronously, so the new value is on disk before this method returns.
		editor.commit();
	}

	@SuppressLint("ApplySharedPref")
	private static void setAllowed(@NonNull Context context, boolean allowed)
	{
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean(PREFS_KEY_ALLOWED, allowed);
		editor.commit();
	}

	public static boolean isAllowed(@NonNull Context context)
	{
		// An unset key reads as true, so the feature counts as allowed until disallow has been
		// called at least once.
		return getPrefs(context).getBoolean(PREFS_KEY_ALLOWED, true);
	}

    public static boolean needsRefresh(@NonNull Context context)
    {
		return getPrefs(context).getBoolean(PREFS_KEY_NEED_REFRESH, true);
    }

    private static SharedPreferences getPrefs(@NonNull Context context)
	{
		return context.getSharedPreferences("TTT_PREFS", Context.MODE_PRIVATE);
	}
}

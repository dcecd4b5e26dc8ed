/*
 * Lets tap-to-translate apps that share these action strings exchange settings through
 * content-provider queries. The selection string picks the operation, and the projection array
 * carries six positional arguments: target package, query package, dictionary package, enabled
 * flag, prompt option and notifier package. The static helpers build an authority from a package
 * name plus ".TTTProvider" and query this app's provider or another app's. The query method
 * dispatches to private handlers that read or write the default SharedPreferences keys
 * ttt_dict_package, ttt_translate_switch and ttt_prompt_type. Two selections return a one-row
 * boolean cursor; every other selection returns null and acts only through side effects.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.msdict.support.AccessChecker;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.TTTSettingsFragment;

import java.util.List;

public class TTTProvider extends ContentProvider {
	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
						@Nullable String[] selectionArgs, @Nullable String sortOrder) {
		// Stays null for the four action selections, so only the state and has-ttt selections give
		// the caller a cursor.
		MatrixCursor matrixCursor = null;
		if (selection.equals("com.fenlerel.msdict.intent.action.ttt.app.state")) {
			matrixCursor = createAppStateCursor();
		} else if (selection.equals("com.fenlerel.msdict.intent.action.has.ttt")) {
			matrixCursor = createHasTttCursor();
		} else if (projection != null) {
			// The projection carries the request arguments sent by another app
			String targetPackageName = projection[0];
			String queryPackage = projection[1];
			String dictPackage = projection[2];
			// Boolean.valueOf is true only for "true" in any case; the empty strings that senders
			// put in unused slots give false.
			boolean isEnabled = Boolean.valueOf(projection[3]);
			String selectionOption = projection[4];
			String notifierPackage = projection[5];
			// Each branch reads a different subset of the six slots; for example, notify and
			// disable use only the notifier package at index 5.
			if (selection.equals("com.fenlerel.msdict.intent.action.ttt.query")) {
				// The answer goes out as a broadcast, not through the returned cursor.
				sendResponseBroadcast(getContext(), targetPackageName, queryPackage);
			} else if (selection.equals("com.fenlerel.msdict.intent.action.ttt.response")) {
				applyResponse(getContext(), queryPackage, dictPackage, isEnabled, selectionOption);
			} else if (selection.equals("com.fenlerel.msdict.intent.action.ttt.notify")) {
				syncFromSettings(getContext(), notifierPackage);
			} else if (selection.equals("com.fenlerel.msdict.intent.action.ttt.disable")) {
				disableFromPackage(getContext(), notifierPackage);
			}
		}

		return matrixCursor;
	}

	@Nullable
	@Override
	public String getType(@NonNull Uri uri) {
		return null;
	}

	@Nullable
	@Override
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
		return null;
	}

	@Override
	public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
					  @Nullable String[] selectionArgs) {
		return 0;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	/**
	 * Queries this app's own provider with its own package in the notifier slot, so the
	 * same-package check in disableFromPackage passes. The "false" at index 3 is not read by the
	 * disable branch.
	 */
	public static void sendDisableRequest(Context context) {
		String target = context.getPackageName() + ".TTTProvider";
		String uriString = "content://" + target;
		String[] projection = new String[] {"", "", "", "false", "", context.getPackageName()};
		context.getContentResolver().query(Uri.parse(uriString), projection,
				"com.fenlerel.msdict.intent.action.ttt.disable", null, null);
	}

	/**
	 * Sends a notify request to the provider of each package that has a receiver for the ttt.query
	 * action, skipping this app. The selected package goes in slot 2 and this app's package in
	 * slot 5, although the receiving syncFromSettings reads only slot 5 and reloads the rest from
	 * TapToTranslateSettings.
	 */
	public static void notifyOtherApps(Context context, String selectedPackage) {
		List<ResolveInfo> resolveInfos = TTTReceiver.queryTttReceivers(context);
		for (ResolveInfo info : resolveInfos) {
			if (context.getPackageName().equals(info.activityInfo.packageName)) {
				continue;
			}
			String target = info.activityInfo.packageName + ".TTTProvider";
			String uriString = "content://" + target;
			String[] projection = new String[] {"", "", selectedPackage, "false", "", context.getPackageName()};
			context.getContentResolver().query(Uri.parse(uriString), projection,
					"com.fenlerel.msdict.intent.action.ttt.notify", null, null);
		}
	}

	/**
	 * Answers only when the query is addressed to this package. The reply carries the stored
	 * dictionary, the switch (default true) and the prompt type (default the icon prompt string),
	 * and echoes queryPackage so that only the asking app applies it in
	 * TTTReceiver.handleResponse.
	 */
	private void sendResponseBroadcast(Context context, String targetPackageName, String queryPackage) {
		if (targetPackageName.equals(context.getPackageName())) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			String packageSelected = preferences.getString("ttt_dict_package", null);
			boolean enabled = preferences.getBoolean("ttt_translate_switch", true);
			String promptType = preferences.getString("ttt_prompt_type",
					context.getString(R.string.settings_ttt_prompt_icon));
			Intent intent = new Intent("com.fenlerel.msdict.intent.action.ttt.response");
			intent.putExtra("ttt-enabled", enabled);
			intent.putExtra("ttt-package-selected", packageSelected);
			intent.putExtra("ttt-prompt-type", promptType);
			intent.putExtra("package-query", queryPackage);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Copies another app's settings into this app's preferences, but only when the request names
	 * this package.
	 */
	private void applyResponse(Context context, String targetPackageName, String packageSelected, boolean enabled,
							   String promptType) {
		if (context.getPackageName().equals(targetPackageName)) {
			String ourPackage = context.getPackageName();
			// An empty or null selection falls back to this app as the dictionary.
			String dictPackage = TextUtils.isEmpty(packageSelected) ? ourPackage : packageSelected;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("ttt_dict_package", dictPackage);
			editor.putBoolean("ttt_translate_switch", enabled);
			editor.putString("ttt_prompt_type", promptType);
			// commit writes synchronously, so the values are stored before the service is
			// refreshed or stopped below.
			editor.putBoolean("ttt_settings_initialized", true);
			editor.commit();

			// Only the app chosen as dictionary keeps tap-to-translate running; any other app
			// stops its own service.
			if (ourPackage.equals(dictPackage)) {
				MSDictApp.refreshTapToTranslate(context);
			} else {
				MSDictApp.stopTttService(context);
			}
		}
	}

	/**
	 * Works like notifyOtherApps, except that slot 3 carries the visibility as "true" or "false"
	 * and the dictionary slot is empty.
	 */
	public static void notifyEnabledState(Context context, boolean isVisible) {
		List<ResolveInfo> resolveInfos = TTTReceiver.queryTttReceivers(context);
		for (ResolveInfo info : resolveInfos) {
			if (context.getPackageName().equals(info.activityInfo.packageName)) {
				continue;
			}
			String target = info.activityInfo.packageName + ".TTTProvider";
			String uriString = "content://" + target;
			String[] projection = new String[] {"", "", "", isVisible ? "true" : "false", "", context.getPackageName()};
			context.getContentResolver().query(Uri.parse(uriString), projection,
					"com.fenlerel.msdict.intent.action.ttt.notify", null, null);
		}
	}

	/**
	 * One column, "visible", holding a single Boolean; readers call getString(0), which yields
	 * "true" or "false", and parse it with Boolean.valueOf.
	 */
	private MatrixCursor createHasTttCursor() {
		String[] projection = new String[] { "visible" };
		MatrixCursor matrixCursor = new MatrixCursor(projection);
		Object[] objects = new Object[] {AccessChecker.isTapToTranslateAvailable(getContext())};
		matrixCursor.addRow(objects);
		return matrixCursor;
	}

	/**
	 * Same cursor shape, here reporting MSDictApp.isTttActive().
	 */
	private MatrixCursor createAppStateCursor() {
		String[] projection = new String[] { "visible" };
		MatrixCursor matrixCursor = new MatrixCursor(projection);
		Object[] objects = new Object[] {MSDictApp.isTttActive()};
		matrixCursor.addRow(objects);
		return matrixCursor;
	}

	/**
	 * Clipboard changes are ignored while tap-to-translate is paused (see TapToTranslate).
	 */
	public static boolean isPaused(Context context) {
		return !TapToTranslatePrefs.isAllowed(context);
	}

	/**
	 * Returns true when the cursor is null or has no row, so an unanswered query counts as active.
	 */
	public static boolean queryAppState(Context context) {
		String target = context.getPackageName() + ".TTTProvider";
		String uriString = "content://" + target;
		try (Cursor cursor = context.getContentResolver().query(Uri.parse(uriString), null,
				"com.fenlerel.msdict.intent.action.ttt.app.state", null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				return Boolean.valueOf(cursor.getString(0));
			}
		}
		return true;
	}

	/**
	 * Same lookup against the given package's provider, again defaulting to true when there is no
	 * answer.
	 */
	public static boolean hasTttInPackage(Context context, String packageName) {
		String target = packageName + ".TTTProvider";
		String uriString = "content://" + target;
		try (Cursor cursor = context.getContentResolver().query(Uri.parse(uriString), null,
				"com.fenlerel.msdict.intent.action.has.ttt", null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				return Boolean.valueOf(cursor.getString(0));
			}
		}
		return true;
	}

	/**
	 * Runs only for notifications from another package. It compares the stored preferences with
	 * TapToTranslateSettings after loadSettings and writes only the values that differ.
	 */
	private void syncFromSettings(Context context, String notifierPackage) {
		if (!context.getPackageName().equals(notifierPackage)) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			boolean translateEnabled = preferences.getBoolean("ttt_translate_switch", true);
			String dictPackage = preferences.getString("ttt_dict_package", null);
			String promptType = preferences.getString("ttt_prompt_type", null);
			// initialize must run before getInstance, and a null instance skips the whole sync.
			TapToTranslateSettings.initialize(context);
			if (TapToTranslateSettings.getInstance() != null) {
				TapToTranslateSettings.getInstance().loadSettings(context);
				boolean isAllowed = TapToTranslateSettings.getInstance().isAllowed();
				String packageName = TapToTranslateSettings.getInstance().getPackageName();
				String entryType = TapToTranslateSettings.getInstance().getEntryType();

				if (isAllowed != translateEnabled) {
					editor.putBoolean("ttt_translate_switch", isAllowed);
				}

				if (!packageName.equals(dictPackage)) {
					editor.putString("ttt_dict_package", packageName);
				}

				if (!entryType.equals(promptType)) {
					editor.putString("ttt_prompt_type", entryType);
				}

				editor.apply();
				// On Android 10 and later, without overlay permission, it opens the lookup screen
				// instead of refreshing; showLookupActivity does this only when this app is the
				// selected dictionary.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
						!Settings.canDrawOverlays(context)) {
					showLookupActivity(context, packageName);
				} else {
					MSDictApp.refreshTapToTranslate(context);
				}
			}
		}
	}

	/**
	 * Acts only when the notifier is this app, which is what sendDisableRequest sends.
	 */
	private void disableFromPackage(Context context, String packageName) {
		if (context.getPackageName().equals(packageName)) {
			TapToTranslateSettings.initialize(context);
			if (TapToTranslateSettings.getInstance() != null) {
				TTTSettingsFragment.setTttEnabled(context, false);
			}
		}
	}

	private static void showLookupActivity(Context context, String packageName) {
		if (context.getPackageName().equals(packageName)) {
			Intent intent = new Intent("com.fenlerel.msdict.intent.action.SHOW_LOOKUP", null, context,
					MainActivity.class);
			// NEW_TASK is required to start an activity from a non-activity context such as a
			// provider. CLEAR_TOP reuses an existing MainActivity by clearing the activities above
			// it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	}
}

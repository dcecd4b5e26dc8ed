/*
 * Broadcast-based counterpart of TTTProvider for the same settings exchange. An app broadcasts
 * ttt.query naming a target package; the target replies with a ttt.response broadcast carrying its
 * stored settings, and the asking app copies them into its default SharedPreferences. A ttt.notify
 * broadcast from the static helpers makes every other receiving app resync its preferences from
 * TapToTranslateSettings after a random delay. Each handler filters on package extras, because a
 * broadcast reaches every matching receiver.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MSDictApp;

import java.util.List;
import java.util.Random;

public class TTTReceiver extends BroadcastReceiver {
	@Override
	public void onReceive (Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.fenlerel.msdict.intent.action.ttt.query")) {
			handleQuery(context, intent);
		} else if (action.equals("com.fenlerel.msdict.intent.action.ttt.response")) {
			handleResponse(context, intent);
		} else if (action.equals("com.fenlerel.msdict.intent.action.ttt.notify")) {
			handleNotify(context, intent);
		}
	}

	/**
	 * Same reply logic as TTTProvider.sendResponseBroadcast, triggered here by a broadcast instead
	 * of a provider query.
	 */
	private void handleQuery(Context context, Intent intent) {
		String targetPackage = intent.getStringExtra("package-target");
		String queryPackage = intent.getStringExtra("package-query");
		if (targetPackage.equals(context.getPackageName())) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			String packageSelected = preferences.getString("ttt_dict_package", null);
			boolean enabled = preferences.getBoolean("ttt_translate_switch", true);
			String promptType = preferences.getString("ttt_prompt_type",
					context.getString(R.string.settings_ttt_prompt_icon));
			Intent responseIntent = new Intent("com.fenlerel.msdict.intent.action.ttt.response");
			responseIntent.putExtra("ttt-enabled", enabled);
			responseIntent.putExtra("ttt-package-selected", packageSelected);
			responseIntent.putExtra("ttt-prompt-type", promptType);
			responseIntent.putExtra("package-query", queryPackage);
			context.sendBroadcast(responseIntent);
		}
	}

	private void handleResponse(Context context, Intent intent) {
		String queryPackage = intent.getStringExtra("package-query");
		if (context.getPackageName().equals(queryPackage)) {
			String packageSelected = intent.getStringExtra("ttt-package-selected");
			String ourPackage = context.getPackageName();
			// An empty or missing selection falls back to this app.
			String dictPackage = TextUtils.isEmpty(packageSelected) ? ourPackage : packageSelected;
			// A missing enabled extra counts as enabled.
			boolean enabled = intent.getBooleanExtra("ttt-enabled", true);
			String promptType = intent.getStringExtra("ttt-prompt-type");
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("ttt_dict_package", dictPackage);
			editor.putBoolean("ttt_translate_switch", enabled);
			editor.putString("ttt_prompt_type", promptType);
			editor.putBoolean("ttt_settings_initialized", true);
			editor.commit();

			if (ourPackage.equals(dictPackage)) {
				MSDictApp.refreshTapToTranslate(context);
			} else {
				MSDictApp.stopTttService(context);
			}
		}
	}

	/**
	 * Only the notifier extra is read; the dictionary, enabled or prompt extras set by the
	 * broadcast helpers are ignored, and the values are reloaded from TapToTranslateSettings
	 * instead.
	 */
	private void handleNotify(Context context, Intent intent) {
		String notifierPackage = intent.getStringExtra("package-notifier");
		if (!context.getPackageName().equals(notifierPackage)) {
			// Random delay so that several receiving apps do not sync at the same moment
			Random random = new Random();
			// The delay falls between 0 and 1499 milliseconds.
			int delay = random.nextInt(1500);
			// The no-argument Handler binds to the calling thread's Looper, which is the main
			// thread for onReceive, so the sync runs there later.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = preferences.edit();
					boolean translateEnabled = preferences.getBoolean("ttt_translate_switch", true);
					String dictPackage = preferences.getString("ttt_dict_package", null);
					String promptType = preferences.getString("ttt_prompt_type", null);
					TapToTranslateSettings.initialize(context);
					if (TapToTranslateSettings.getInstance() != null) {
						TapToTranslateSettings.getInstance().loadSettings(context);
						boolean isAllowed = TapToTranslateSettings.getInstance().isAllowed();
						String packageName = TapToTranslateSettings.getInstance().getPackageName();
						String entryType = TapToTranslateSettings.getInstance().getEntryType();

						// Only values that differ from the loaded settings are written.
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
						// Unlike TTTProvider.syncFromSettings, this always refreshes, with no
						// overlay-permission check.
						MSDictApp.refreshTapToTranslate(context);
					}
				}
			}, delay);
		}
	}

	/**
	 * Lists the installed receivers for ttt.query, including this app's own; callers use their
	 * package names as provider authorities.
	 */
	public static List<ResolveInfo> queryTttReceivers(Context context) {
		Intent intent = new Intent("com.fenlerel.msdict.intent.action.ttt.query");
		return context.getPackageManager().queryBroadcastReceivers(intent, 0);
	}

	public static void refreshLookup(Context context) {
		TapToTranslateSettings.initialize(context);
		if (TapToTranslateSettings.getInstance() != null) {
			MSDictApp.refreshTapToTranslate(context);
		}
	}

	/**
	 * Each helper sends one value plus the notifier package, but handleNotify on the receiving
	 * side reads only the notifier.
	 */
	public static void broadcastSelectedPackage(Context context, String packageName) {
		Intent intent = new Intent("com.fenlerel.msdict.intent.action.ttt.notify");
		intent.putExtra("package-notifier", context.getPackageName());
		intent.putExtra("ttt-package-selected", packageName);
		context.sendBroadcast(intent);
	}

	public static void broadcastEnabled(Context context, boolean isEnabled) {
		Intent intent = new Intent("com.fenlerel.msdict.intent.action.ttt.notify");
		intent.putExtra("package-notifier", context.getPackageName());
		intent.putExtra("ttt-enabled", isEnabled);
		context.sendBroadcast(intent);
	}

	public static void broadcastPromptType(Context context, String promptType) {
		Intent intent = new Intent("com.fenlerel.msdict.intent.action.ttt.notify");
		intent.putExtra("package-notifier", context.getPackageName());
		intent.putExtra("ttt-prompt-type", promptType);
		context.sendBroadcast(intent);
	}
}

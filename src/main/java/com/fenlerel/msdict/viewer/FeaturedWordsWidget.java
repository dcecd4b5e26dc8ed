/*
 * Starts the word-of-the-day ArticlePreviewService when the widget updates. On Android O and
 * later, a service is started only while the app is in the foreground; otherwise onUpdate stores a
 * preference flag instead. startWotdServiceIfNeeded reads that flag later and starts the service
 * under the same condition.
 */
package com.fenlerel.msdict.viewer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class FeaturedWordsWidget extends AppWidgetProvider {

	/**
	 * Starts the service only if onUpdate has stored the flag and the same version or foreground
	 * condition now holds.
	 */
	public static void startWotdServiceIfNeeded(Context ctx) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		final boolean startService = sp.getBoolean(FeaturedWordsWidget.class.getName() + "_start_wotd_service", false);
		if (startService) {
			final Intent svcIntent = new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY", null, ctx,
					ArticlePreviewService.class);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || MSDictApp.isAppInForeground())
				ctx.startService(svcIntent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final Intent svcIntent = new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY", null, context,
				ArticlePreviewService.class);
		// Before O, or in the foreground, the service starts directly; otherwise the request is
		// deferred through the preference flag.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || MSDictApp.isAppInForeground()) {
			context.startService(svcIntent);
		} else {
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			final SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean(FeaturedWordsWidget.class.getName() + "_start_wotd_service", true);
			ed.apply();
		}
	}
}

/*
 * Sends app analytics to Firebase Analytics as an AnalyticsBackend. The constructor obtains the
 * FirebaseAnalytics instance, and initialize starts the default FirebaseApp. Event and search
 * logging first check MSDictApp.isAnalyticsEnabled and drop the call when it is false. Otherwise
 * they pass a Bundle of parameters to the Firebase logger.
 */
package com.fenlerel.monetization;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenlerel.msdict.viewer.MSDictApp;

public class FirebaseAnalyticsTracker implements AnalyticsBackend {

    private FirebaseAnalytics analytics;

    @SuppressLint("MissingPermission")
    public FirebaseAnalyticsTracker(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void initialize(Context context) {
        FirebaseApp.initializeApp(context);
    }

    @Override
    public void logEvent(Context context, String event) {
        // Passes a null itemId, so the event goes out with an empty Bundle.
        logEventWithItemId(context, event, null);
    }

    @Override
    public void logEventWithItemId(Context context, String event, String itemId) {
        if (!MSDictApp.isAnalyticsEnabled(context)) {
            return;
        }

        Bundle bundle = new Bundle();
        // The item id parameter is added only when present; otherwise the Bundle stays empty but
        // the event is still logged.
        if (itemId != null) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        }
        analytics.logEvent(event, bundle);
    }

    @Override
    public void logSearch(Context context, String query) {
        if (!MSDictApp.isAnalyticsEnabled(context)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, query);
        analytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
    }

    @Override
    public void setUserProperty(Context context, String name, String value) {
        // Unlike the logging methods, this does not check isAnalyticsEnabled, so the property is
        // set whatever that setting is.
        analytics.setUserProperty(name, value);
    }
}

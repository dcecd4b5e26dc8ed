package com.fenlerel.monetization;

import android.content.Context;

/**
 * Where MonetizationAnalytics sends its events. FirebaseAnalyticsTracker is the one backend.
 */
public interface AnalyticsBackend {
    void initialize(Context context);

    void logEvent(Context context, String event);

    void logEventWithItemId(Context context, String event, String itemId);

    void logSearch(Context context, String query);

    void setUserProperty(Context context, String name, String value);
}

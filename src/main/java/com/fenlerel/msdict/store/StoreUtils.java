package com.fenlerel.msdict.store;

import android.content.Context;

/**
 * The store this copy came from.
 */
public final class StoreUtils {

    private StoreUtils() {
    }

    /** Called before the main screen opens; nothing in the app asks for the installing store. */
    public static void prepare(Context context) {
    }
}

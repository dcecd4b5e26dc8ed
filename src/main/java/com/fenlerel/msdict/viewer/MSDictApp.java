/*
 * Keeps process-wide state in static fields set up in onCreate: the instance, a count of started
 * activities, the tap-to-translate flag and a cached symbol font. Each edition test is a substring
 * check on the lower-cased package name. Licence checks read boolean flags from the default
 * preferences, combined with those edition tests. The tap-to-translate methods first decide
 * whether this package owns the feature, by its settings, the package match and the overlay
 * permission, and then start, hide or stop TTTService.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.support.AppUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.taptotranslate.TTTService;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;

import java.util.Locale;

/**
 * The application. Editions are read from the package name (as AboutDictionaryFragment and
 * HomeFragment do: "...oxford.minibulgarian", "...oxford.hindi"), licence state from the default
 * preferences that the billing and registration paths write.
 */
public class MSDictApp extends Application {

    public static final boolean DEBUG = false;

    /** Dictionary load state of the hosting activity. */
    public interface Listener {
        void onFinished();
    }

    /** Implemented by the activity that hosts the list fragments. */
    public interface FragmentListener {
        void openUrl(Fragment from, String url);
    }

    /**
     * Keys of the licence flags in the default preferences; an absent key reads as false.
     */
    private static final String PREF_REGISTERED = "registered";
    private static final String PREF_PREMIUM = "premium";
    private static final String PREF_SUBSCRIBED = "subscribed";
    private static final String HINDI_PACKAGE = "com.fenlerel.msdict.embedded.wireless.oxford.hindi";

    /**
     * Set in onCreate or ensureInitialized; asContext and isRatingSupported fall back on it and
     * get null before then.
     */
    private static MSDictApp instance;
    /**
     * Activity starts minus activity stops; a value above zero means some activity is visible.
     */
    private static int startedActivities;
    private static boolean tttActive;
    private static Typeface symbolTypeface;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Installed before the rest of the setup, so uncaught exceptions thrown later in onCreate
        // reach the handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // When one activity opens another, the count briefly reaches 2 and drops to 1 when
                // the first stops, so the app stays in the foreground across the switch.
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The count never drops below zero, even for a stop with no counted start.
                if (startedActivities > 0)
                    startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // instance is already set at this point, so only the tap-to-translate settings are
        // initialised here.
        ensureInitialized(this);
        AppConfig.applyRemoteDefaults();
    }

    /** Static state that background entry points (jobs, receivers) need before any activity. */
    public static void ensureInitialized(Context context) {
        // Fills instance only when it is still null and the application context really is this
        // class; the settings are initialised on every call.
        if (instance == null && context.getApplicationContext() instanceof MSDictApp)
            instance = (MSDictApp) context.getApplicationContext();
        TapToTranslateSettings.initialize(context.getApplicationContext());
    }

    /** The activity itself when there is one, else the application. */
    public static Context asContext(Activity activity) {
        if (activity != null)
            return activity;
        return instance;
    }

    // ---- preferences ----

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getHistoryPreferences(Context context) {
        return context.getSharedPreferences("history", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getBookmarkPreferences(Context context) {
        return context.getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
    }

    /** Key of the dictionary opened last (written by MainActivity), else of the first one. */
    public static String getLastOpenDict(Context context) {
        // A missing key and an empty key are both treated as unset. With no dictionaries the
        // result is the empty string, not null.
        String key = getPreferences(context).getString("LastOpenDict", null);
        if (TextUtils.isEmpty(key)) {
            DictionaryInfo[] dicts = DictionaryManager.getInstance(context).getDictionaries();
            key = (dicts != null && dicts.length > 0) ? dicts[0].getKey() : "";
        }
        return key;
    }

    /** Name of the open dictionary, or of the last opened one while none is open. */
    public static String getCurrentDictName(Context context) {
        String name = DictionaryManager.getInstance(context).getCurrentDictionaryName();
        return name != null ? name : getLastOpenDict(context);
    }

    /** Title of the open dictionary, else the application's full name. */
    public static String getDictTitle(Context context) {
        String title = null;
        // A RuntimeException from the dictionary manager is treated as no title.
        try {
            title = DictionaryManager.getInstance(context).getCurrentTitle();
        } catch (RuntimeException e) {
            // no dictionary open yet
        }
        // An empty title falls back to the string resource, just as null does.
        if (TextUtils.isEmpty(title))
            title = context.getString(R.string.app_full_name);
        return title;
    }

    public static String getUtmSource(Context context) {
        return context.getPackageName();
    }

    /** No media mount replaces the external storage in this build. */
    public static String getMediaMountPath() {
        return null;
    }

    /**
     * The configuration read in this process never goes stale: an update of the application starts
     * a new process, which reads it again.
     */
    public static boolean shouldReloadConfiguration(Context context) {
        return false;
    }

    public static Typeface getSymbolTypeface(Context context) {
        // The font is loaded once and cached. A failed load returns null without caching anything,
        // so the next call tries again.
        if (symbolTypeface == null) {
            try {
                symbolTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/MSANDRSYM.ttf");
            } catch (RuntimeException e) {
                return null;
            }
        }
        return symbolTypeface;
    }

    // ---- foreground state ----

    public static boolean isAppInForeground() {
        return startedActivities > 0;
    }

    // ---- editions (package name) ----

    private static boolean packageHas(Context context, String part) {
        // Lower-casing with Locale.US keeps the match independent of the device language. Each
        // test is a plain contains, so a part like ".red" matches any package segment that starts
        // with "red".
        return context.getPackageName().toLowerCase(Locale.US).contains(part);
    }

    public static boolean isWordNet(Context context) {
        return packageHas(context, "wordnet");
    }

    public static boolean isCollins(Context context) {
        return packageHas(context, "collins");
    }

    public static boolean isCollinsFreemium(Context context) {
        return isCollins(context) && isFreemiumEdition(context);
    }

    public static boolean isOxford(Context context) {
        return packageHas(context, "oxford");
    }

    public static boolean isOxfordDictOfEnglish(Context context) {
        // Either of two package spellings marks this edition.
        return packageHas(context, "oxford.dictionaryofenglish") || packageHas(context, "oxford.ode");
    }

    public static boolean isOxfordMiniBulgarian(Context context) {
        return packageHas(context, "oxford.minibulgarian");
    }

    public static boolean isHindi(Context context) {
        return packageHas(context, "oxford.hindi");
    }

    public static boolean isHindiInstalled(Context context) {
        return DeviceUtils.isPackageInstalled(context, HINDI_PACKAGE);
    }

    public static boolean isAmericanHeritageFree(Context context) {
        // Both parts must appear somewhere in the package name.
        return packageHas(context, "americanheritage") && packageHas(context, ".free");
    }

    public static boolean isAmericanHeritagePlus(Context context) {
        return packageHas(context, "americanheritage") && packageHas(context, ".plus");
    }

    public static boolean isThesaurus(Context context) {
        return packageHas(context, "thesaurus");
    }

    public static boolean isThesaurusUpgradeEdition(Context context) {
        return isThesaurus(context) && packageHas(context, ".upgrade");
    }

    public static boolean isLiteEdition(Context context) {
        return packageHas(context, ".lite");
    }

    public static boolean isTrialEdition(Context context) {
        return packageHas(context, ".trial");
    }

    public static boolean isFreemiumEdition(Context context) {
        return packageHas(context, ".freemium");
    }

    public static boolean isPremiumEdition(Context context) {
        return packageHas(context, ".premium");
    }

    public static boolean isBundledEdition(Context context) {
        return packageHas(context, ".bundled");
    }

    public static boolean isUnlockedEdition(Context context) {
        return packageHas(context, ".unlocked");
    }

    public static boolean isSpecialEdition(Context context) {
        return packageHas(context, ".special");
    }

    /** Paid editions: sold as the full version, without in-app purchase. */
    public static boolean isFullVersion(Context context) {
        // Example: a package containing ".premium" is a full version, so isBillingEnabled returns
        // false for it.
        return isPremiumEdition(context) || isBundledEdition(context) || isUnlockedEdition(context);
    }

    public static boolean isBlueLightEdition(Context context) {
        return packageHas(context, ".bluelight");
    }

    public static boolean isBlueDarkEdition(Context context) {
        return packageHas(context, ".bluedark");
    }

    public static boolean isOrangeEdition(Context context) {
        return packageHas(context, ".orange");
    }

    public static boolean isRedEdition(Context context) {
        return packageHas(context, ".red");
    }

    public static boolean isAltBlueLightEdition(Context context) {
        return packageHas(context, ".altbluelight");
    }

    public static boolean isAltOrangeEdition(Context context) {
        return packageHas(context, ".altorange");
    }

    public static boolean isAltRedEdition(Context context) {
        return packageHas(context, ".altred");
    }

    /** In-app billing is offered by every edition that is not sold as the full version. */
    public static boolean isBillingEnabled(Context context) {
        return !isFullVersion(context);
    }

    public static boolean isRatingSupported() {
        // False until instance is set, and otherwise whatever AppUtils reports for the market.
        return instance != null && AppUtils.isMarketAvailable(instance);
    }

    public static boolean isAnalyticsEnabled(Context context) {
        // Defaults to true when the user has never set the preference.
        return getPreferences(context).getBoolean("analytics", true);
    }

    public static boolean isPromoEnabled(Context context) {
        return AppConfig.isPersonalPromoEnabled() && !isRegistered(context);
    }

    /** The remote configuration names the dictionaries whose ads can be removed. */
    public static boolean isAdsRestricted(Context context) {
        String which = AppConfig.getDictsWithRemoveAds();
        // The remote value "all" restricts every edition, and "freemium" restricts only
        // ".freemium" packages. Any other value, including null, gives false, because equals is
        // called on the literal.
        return "all".equals(which) || ("freemium".equals(which) && isFreemiumEdition(context));
    }

    // ---- licence state (written by the billing and registration paths) ----

    public static boolean isRegistered(Context context) {
        return getPreferences(context).getBoolean(PREF_REGISTERED, false);
    }

    public static boolean isPremiumUser(Context context) {
        return getPreferences(context).getBoolean(PREF_PREMIUM, false);
    }

    public static void setPremium(boolean premium, Context context) {
        // apply writes to disk asynchronously, but the in-memory preferences see the new value at
        // once, so an immediate isPremiumUser reads it.
        getPreferences(context).edit().putBoolean(PREF_PREMIUM, premium).apply();
    }

    public static boolean isSubscribedUser(Context context) {
        return getPreferences(context).getBoolean(PREF_SUBSCRIBED, false);
    }

    public static void setSubscribed(boolean subscribed, Context context) {
        getPreferences(context).edit().putBoolean(PREF_SUBSCRIBED, subscribed).apply();
    }

    /** The period of a subscription is not kept: a subscriber counts for both. */
    public static boolean isMonthlySubscribed(Context context) {
        return isSubscribedUser(context);
    }

    public static boolean isYearlySubscribed(Context context) {
        return isSubscribedUser(context);
    }

    public static boolean isUnlocked(Context context) {
        return isUnlockedEdition(context) || isRegistered(context);
    }

    public static boolean hasFullVersion(Context context) {
        // Counts the paid edition or the purchased premium flag; registration alone does not count
        // here, unlike in hasAudio and hasPremiumDictionaries.
        return isFullVersion(context) || isPremiumUser(context);
    }

    public static boolean isAdFree(Context context) {
        // Goes through AppUtils.isFullVersion, not this class's edition-based isFullVersion.
        return AppUtils.isFullVersion(context);
    }

    public static boolean hasPremiumDictionaries(Context context) {
        return isPremiumUser(context) || isRegistered(context);
    }

    public static boolean hasAudio(Context context) {
        return hasFullVersion(context) || isRegistered(context);
    }

    /** WordNet and thesaurus editions come without recorded pronunciations. */
    public static boolean isAudioSupported(Context context) {
        return !isWordNet(context) && !isThesaurus(context);
    }

    // ---- tap to translate ----

    public static void activateTtt() {
        // The flag is a plain static field, kept per process and not saved.
        tttActive = true;
    }

    public static void deactivateTtt() {
        tttActive = false;
    }

    public static boolean isTttActive() {
        return tttActive;
    }

    private static boolean isTttOwnedHere(Context context) {
        TapToTranslateSettings.initialize(context.getApplicationContext());
        TapToTranslateSettings settings = TapToTranslateSettings.getInstance();
        // Owned only when the settings exist and allow the feature, the stored package is this
        // one, and, from Android 6.0 on, drawing over other apps is permitted. A null settings
        // instance counts as not owned.
        return settings != null && settings.isAllowed()
                && context.getPackageName().equals(settings.getPackageName())
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context));
    }

    private static void sendTtt(Context context, String action, boolean foreground) {
        Intent intent = new Intent(context, TTTService.class);
        intent.setAction(action);
        // IllegalStateException is what Android throws when a service may not be started from the
        // background; it is ignored here.
        try {
            // startForegroundService is used only when a foreground start is requested and the
            // device runs API 26 or higher; the hide request always goes through plain
            // startService.
            if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(intent);
            else
                context.startService(intent);
        } catch (IllegalStateException e) {
            // background start not allowed now; the next refresh starts it
        }
    }

    public static void startTapToTranslate(Context context) {
        sendTtt(context, "com.fenlerel.msdict.intent.action.TTT_START", true);
    }

    public static void stopTttService(Context context) {
        // Stops the service whether or not this package owns the feature.
        context.stopService(new Intent(context, TTTService.class));
    }

    /** Starts the service while this app owns tap-to-translate, stops it otherwise. */
    public static void refreshTapToTranslate(Context context) {
        if (isTttOwnedHere(context))
            startTapToTranslate(context);
        else
            stopTttService(context);
    }

    /** The app leaves the screen: the service watches the clipboard again. */
    public static void showTapToTranslate(Context context) {
        // Unlike refreshTapToTranslate, this leaves a running service alone when the package is
        // not the owner.
        if (isTttOwnedHere(context))
            startTapToTranslate(context);
    }

    /** The app is on screen: the floating circle goes away. */
    public static void hideTapToTranslate(Context context) {
        // The hide action goes only to the owner, as a start that is not in the foreground.
        if (isTttOwnedHere(context))
            sendTtt(context, "com.fenlerel.msdict.intent.action.TTT_HIDE", false);
    }
}

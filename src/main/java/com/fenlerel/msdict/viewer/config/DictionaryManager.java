/*
 * Wraps one DictionaryConfig engine in a process-wide singleton, and most public methods just
 * delegate to it. Its core is a task queue. queueTask pushes an OperationErrorHandler onto a chain
 * linked through parent. UpdateTask, posted on the main looper, moves the newest pending task into
 * activeTask and calls engine.setDictionary with its key. EngineListener forwards each engine
 * callback to activeTask alone, and onDone clears it and posts UpdateTask again for the next one.
 * On top of this it routes word lookups to MainActivity, picks license and promo product ids, and
 * keeps the cache location and cache-version preference. Static helpers split query strings at "?"
 * and "idx=".
 */
package com.fenlerel.msdict.viewer.config;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.fenlerel.PopupManager;
import com.fenlerel.billing.Billing;
import com.fenlerel.config.AppConfig;
import com.fenlerel.layout.Element;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.activation.TrialManager;
import com.fenlerel.msdict.dictionary.FormatException;
import com.fenlerel.msdict.dictionary.DictIndex;
import com.fenlerel.msdict.search.cache.FileSystemCache;
import com.fenlerel.msdict.location.LinkParser;
import com.fenlerel.msdict.location.MsdictUri;
import com.fenlerel.msdict.location.RecordLocation;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.support.PromoText;
import com.fenlerel.msdict.support.VersionHelper;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DictionaryManager {
    /**
     * Head of the pending chain: the newest queued task, with older ones reached through parent,
     * so tasks start last-in first-out.
     */
    protected OperationErrorHandler pendingTask;
    /**
     * Task whose key the engine is currently working on; while it is null, every engine callback
     * except onDone's scheduling is dropped.
     */
    protected OperationErrorHandler activeTask;
    /**
     * Given to the engine as both its progress listener and its error listener in the constructor.
     */
    final EngineListener callbacks = new EngineListener();
    DictionaryConfig engine;
    /**
     * Created by the first getInstance call and then reused for the process.
     */
    static DictionaryManager instance;
    /**
     * Bound to the main looper, so UpdateTask and all queue changes it makes run on the main
     * thread whatever thread queued the task.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so removeCallbacks can cancel an earlier post before a new one and at
     * most one UpdateTask waits on the handler.
     */
    Runnable updateRunnable = new UpdateTask();

    public interface Listener {
        void onDataRefresh();
    }

    DictionaryManager(Context context) {
        // The application context keeps the long-lived engine from holding on to an activity.
        engine = new DictionaryConfig(context.getApplicationContext(), callbacks, callbacks);
    }

    public static DictionaryManager getInstance(Context context) {
        if (instance == null) {
            // The instance is stored before initStorage runs, because initStorage calls
            // getInstance itself and must get this object back instead of building another.
            instance = new DictionaryManager(context);
            initStorage(context);
        }
        return instance;
    }

    class UpdateTask implements Runnable {

        @Override
        public void run() {
            // queueTask and onDone post this only when no task is active, so finding one here
            // means the queue state was broken and it fails loudly.
            if (activeTask != null) {
                throw new RuntimeException("OPS");
            }
            // Example: queue A, then B before this runs; pending is B with parent A, so B starts
            // now, pending becomes A, and B's onDone posts the run that starts A.
            activeTask = pendingTask;
            if (activeTask != null) {
                pendingTask = activeTask.parent;
                Log.d("DictionaryManager", "exec: " + activeTask.getKey());
                // If other code swapped the engine's progress listener, it is put back so progress
                // reaches the active task.
                if (engine.progressListener != callbacks) {
                    engine.progressListener = callbacks;
                }
                engine.setDictionary(activeTask.getKey());
            }
        }

    }

    /**
     * Each callback is passed to the active task only when one exists; onDone is the only one that
     * also moves the queue forward.
     */
    class EngineListener implements ProgressListener, DictionaryConfig.ErrorListener {
        @Override
        public void setPosition(int n) {
            if (activeTask != null) {
                activeTask.setPosition(n);
            }
        }

        @Override
        public void showStream(String key, int part, InputStream is) {
            if (activeTask != null) {
                activeTask.showStream(key, part, is);
            }
        }

        @Override
        public void onDone() {
            // activeTask is cleared before the next run is posted, because UpdateTask throws if it
            // finds a task still active.
            if (activeTask != null) {
                activeTask.onDone();
                activeTask = null;
            }
            // Posting, not calling run directly, lets the engine's onDone return before it is
            // handed the next dictionary.
            if (pendingTask != null) {
                handler.removeCallbacks(updateRunnable);
                handler.post(updateRunnable);
            }
        }

        @Override
        public void onError(Throwable e) {
            if (activeTask != null) {
                activeTask.handleError(e);
            } else {
                // An error with no task to receive it is only printed.
                e.printStackTrace();
            }
        }

        @Override
        public void setText(String name) {
            if (activeTask != null) {
                activeTask.setText(name);
            }
        }

        @Override
        public void onBlockError() {
            if (activeTask != null) {
                activeTask.onBlockError();
            }
        }

        @Override
        public void onStart() {
            if (activeTask != null) {
                activeTask.onStart();
            }
        }

        @Override
        public void setRange(long position, long total) {
            if (activeTask != null) {
                activeTask.setRange(position, total);
            }
        }

        @Override
        public void onCancel() {
            if (activeTask != null) {
                activeTask.onCancel();
            }
        }

        @Override
        public void onReady() {
            if (activeTask != null) {
                activeTask.onReady();
            }
        }

        @Override
        public void showNotFound(String key) {
            if (activeTask != null) {
                activeTask.showNotFound(key);
            }
        }

        @Override
        public void showResult(String url, Element regular, String cacheName) {
            if (activeTask != null) {
                activeTask.showResult(url, regular, cacheName);
            }
        }
    }

    public DictionaryInfo findDictionary(String key, String id) {
        return engine.findDictionary(key, id);
    }

    public String getItem(int i) {
        return engine.getItem(i);
    }

    public void selectAt(int i, Runnable runnable) {
        DictionaryInfo[] infos = getDictionaries();
        // An index past the end, or a null list, is ignored without opening anything.
        if (infos != null && infos.length > i)
            engine.open(infos[i], runnable);
    }

    public void queueTask(final Context context, String key, Runnable run) {
        // Wraps a plain Runnable in a task keyed by the given key and bound to the given context.
        OperationErrorHandler task = new RunnableTask(key, run) {
            @Override
            protected Context getContext() {
                return context;
            }
        };
        queueTask(task);
    }

    public void queueTask(OperationErrorHandler task) {
        // Queuing the running task again does nothing; a task already pending is first unlinked,
        // so it appears once and moves to the head.
        if (task == activeTask) {
            return;
        }
        removeTask(task);
        task.parent = pendingTask;
        pendingTask = task;
        // With a task running, the new one waits until that task's onDone posts UpdateTask.
        if (activeTask != null) {
            return;
        }

        handler.removeCallbacks(updateRunnable);
        handler.post(updateRunnable);
    }

    public void removeTask(OperationErrorHandler task) {
        // Clearing the slot does not stop the engine; its later callbacks are dropped, and its
        // onDone still posts any pending task.
        if (task == activeTask) {
            activeTask = null;
            return;
        }
        // unlink the task from the pending chain
        OperationErrorHandler previous = null;
        OperationErrorHandler current = pendingTask;
        // Walks from the head through parent links, remembering the node before the match so it
        // can be bridged over.
        while (current != null && current != task) {
            previous = current;
            current = current.parent;
        }
        // The task was not queued, so there is nothing to unlink.
        if (current == null) {
            return;
        }
        if (previous != null) {
            previous.parent = current.parent;
        } else {
            pendingTask = current.parent;
        }
    }

    /**
     * Builds "dictionaryId?location", with method byte 2 and the query as text, and opens it in
     * MainActivity. NEW_TASK lets a non-activity context start it.
     */
    private void startDictionarySearch(Context context, String dictionaryId, String query) {
        RecordLocation rl = new RecordLocation();
        rl.setText(query);
        rl.setMethod((byte) 2);

        String url = dictionaryId + "?" + rl.toString();

        // Start MainActivity to handle this intent
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", Uri.parse(url), context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
        context.startActivity(intent);
    }

    public boolean isAllowedFor(Context context, DictionaryInfo info) {
        // Non-premium dictionaries are always allowed; premium ones need a premium or subscribed
        // user.
        if (info.isPremium()) {
            return MSDictApp.isPremiumUser(context) || MSDictApp.isSubscribedUser(context);
        }
        return true;
    }

    public DictionaryInfo[] getDictionaries() {
        return engine.getDictionaries();
    }

    /**
     * True while the dictionary's whole file is not on the device, so it is read over the network
     * and still needs a download.
     */
    public boolean isPending(String key) {
        return !engine.isReady(key);
    }

    public boolean isPremiumPurchased() {
        Context context = engine.getContext();
        return MSDictApp.isPremiumUser(context) || MSDictApp.isSubscribedUser(context);
    }

    public boolean isPremiumActive() {
        Context context = engine.getContext();
        int wordNetVersion = VersionHelper.getInstalledVersion(context);
        // True only on a WordNet build whose installed version is at least 17980.
        return MSDictApp.isWordNet(context)
                && wordNetVersion >= 17980;
    }

    public boolean isFreeTier() {
        // A dictionary configured as premium counts as free tier until isPremiumActive holds;
        // isDictionaryAvailable is the exact negation.
        return engine.isPremium() && !isPremiumActive();
    }

    public boolean isDictionaryAvailable() {
        return !isFreeTier();
    }

    /**
     * Side effect: if the dictionary at index is not the current one, the engine is released and
     * that index is opened, so this call changes the current dictionary. The result is true only
     * when the engine has a dictionary, its index is enabled and the query is a valid word.
     */
    public boolean searchInDictionary(int index, String query) {
        DictionaryInfo dictionaryInfo = getDictionaries()[index];
        if (!dictionaryInfo.getKey().equals(getCurrentDictionaryName())) {
            stopEngine();
            selectIndex(index);
        }
        // isIndexEnabled is false when the dictionary's disable-index setting is yes.
        return isOnline() && (isIndexEnabled() && isIndexed(query));
    }

    public boolean alwaysTrue() {
        return true;
    }

    /**
     * With one dictionary, a hit opens it directly and a miss falls back to a general search. With
     * more, only indexes 0 and 1 are checked. The preferred one wins when it has the word;
     * otherwise the one that has it is used. Example: preferred second, first has the word, second
     * not, so dictionaryId becomes the first's key.
     */
    public void searchWord(Context context, String query) {
        String dictionaryId = null;
        DictionaryInfo dictionaryInfo = selectDictionary(context);
        if (dictionaryInfo != null) {
            dictionaryId = dictionaryInfo.getKey();
        } else {
            dictionaryId = getDictionaries()[0].getKey();
        }
        if (getDictionaries().length == 1) {
            if (searchInDictionary(0, query)) {
                startDictionarySearch(context, dictionaryId, query);
            } else {
                startSearchActivity(context, query);
            }
        } else {
            String firstDictionaryId = getDictionaries()[0].getKey();
            boolean preferedIsNotFirst = !firstDictionaryId.equals(dictionaryId);
            // Both checks always run in this order, so when the two differ the engine is left on
            // dictionary 1 afterwards.
            boolean firstHasWord = searchInDictionary(0, query);
            boolean secondHasWord = searchInDictionary(1, query);
            if ((!preferedIsNotFirst && firstHasWord) || (preferedIsNotFirst && secondHasWord)) {
                // keep the preferred dictionary
            } else if (firstHasWord) {
                dictionaryId = getDictionaries()[0].getKey();
            } else if (secondHasWord) {
                dictionaryId = getDictionaries()[1].getKey();
            } else {
                dictionaryId = null;
            }
            if (dictionaryId != null) {
                startDictionarySearch(context, dictionaryId, query);
            } else {
                // No dictionary has the word, so MainActivity gets a plain search intent instead.
                startSearchActivity(context, query);
            }
        }
    }

    /**
     * A standard ACTION_SEARCH intent carrying the query plus the two lookup extras; NEW_TASK lets
     * a non-activity context start it.
     */
    private void startSearchActivity(Context context, String query) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
        intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void stopEngine() {
        engine.release();
    }

    public void restoreDefaultDictionary() {
        int defaultDictionary = 0;
        selectIndex(defaultDictionary);
    }

    public String getAppKey() {
        return engine.getAppKey();
    }

    public String getUserguideUrl() {
        return engine.getUserguideUrl();
    }

    public int getEntryCount() {
        return engine.getEntryCount();
    }

    public DictIndex getWordIndex() {
        return engine.getDictionaryInfo();
    }

    public String getLocalPath() {
        return engine.getIndexPath();
    }

    public String getCachePath() {
        return engine.getCachePath();
    }

    public boolean isReady() {
        return engine.hasDictionary();
    }

    public String getLicenseProductId() {
        // The trial product id is used when isPremiumActive holds, the regular in-app id
        // otherwise.
        return DictionaryManager.getInstance(engine.appContext).isPremiumActive() ? engine.getInAppIdTrial() : engine.getInAppId();
    }

    public String getInAppIdYearly() {
        return engine.getInAppIdYearly();
    }

    public String getInAppIdMonthChargedYearly() {
        return engine.getInAppIdMonthChargedYearly();
    }

    public String getInAppIdYearly20() {
        return engine.getInAppIdYearly20();
    }

    public String getInAppIdMonthly() {
        return engine.getInAppIdMonthly();
    }

    public String getInAppIdQuarterly() {
        return engine.getInAppIdQuarterly();
    }

    public String getInAppIdYearlyPromo() {
        return engine.getInAppIdYearlyPromo();
    }

    public String getInAppIdMonthChargedYearlyPromo() {
        return engine.getInAppIdMonthChargedYearlyPromo();
    }

    public String getInAppIdYearly20Promo() {
        return engine.getInAppIdYearly20Promo();
    }

    public String getInAppIdMonthlyPromo() {
        return engine.getInAppIdMonthlyPromo();
    }

    public String getInAppIdQuarterlyPromo() {
        return engine.getInAppIdQuarterlyPromo();
    }

    public String getAppVersion() {
        return engine.getAppVersion();
    }

    public boolean isTrialEnabled() {
        // A configured trial length of zero or less means no trial.
        return engine.getTrialDays() > 0;
    }

    public boolean isOfflineMode() {
        // Offline mode needs both a loaded dictionary and a fully cached one.
        return engine.hasDictionary() && engine.isFullyCached();
    }

    public boolean hasAnyLink() {
        // True when at least one of the ten subscription or promo ids is configured.
        return getInAppIdYearly() != null || getInAppIdMonthChargedYearly() != null || getInAppIdYearly20() != null || getInAppIdMonthly() != null || getInAppIdQuarterly() != null
                || getInAppIdYearlyPromo() != null || getInAppIdMonthChargedYearlyPromo() != null || getInAppIdYearly20Promo() != null || getInAppIdMonthlyPromo() != null
                || getInAppIdQuarterlyPromo() != null;
    }

    public boolean hasPendingUpdate() {
        for (DictionaryInfo dict : getDictionaries()) {
            // A dictionary counts as having an update when it has a source URL that differs from
            // its name, ignoring case.
            if (dict.getSourceUrl() != null && !dict.getName().equalsIgnoreCase(dict.getSourceUrl())) {
                return true;
            }
        }
        return false;
    }

    public String getAdUnitId() {
        return engine.getAdUnitId();
    }

    public String getAdUnitIdList() {
        return engine.getAdUnitIdList();
    }

    public String getFacebookAdUnitId() {
        return engine.getFacebookAdUnitId();
    }

    public String getInterstitialAdUnitId() {
        return engine.getInterstitialAdUnitId();
    }

    public String getFacebookInterstitialId() {
        return engine.getFacebookInterstitialId();
    }

    public String getAdUnitIdArticle() {
        return engine.getAdUnitIdArticle();
    }

    public String getAdmobNativeAdId() {
        return engine.getAdmobNativeAdId();
    }

    public String getFacebookNativeAdId() {
        return engine.getFacebookNativeAdId();
    }

    public boolean isIndexEnabled() {
        return engine.isIndexEnabled();
    }

    public int getDictionaryVersion() {
        return engine.getStartPage();
    }

    /**
     * This and getMinorVersion give the engine's page bounds that hasOfflineLicense passes to the
     * registration check.
     */
    public int getMajorVersion() {
        return engine.getMinPage();
    }

    public int getMinorVersion() {
        return engine.getMaxPage();
    }

    public String getHome() {
        return engine.getHome();
    }

    public int isInAppCacheDir(Context context) {
        return engine.isInAppCacheDir(context);
    }

    public boolean hasItems() {
        return engine.hasItems();
    }

    public int getItemCount() {
        return engine.getItemCount();
    }

    public boolean isOnline() {
        // Same test as isReady: whether the engine currently has a dictionary.
        return engine.hasDictionary();
    }

    public void refresh() {
        engine.loadAll();
    }

    public DictionaryConfig.ProductInfo getProductInfo() {
        return engine.reportCount();
    }

    /**
     * Checks in order: registration for the engine's page range while a dictionary is loaded, then
     * an activated trial. Next comes a trial with under 4 days left while not in free tier, then
     * the American Heritage Plus build or a billing premium user. Example: trial not activated, 3
     * days left, not free tier gives true.
     */
    public boolean hasOfflineLicense(@NonNull Context context) {
        RegistrationManager registrationManager = RegistrationManager.getInstance(context);
        TrialManager trialManager = TrialManager.getInstance();
        if (isOnline() && registrationManager.isAllowed(getMajorVersion(), getMinorVersion())) {
            return true;
        } else if (trialManager != null && trialManager.isActivated()) {
            return true;
        } else if (trialManager != null && isDictionaryAvailable() && trialManager.getRemainingDays() < 4) {
            return true;
        } else if (MSDictApp.isAmericanHeritagePlus(context) || Billing.isPremiumUser(context)) {
            return true;
        }
        return false;
    }

    private DictionaryInfo selectDictionary(Context context) {
        DictionaryInfo[] infos = getDictionaries();
        int startIndex = 0;
        // The saved "LastOpenDict" key matters only with exactly two dictionaries where the second
        // is allowed for this user.
        boolean allowLastLicense = (infos.length == 2) && isAllowedFor(context, infos[1]);
        if (allowLastLicense) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String lastInAppId = settings.getString("LastOpenDict", null);
            boolean hasLastInAppId = !TextUtils.isEmpty(lastInAppId);
            if (hasLastInAppId) {
                // Any saved key other than the first dictionary's selects the second, even one
                // that matches neither dictionary.
                if (!lastInAppId.equals(infos[0].getKey())) {
                    startIndex = 1;
                }
            }
        }
        return infos[startIndex];
    }

    public String getPreferredLanguage(Context context) {
        // Defaults to the license product id and changes only when a promo is due.
        String productId = getLicenseProductId();
        boolean promoExists = Notificator.shouldShowPromo(context);
        if (promoExists) {
            boolean isFirst = Notificator.shouldNotifyToday(context, TrialManager.currentDay());
            // On the day's first notification the configured bulk id is used, and "auto" means the
            // first promo. An empty configured id keeps the default.
            if (isFirst) {
                String configuredProductId = AppConfig.getBulkNotificationInapp();
                if (!TextUtils.isEmpty(configuredProductId)) {
                    if (configuredProductId.equals("auto")) {
                        productId = PromoText.getFirstPromo(context);
                    } else {
                        productId = configuredProductId;
                    }
                }
            } else {
                String secondPromo = PromoText.getSecondPromo(context);
                // On later notifications the second promo replaces the default only when one
                // exists.
                if (secondPromo != null) {
                    productId = secondPromo;
                }
            }
        }
        return productId;
    }

    /**
     * The order is the license id, then the second promo if non-empty, then the first promo unless
     * already listed, then each configured subscription id. Only the first promo is checked for
     * duplicates.
     */
    public List<String> buildLanguageList(Context context) {
        List<String> languages = new ArrayList<>();
        languages.add(getLicenseProductId());

        String secondPromo = PromoText.getSecondPromo(context);
        if (!TextUtils.isEmpty(secondPromo)) {
            languages.add(secondPromo);
        }
        String firstPromoId = PromoText.getFirstPromo(context);
        if (!languages.contains(firstPromoId)) {
            languages.add(firstPromoId);
        }

        // add subscriptions as well
        if (getInAppIdYearly() != null) {
            languages.add(getInAppIdYearly());
        }
        if (getInAppIdMonthChargedYearly() != null) {
            languages.add(getInAppIdMonthChargedYearly());
        }
        if (getInAppIdYearly20() != null) {
            languages.add(getInAppIdYearly20());
        }
        if (getInAppIdMonthly() != null) {
            languages.add(getInAppIdMonthly());
        }
        if (getInAppIdQuarterly() != null) {
            languages.add(getInAppIdQuarterly());
        }
        if (getInAppIdYearlyPromo() != null) {
            languages.add(getInAppIdYearlyPromo());
        }
        if (getInAppIdMonthChargedYearlyPromo() != null) {
            languages.add(getInAppIdMonthChargedYearlyPromo());
        }
        if (getInAppIdYearly20Promo() != null) {
            languages.add(getInAppIdYearly20Promo());
        }
        if (getInAppIdMonthlyPromo() != null) {
            languages.add(getInAppIdMonthlyPromo());
        }
        if (getInAppIdQuarterlyPromo() != null) {
            languages.add(getInAppIdQuarterlyPromo());
        }
        return languages;
    }

    public static boolean isWordCached(Context context, String query) {
        // The query's link supplies the dictionary index, and the engine reports whether the word
        // at that index is cached.
        MsdictUri uri = MsdictUri.parse(query);
        LinkParser link = LinkParser.parse(uri.getQuery());
        DictionaryManager manager = DictionaryManager.getInstance(context);
        return manager.isLanguageEnabled(link.getIndex());
    }

    public static boolean isWordDownloaded(Context context, String query) {
        MsdictUri uri = MsdictUri.parse(query);
        LinkParser link = LinkParser.parse(uri.getQuery());
        DictionaryManager manager = DictionaryManager.getInstance(context);
        return manager.isDictionaryReady(link.getIndex());
    }

    public Element getRemoteArchive() throws FormatException {
        return engine.loadCurrentBookInfo();
    }

    public Element getRemoteIndex() throws FormatException {
        return engine.loadCurrentBook();
    }

    public boolean isDifferentFromCurrent(String word) {
        String currentWord = getCurrentDictionaryName();
        // Compares against the engine's current word, and returns true when they differ.
        return !currentWord.equals(word);
    }

    public String getDeviceId() {
        TrialManager trialManager = TrialManager.getInstance();
        // Null when no TrialManager instance exists.
        return trialManager != null ? trialManager.getDeviceId() : null;
    }

    /**
     * True when some configured dictionary is not yet stored on the device.
     */
    public boolean needsDownload(Context context) {
        // The inverse of MainActivity.hasNoActiveDictionary.
        return !MainActivity.hasNoActiveDictionary(context);
    }

    public String getCurrentDictionaryName() {
        return engine.getCurrentWord();
    }

    public String getNativeAdUnitId() {
        return engine.getNativeAdUnitId();
    }

    public String getLanguageName(int langId) {
        return engine.getWord(langId);
    }

    public void selectIndex(int index) {
        selectAt(index, null);
    }

    public boolean isIndexed(String query) {
        return engine.isValidWord(query);
    }

    public boolean isLanguageEnabled(int index) {
        return engine.isWordCached(index);
    }

    public boolean isDictionaryReady(int index) {
        return engine.isDefinitionCached(index);
    }

    public String getCurrentTitle() {
        return engine.getDictionaryName();
    }

    /** The charset of the open dictionary's keys, which the search filters match in. */
    public String getEncoding() {
        return engine.getEncoding();
    }

    public String getDictionaryPath(int index) {
        return engine.getWord(index);
    }

    public void prefetchWord(int index, Runnable runnable) {
        engine.prefetchWord(index, runnable);
    }

    public int getDictionaryCount() {
        // Free tier reports a fixed 366; otherwise the engine's trial-days value is returned.
        if (isFreeTier()) {
            return 366;
        }
        return engine.getTrialDays();
    }

    public static boolean isCacheOutdated(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 when never saved, so a fresh install is never outdated. Example: stored 6 and version
        // code 6 gives true, while a later version code 7 gives false.
        int oldVerCode = pref.getInt("PREFKEY_DIRTY_CACHE_VERSION", -1);
        return oldVerCode >= DeviceUtils.getVersionCode(context);
    }

    public static void clearCache(Context context) {
        DictionaryManager manager = getInstance(context);
        DictionaryConfig config = manager.engine;
        // The engine is released before its cache file is retired, then storage is resolved again
        // and the download prompt re-enabled.
        config.release();
        String path = config.getCachePath();
        if (path != null) {
            FileSystemCache.retireFile(path);
        }
        if (context != null) {
            PopupManager.setDownloadPromptSuppressed(context, false);
            initStorage(context);
        }
    }

    private static void initStorage(Context context) {
        DictionaryConfig config = getInstance(context).engine;
        String rawath = MSDictApp.getMediaMountPath();
        // When a media mount path exists the cache goes to "mount/Mobile Systems/package".
        // Otherwise setCacheLocation gets 0 if external storage reports "mounted" and 1 if not.
        if (rawath != null) {
            config.setCachePath(rawath + "/Mobile Systems/" + context.getPackageName());
        } else {
            config.setCacheLocation(context, Environment.getExternalStorageState().equals("mounted") ? 0 : 1);
        }
    }

    public static void saveCacheVersion(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = pref.edit();
        // Storing the current version code makes isCacheOutdated true until the app's version code
        // grows past it.
        ed.putInt("PREFKEY_DIRTY_CACHE_VERSION", DeviceUtils.getVersionCode(context));
        ed.apply();
    }

    public static void loadArticle(final Context context, String query, final Runnable runnable) {
        // A null query just runs the callback. A query that already has "&idx=" runs it only if
        // that word is not downloaded. Any other query is queued as an engine task keyed by the
        // whole query.
        if (query != null) {
            if (!hasIndex(query)) {
                OperationErrorHandler task = new OperationErrorHandler(query) {
                    @Override
                    public void setPosition(int n) {
                        appendIndex(context, query, n);
                    }

                    private void appendIndex(Context context, String query, int idx) {
                        if (query != null) {
                            String updatedQuery = null;
                            // Example: "d?m=2&txt=cat" at position 7 becomes "d?m=2&idx=7", which
                            // drops the text and everything after it. Without "&txt=" there is no
                            // rewritten query and the callback is not run.
                            int cutPoint = query.lastIndexOf("&txt=");
                            if (cutPoint != -1) {
                                updatedQuery = query.substring(0, cutPoint) + "&idx=" + idx;
                            }
                            if (runnable != null && updatedQuery != null && !isWordDownloaded(context, updatedQuery)) {
                                runnable.run();
                            }
                        }
                    }

                    @Override
                    protected Context getContext() {
                        return context;
                    }
                };
                getInstance(context).queueTask(task);
            } else {
                if (runnable != null && !isWordDownloaded(context, query)) {
                    runnable.run();
                }
            }
        } else {
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    private static boolean hasIndex(String query) {
        // Checks for the "&idx=" form that appendIndex produces; null counts as having no index.
        return query != null && query.contains("&idx=");
    }

    public static String getQuerySuffix(String query) {
        // Example: "abc?x=1" gives "?x=1", keeping the "?", while getBasePath gives "abc"; both
        // return null without a "?".
        int qm = query.indexOf("?");
        if (qm != -1) {
            return query.substring(qm);
        }
        return null;
    }

    public static int parseIndex(String query) {
        // Everything after the first "idx=" must parse as an integer. Example: "a?idx=12" gives
        // 12, while "a?idx=12&x=1" throws NumberFormatException, and no marker gives -1.
        int marker = query.indexOf("idx=");
        if (marker != -1) {
            return Integer.valueOf(query.substring(marker + "idx=".length()));
        }
        return -1;
    }

    public static String getBasePath(String query) {
        int qm = query.indexOf("?");
        if (qm != -1) {
            return query.substring(0, qm);
        }
        return null;
    }

}

/*
 * Loads the dictionary list and app settings from an xml resource named "dictionary" in the app's
 * own package, and decides where each dictionary's data is read from. loadDictionaries parses that
 * resource: root-tag attributes fill the ad, purchase, trial and feature fields of this object,
 * and each dictionary child becomes a DictionaryInfo. createReader picks a FileBlockLoader when a
 * whole file for the dictionary's key sits under cachePath, and otherwise a network-backed
 * WirelessDictionary with a file cache there, so setCacheLocation or setCachePath must run before
 * any dictionary is opened. onLoadFinished, reportError and finishWithError repost their work onto
 * the main looper before the base class handles it.
 */
package com.fenlerel.msdict.viewer.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenlerel.AppConstants;
import com.fenlerel.dict.index.AudioSink;
import com.fenlerel.dict.index.SearchIndex;
import com.fenlerel.dict.index.Storage;
import com.fenlerel.dict.storage.AudioFileWriter;
import com.fenlerel.dict.storage.FileStorage;
import com.fenlerel.dict.storage.StorageManager;
import com.fenlerel.layout.Element;
import com.fenlerel.msdict.dictionary.FormatException;
import com.fenlerel.msdict.dictionary.BlockLoader;
import com.fenlerel.msdict.dictionary.CorruptBlockException;
import com.fenlerel.msdict.dictionary.Decompressor;
import com.fenlerel.msdict.dictionary.InflaterDecoder;
import com.fenlerel.msdict.dictionary.MissingBlockException;
import com.fenlerel.msdict.search.cache.FileBlockLoader;
import com.fenlerel.msdict.search.cache.FileSystemCache;
import com.fenlerel.msdict.search.cache.WirelessDictionary;
import com.fenlerel.msdict.parse.HistoryRecordFactory;
import com.fenlerel.msdict.parse.RecordFactory;
import com.fenlerel.msdict.parse.RecordFilter;
import com.fenlerel.msdict.parse.WordRecordFilter;
import com.fenlerel.msdict.support.SupportUtils;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DictionaryConfig extends MSDEngineBase {
    /**
     * Product and site ids from the root dictionaries tag; siteId stays -1 when the tag gives only
     * product-id.
     */
    public static class ProductInfo {
        int productId;
        int siteId;

        public ProductInfo(int productId, int siteId) {
            this.productId = productId;
            this.siteId = siteId;
        }

        public int getProductId() {
            return productId;
        }

        public int getSiteId() {
            return siteId;
        }
    }
    /**
     * Receives every error passed to onError, such as a failed parse in loadDictionaries.
     */
    public interface ErrorListener {
        void onError(Throwable ex);
    }
    /**
     * Directory for cached dictionary files, null until setCacheLocation or setCachePath runs;
     * paths are built as cachePath + "/" + key, so a null value yields paths beginning with
     * "null/".
     */
    String cachePath = null;
    /**
     * Both flags start true and parseXml only ever clears them, on the value "yes" for
     * disable-index or disable-toc, so nothing here turns them back on for the life of this
     * object.
     */
    boolean indexEnabled = true;
    boolean tocEnabled = true;

    String adUnitId = null;
    String facebookAdUnitId = null;
    String interstitialAdUnitId = null;
    /**
     * The three long ids stay -1 unless the root tag sets them; a non-numeric value makes
     * Long.parseLong throw out of parseXml.
     */
    long smaatoPublisherId = -1;
    long smaatoBannerAdspaceId = -1;
    long smaatoInterstitialAdspaceId = -1;

    String facebookInterstitialId = null;
    String adUnitIdList = null;

    String adUnitIdArticle = null;

    /**
     * Default used when the root tag has no trial-days attribute.
     */
    int trialDays = 1;
    boolean inMobi = false;

    String inAppId = null;
    String inAppPersonalPromo = null;

    String inAppIdYearly = null;
    String inAppIdMonthChargedYearly = null;
    String inAppIdYearly20 = null;
    String inAppIdMonthly = null;
    String inAppIdQuarterly = null;

    String inAppIdYearlyPromo = null;
    String inAppIdMonthChargedYearlyPromo = null;
    String inAppIdYearly20Promo = null;
    String inAppIdTrial = null;
    String inAppIdMonthlyPromo = null;
    String inAppIdQuarterlyPromo = null;

    String appKey = null;
    private String huaweiAppId = null;
    private String huaweiIapPublicKey = null;
    /**
     * Set true by any dictionary tag carrying premium-url and never reset, so one premium entry
     * marks the whole config.
     */
    boolean hasPremium = false;

    String userguideUrl = "http://www.dictvendor.example/help/dictionaries/common/android/v5/index.html";

    boolean notificationsEnabled = false;

    String home = null;
    /**
     * Null unless the root tag gave a product-id of zero or more; rebuilt on each root tag parsed.
     */
    ProductInfo productInfo = null;

    private String nativeAdUnitId;
    private String facebookNativeAdId;
    private String admobNativeAdId;
    private String facebookAppId;

    /**
     * Called by onError without a null check, so a null listener fails at the first error.
     */
    ErrorListener listener;
    /**
     * The single factory returned by createSearchOptions on every call.
     */
    HistoryRecordFactory history = new HistoryRecordFactory();

    String wordOfTheDay = null;

    /**
     * Bound to the main looper, so every task posted in onLoadFinished, reportError and
     * finishWithError runs on the UI thread in posting order.
     */
    Handler handler;

    /**
     * Application context taken from the constructor's argument; used for package resources,
     * string lookups and user status checks.
     */
    Context appContext;

    /**
     * Created once in the constructor and handed out by getPronouncerSink.
     */
    AudioFileWriter analytics;

    public DictionaryConfig(Context context, ProgressListener loadListener, ErrorListener errorListener) {
        super(loadListener);
        appContext = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        listener = errorListener;
        analytics = new AudioFileWriter();
    }
    /**
     * Looks up an xml resource named "dictionary" in the given package and parses it into result.
     * Any failure finding the package or resource is printed and swallowed, leaving result
     * unchanged; only errors from parsing itself reach the caller, and the parser is closed either
     * way.
     */
    private void parseXmlFromPackage(String packageName, Vector<DictionaryInfo> result)
    throws XmlPullParserException, IOException {
        XmlResourceParser xml = null;
        try {
            PackageManager manager = appContext.getPackageManager();
            Resources resources = manager.getResourcesForApplication(packageName);
            int resourceId = resources.getIdentifier("dictionary", "xml", packageName);
            // getIdentifier returns 0 when no such resource exists, which leaves xml null and
            // skips parsing.
            if (resourceId != 0) {
                xml = resources.getXml(resourceId);
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        if (xml != null) {
            Log.d(DictionaryConfig.class.getName(), "Found resource xml in package " + packageName);
            try {
                parseXml(xml, result);
            } finally {
                xml.close();
            }
        }
    }
    /**
     * Walks the pull events once, counting depth with start and end tags. The depth-1 tag must be
     * dictionaries, and its attributes set fields on this object; each depth-2 dictionary tag adds
     * one DictionaryInfo to result; other tags are read past and unknown attributes are ignored.
     * For example <dictionaries product-id="5"><dictionary name="en" url="u"/></dictionaries> sets
     * productInfo to (5, -1) and adds one entry.
     */
    private void parseXml(XmlPullParser xml, Vector<DictionaryInfo> result)
    throws XmlPullParserException, IOException {
        int depth = 0;
        for (int event = xml.getEventType();
                event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            switch (event) {
            case XmlPullParser.START_TAG:
                // Depth rises before the checks, so the root tag is seen at 1 and its direct
                // children at 2.
                depth++;
                String tag = xml.getName();
                if (depth == 1) {
                    if (!tag.equals("dictionaries")) {
                        throw new XmlPullParserException("Expected 'dictionaries' tag", xml, null);
                    }

                    int productId = -1;
                    int siteId = -1;

                    for (int i = 0; i < xml.getAttributeCount(); i++) {
                        String attribute = xml.getAttributeName(i);
                        String value = xml.getAttributeValue(i);
                        if (attribute.equals("product-id")) {
                            // Integer.valueOf throws NumberFormatException on non-numeric text,
                            // which ends parsing.
                            productId = (Integer) Integer.valueOf(value);
                        } else if (attribute.equals("site-id")) {
                            siteId = (Integer) Integer.valueOf(value);
                        } else if (attribute.equals("disable-toc") && value.equalsIgnoreCase("yes")) {
                            tocEnabled = false;
                        } else if (attribute.equals("disable-index") && value.equalsIgnoreCase("yes")) {
                            indexEnabled = false;
                        } else if (attribute.equals("native-ad-unit-id")) {
                            nativeAdUnitId = resolveAdId(value);
                        } else if (attribute.equals("ad-unit-id")) {
                            adUnitId = resolveAdId(value);
                        } else if (attribute.equals("ad-unit-id-facebook")) {
                            facebookAdUnitId = value;
                        } else if (attribute.equals("interstitial-ad-unit-id")) {
                            interstitialAdUnitId = value;
                        } else if (attribute.equals("smaato-adspase-banner-id")) {
                            smaatoBannerAdspaceId = Long.parseLong(value);
                        } else if (attribute.equals("smaato-adspase-interstitial-id")) {
                            smaatoInterstitialAdspaceId = Long.parseLong(value);
                        } else if (attribute.equals("smaato-publisher-id")) {
                            smaatoPublisherId = Long.parseLong(value);
                        } else if (attribute.equals("facebook-interstitial-id")) {
                            facebookInterstitialId = value;
                        } else if (attribute.equals("ad-unit-id-list")) {
                            adUnitIdList = value;
                        }
                        else if (attribute.equals("ad-unit-id-article")) {
                            adUnitIdArticle = value;
                        }
                        else if (attribute.equals("ad-id-admob-native")) {
                            admobNativeAdId = value;
                        }
                        else if (attribute.equals("advertising-url")) {
                            // Any advertising-url attribute fails the whole load with a
                            // RuntimeException.
                            throw new RuntimeException("OPS! Use show-ads='yes'");
                        }
                        else if (attribute.equals("word-of-the-day")) {
                            wordOfTheDay = new String(value);
                        } else if (attribute.equals("home")) {
                            home = new String(value);
                        } else if (attribute.equals("trial-days")) {
                            try {
                                // parseTrialDays gets the app context along with the text; a
                                // NumberFormatException from it becomes a RuntimeException that
                                // stops the load.
                                trialDays = SupportUtils.parseTrialDays(appContext, value);
                            } catch (NumberFormatException formatException) {
                                throw new RuntimeException("OPS! trial-days must be a number");
                            }
                        } else if (attribute.equals("in-mobi") && value.equalsIgnoreCase("yes")) {
                            inMobi = true;
                        }
                        else if (attribute.equals("in-app-id")) {
                            inAppId = value;
                        }
                        else if (attribute.equals("in-app-personal-promo")) {
                            inAppPersonalPromo = value;
                        }
                        else if (attribute.equals("app-key")) {
                            appKey = value;
                        } else if (attribute.equals("huawei-app-id")) {
                            huaweiAppId = value;
                        } else if (attribute.equals("huawei-iap-public-key")) {
                            huaweiIapPublicKey = value;
                        } else if (attribute.equals("facebook-app-id")) {
                            facebookAppId = value;
                        } else if (attribute.equals("ad-id-facebook-native")) {
                            facebookNativeAdId = value;
                        } else if (attribute.equals("userguide")) {
                            userguideUrl = value;
                        } else if (attribute.equals("notifications") && value.equalsIgnoreCase("yes")) {
                            notificationsEnabled = true;
                        }
                        else if (attribute.equals("in-app-id-yearly"))
                            inAppIdYearly = value;
                        else if (attribute.equals("in-app-id-month-charged-yearly"))
                            inAppIdMonthChargedYearly = value;
                        else if (attribute.equals("in-app-id-yearly-20"))
                            inAppIdYearly20 = value;
                        else if (attribute.equals("in-app-id-monthly"))
                            inAppIdMonthly = value;
                        else if (attribute.equals("in-app-id-quarterly"))
                            inAppIdQuarterly = value;
                        else if (attribute.equals("in-app-id-yearly-promo"))
                            inAppIdYearlyPromo = value;
                        else if (attribute.equals("in-app-id-month-charged-yearly-promo"))
                            inAppIdMonthChargedYearlyPromo = value;
                        else if (attribute.equals("in-app-id-yearly-20-promo"))
                            inAppIdYearly20Promo = value;
                        else if (attribute.equals("in-app-id-trial"))
                            inAppIdTrial = value;
                        else if (attribute.equals("in-app-id-monthly-promo"))
                            inAppIdMonthlyPromo = value;
                        else if (attribute.equals("in-app-id-quarterly-promo"))
                            inAppIdQuarterlyPromo = value;
                    }

                    // Reset before the check so a root tag without product-id leaves productInfo
                    // null rather than a value from an earlier parse.
                    productInfo = null;
                    if (productId >= 0) {
                        productInfo = new ProductInfo(productId, siteId);
                    }
                } else if (depth == 2 && tag.equals("dictionary")) {
                    // Fresh locals per dictionary tag, so no attribute carries over from a
                    // previous entry; productId and siteId stay -1 when absent.
                    int productId = -1;
                    int siteId = -1;
                    String name = null, lang = null, url = null, audioServerUri = null;
                    String downloadUrl = null, premiumUrl = null, premiumDownloadUrl = null;
                    boolean premiumDb = false;

                    for (int i = 0; i < xml.getAttributeCount(); i++) {
                        String attribute = xml.getAttributeName(i);
                        // Only child-tag values go through expandSettings, so the port placeholder
                        // is filled here and never in root-tag attributes.
                        String value = expandSettings(xml.getAttributeValue(i));

                        if (attribute.equals("product-id")) {
                            productId = Integer.valueOf(value);
                        } else if (attribute.equals("site-id")) {
                            siteId = Integer.valueOf(value);
                        } else if (attribute.equals("name")) {
                            name = value;
                        } else if (attribute.equals("lang")) {
                            lang = value;
                        } else if (attribute.equals("url")) {
                            url = value;
                        } else if (attribute.equals("audio-server-uri")) {
                            audioServerUri = value;
                        } else if (attribute.equals("download-url")) {
                            downloadUrl = value;
                        }
                        else if (attribute.equals("premium-url")) {
                            // hasPremium is set on this object, not on the entry being built.
                            hasPremium = true;
                            premiumUrl = value;
                        } else if (attribute.equals("premium-download-url")) {
                            premiumDownloadUrl = value;
                        } else if (attribute.equals("premium-db") && value.equalsIgnoreCase("yes")) {
                            premiumDb = true;
                        }
                    }

                    // name and url are required; lang and the other urls may stay null.
                    if (name == null) {
                        throw new XmlPullParserException("Expected 'name' attribute", xml, null);
                    }

                    if (url == null) {
                        throw new XmlPullParserException("Expected 'url' attribute", xml, null);
                    }

                    DictionaryInfo info = new DictionaryInfo(name, lang,
                                    productId, siteId, url, audioServerUri, downloadUrl,
                                    premiumUrl, premiumDownloadUrl, premiumDb);
                    // Entries are appended in document order.
                    result.add(info);
                }
                break;
            case XmlPullParser.END_TAG:
                // Each end tag lowers depth, keeping sibling dictionary tags at depth 2 after
                // nested content closes.
                depth--;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Calls getDictionaries() before returning the field, as the ad, trial, key, guide and
     * feature-flag getters here do.
     */
    public String getAdmobNativeAdId() {
        getDictionaries();
        return admobNativeAdId;
    }

    public int getTrialDays() {
        getDictionaries();
        return trialDays;
    }
    public String getInAppId() {
        getDictionaries();
        return inAppId;
    }
    /**
     * Returns the field as the last parse left it, without calling getDictionaries(); null before
     * any parse or when the attribute is absent. The same holds for the plan-id getters below.
     */
    public String getInAppIdYearly() {
        return inAppIdYearly;
    }

    public String getInAppIdMonthChargedYearly() {
        return inAppIdMonthChargedYearly;
    }

    public String getInAppIdYearly20() {
        return inAppIdYearly20;
    }

    public String getInAppIdMonthly() {
        return inAppIdMonthly;
    }

    public String getInAppIdQuarterly() {
        return inAppIdQuarterly;
    }

    public String getInAppIdYearlyPromo() {
        return inAppIdYearlyPromo;
    }

    public String getInAppIdMonthChargedYearlyPromo() {
        return inAppIdMonthChargedYearlyPromo;
    }

    public String getInAppIdYearly20Promo() {
        return inAppIdYearly20Promo;
    }

    public String getInAppIdTrial() {
        return inAppIdTrial;
    }

    public String getInAppIdMonthlyPromo() {
        return inAppIdMonthlyPromo;
    }

    public String getInAppIdQuarterlyPromo() {
        return inAppIdQuarterlyPromo;
    }

    public String getAppKey() {
        getDictionaries();
        return appKey;
    }

    public String getFacebookNativeAdId() {
        getDictionaries();
        return facebookNativeAdId;
    }

    /**
     * Reads the flag without calling getDictionaries(), so it is false until some dictionary list
     * has been parsed.
     */
    public boolean isPremium() {
        return hasPremium;
    }

    public boolean isTocEnabled() {
        getDictionaries();
        return tocEnabled;
    }


    /**
     * Adds one check after the base load succeeds: when disable-toc has turned the table of
     * contents off, finding a TOC header entry in the opened dictionary throws instead of
     * returning true.
     */
    @Override
    boolean loadList() throws FormatException, MissingBlockException, CorruptBlockException, IOException {
        if (super.loadList()) {
            if ((!isTocEnabled()) && dictionary.readHeaderRange(AppConstants.TOC_ENTRY, AppConstants.TOC_ENTRY)) {
                throw new RuntimeException("WARNING: Disabled content found");
            }
            return true;
        }
        return false;

    }

    /**
     * Returns home as last parsed, without calling getDictionaries(); null when the root tag has
     * no home attribute.
     */
    public String getHome() {
        return home;
    }

    public String getUserguideUrl() {
        getDictionaries();
        return userguideUrl;
    }



    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }
    /**
     * Returns 1 when the cache path equals the given context's internal cache directory and 0
     * otherwise, matching the location codes of setCacheLocation; a null cachePath gives 0.
     */
    public int isInAppCacheDir(Context context) {
        return context.getCacheDir().getAbsolutePath().equals(cachePath) ? 1 : 0;
    }

    @Override
    protected RecordFilter openDictionary(String path) {
        return new WordRecordFilter(path);
    }

    /**
     * A new InflaterDecoder on every call, so decoders are not shared between callers.
     */
    @Override
    public Decompressor getStream() {
        return new InflaterDecoder();
    }
    /**
     * Prefers a whole file named by the dictionary key under cachePath, e.g. cachePath "/c" and
     * key "en" give "/c/en". Without it, the reader is a WirelessDictionary built with a
     * FileSystemCache for the same key and directory and with this object as its third argument.
     */
    @Override
    protected BlockLoader createReader(DictionaryInfo dict) throws Exception {
        File dictFile = new File(cachePath + "/" + dict.getKey());
        if (dictFile.isFile()) {
            return new FileBlockLoader(dictFile);
        }

        FileSystemCache fileCache = new FileSystemCache(dict.getKey(), cachePath);
        // Users who are neither premium nor subscribed get the dictionary name as the url; premium
        // or subscribed users get the source url, falling back to the name when it is null.
        String url = dict.getName();
        if (MSDictApp.isPremiumUser(appContext) ||
                MSDictApp.isSubscribedUser(appContext)) {
            url = dict.getSourceUrl();
        }

        if (url == null) {
            url = dict.getName();
        }

        return new WirelessDictionary(url, fileCache, this);
    }

    // location 0: external storage, 1: the app's internal cache directory
    public void setCacheLocation(Context context, int location) {
        // Location 0 tries, in order, the named folder under external storage, the same folder
        // with a leading dot, the app's external files "cache" subfolder, then the current cache
        // path; any other location throws IllegalArgumentException.
        switch (location) {
        case 0:
            File custStorage = new File(Environment.getExternalStorageDirectory() + "/Sample Vendor/" + context.getPackageName());
            if (custStorage.exists() == false)
                custStorage = new File(Environment.getExternalStorageDirectory() + "/.Sample Vendor/" + context.getPackageName());
            if (custStorage.exists() == false) {
                File appStorage = context.getExternalFilesDir(null);
                if (appStorage != null)
                    custStorage = new File(appStorage, "cache");
                else {
                    // If external files are unavailable and no cache path was set, custStorage
                    // keeps the dotted folder, which setCachePath then creates.
                    if (getCachePath() != null) {
                        custStorage = new File(getCachePath());
                    }
                }
            }
            // setCachePath also creates the directory, so a chosen folder that did not exist is
            // made here.
            setCachePath(custStorage.getPath());
            break;
        case 1:
            setCachePath(context.getCacheDir().getAbsolutePath());
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Posts the result to the main thread; the reader is cast to WirelessDictionary when the task
     * is built. On the main thread the base handler runs first, then, only if that reader is still
     * the current loader, a CorruptBlockException releases the engine.
     */
    @Override
    public void onLoadFinished(BlockLoader reader, Throwable error) {

        class LoadFinishedTask implements Runnable {
            WirelessDictionary dictionary;
            Throwable error;
            public LoadFinishedTask(WirelessDictionary dictionary, Throwable error) {
                this.dictionary = dictionary;
                this.error = error;
            }
            @Override
            public void run() {
                DictionaryConfig.super.onLoadFinished(dictionary, error);
                // A finished load from a reader that has since been replaced stops here, so its
                // failure cannot release the current dictionary.
                if (dictionary != loader) return;
                if (error != null) {
                    MissingBlockException.class.isInstance(error);
                    if (CorruptBlockException.class.isInstance(error)) {
                        release();
                    }
                }
            }
        }
        handler.post(new LoadFinishedTask((WirelessDictionary) reader, error));
    }
    /**
     * Defers the base reportError to the main thread; the caller returns before it runs.
     */
    @Override
    public void reportError(Throwable t) {
        class ReportErrorTask implements Runnable {
            Throwable error;
            ReportErrorTask(Throwable error) {
                this.error = error;
            }
            @Override
            public void run() {
                DictionaryConfig.super.reportError(error);
            }
        }
        handler.post(new ReportErrorTask(t));
    }

    /**
     * Returns the root tag's product and site ids after getDictionaries(), or null when no
     * product-id of zero or more was given.
     */
    public ProductInfo reportCount() {
        getDictionaries();
        return productInfo;
    }
    /**
     * Same main-thread repost as reportError, for the base finishWithError.
     */
    @Override
    public void finishWithError(Throwable t) {
        class FinishErrorTask implements Runnable {
            Throwable error;
            FinishErrorTask(Throwable error) {
                this.error = error;
            }

            @Override
            public void run() {
                DictionaryConfig.super.finishWithError(error);
            }
        }
        handler.post(new FinishErrorTask(t));
    }

    /**
     * Tells whether a dictionary can be read without the network. The open dictionary is answered
     * from the current loader; any other name is looked up and a reader is built only to ask
     * isRemote, so an unknown name or any failure building the reader gives false.
     */
    public boolean isReady(String dbName) {
        if (getCurrentWord() != null && getCurrentWord().equals(dbName)) {
            return !loader.isRemote();
        }

        DictionaryInfo info = getDictionaryByName(dbName);
        if (info == null) return false;

        boolean remote;
        try {
            // createReader builds a full reader here, including its cache object when no whole
            // file exists, just to read one flag.
            remote = createReader(info).isRemote();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return !remote;
    }

    @Override
    public AudioSink getPronouncerSink() {
        return analytics;
    }

    /**
     * cachePath must not be null, since new File(null) throws NullPointerException; the mkdirs
     * result is ignored, so an existing or uncreatable directory both pass silently.
     */
    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
        new File(getCachePath()).mkdirs();
    }

    /**
     * Forwards to the listener on whatever thread called it; loadDictionaries routes its failures
     * here.
     */
    @Override
    protected void onError(Throwable error) {
        listener.onError(error);
    }

    /**
     * Fills ${dictionary.server.port} in a dictionary attribute: the system property
     * msdict.server.port wins over the string resource dictionary_server_port.
     */
    String expandSettings(String value) {
        String placeholder = "${dictionary.server.port}";
        if (value == null || !value.contains(placeholder)) {
            return value;
        }
        String port = System.getProperty("msdict.server.port");
        if (port == null) {
            int id = appContext.getResources().getIdentifier("dictionary_server_port", "string", appContext.getPackageName());
            port = id != 0 ? appContext.getString(id) : "";
        }
        return value.replace(placeholder, port);
    }

    // Sony devices use a separate ad unit
    String resolveAdId(String ad) {
        // Only the placeholder id, compared case-insensitively, is ever swapped; any other id is
        // returned as given.
        if (ad.equalsIgnoreCase("YOUR_AD_UNIT_ID") && Build.MANUFACTURER.equalsIgnoreCase("sony"))
            return "YOUR_SONY_AD_UNIT_ID";
        return ad;
    }

    /**
     * Deletes the whole cached file of every listed dictionary under cachePath; delete results are
     * ignored, so missing files are skipped, and createReader afterwards falls back to the
     * network-backed reader for each.
     */
    public void loadAll() {
        for (DictionaryInfo dict : getDictionaries()) {
            File dictFile = new File(cachePath + "/" + dict.getKey());
            dictFile.delete();
        }
    }

    /**
     * Parses this app's own package; an absent resource gives an empty array, while any exception,
     * including the RuntimeExceptions raised for bad root attributes, goes to onError and null is
     * returned.
     */
    @Override
    public DictionaryInfo[] loadDictionaries() {
        Vector<DictionaryInfo> result = new Vector<DictionaryInfo>();
        try {
            parseXmlFromPackage(appContext.getPackageName(), result);
            DictionaryInfo[] infos = new DictionaryInfo[result.size()];
            result.copyInto(infos);
            return infos;
        } catch (Exception e) {
            onError(e);
        }
        return null;
    }

    @Override
    protected RecordFactory createSearchOptions() {
        return history;
    }

    /**
     * Reads the version from the open dictionary, which must be loaded; getMinPage returns the
     * same value.
     */
    public String getAppVersion() {
        return String.valueOf(dictionary.getVersion());
    }

    public Element loadCurrentBook() throws FormatException {
        // openDictionary receives the dictionary's encoding value and wraps it in a
        // WordRecordFilter used to decode the body; loadCurrentBookInfo does the same for the
        // default section.
        return dictionary.decodeBody(openDictionary(dictionary.getEncoding()));
    }
    public Element loadCurrentBookInfo() throws FormatException {
        return dictionary.decodeDefault(openDictionary(dictionary.getEncoding()));
    }
    /**
     * @return Minimum page in the index
     */
    public short getMinPage() {
        return dictionary.getVersion();
    }

    /**
     * @return Maximum page in the index
     */
    public short getMaxPage() {
        return dictionary.getEntryCount();
    }

    /**
     * @return The page from which the paging will start
     */
    public short getStartPage() {
        // A flags value of 0 falls back to the version: flags 0 with version 3 starts at 3, while
        // flags 7 starts at 7.
        short page = dictionary.getFlags();
        if (page == 0) {
            page = dictionary.getVersion();
        }

        return page;
    }

    public String getCachePath() {
        return cachePath;
    }

    public String getCacheDir() {
        return getCachePath();
    }

    /**
     * The path of the open dictionary's whole file in the cache directory, or null when it is
     * read over the network.
     */
    public String getIndexPath() {
        // The key is the open dictionary's path from getCurrentWord, the same name createReader
        // uses to find the whole file.
        String key = getCurrentWord();
        if (key == null) {
            return null;
        }
        File dictFile = new File(cachePath + "/" + key);
        return dictFile.isFile() ? dictFile.getPath() : null;
    }

    /**
     * True when the open dictionary's records come over the network.
     */
    public boolean isConnected() {
        return loader != null && loader.isRemote();
    }

    public boolean isIndexEnabled() {
        getDictionaries();
        return indexEnabled;
    }

    public String getCurrentWord() {
        // Null when no dictionary is open; otherwise the path of the current query, which isReady
        // compares against dictionary names.
        if (!hasDictionary()) {
            return null;
        }

        return query.getPath();
    }

    public Context getContext() {
        return appContext;
    }

    @Override
    public void release() {
        // After the base release, both static pronouncer stores are reset; this also runs when a
        // corrupt block makes onLoadFinished call release.
        super.release();
        FileStorage.resetInstance();
        StorageManager.reset();
    }

    @Override
    public Storage getPronouncerStorage() {
        return FileStorage.getInstance(this);
    }
    @Override
    public SearchIndex getPronouncerVoice() {
        return StorageManager.getSearchIndex();
    }

    public String getNativeAdUnitId() {
        getDictionaries();
        return nativeAdUnitId;
    }

    /**
     * The value has already passed through resolveAdId during parsing, so the placeholder may be
     * swapped by device maker.
     */
    public String getAdUnitId() {
        getDictionaries();
        return adUnitId;
    }

    public String getFacebookAdUnitId() {
        getDictionaries();
        return facebookAdUnitId;
    }

    public String getInterstitialAdUnitId() {
        getDictionaries();
        return interstitialAdUnitId;
    }

    public String getFacebookInterstitialId() {
        getDictionaries();
        return facebookInterstitialId;
    }

    public String getAdUnitIdList() {
        getDictionaries();
        return adUnitIdList;
    }

    public String getAdUnitIdArticle() {
        getDictionaries();
        return adUnitIdArticle;
    }
}

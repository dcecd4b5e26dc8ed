/*
 * Decides which popup the dictionary viewer shows, on two separate paths. The action path returns
 * at most one popup while the process lives. It first needs both choosePopupOnAction and
 * choosePopupForAction to have run, and after it returns a popup it stays blocked. The article
 * path, nextPopup, gives trial expiry and dictionary download precedence over a rotating list of
 * popups. That list is built from config thresholds and ordered by a dash-separated type string.
 * It is stepped through with counters kept in the "popup_on_article" preferences, while the list
 * and the current item sit in static fields that every call shares.
 */
package com.fenlerel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.fenlerel.billing.Billing;
import com.fenlerel.buy.PurchaseHelper;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.activation.OfferState;
import com.fenlerel.msdict.activation.TrialManager;
import com.fenlerel.msdict.support.AdManager;
import com.fenlerel.msdict.support.AppUtils;
import com.fenlerel.msdict.support.DialogHelper;
import com.fenlerel.msdict.viewer.DownloadService;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.RateHelper;
import com.fenlerel.msdict.viewer.ads.RemoveAdsDialog;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PopupManager {

	/**
	 * None is the sentinel that callers receive when nothing should be shown; the other values map
	 * one-to-one onto dialogs.
	 */
	public enum PopupType {
		Download,
		GoPremium,
		Interstitial,
		LicenseAgreement,
		NoInternetConnection,
		None,
		OfferApp,
		Rate,
		RemoveAds,
	}

	public static boolean interstitialShown = false;
	public static boolean adsShown = false;
	/**
	 * Set by nextPopup when it returns Download and read by shouldShowDownload, so the download
	 * prompt comes from that path at most once per process.
	 */
	public static boolean downloadShown = false;
	public static boolean promptsEnabled = false;
	/**
	 * Set once any action popup is chosen and never cleared here; it blocks later action popups
	 * and arms the one-time skip in choosePopup.
	 */
	private static boolean popupShown = false;
	private static boolean popupSkipped = false;
	private static boolean searchPending = false;
	private static boolean actionPending = false;
	/**
	 * Cached entry of popupItems at the stored "index-commercial-type"; reloaded after every due
	 * or skipped article popup and cleared when the counters are reset.
	 */
	private static PopupItem currentItem = null;
	/**
	 * Null until nextPopup or syncAdState first builds it; rebuilt only in rebuildPopupItems.
	 */
	private static ArrayList<PopupItem> popupItems = null;
	public static String licenseText = null;

	/**
	 * Steps the rotation index with wrap-around: with three items the index goes 0, 1, 2, 0; with
	 * one item it stays 0. The caller must commit the editor.
	 */
	private static void advanceCommercialType(SharedPreferences sp, SharedPreferences.Editor edit) {
		int index = sp.getInt("index-commercial-type", 0) + 1;
		if (index >= popupItems.size())
			index = 0;
		edit.putInt("index-commercial-type", index);
	}

	/**
	 * Only the first type in the configured order uses its threshold as an absolute article count,
	 * e.g. threshold 3 fires at article index 3.
	 */
	private static boolean isCurrentIndex(int index) {
		return matchesFirstType(currentItem) && currentItem.threshold == index;
	}

	/**
	 * Other types use their threshold as an offset from the last counted popup, e.g. threshold 5
	 * after a popup at index 3 fires at index 8.
	 */
	private static boolean isPendingIndex(int index, int lastInterstitial) {
		return !matchesFirstType(currentItem) && currentItem.threshold + lastInterstitial == index;
	}

	private static boolean isItemActive(PopupItem p) {
		// Keeps any non-null item whose threshold is non-zero, and keeps the first configured type
		// even with threshold 0, because that type can also fire through the repeating interval.
		boolean s = ((p != null) && (p.threshold != 0) && !matchesFirstType(p)) || (p != null && matchesFirstType(p));
		return s;
	}

	/**
	 * Pairs a popup type with its configured article threshold; see isCurrentIndex and
	 * isPendingIndex for how the threshold is read.
	 */
	private static class PopupItem {

		public PopupType type;
		public int threshold;

		public PopupItem(PopupType type, int threshold) {
			this.type = type;
			this.threshold = threshold;
		}

		private static PopupItem licenseItem() {
			return (new PopupItem(PopupType.LicenseAgreement, AppConfig.getArticleLicenseFirst()));
		}

		private static PopupItem removeAdsItem() {
			return (new PopupItem(PopupType.RemoveAds, AppConfig.getArticleRemoveAdsFirst()));
		}

		private static PopupItem defaultDownloadItem() {
			return (new PopupItem(PopupType.Download, AppConfig.getArticleDownloadFirst()));
		}

		private static PopupItem goPremiumItem() {
			return (new PopupItem(PopupType.GoPremium, AppConfig.getArticleGoPremiumFirst()));
		}

		private static PopupItem interstitialItem() {
			return (new PopupItem(PopupType.Interstitial, AppConfig.getArticleInterstitialFirst()));
		}

		private static PopupItem offerAppItem() {
			return (new PopupItem(PopupType.OfferApp, AppConfig.getArticleOfferAppFirst()));
		}

		private static PopupItem rateItem() {
			return (new PopupItem(PopupType.Rate, AppConfig.getArticleRateFirst()));
		}

		/**
		 * Returns null for None and NoInternetConnection, which isItemActive then rejects.
		 */
		public static PopupItem forType(PopupType type) {
			PopupItem p;
			switch (type) {
			case GoPremium:
				p = goPremiumItem();
				break;
			case Download:
				p = defaultDownloadItem();
				break;
			case Interstitial:
				p = interstitialItem();
				break;
			case LicenseAgreement:
				p = licenseItem();
				break;
			case OfferApp:
				p = offerAppItem();
				break;
			case RemoveAds:
				p = removeAdsItem();
				break;
			case Rate:
				p = rateItem();
				break;
			default:
				p = null;
				break;
			}
			return p;
		}
	}

	/**
	 * Splits the configured order on "-", so "GoPremium-Rate" gives {"GoPremium", "Rate"}; the
	 * entries are compared with enum names. Returns null when no order is configured, which
	 * empties the article list.
	 */
	private static String[] getRequiredOrder() {
		String types = AppConfig.getArticlePopupTypes();
		String[] seq = null;
		if (types != null) {
			seq = types.split("-");
		}
		return seq;
	}

	private static boolean isActionAllowed(Context context) {
		// An action popup needs both pending flags, so a popup can only come after both
		// choosePopupOnAction and choosePopupForAction have run, in either order.
		return !popupShown && searchPending && actionPending && DictionaryManager.getInstance(context).isReady() && hasStoragePermission(context);
	}

	public static PopupType choosePopupOnAction(Context context, String intent) {
		searchPending = true;
		return choosePopupIfAllowed(context, intent);
	}

	public static PopupType choosePopupForIntent(Context context, String intent) {
		return choosePopupIfAllowed(context, intent);
	}

	public static PopupType choosePopupForSearch(Context context, String intent) {
		return choosePopupIfAllowed(context, intent);
	}

	public static PopupType choosePopupForAction(Context context, String intent) {
		actionPending = true;
		return choosePopupIfAllowed(context, intent);
	}

	/**
	 * An offer shown at start counts as the action popup: no further action popup follows, and
	 * the next due article popup is skipped once.
	 */
	public static void onOfferShown(Context context) {
		popupShown = true;
	}

	public static PopupType getPopupFromSettings(Context context) {
		return getActionPopup(context);
	}

	/**
	 * Returns NoInternetConnection rather than None whenever a download is not forced, not
	 * available or suppressed.
	 */
	public static PopupType chooseDownloadOrNone(Context context, boolean forceDownloadIfAvailable) {
		if (forceDownloadIfAvailable && DialogHelper.isDownloadAvailable(context) && !isDownloadPromptSuppressed(context)) {
			return PopupType.Download;
		} else {
			return PopupType.NoInternetConnection;
		}
	}

	/**
	 * Available but suppressed gives NoInternetConnection; unavailable gives GoPremium regardless
	 * of suppression.
	 */
	public static PopupType getDownloadOrGoPremium(Context context) {
		PopupType pt = PopupType.None;
		if (DialogHelper.isDownloadAvailable(context) && !isDownloadPromptSuppressed(context)) {
			pt = PopupType.Download;
		} else {
			if (DialogHelper.isDownloadAvailable(context) && isDownloadPromptSuppressed(context)) {
				pt = PopupType.NoInternetConnection;
			} else {
				pt = PopupType.GoPremium;
			}
		}
		return pt;
	}

	/**
	 * commit writes synchronously, so the flag is visible to the next isDownloadPromptSuppressed
	 * read.
	 */
	public static void setDownloadPromptSuppressed(Context context, boolean suppressed) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("suppres-download-prompt", suppressed);
		editor.commit();
	}

	public static boolean hasStoragePermission(Context context) {
		return context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
	}

	private static boolean isLicenseSupported(Context context) {
		boolean result = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference defaults to true, and the asset is reread on every check; a missing or
		// unreadable license file disables this popup.
		if (sp.getBoolean("show_license_agreement", true) && loadLicenseText(context) != null) {
			result = isActionAllowed(context);
		}
		return result;
	}

	public static boolean shouldShowDownload(Context context) {
		DictionaryManager dm = DictionaryManager.getInstance(context);
		boolean show = true;
		// Each of these conditions alone blocks the prompt; offline mode additionally persists the
		// suppression so later calls stop at that flag.
		if (downloadShown || isDownloadPromptSuppressed(context) || !dm.needsDownload(context) || dm.isOfflineMode() || DownloadService.isDownloading()) {
			if (dm.isOfflineMode())
				setDownloadPromptSuppressed(context, true);
			show = false;
		}
		return show;
	}

	private static boolean shouldShowRate(Context context) {
		if (AppConfig.isRateDialogEnabled()) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// The rate prompt is offered only when the store app can be opened, in addition to the
			// config, RateHelper and edition checks.
			if (RateHelper.shouldShowRatePrompt(sp, DeviceUtils.getVersionCode(context)) && MSDictApp.isRatingSupported()) {
				return AppUtils.isMarketAvailable(context);
			}
		}
		return false;
	}

	/**
	 * Resets the rotation whenever the stored day count differs from TrialManager's value: for
	 * example, stored 0 and reported 2 resets every counter to 0 and stores 2. A null TrialManager
	 * leaves everything unchanged.
	 */
	private static boolean resetIfNewInstall(Context context) {
		boolean upgrade = false;
		SharedPreferences sp = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
		int daysSinceInstall = sp.getInt("days-since-install", 0);
		TrialManager.initialize(context);
		TrialManager tm = TrialManager.getInstance();
		if (tm != null && tm.getDaysSinceStart() != daysSinceInstall) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("index-commercial-type", 0);
			editor.putInt("index-last-commercial", 0);
			editor.putInt("index-popup", 0);
			currentItem = null;
			editor.putInt("days-since-install", TrialManager.getInstance().getDaysSinceStart());
			editor.commit();
			upgrade = true;
		}
		return upgrade;
	}

	private static PopupType choosePopupIfAllowed(Context context, String intent) {
		PopupType pt = PopupType.None;
		// isLicenseAgreementDue is true exactly when isActionAllowed is, since isLicenseSupported
		// can only return true after that same check passes.
		if (isLicenseAgreementDue(context)) {
			pt = chooseAdForAction(context, intent);
		}
		// Marking the popup as shown blocks every later action popup and arms the skip of the next
		// due article popup.
		if (pt != PopupType.None)
			popupShown = true;
		return pt;
	}

	public static void syncAdState(Context context) {
		SharedPreferences sp = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// This local shadows the public static adsShown, which is not updated here.
		boolean adsShown = AdManager.isAdEnabled(context);
		// Defaulting to the current value means the first run only records the state; a later
		// change in ad availability rebuilds the list, so Interstitial is added or dropped, and
		// moves the rotation on by one.
		boolean oldAdsShown = sp.getBoolean("ad_state", adsShown);
		if (oldAdsShown != adsShown) {
			rebuildPopupItems(context);
			advanceCommercialType(sp, editor);
			editor.putBoolean("ad_state", adsShown);
		} else {
			editor.putBoolean("ad_state", oldAdsShown);
		}
		editor.commit();

	}

	private static void rebuildPopupItems(Context context) {
		// The candidate list is filtered and reordered by the configured type order.
		popupItems = filterPopups(context, buildPopupList(context));
	}

	private static boolean isDownloadPromptSuppressed(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getBoolean("suppres-download-prompt", false);
	}

	public static PopupType nextPopup(Context context) {
		// Sync and reset must run before the list is used, because both can change popupItems or
		// the counters that choosePopup reads.
		syncAdState(context);
		resetIfNewInstall(context);
		PopupType popupToShow = PopupType.None;
		if (popupItems == null)
			rebuildPopupItems(context);
		if (shouldShowGoPremium(context)) {
			popupToShow = PopupType.GoPremium;
		} else {
			if (shouldShowDownload(context)) {
				popupToShow = PopupType.Download;
				downloadShown = true;
			} else {
				// The article counter advances only on this branch; calls that end in GoPremium or
				// Download do not count as articles.
				if (!popupItems.isEmpty() && shouldShowAds(context)) {
					SharedPreferences sp = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = sp.edit();
					int popupIndex = sp.getInt("index-popup", 0);
					int nextIndex = popupIndex + 1;
					popupToShow = choosePopup(context, popupIndex);
					// Rate replaces whatever rotation popup is due, but never turns a non-due call
					// into a popup.
					if (popupToShow != PopupType.None && shouldShowRate(context))
						popupToShow = PopupType.Rate;
					if (popupToShow == PopupType.GoPremium && AppConfig.isUserNotSpend()) {
						popupToShow = PopupType.Interstitial;
					}
					edit.putInt("index-popup", nextIndex);
					edit.commit();
				}
			}
		}
		return popupToShow;
	}

	/**
	 * The license agreement wins whenever it is enabled and readable. Otherwise only a null action
	 * or the remove-ads action can lead to an offer; checks run in order RemoveAds, then OfferApp,
	 * then GoPremium, and fall back to None.
	 */
	private static PopupType chooseAdForAction(Context context, String action) {
		PopupType at = PopupType.None;
		if (isLicenseSupported(context)) {
			at = PopupType.LicenseAgreement;
		} else {
			boolean isAfterSearchLayout = action != null && !"com.fenlerel.msdict.intent.action.REMOVE_ADS".equals(action);
			boolean licensedOrNotFree = (!MSDictApp.isPremiumEdition(context) && !MSDictApp.isBundledEdition(context)) || Billing.isBillingSupported(context);
			if (!isAfterSearchLayout && licensedOrNotFree) {
				String whichDicts = AppConfig.getDictsWithRemoveAds();
				boolean currentDictIsFreemium = DictionaryManager.getInstance(context).isFreeTier();
				// "all" applies to every dictionary; "freemium" applies only while the current
				// dictionary is on the free tier.
				boolean ok = "all".equals(whichDicts) || (currentDictIsFreemium && "freemium".equals(whichDicts));
				if (AppConfig.isOnStartRemoveAdsEnabled() && ok && !RemoveAdsDialog.isChoiceSaved(context)) {
					at = PopupType.RemoveAds;
				} else {
					if (AppConfig.isOnStartOfferAppEnabled() && PurchaseHelper.canOfferApp(context) && OfferState.isOfferPending(context)) {
						at = PopupType.OfferApp;
					} else if (AppConfig.isOnStartBuyScreenEnabled()) {
						at = PopupType.GoPremium;
					}
				}
			}
		}
		return at;
	}

	private static boolean shouldShowAds(Context context) {
		// Picks the licence check by edition: lite and freemium check only Billing, while trial
		// and the others also exclude premium and bundled editions.
		return MSDictApp.isLiteEdition(context) ? isNotLicensed(context) : (MSDictApp.isTrialEdition(context) ? isFreeVariant(context) : (MSDictApp.isFreemiumEdition(context) ? isUnlicensed(context) : isFreeUser(context)));
	}

	/**
	 * Download, Interstitial, LicenseAgreement, OfferApp, Rate and RemoveAds are dropped for trial
	 * and lite editions; GoPremium is kept for every edition when active.
	 */
	public static ArrayList<PopupItem> buildPopupList(Context context) {
		ArrayList<PopupItem> ilist = new ArrayList<PopupItem>();
		PopupItem p;
		p = PopupItem.forType(PopupType.Download);
		if (isItemActive(p) && !MSDictApp.isTrialEdition(context) && !MSDictApp.isLiteEdition(context))
			ilist.add(p);
		p = PopupItem.forType(PopupType.GoPremium);
		if (isItemActive(p))
			ilist.add(p);
		p = PopupItem.forType(PopupType.Interstitial);
		if (isItemActive(p) && !MSDictApp.isTrialEdition(context) && !MSDictApp.isLiteEdition(context))
			ilist.add(p);
		p = PopupItem.forType(PopupType.LicenseAgreement);
		if (isItemActive(p) && !MSDictApp.isTrialEdition(context) && !MSDictApp.isLiteEdition(context))
			ilist.add(p);
		p = PopupItem.forType(PopupType.OfferApp);
		if (isItemActive(p) && !MSDictApp.isTrialEdition(context) && !MSDictApp.isLiteEdition(context))
			ilist.add(p);
		p = PopupItem.forType(PopupType.Rate);
		if (isItemActive(p) && !MSDictApp.isTrialEdition(context) && !MSDictApp.isLiteEdition(context))
			ilist.add(p);
		p = PopupItem.forType(PopupType.RemoveAds);
		if (isItemActive(p) && !MSDictApp.isTrialEdition(context) && !MSDictApp.isLiteEdition(context))
			ilist.add(p);
		return ilist;
	}

	private static ArrayList<PopupItem> filterPopups(Context context, ArrayList<PopupItem> allowedPopups) {
		ArrayList<PopupItem> res = new ArrayList<PopupItem>();
		String[] popupTypes = getRequiredOrder();
		if (popupTypes != null) {
			for (String s : popupTypes) {
				for (PopupItem t : allowedPopups) {
					// Interstitial is kept only while ads are enabled. Types named in the order
					// but absent from the candidates are silently skipped.
					if ((AdManager.isAdEnabled(context) || t.type!=PopupType.Interstitial) && t.type.toString().equals(s)) {
						res.add(t);
						// Removing during the loop is followed at once by break, so the iterator
						// is not used again. A type repeated in the order matches nothing the
						// second time.
						allowedPopups.remove(t);
						break;
					}
				}
			}
		}
		return res;
	}

	private static boolean matchesFirstType(PopupItem p) {
		String[] precedence = getRequiredOrder();
		// Without a configured order no item counts as first.
		return precedence != null && p.type.toString().equals(precedence[0]);
	}

	private static boolean isPendingCommercial(int index, int lastInterstital) {
		// After the first type fires, it repeats every configured interval: with interval 10 and
		// the last popup at 8, it is next due at index 18.
		return matchesFirstType(currentItem) && AppConfig.getArticlePopupInterval() + lastInterstital == index;
	}

	private static boolean isPopupDue(Context context, int ind) {
		SharedPreferences sp = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
		int lastCommercial = sp.getInt("index-last-commercial", 0);
		// The stored last index defaults to 0, so before any popup the offsets count from the
		// start.
		return isCurrentIndex(ind) || isPendingIndex(ind, lastCommercial) || isPendingCommercial(ind, lastCommercial);
	}

	/**
	 * Either a due popup or the one-time skip counts as a popup. It records the index, advances
	 * the rotation and reloads currentItem, so the next type's offset counts from this index.
	 */
	private static PopupType choosePopup(Context context, int ind) {
		PopupType at = PopupType.None;
		if (currentItem == null)
			currentItem = loadCurrentItem(context);
		boolean isDue = isPopupDue(context, ind);
		boolean changed;
		if (isDue && popupShown && !popupSkipped) {
			// the first due popup after an action popup is not shown, but still counted
			popupSkipped = true;
			changed = true;
		} else {
			if (isDue) {
				at = currentItem.type;
				changed = true;
			} else {
				changed = false;
			}
		}
		if (changed) {
			SharedPreferences sp = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			edit.putInt("index-last-commercial", ind);
			advanceCommercialType(sp, edit);
			edit.commit();
			currentItem = loadCurrentItem(context);
		}
		return at;
	}

	private static boolean shouldShowGoPremium(Context context) {
		boolean trialExpired = false;
		RegistrationManager rm = RegistrationManager.getInstance(context);
		DictionaryManager dm = DictionaryManager.getInstance(context);
		if (dm.isTrialEnabled()) {
			trialExpired = rm.getTrialDays() <= 0 && !Billing.isLicensed(context);
		}
		if (!MSDictApp.isFreemiumEdition(context)) {
			trialExpired = trialExpired && !MSDictApp.isPremiumEdition(context);
		}
		return trialExpired;
	}

	private static boolean isFreeVariant(Context context) {
		return isFreeUser(context);
	}

	private static boolean isUnlicensed(Context context) {
		return !Billing.isLicensed(context);
	}

	private static boolean isNotLicensed(Context context) {
		return !Billing.isLicensed(context);
	}

	private static boolean isFreeUser(Context context) {
		return !MSDictApp.isPremiumEdition(context) && !MSDictApp.isBundledEdition(context) && !Billing.isLicensed(context);
	}

	private static boolean isLicenseAgreementDue(Context context) {
		return isLicenseSupported(context) || isActionAllowed(context);
	}

	/**
	 * Assumes the stored index is within popupItems; both the reset and advanceCommercialType keep
	 * it in range for the list they see.
	 */
	private static PopupItem loadCurrentItem(Context context) {
		int currentIndex;
		SharedPreferences sp = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
		currentIndex = sp.getInt("index-commercial-type", 0);
		return popupItems.get(currentIndex);
	}

	/**
	 * Reads the asset in 1000-byte chunks, turns CRLF into LF and caches the result in the public
	 * licenseText. A read or open failure returns null but leaves any earlier cached text in
	 * place.
	 */
	private static String loadLicenseText(Context context) {
		try {
			InputStream is = context.getAssets().open("LicenseAgreement.txt");
			if (is == null) {
				return null;
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try {
				byte[] b = new byte[1000];
				for (;;) {
					int nread = is.read(b);
					if (nread < 0) {
						break;
					}
					buf.write(b, 0, nread);
				}
			} catch (IOException ioe) {
				return null;
			} finally {
				is.close();
			}
			licenseText = buf.toString().replace("\r\n", "\n");
		} catch (IOException ioe) {
			return null;
		}
		return licenseText;
	}

	public static PopupType getActionPopup(Context context) {
		PopupType at = PopupType.None;
		// Maps "buy", "offerApp" and "removeAds" to their popups; any other configured value, or
		// an edition without ads, gives None.
		if (shouldShowAds(context)) {
			String type = AppConfig.getCommercialScreenType();
			switch (type) {
			case "buy":
				at = PopupType.GoPremium;
				break;
			case "offerApp":
				at = PopupType.OfferApp;
				break;
			case "removeAds":
				at = PopupType.RemoveAds;
				break;
			}
		}
		return at;
	}
}

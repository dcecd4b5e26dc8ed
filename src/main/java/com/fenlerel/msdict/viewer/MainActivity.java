/*
 * Runs the main screen of a dictionary viewer: a toolbar with a search field, a navigation drawer,
 * an optional two-language switch bar, an ad banner and one details pane whose fragment changes as
 * the user searches, opens articles or picks drawer rows. Intents arrive in onNewIntent, which
 * handles promo and shortcut actions at once; other intents that arrive while the activity is not
 * resumed are stored with intentPending set, and onResume or onFinished replays them through
 * handlePendingIntent. Screen changes go through replaceDetailFragment or replaceDetailsFragment,
 * and the back stack listener then refreshes the drawer selection and the ad state through
 * updateAdsAndFragments. Purchase, offer, lookup-help and remove-ads dialogs are added as
 * DialogFragments under fixed tags, and the is...Showing helpers look them up by those tags before
 * adding another. handleDownloadAction turns a PopupManager.PopupType chosen elsewhere into the
 * matching dialog, prompt, interstitial or promo.
 */
package com.fenlerel.msdict.viewer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenlerel.PopupManager;
import com.fenlerel.billing.Billing;
import com.fenlerel.buy.PurchaseHelper;
import com.fenlerel.buy.SubscriptionFragment;
import com.fenlerel.buy.SubscriptionTripleDialog;
import com.fenlerel.config.AppConfig;
import com.fenlerel.monetization.InterstitialAdManager;
import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.monetization.SmartNativeAd;
import com.fenlerel.msdict.activation.ActivationTask;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.activation.OfferState;
import com.fenlerel.msdict.activation.TrialManager;
import com.fenlerel.msdict.location.LinkParser;
import com.fenlerel.msdict.location.MsdictUri;
import com.fenlerel.msdict.location.RecordLocation;
import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.support.AdManager;
import com.fenlerel.msdict.support.AppUtils;
import com.fenlerel.msdict.support.DialogHelper;
import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.support.FeedbackUrl;
import com.fenlerel.msdict.viewer.ads.BuyFragment;
import com.fenlerel.msdict.viewer.ads.CacheIndexFragment;
import com.fenlerel.msdict.viewer.ads.FavoritesRelinkDialog;
import com.fenlerel.msdict.viewer.ads.OfferAppFragment;
import com.fenlerel.msdict.viewer.ads.PaymentMethodFragment;
import com.fenlerel.msdict.viewer.ads.RemoveAdsDialog;
import com.fenlerel.msdict.viewer.ads.ShareAppDialog;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.fenlerel.msdict.viewer.html.HtmlFormatter;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslate;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslatePrefs;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;
import com.fenlerel.msdict.viewer.views.SearchView;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;
import com.fenlerel.util.observer.ChangeObserver;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements many callback interfaces so that fragments, ad views, the banner and the activation
 * task can call straight into the activity; several of those callbacks (onNoAd, onAdLoaded,
 * onStateChanged, onFinished, onActivationFinished) end in updateAdsAndFragments so that ads and
 * fragments match the new state.
 */
public class MainActivity extends DictionaryBaseActivity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener,
        SmartNativeAd.SmartNativeAdListener, ActivationTask.ActivationHost, MSDictApp.FragmentListener, AboutDictionaryFragment.ActivityCallback,
        RecentFragment.RecentWordListener, ArticleFragment.ResultListener, ArticlePagerFragment.UrlSaver, BaseMenuFragment.RefreshHost,
        FavoritesFragment.FavoritesListener, SmartAdBanner.BannerSizeChangedListener, SmartAdBanner.GoPremiumListener, HomeFragment.NoAdsListener {
    /**
     * Static so that it can be set without a reference to the activity instance; onStop posts it
     * to a new Handler and then sets it to null, so each task assigned here runs at most once.
     */
    public static Runnable pendingStopTask;

    /**
     * The label start positions are recorded by animateLanguageSwap on its first run; the two x
     * values are written back to the labels each time a swap animation ends.
     */
    private float firstLangStartX;
    private float firstLangStartY;
    private float secondLangStartX;
    private float secondLangStartY;
    /**
     * Set false on a fresh onCreate and by onAdLoaded, and true by onNoAd; isBannerVisibleFor and
     * BannerFragment.updateBannerState both read it.
     */
    private boolean nativeAdLoaded;
    /**
     * Created lazily by isAutoTheme, which also preloads it on every updateAdsAndFragments;
     * showInterstitial uses it, and copyAssetCache releases it from onDestroy.
     */
    private InterstitialAdManager monetizationHelper;
    protected SearchView searchView;
    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;
    protected FloatingActionButton shareFab;
    protected String searchLanguage;
    /**
     * Set by onActionModeStarted; replaceDetailsFragment finishes it and sets it to null before
     * swapping the details pane.
     */
    ActionMode actionMode;
    private Toolbar toolbar;
    private ShareAppDialog promoDialog;
    private CacheIndexFragment cacheIndexDialog;
    private FavoritesRelinkDialog dictionaryDialog;
    private SmartAdBanner adBanner;
    /**
     * Cached reference to the results fragment, filled by showSearchFragment,
     * showDictionaryFragment or showArticleList; dismissSearchFragment and onDestroy set it back
     * to null.
     */
    private SearchResultsFragment searchFragment;
    /**
     * Built once on the first registerDownloadReceiver call and reused, so the unregister in
     * onPause and the register in the next onResume work on the same object.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * Wraps a Runnable that hops to the UI thread and calls onPurchaseStateChanged, which itself
     * does nothing unless the activity is resumed.
     */
    private ChangeObserver uiRefresher;
    /**
     * Set from outside through setDictionaryListener; onFinished calls its onDataRefresh when
     * DeviceUtils reports that the account has changed.
     */
    private DictionaryManager.Listener dictionaryListener;
    /**
     * While this is null, handleLocateIntent stores the intent for later, and onKeyDown and
     * onSearchRequested do nothing with it.
     */
    protected MenuItem searchMenuItem = null;
    protected ListView drawerList = null;

    /**
     * Registered in onCreate and removed in onDestroy.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // Runs after every back stack change, including back-button pops and any commit that
            // called addToBackStack, so the drawer selection and the ads follow the fragment now
            // in the details pane.
            handleDetailsPaneChange();
            updateAdsAndFragments();

            // Clear the search field and hide the keyboard once the back stack is empty
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() == 0) {
                // showSettingsDialog only looks up the R.id.search_view view, so a null result
                // means the layout has no search field.
                final SearchView view = showSettingsDialog();
                if (view != null) {
                    view.clearFocus();
                    view.clearText();
                    // Hiding the keyboard is posted so it runs on a later pass of the main looper,
                    // after clearFocus and the rest of this callback have been processed.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            hideKeyboard();
                        }
                    });
                }
            }
        }
    };
    /**
     * Removed from searchView in onStop; when run, it searches the text currently in the search
     * field.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            searchCurrentQuery();
        }
    };
    /**
     * Starts true so the launch intent is replayed once by handlePendingIntent; onCreate sets it
     * false when restoring from saved state so a restored activity does not handle its intent
     * again.
     */
    boolean intentPending = true;
    /**
     * Set true in onResume and false in onPause; intent handling, onPurchaseStateChanged and the
     * post-animation reload check it through isActivityResumed.
     */
    boolean resumed = false;
    /**
     * Last text seen by onQueryTextChange, so a repeated change event with the same text does not
     * run the same search again.
     */
    private String lastQuery = null;
    /**
     * The download prompt currently shown, or null; its dismiss listener sets it back to null, and
     * createSettingsDialog cancels it from onPause.
     */
    private AlertDialog downloadPromptDialog = null;
    /**
     * Set by an ACTION_TTT_CLIPBOARD intent and consumed by onWindowFocusChanged, which runs the
     * clipboard lookup once.
     */
    private boolean clipboardLookupPending = false;
    /**
     * The text that setQueryRunnable puts into the search field; onResult and onQueryTextChange
     * write it.
     */
    String pendingSearchQuery = null;
    /**
     * Posted to the main view by onResult; setQuery is called with submit false, so the text is
     * filled in without running a submit.
     */
    Runnable setQueryRunnable = new Runnable() {
        @Override
        public void run() {
            if (searchView != null) {
                searchView.setQuery(pendingSearchQuery, false);
            }
        }
    };

    /**
     * The start positions are saved only once, with a zero secondLangStartX meaning not yet saved.
     * The labels swap their screen x over 500 ms; for example, labels at 0 and 300 move to 300 and
     * 0. When the animation ends, both return to their saved x, and loadDictionaries rewrites the
     * texts from the new last open dictionary.
     */
    private void animateLanguageSwap() {
        LinearLayout linearLanguageBar = findViewById(R.id.linearLanguageBar);
        linearLanguageBar.setVisibility(View.VISIBLE);
        final TextView textLanguageFirst = linearLanguageBar.findViewById(R.id.textLanguageFirst);
        final TextView textLanguageSecond = linearLanguageBar.findViewById(R.id.textLanguageSecond);
        // A secondLangStartX of exactly zero is read as not yet recorded, so the positions are
        // taken from the labels only on the first swap.
        if (0f == secondLangStartX) {
            firstLangStartX = textLanguageFirst.getX();
            firstLangStartY = textLanguageFirst.getY();
            secondLangStartX = textLanguageSecond.getX();
            secondLangStartY = textLanguageSecond.getY();
        }
        int[] fcrd = {0, 0};
        int[] scrd = {0, 0};
        // The animation targets come from screen coordinates, while the values saved above come
        // from getX; both labels end back at their saved getX values once the animation finishes.
        textLanguageFirst.getLocationOnScreen(fcrd);
        textLanguageSecond.getLocationOnScreen(scrd);

        int tmp = fcrd[0];
        ObjectAnimator a = ObjectAnimator.ofFloat(textLanguageFirst, "x",
                scrd[0]);
        ObjectAnimator b = ObjectAnimator.ofFloat(textLanguageSecond, "x", tmp);
        AnimatorSet set = new AnimatorSet();
        set.play(a).with(b);
        set.setDuration(500);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                textLanguageFirst.setX(firstLangStartX);
                textLanguageSecond.setX(secondLangStartX);
                // When the activity is no longer resumed, the label texts are left as they are;
                // the next onResume reaches loadDictionaries through handlePendingIntent.
                if (isActivityResumed()) {
                    loadDictionaries();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Inflates the layout and caches the main views; onCreate calls it first, and
     * refreshOfflineSwitch and the other view lookups depend on the content view it sets.
     */
    private void setupMainLayout() {
        setContentView(R.layout.main_activity_material);

        toolbar = findViewById(R.id.toolbar);

        searchView = findViewById(R.id.search_view);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);
        shareFab = findViewById(R.id.fabShare);
        adBanner = findViewById(R.id.smartAdBanner);
        drawerList.setOnItemClickListener(MainActivity.this);
        // The toggle hides the keyboard as soon as the drawer starts sliding and again when it
        // opens, and it refreshes the drawer selection on open so the checked row matches the
        // details pane.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.side_menu_open, R.string.side_menu_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                hideKeyboard();
                updateDrawerSelection();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                hideKeyboard();
            }
        };

        // Reads the offline-mode switch from the toolbar layout inflated above and sets its
        // checked state and listener.
        refreshOfflineSwitch();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.setHomeAsUpIndicator(R.drawable.redesign_back);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setStatusBarBackgroundColor(ThemeDrawables.getRecentTextColor(this));
    }

    /**
     * Recursive binary search over adapter rows by the number after idx= in each row's url, so the
     * rows must be in ascending idx order; it returns the row position, or -1 when start passes
     * end. Example: rows with idx 10, 20, 30 and a target of 20 give mid 1 at once; a target of 25
     * ends with start 2 greater than end 1 and returns -1.
     */
    private int binarySearchPosition(int idx, SearchResultAdapter adapter, int start, int end) {
        if (start > end) {
            return -1;
        }
        int mid = (start + end) / 2;
        // A row whose url has no parsable idx= gives -1, which sorts below every non-negative idx.
        int firstIdx = parseIndexParam((String) adapter.getItem(mid));

        if (idx < firstIdx) {
            return binarySearchPosition(idx, adapter, start, mid - 1);
        } else if (idx > firstIdx) {
            return binarySearchPosition(idx, adapter, mid + 1, end);
        }
        return mid; // exit condition
    }

    /**
     * Binary search over dictionary keys from start to end inclusive, comparing the filter
     * case-insensitively with the Uri.encode form of each key, so the filter must already be in
     * encoded form; "ice cream" is compared as "ice%20cream". It returns the matching position, or
     * -1 for a null filter or query, for no match, or when no loaded key can be found near a
     * probe.
     */
    private int binarySearchEntry(String filter, SearchResultAdapter.SearchQuery query, int start, int end) {
        if (filter == null || query == null) {
            return -1;
        }

        if (start > end) {
            return -1;
        }
        int mid = (start + end) / 2;
        String midWord = query.getRawKey(mid);
        // A null raw key means that row is not loaded; a nearby loaded key stands in for the
        // comparison, while the range is still split at mid.
        if (midWord == null) {
            midWord = findNearestEntry(query, start, end, mid);
        }
        if (midWord != null) {
            int res = filter.compareToIgnoreCase(Uri.encode(midWord));
            if (res < 0) {
                return binarySearchEntry(filter, query, start, mid - 1);
            } else if (res > 0) {
                return binarySearchEntry(filter, query, mid + 1, end);
            }
            return mid; // exit condition
        }
        return -1;
    }

    /**
     * Looks for the closest loaded key around the given position, first
     * forward then backward.
     */
    private String findNearestEntry(SearchResultAdapter.SearchQuery query, int start, int end, int mid) {
        String res = query.getRawKey(mid);
        int offset = 0;
        while (res == null) {
            offset++;
            // Stops the loop once both directions have run past their bounds, which also ends the
            // search when every probed key is null.
            if (mid + offset >= end && mid - offset <= start) {
                break;
            }
            if (mid + offset < end) {
                String midWordForward = query.getRawKey(mid + offset);
                if (midWordForward != null) {
                    return midWordForward;
                }
            }
            if (mid - offset > start) {
                String midWordBackward = query.getRawKey(mid - offset);
                if (midWordBackward != null) {
                    return midWordBackward;
                }
            }
        }
        return res;
    }

    /**
     * Handles VIEW and DICTIONARY_SEARCH intents whose data is a dictionary url; an intent without
     * data is ignored.
     */
    private void handleViewIntent(Intent intent) {
        if (intent.getData() == null)
            return;

        // hides all dialogs
        for (Fragment f : getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment)
                dismissDialogSafely((DialogFragment) f);

        // The old form drops "msdict:?" except for its "?" and prepends the last open dictionary
        // name; for example "msdict:?abc" becomes "?abc" and then that name followed by "?abc".
        // With no last open dictionary, "?abc" is opened as is.
        String url = intent.getData().toString();
        // Backward compatibility
        if (url != null && url.startsWith("msdict:?")) {
            url = url.substring("msdict:?".length() - 1);
            String lastDict = MSDictApp.getLastOpenDict(this);
            if (lastDict != null)
                url = lastDict.concat(url);
        }

        // The filter on the current results adapter is cleared before openUrl, because
        // showArticleList reads the neighbouring articles from this same adapter.
        if (searchFragment != null) {
            SearchResultAdapter adapter = (SearchResultAdapter) searchFragment.getAdapterOrNull();
            if (adapter != null) {
                adapter.clearFilter();
                adapter.setFilterMode(-1);
                adapter.applyFilterText("");
            }
        }

        boolean lookupHelpExtra = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
        // Lookup help is shown only when the intent asks for it with the extra and
        // LookupHelpDialog reports that help should still be shown; otherwise the url is opened
        // directly.
        boolean showLookupHelp = LookupHelpDialog.shouldShowHelp(this) && lookupHelpExtra;
        if (showLookupHelp) {
            showLookupHelpWith(url, "define");
        } else {
            openUrl(null, url);
        }
    }

    /**
     * Recycles complete view tree recursively
     */
    private void recycleViewTree(View view) {
        // Detaching the background callback stops the drawable from keeping a reference to the
        // view after the activity is gone.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = ((ViewGroup) view);
            for (int i = 0; i < group.getChildCount(); i++) {
                recycleViewTree(group.getChildAt(i));
            }
            // AdapterView does not support removeAllViews and throws
            // UnsupportedOperationException, so its children are recycled but left in place.
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }

    /**
     * Null or not-added dialogs are skipped; dismissAllowingStateLoss lets this run after
     * onSaveInstanceState, and an IllegalStateException is only logged.
     */
    private void dismissDialogSafely(DialogFragment dialog) {
        if (dialog != null && dialog.isAdded()) {
            try {
                dialog.dismissAllowingStateLoss();
            } catch (IllegalStateException e) {
                Log.e("MSDict", "Unable to hide dialogFragment " + dialog.toString() + " Error message: " + e.getMessage());
            }
        }
    }

    /**
     * Adds the fragment without a container, so it only appears if it shows itself as a dialog;
     * the source string goes under "comes-from", replacing any arguments it already had, and the
     * commit allows state loss.
     */
    private void addFragmentWithArgs(Fragment fragment, String fragmentTag, String argument) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Bundle args = new Bundle();
        args.putString("comes-from", argument);
        fragment.setArguments(args);
        transaction.add(fragment, fragmentTag);
        transaction.commitAllowingStateLoss();
    }

    private boolean tryOpenLocalArticle(String url, MsdictUri uri) {
        String query = uri.getQuery();
        if (query != null) {
            LinkParser linkParser = LinkParser.parse(uri.getQuery());
            // Only links that LinkParser reports as type 1 with operation 0 open the table of
            // contents; other links fall through to the next handler in openUrl.
            if (linkParser != null && linkParser.getType() == 1
                    && linkParser.getOperation() == 0) {
                showFragment(TocFragment.newInstance(url));
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the offer for the pending dictionary and marks it as shown.
     */
    private void startOfferDownload() {
        // Nothing happens when OfferState has no active offer.
        String dictName = OfferState.getActiveOffer(this);
        if (dictName != null) {
            showOfferFor(dictName);
            OfferState.getInstance().setCurrentOffer(dictName, true, this);
        }
    }

    private boolean openMarketPage() {
        boolean success = false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        try {
            startActivity(intent);
            success = true;
        } catch (Exception ignore) {
            ignore.printStackTrace();
        } finally {
            return success;
        }

    }

    private boolean showRateDialog() {
        // Returns false without showing anything when AppConfig has the rate dialog turned off.
        if (AppConfig.isRateDialogEnabled()) {
            FragmentManager fm = getSupportFragmentManager();
            RateDialogFragment dialog = new RateDialogFragment();
            dialog.show(fm, "Rate Dialog Fragment");

            return true;
        }

        return false;
    }

    /**
     * Pops entries one by one until the back stack is empty; an IllegalStateException, for example
     * after the state was saved, stops the popping silently.
     */
    private void popAllBackStack() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            while (fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate();
            }
        } catch (IllegalStateException e) {
            // ignore error
        }
    }

    /**
     * Maps the fragment in the details pane to the drawer row ids that onItemClick compares with
     * the clicked row, so the drawer highlights the current screen.
     */
    private void updateDrawerSelection() {
        // Get current visible detail fragment then update drawer selection

        Fragment detailPane = getSupportFragmentManager().findFragmentById(
                R.id.details_pane);
        boolean shareDialogShowing = promoDialog != null
                && promoDialog.getDialog() != null
                && promoDialog.getDialog().isShowing();
        int selectedItem = -1;
        // An open share dialog takes priority over the details pane; 402 is the SHARE row.
        if (shareDialogShowing) {
            selectedItem = 402;
        } else if (detailPane instanceof HomeFragment) {
            selectedItem = 100;
        } else if (detailPane instanceof WotdFragment) {
            selectedItem = 301;
        } else if (detailPane instanceof SearchResultsFragment) {
            selectedItem = 101;
        } else if (detailPane instanceof ArticleFragment) {
            selectedItem = 101;
        } else if (detailPane instanceof ArticlePagerFragment) {
            selectedItem = 101;
        } else if (detailPane instanceof TocFragment) {
            selectedItem = 102;
        } else if (detailPane instanceof BuyFragment
                || detailPane instanceof SubscriptionFragment
                || detailPane instanceof SubscriptionTripleDialog) {
            selectedItem = 104;
        } else if (detailPane instanceof RecentFragment) {
            selectedItem = 201;
        } else if (detailPane instanceof FavoritesFragment) {
            selectedItem = 202;
        } else if (detailPane instanceof SettingsFragment) {
            selectedItem = 501;
        } else if (detailPane instanceof AboutDictionaryFragment) {
            selectedItem = 503;
        }
        // An unknown or missing fragment gives -1, which unchecks the row that is currently
        // checked.
        selectDrawerItem(selectedItem);
    }

    private void hideKeyboard() {
        // Nothing is hidden when no view has focus, since the window token comes from the focused
        // view.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Registers the receiver for the download-completed and database-size
     * broadcasts.
     */
    private void registerDownloadReceiver() {
        // The receiver is created only once; the registration below runs on every onResume and
        // pairs with unregisterDownloadReceiver in onPause.
        if (downloadReceiver == null) {
            downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String intentName = intent.getAction();
                    switch (intentName) {
                        case "com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED":
                            // A finished download shows the ready dialog, stores offline_switch as
                            // true and refreshes the switch from that preference.
                            showDownloadReadyDialog();
                            SharedPreferences.Editor editor = PreferenceManager
                                    .getDefaultSharedPreferences(MainActivity.this).edit();
                            editor.putBoolean("offline_switch", true);
                            editor.commit();
                            refreshOfflineSwitch();
                            break;
                        case "com.fenlerel.msdict.intent.action.DB_SIZE":
                            // A missing size extra gives 0, which is passed to the warning dialog
                            // unchanged.
                            long dbSize = intent.getLongExtra("extra-db-size", 0L);
                            DialogHelper.showDownloadWarningDialog(MainActivity.this, getDetailsFragment(), dbSize);
                            break;
                        default:
                            break;
                    }
                }
            };
        }

        IntentFilter downloadCompletedFilter = new IntentFilter(
                "com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED");
        IntentFilter dbSizeFilter = new IntentFilter("com.fenlerel.msdict.intent.action.DB_SIZE");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                downloadReceiver, downloadCompletedFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                downloadReceiver, dbSizeFilter);
    }

    private void refreshOfflineSwitch() {
        View layoutToolbar = findViewById(R.id.layoutToolbar);
        RelativeLayout linearLayout = layoutToolbar.findViewById(R.id.offlineMode);
        Switch offlineSwitch = linearLayout.findViewById(R.id.switchOfflineMode);
        // The listener is attached before setChecked, so a state change here also runs
        // onCheckedChanged, which writes offline_switch back.
        offlineSwitch.setOnCheckedChangeListener(this);
        DictionaryManager dm = DictionaryManager.getInstance(this);
        // Only the last branch can leave the switch checked: no download running, an offline
        // license present and hasNoActiveDictionary true; then the stored offline_switch value
        // decides, defaulting to false.
        if (DownloadService.isDownloading()) {
            offlineSwitch.setChecked(false);
        } else if (dm.hasOfflineLicense(this) && !hasNoActiveDictionary(this)) {
            offlineSwitch.setChecked(false);
        } else if (!dm.hasOfflineLicense(this)) {
            offlineSwitch.setChecked(false);
        } else {
            offlineSwitch.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("offline_switch", false));
        }
    }

    private Fragment getDetailsFragment() {
        return getSupportFragmentManager()
                .findFragmentById(R.id.details_pane);
    }

    /**
     * Looks up the purchase dialog under the tag PurchaseHelper names for this install; under
     * BuyFragment.TAG either BuyFragment class is accepted, and an unknown dialog name or missing
     * fragment gives null.
     */
    private DialogFragment getActiveDialogFragment() {
        DialogFragment df = null;
        String inappType = PurchaseHelper.getDialogClassName(this);

        if (inappType.equals(BuyFragment.TAG)) {
            Fragment f = findFragmentByTagName(inappType);
            if (f instanceof BuyFragment) {
                df = (BuyFragment) f;
            } else if (f instanceof com.fenlerel.buy.BuyFragment) {
                df = (com.fenlerel.buy.BuyFragment) f;
            }
        } else if (inappType.equals(SubscriptionTripleDialog.canonicalName)) {
            df = (SubscriptionTripleDialog) findFragmentByTagName(inappType);
        } else if (inappType.equals(SubscriptionFragment.TAG)) {
            df = (SubscriptionFragment) findFragmentByTagName(inappType);
        }
        return df;
    }

    private LookupHelpDialog getLookupHelpFragment() {
        return (LookupHelpDialog) findFragmentByTagName(LookupHelpDialog.tag);
    }

    private OfferAppFragment getOfferFragment() {
        OfferAppFragment fragment = (OfferAppFragment) findFragmentByTagName(OfferAppFragment.CLASS_NAME);

        return fragment;
    }

    private PaymentMethodFragment getPromoFragment() {
        PaymentMethodFragment fragment = (PaymentMethodFragment) findFragmentByTagName(PaymentMethodFragment.CLASS_NAME);

        return fragment;
    }

    private RemoveAdsDialog getDownloadFragment() {
        return (RemoveAdsDialog) findFragmentByTagName(RemoveAdsDialog.CANONICAL_NAME);
    }

    /**
     * Dismisses the purchase dialog found by getActiveDialogFragment, if it is added; the three
     * methods below dismiss the lookup help, offer and payment method fragments the same way.
     */
    private void showActiveDialog() {
        DialogFragment fragment = getActiveDialogFragment();
        dismissDialogSafely(fragment);
    }

    private void showLookupHelpFragment() {
        DialogFragment fragment = getLookupHelpFragment();
        dismissDialogSafely(fragment);
    }

    private void showOfferFragment() {
        DialogFragment fragment = getOfferFragment();
        dismissDialogSafely(fragment);
    }

    private void showPromoFragment() {
        DialogFragment fragment = getPromoFragment();
        dismissDialogSafely(fragment);
    }

    private boolean isMultiPaneLayout() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    private boolean isActiveDialogShowing() {
        // Checks the fragment stored under the tag PurchaseHelper names, which is the tag
        // showPromoDialogFor uses for most purchase types.
        return isFragmentAdded(PurchaseHelper.getDialogClassName(this));
    }

    private boolean isOfferShowing() {
        return isFragmentAdded(OfferAppFragment.CLASS_NAME);
    }

    private boolean isDownloadShowing() {
        return isFragmentAdded(RemoveAdsDialog.CANONICAL_NAME);
    }

    /**
     * Replaces the stored intent with one whose action is NOTHING, so later reads of getIntent(),
     * such as handlePendingIntent and the PopupManager choices keyed on its action, no longer see
     * the consumed action.
     */
    private void clearIntent() {
        Intent newIntent = new Intent();
        newIntent.setAction("com.fenlerel.msdict.intent.action.NOTHING");
        setIntent(newIntent);
    }

    private void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    }

    private void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    downloadReceiver);
        }
    }

    /**
     * Refreshes the language bar, then replays the stored intent through onNewIntent when one is
     * pending; onNewIntent stores it again if the activity is still not resumed.
     */
    private void handlePendingIntent() {
        loadDictionaries();

        if (intentPending) {
            Intent intent = getIntent();
            onNewIntent(intent);
        }
    }

    private void handleSearchIntent() {
        DictionaryManager dm = DictionaryManager.getInstance(this);
        // Only acts while DictionaryManager is not ready; when it is ready, a search intent
        // reaches handleSearchAction through onNewIntent instead.
        if (dm.isReady())
            return;

        // Get the intent, verify the action and get the query
        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            SearchView searchView = showSettingsDialog();
            if (searchView != null) {
                // The query is set with submit true; a user who is not logged in while a
                // dictionary is still pending then gets the login-required dialog.
                searchView.setQuery(intent.getStringExtra("query"), true);
                if (!DeviceUtils.isLoggedIn(this)
                        && !hasNoActiveDictionary(this)) {
                    ErrorDialogs.showLoginRequired((Context) this, (DialogInterface.OnClickListener) null);
                }
            }
        }
    }

    /**
     * Updates the banner, the native ad listeners and the ads flag of the
     * search results for the fragment in the details pane.
     */
    private void updateAdsAndFragments() {
        Fragment frag = getDetailsFragment();

        // The banner only listens and refreshes while isBannerVisibleFor allows it for the current
        // fragment; otherwise its listeners are cleared and its ads removed.
        if (adBanner != null) {
            if (isBannerVisibleFor(frag)) {
                adBanner.setOnGoPremiumListener(this);
                adBanner.setBannerSizeChangedListener(this);
                adBanner.refresh(this);
            } else {
                adBanner.setOnGoPremiumListener(null);
                adBanner.setBannerSizeChangedListener(null);
                adBanner.clearAds();
            }
        }

        if (frag instanceof ArticlePagerFragment) {
            ArticlePagerFragment articleFrag = (ArticlePagerFragment) frag;
            articleFrag.setAdListener((SmartNativeAd.SmartNativeAdListener) this);
        }

        if (frag instanceof BannerFragment) {
            BannerFragment bf = (BannerFragment) frag;
            bf.updateBannerState(nativeAdLoaded, AdManager.isAdEnabled(this));
        }

        // This static flag is shared with every SearchResultAdapter; ads in results are on only
        // for phones with ads enabled, and it is forced off below when no dictionary is current.
        SearchResultAdapter.adsEnabled = AdManager.isAdEnabled(this) && !DisplayUtils.isTablet(this);
        // An ad is requested only when none is loaded yet, so repeated refreshes do not reload it.
        if (SearchResultAdapter.adsEnabled && !AdManager.getInstance().hasLoadedAd()) {
            AdManager.getInstance().loadAd(this);
        }
        if (DictionaryManager.getInstance(this).getCurrentDictionaryName() != null) {
            if (frag instanceof SearchResultsFragment) {
                ((SearchResultsFragment) frag).refreshResults();
            }
        } else {
            SearchResultAdapter.adsEnabled = false;
        }
        // isAutoTheme creates the interstitial helper if needed and preloads it, so each refresh
        // here also asks for an interstitial preload.
        this.isAutoTheme(this);
    }

    private void showLicenseDialog() {
        // The license text and the promptsEnabled flag live in PopupManager; accepting stores
        // show_license_agreement as false with commit.
        PopupManager.promptsEnabled = true;

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.license_agreement_title);
        b.setMessage(PopupManager.licenseText);
        b.setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int arg1) {
                // checkPredefinedKey returning false means no activation was started, so the ads
                // and fragments are refreshed here; when activation starts, onActivationFinished
                // refreshes them instead.
                if (!checkPredefinedKey(DictionaryManager.getInstance(
                        MainActivity.this))) {
                    updateAdsAndFragments();
                }
                SharedPreferences.Editor editor = PreferenceManager
                        .getDefaultSharedPreferences(MainActivity.this).edit();
                editor.putBoolean("show_license_agreement", false);
                editor.commit();
                d.dismiss();
            }
        });
        b.setNegativeButton(R.string.btn_decline,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int arg1) {
                        // Close the dictionary app if the user hits Decline.
                        System.exit(0);
                    }
                });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog is treated like declining.
                System.exit(0);
            }
        });

        b.show();
    }

    private void showAboutDictionary() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        String dictionary = DictionaryManager.getInstance(this)
                .getCurrentDictionaryName();
        // With no current dictionary, the first installed dictionary's key is used.
        if (dictionary == null) {
            dictionary = DictionaryManager.getInstance(this).getDictionaries()[0]
                    .getKey();
        }

        AboutDictionaryFragment dialogFrag = AboutDictionaryFragment
                .newInstance(dictionary, false);
        // On tablets the About screen is a dialog; on phones it is embedded in the details pane
        // with the back stack entry "About".
        if (DisplayUtils.isTablet(this)) {
            dialogFrag.show(fragmentManager, "AboutDictionaryFragment");
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            dialogFrag.setShowsDialog(false);
            replaceDetailFragment(transaction, R.id.details_pane, dialogFrag);
            transaction.addToBackStack("About");
            transaction.commit();
        }
    }

    private void showDictionaryFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // A fresh results fragment with an empty query replaces the pane and is remembered in
        // searchFragment; its back stack entry is named after the class.
        searchFragment = SearchResultsFragment.newInstance("", 0);
        replaceDetailFragment(transaction, R.id.details_pane, searchFragment);
        transaction.addToBackStack(SearchResultsFragment.class
                .getCanonicalName());
        transaction.commitAllowingStateLoss();
    }

    private void setFabBottomMargin(int bottomMargin) {
        if (shareFab != null) {
            // The FAB's layout params are edited in place, keeping the other three margins;
            // nothing happens while there is no FAB.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) shareFab.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);
        }
    }

    private void handleLocateIntent(Intent intent) {
        // Without the search item the intent is stored and marked pending; otherwise its action
        // becomes VIEW before the search item is expanded.
        if (searchMenuItem == null) {
            intentPending = true;
            setIntent(intent);
        } else {
            intent.setAction(Intent.ACTION_VIEW);
            setIntent(intent);
            searchMenuItem.expandActionView();
        }
    }

    /**
     * Shows the given fragment in the fragment container
     */
    private void showFragment(Fragment fragment) {
        replaceDetailsFragment(fragment);
    }

    /**
     * Opens an article pager over the articles around url in the current result list; when no
     * result fragment exists, a new adapter over the last open dictionary supplies the rows.
     */
    private boolean showArticleList(Fragment from, String url) {
        SearchResultAdapter adapter;
        if (searchFragment == null) {
            Fragment activeFrag = getSupportFragmentManager()
                    .findFragmentById(R.id.details_pane);
            if (activeFrag instanceof SearchResultsFragment) {
                searchFragment = (SearchResultsFragment) activeFrag;
            }
        }
        if (searchFragment != null) {
            adapter = (SearchResultAdapter) searchFragment
                    .getAdapterOrNull();
        } else {
            adapter = new SearchResultAdapter();
            adapter.setDictionary(MSDictApp.getLastOpenDict(this));
        }
        ArrayList<String> urls = new ArrayList<>();
        // binarySearchPosition fills urls with the article rows around the match and returns the
        // position of url inside that list, or -1.
        int curIdx = binarySearchPosition(adapter, url, urls);

        // Without a match, the pager shows only this url; this also covers a null adapter, since
        // binarySearchPosition then leaves urls empty and returns -1.
        if (curIdx == -1) {
            urls.clear();
            urls.add(url);
            curIdx = 0;
        }

        replaceDetailsFragment(ArticlePagerFragment
                .newInstance(from, urls, curIdx));
        // The method returns true on every path, so in openUrl the chain ends here.
        return true;
    }

    /**
     * Returns true when url starts with the key of a premium dictionary and the user is not
     * premium, after asking for the promo; the loop checks every dictionary.
     */
    private boolean tryPremiumLanguageGate(String url, String from) {
        DictionaryInfo dicts[] = DictionaryManager.getInstance(this)
                .getDictionaries();
        int count = dicts.length;
        boolean gated = false;
        for (int i = 0; i < count; ++i) {
            DictionaryInfo di = dicts[i];

            if (di.isPremium()) {
                if (url.startsWith(di.getKey())
                        && !Billing.isPremiumUser(this)) {
                    showPromoDialogFor(from);
                    gated = true;
                }
            }
        }
        return gated;
    }

    /**
     * Checks the drawer row whose DrawerItem id equals itemId and tells the adapter its index; -1
     * unchecks whatever row is checked.
     */
    private void selectDrawerItem(int itemId) {
        if (drawerList != null) {
            if (itemId != -1) {
                for (int i = 0; i < this.drawerList.getCount(); i++) {
                    DrawerItem item = (DrawerItem) this.drawerList.getItemAtPosition(i);
                    if (item.getId() == itemId) {
                        this.drawerList.setItemChecked(i, true);
                        DrawerAdapter adapter = (DrawerAdapter) this.drawerList.getAdapter();
                        adapter.setSelectedIndex(i);
                        break;
                    }
                }
            } else {
                int pos = drawerList.getCheckedItemPosition();
                this.drawerList.setItemChecked(pos, false);
            }
        }
    }

    private void handleSearchAction(Intent intent) {
        String query = intent.getStringExtra("query");
        // This special query value means the search text comes from the clipboard.
        if ("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD".equals(query)) {
            query = DeviceUtils.getClipboardText(this);
        }
        boolean lookupHelpExtra = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
        boolean showLookupHelp = LookupHelpDialog.shouldShowHelp(this) && lookupHelpExtra;
        // The full-search extra makes setSearchQuery empty the back stack and reconfigure the
        // search view first.
        boolean fromFullSearch = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", false);
        if (showLookupHelp) {
            showLookupHelpWith(query, "search");
        } else {
            setSearchQuery(query, fromFullSearch);
        }
    }

    /**
     * Replaces the article fragment in the details pane
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void replaceDetailsFragment(Fragment fragment) {

        // Any text-selection action mode from the old fragment is finished before the swap so it
        // does not stay on screen.
        if (actionMode != null) {
            actionMode.finish();
        }
        actionMode = null;

        final FragmentManager manager = getSupportFragmentManager();

        // On API 24 a long back stack is trimmed before adding another entry
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && manager.getBackStackEntryCount() >= 15) {
            // For example, with 15 entries the stack is popped down to 2, and the commit below
            // makes it 3.
            while (manager.getBackStackEntryCount() > 2)
                manager.popBackStackImmediate();
        }

        FragmentTransaction transaction = manager.beginTransaction();

        // Passing a null tag makes replaceDetailFragment call replace without a tag.
        replaceDetailFragment(transaction, R.id.details_pane, fragment, null);

        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();

        // The commit is asynchronous; executing pending transactions on the next loop pass
        // attaches the new fragment soon after, and an IllegalStateException there, such as one
        // thrown while transactions are already running, is ignored.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.executePendingTransactions();
                } catch (IllegalStateException e) {

                }
            }
        });
    }

    /**
     * Returns true unless DictionaryManager reports at least one dictionary key as pending; a null
     * or empty dictionary array gives true.
     */
    public static boolean hasNoActiveDictionary(Context c) {
        boolean noActivePackage = true;
        DictionaryManager dm = DictionaryManager.getInstance(c);
        DictionaryInfo[] all = dm.getDictionaries();
        for (int i = 0; all != null && i < all.length; i++) {
            if (dm.isPending(all[i].getKey())) {
                noActivePackage = false;
                break;
            }
        }
        return noActivePackage;
    }

    /**
     * Articles can be fetched: the network is there, or every dictionary is on the device.
     */
    public static boolean isUnlocked(Context c) {
        return AppUtils.isOnline(c) || hasNoActiveDictionary(c);
    }

    private void handleBulkNotification(Intent intent) {
        String target = intent.getStringExtra("bulk_notification_target_screen");

        // A missing or empty target shows the purchase promo for the bulk notification; otherwise
        // BulkNotificationActivity opens with request code 4201, which onActivityResult does not
        // act on.
        if (TextUtils.isEmpty(target)) {
            showPromoDialogFor("Notification_Bulk");
        } else {
            Intent i = new Intent(this, BulkNotificationActivity.class);
            i.putExtra("bulk_notification_target_screen", target);
            startActivityForResult(i, 4201);

            clearIntent();
        }
    }

    /**
     * Opens the favorites list with the back stack entry "Favorites"; the frag argument is not
     * read.
     */
    private void showFavoritesFragment(Fragment frag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FavoritesFragment dialogFrag = new FavoritesFragment();
        replaceDetailFragment(transaction, R.id.details_pane, dialogFrag);
        transaction.addToBackStack("Favorites");
        transaction.commit();
    }

    private boolean isBannerVisibleFor(Fragment fragment) {
        boolean visible = false;

        // Settings screens never show the banner, the About screen shows it only in the multi-pane
        // layout, and any other fragment, including none, shows it.
        if (fragment instanceof SettingsFragment || fragment instanceof TTTSettingsFragment) {
            visible = false;
        } else if (fragment instanceof AboutDictionaryFragment) {
            visible = isMultiPaneLayout();
        } else if (fragment instanceof ArticlePagerFragment) {
            // nativeAdLoaded is set true by onNoAd and false by onAdLoaded. The banner therefore
            // shows over an article only when no native ad arrived.
            visible = nativeAdLoaded;
        } else {
            visible = true;
        }
        return visible;
    }

    private Fragment findFragmentByTagName(String tagName) {
        FragmentManager fm = getSupportFragmentManager();
        // Returns null when there is no fragment manager or no fragment under the tag.
        return (fm != null) ? fm.findFragmentByTag(tagName) : null;
    }

    private void onPromoClosed(String action) {
        Context context = this;
        if (promoDialog != null && promoDialog.isAdded()) {
            promoDialog.dismissAllowingStateLoss();
        }
        // The action string is logged as a notification open, and the Word of the Day for the
        // current time is then shown in the details pane.
        MonetizationAnalytics.logNotificationOpen(context, action);
        // Show the Word of the Day
        Calendar today = Calendar.getInstance();
        showWordOfDay(today.getTimeInMillis());
        // The intent is cleared so a later replay does not repeat the Word of the Day.
        clearIntent();
    }

    private boolean isFragmentAdded(String className) {
        Fragment fragment = findFragmentByTagName(className);
        return fragment != null && fragment.isAdded();
    }

    /**
     * Builds a fresh intent carrying only the action and the bulk target screen extra; all other
     * extras of the current intent are dropped.
     */
    private void setIntentAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("bulk_notification_target_screen",
                getIntent().getStringExtra("bulk_notification_target_screen"));
        setIntent(intent);
    }

    /**
     * Reuses the article fragment already in the details pane; otherwise a new one replaces the
     * pane, and the url is loaded right after the commit is posted.
     */
    private boolean showWordDetail(String link) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.details_pane);

        ArticleFragment article = null;
        if (fragment instanceof ArticleFragment) {
            article = (ArticleFragment) fragment;
        } else {
            article = new ArticleFragment();
            replaceDetailsFragment(article);
        }
        article.loadUrl(link);
        return true;
    }

    /**
     * Parses everything after the first "idx=" as an int, so idx must be the last parameter:
     * "page?idx=42" gives 42, while "page?idx=42&x=1" fails to parse and gives -1, as do null urls
     * and urls without "idx=".
     */
    private int parseIndexParam(String url) {
        int idx = -1;
        if (url != null) {
            int beginIndex = url.indexOf("idx=");
            if (beginIndex != -1) {
                beginIndex = beginIndex + "idx=".length();
                url = url.substring(beginIndex);
                try {
                    idx = Integer.parseInt(url);
                } catch (NumberFormatException e) {
                    // pass
                    idx = -1;
                }
            }
        }
        return idx;
    }

    /**
     * Opens the favorites fragment for bookmark links.
     *
     * @return true if the link was handled
     */
    private boolean handleBookmarkLink(String url) {
        if (url != null && url.startsWith("//bookmarks/")) {
            showFragment(FavoritesFragment
                    .newInstance(FavoritesFragment.parseFolder(url)));
            return true;
        }
        return false;
    }

    /**
     * The sources that get the com.fenlerel.buy BuyFragment in showPromoDialogFor.
     */
    private boolean isKnownNotificationTarget(String action) {
        // The five listed strings give true; any other source string gives false.
        boolean res = true;
        switch (action) {
            case "Article_Popup":
            case "Notification_Bulk":
            case "Notification_Trial":
            case "Notification_Personal":
            case "On_Startup":
                break;
            default:
                res = false;
        }
        return res;
    }

    /**
     * These getters look the view up on every call and return null when the current layout has no
     * view with that id.
     */
    public ProgressBar getAudioProgressBar() {
        return findViewById(R.id.imageAudioProgress);
    }

    public TextView getWordTextView() {
        return findViewById(R.id.textWord);
    }

    public ImageView getTitleImageView() {
        return findViewById(R.id.imageTitle);
    }

    public ImageView getTitleRightImageView() {
        return findViewById(R.id.imageTitleRight);
    }

    public View getToolbarShadowView() {
        return findViewById(R.id.viewToolbarShadow);
    }

    /**
     * Hides the offline-mode row inside the toolbar layout; showOfflineBar shows it again.
     */
    public void hideOfflineBar() {
        View layoutToolbar = findViewById(R.id.layoutToolbar);
        RelativeLayout linearLayout = layoutToolbar.findViewById(R.id.offlineMode);
        linearLayout.setVisibility(View.GONE);
    }

    public void searchCurrentQuery() {
        searchWord(searchView.getQuery().toString());
    }

    /**
     * Called from onPause; it hides the results banner, forgets the cached fragment and pops the
     * back stack up to and including the entry named "msdict_search_fragment", or only refreshes
     * the drawer when the back stack is empty.
     */
    void dismissSearchFragment() {
        if (searchFragment == null) {
            return;
        }
        searchFragment.setBannerVisible(false);
        searchFragment = null;
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            handleDetailsPaneChange();
        } else {
            fm.popBackStackImmediate("msdict_search_fragment",
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public boolean isActivityResumed() {
        return resumed;
    }

    /**
     * Refreshes the drawer selection; on tablets an About fragment left in the pane is popped and
     * reopened through showAboutDictionary, which on tablets shows it as a dialog.
     */
    void handleDetailsPaneChange() {
        updateDrawerSelection();

        if (DisplayUtils.isTablet(this)) {
            Fragment fragment = getSupportFragmentManager()
                    .findFragmentById(R.id.details_pane);
            if (fragment instanceof AboutDictionaryFragment) {
                onBackPressed();
                showAboutDictionary();
            }
        }
    }

    /**
     * Clears the dictionary cache, the recent searches and every bookmark, saves both lists, and
     * then recreates the activity so every screen reloads from the emptied state.
     */
    public void resetDictionaryState() {
        DictionaryManager.clearCache(this);
        RecentSearches recentSearches = RecentSearches.restore(this);
        recentSearches.clear();
        recentSearches.save(this);

        BookmarkManager.getRootBookmark(this).clearChildren();
        BookmarkManager.persistBookmarks(this);
        recreateActivity();
    }

    public void recreateActivity() {
        recreate();
    }

    public void showDownloadReadyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.message_download_ready_title);
        builder.setMessage(R.string.message_download_ready_text);
        builder.setNeutralButton(android.R.string.ok, null);
        builder.create().show();
    }

    public void showTttSettings() {
        replaceDetailsFragment(TTTSettingsFragment.newInstance());
    }

    /**
     * Opens the first help URL that can be handled in the internet browser
     */
    void openHelpUrl() {
        // A null list does nothing; each url is tried in order, a failure is logged and the next
        // one tried, and the first activity that starts ends the loop.
        String allUrls[] = DictionaryUrls.baseUrls;
        if (allUrls == null) {
            return;
        }
        Intent intent = null;
        for (int i = 0; i < allUrls.length; i++) {
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(allUrls[i]));

                startActivity(intent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showCacheIndexDialog() {
        // Runs only when some bookmarks point at dictionaries that are missing; an earlier relink
        // dialog under the same tag is removed in the same transaction.
        if (BookmarkManager.hasMissingDictionaries(this)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag(FavoritesRelinkDialog.class.getCanonicalName());
            if (prev != null) {
                ft.remove(prev);
            }

            dictionaryDialog = new FavoritesRelinkDialog();

            // Nothing is added while the activity is finishing, and an IllegalStateException from
            // the commit is ignored.
            if (!isFinishing()) {
                try {
                    ft.add(dictionaryDialog, FavoritesRelinkDialog.class.getCanonicalName());
                    ft.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                }
            }
        }
    }

    /**
     * Shows the lookup help with a null title and the "search" word through showSearch.
     */
    public void showLookupDialog() {
        showSearch(null);
    }

    public boolean showDownloadPrompt() {
        // Opening the prompt over an article also sets PopupManager.downloadShown.
        if (getDetailsFragment() instanceof ArticlePagerFragment) {
            PopupManager.downloadShown = true;
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button acts: it runs the download checks in
                // wasRequestedRecently and turns off the download preference if the settings
                // screen is showing.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    wasRequestedRecently();
                    Fragment curFragment = getDetailsFragment();
                    if (curFragment instanceof SettingsFragment) {
                        ((SettingsFragment) curFragment)
                                .disableDownloadPref();
                    }
                }
            }
        };

        Context context = MSDictApp.asContext(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_download_whole_dict);

        View layout = View.inflate(context, R.layout.download_prompt, null);
        builder.setView(layout);
        builder.setNegativeButton(R.string.btn_do_not_download, listener);
        builder.setPositiveButton(R.string.btn_download, listener);

        downloadPromptDialog = builder.create();
        downloadPromptDialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // A null field means the dismiss was already handled, so the checkbox is
                        // read only once per prompt.
                        if (downloadPromptDialog == null) {
                            return;
                        }

                        View layout = downloadPromptDialog
                                .findViewById(R.id.check_box);

                        CheckBox dontAsk = (CheckBox) layout;
                        // The don't-ask checkbox is read on every dismiss, including the cancel
                        // from onPause, and a checked box stores the prompt as suppressed.
                        if (dontAsk.isChecked()) {
                            PopupManager.setDownloadPromptSuppressed(
                                    MainActivity.this, true);
                        }
                        downloadPromptDialog = null;
                    }
                });

        downloadPromptDialog.show();
        return true;
    }

    /**
     * Online, it shows the rate dialog when AppConfig allows it or opens the market page
     * otherwise; offline, it shows whatever PopupManager picks and returns false. Any exception or
     * error is swallowed and gives false.
     */
    public boolean handleRateRequest() {

        try {
            if (AppUtils.isOnline(this)) {
                if (AppConfig.isRateDialogEnabled()) {
                    return showRateDialog();
                } else {
                    return openMarketPage();
                }
            } else {
                PopupManager.PopupType type = PopupManager.chooseDownloadOrNone(this, false);
                handleDownloadAction(type, null);
            }
        } catch (Exception e) {
            // unable to open market view
            e.printStackTrace();
        } catch (Throwable e) {
            // unable to open market view
        }

        return false;
    }

    public void showOfflineBar() {
        View layoutToolbar = findViewById(R.id.layoutToolbar);
        RelativeLayout linearLayout = layoutToolbar.findViewById(R.id.offlineMode);
        linearLayout.setVisibility(View.VISIBLE);
    }

    public void showDownloadFragment() {
        // A fragment added by a commit that has not run yet is not found by tag, so the check is
        // repeated inside the posted Runnable, after earlier pending commits have had a chance to
        // run.
        if (isActiveDialogShowing() || isDownloadShowing()) {
            return;
        }

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (isActiveDialogShowing() || isDownloadShowing()) {
                    return;
                }

                try {
                    FragmentManager fm = getSupportFragmentManager();

                    FragmentTransaction transaction = fm.beginTransaction();
                    RemoveAdsDialog dlgFragment = new RemoveAdsDialog();
                    transaction.add(dlgFragment, RemoveAdsDialog.CANONICAL_NAME);
                    // The RemoveAdsDialog is added under its CANONICAL_NAME tag, which
                    // isDownloadShowing and getDownloadFragment look up.
                    transaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) { }
            }
        });
    }

    public void clearToolbarMenu() {
        if (toolbar != null) {
            toolbar.getMenu().clear();
        }
    }

    @Override
    public void onGoPremiumClick() {
        showPromoDialogFor("Ad_Banner_Premium");
    }

    @Override
    public void onBannerSizeChanged() {
        // The FAB sits above the banner with a gap of DisplayUtils.dpToPx(8.0F) added to the
        // banner height, or at dpToPx(80.0F) when there is no banner.
        setFabBottomMargin(adBanner != null ? adBanner.getHeight()
                + (int) DisplayUtils.dpToPx(8.0F) : (int) DisplayUtils.dpToPx(80.0F));
    }

    /**
     * Builds the article list around url: it finds the row with the same idx, then scans up to 35
     * rows on each side, at most 71 rows, keeping rows of view type 0 and noting where url itself
     * lands in the list.
     */
    public int binarySearchPosition(SearchResultAdapter adapter, String url, ArrayList<String> urls) {
        int curIdx = -1;

        if (adapter != null && url != null) {
            int idx = parseIndexParam(url);

            // The search covers getTotalItemCount rows, while the scan window below is limited by
            // getCount.
            int start = binarySearchPosition(idx, adapter, 0, adapter.getTotalItemCount() - 1);

            // Example: a match at row 100 of 500 scans rows 65 to 135; no match gives start -1, so
            // rows 0 to 34 are scanned and url is found only if it lies there.
            int clampLeft = Math.max(0, start - 35);
            int clampRight = Math.min(adapter.getCount() - 1, start + 35);

            for (int i = clampLeft; i <= clampRight; i++) {
                if (adapter.getItemViewType(i) == 0) {
                    String obj = (String) adapter.getItem(i);
                    urls.add(obj);
                    if (obj.equals(url)) {
                        curIdx = urls.size() - 1;
                    }
                }
            }
        }

        return curIdx;
    }

    @Override
    public void onNoAd() {
        // Records that no native ad arrived and refreshes, so the banner can show over the article
        // in place of the native ad.
        nativeAdLoaded = true;
        updateAdsAndFragments();
    }

    /**
     * Sets only the end margin of the horizontal toolbar layout and keeps its other margins.
     */
    public void setToolbarEndMargin(int margin) {
        LinearLayout linearHorizontal = findViewById(R.id.linearToolbarHorizontal);
        Toolbar.LayoutParams params = (Toolbar.LayoutParams) linearHorizontal.getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin, margin, params.bottomMargin);
    }

    public void openWordIndex(final int idx, final String page) {
        // When page names a different dictionary than the current one, the list is opened by a
        // task queued until DictionaryManager has switched; otherwise it opens at once.
        if (DictionaryManager.getInstance(MainActivity.this).isDifferentFromCurrent(page)) {
            DictionaryManager.getInstance(MainActivity.this).queueTask(this, page, new Runnable() {
                @Override
                public void run() {
                    openWordList(idx, page);
                }
            });
        } else
            openWordList(idx, page);
    }

    public void showWordOfDay(long time) {
        // Offline while a dictionary is still pending, PopupManager picks a download or no popup
        // instead of showing the Word of the Day.
        if (!AppUtils.isOnline(this) && !hasNoActiveDictionary(this)) {
            PopupManager.PopupType type = PopupManager.chooseDownloadOrNone(this, true);
            handleDownloadAction(type, null);
        } else {
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            WotdFragment dialogFrag = WotdFragment.newInstance(time);
            replaceDetailFragment(transaction, R.id.details_pane, dialogFrag);
            transaction.addToBackStack(
                    WotdFragment.class.getCanonicalName());
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Creates the interstitial helper on first use and asks it to preload on every call.
     */
    public void isAutoTheme(Context context) {
        if (monetizationHelper == null) {
            monetizationHelper = new InterstitialAdManager(context);
        }
        monetizationHelper.preload(context);
    }

    /**
     * Shows the cache index dialog, replacing any earlier one under the same tag, and passes the
     * dismiss listener on to it; nothing is added while the activity is finishing.
     */
    public void showDismissableDialog(DialogInterface.OnDismissListener dialog) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(CacheIndexFragment.class.getCanonicalName());
        if (prev != null) {
            ft.remove(prev);
        }
        cacheIndexDialog = new CacheIndexFragment();

        if (dialog != null) {
            cacheIndexDialog.setOnDismissListener(dialog);
        }

        if (!isFinishing()) {
            try {
                ft.add(cacheIndexDialog, CacheIndexFragment.class.getCanonicalName());
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Opens the recent list with position -1, which showRecentFragment stores as the "position"
     * argument.
     */
    public void showDetailFragment(final Fragment backFrag) {
        showRecentFragment(backFrag, -1);
    }

    public void showRecentFragment(Fragment backFrag, int idx) {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        RecentFragment dialogFrag = new RecentFragment();

        Bundle args = new Bundle();
        args.putInt("position", idx);
        dialogFrag.setArguments(args);

        replaceDetailFragment(transaction, R.id.details_pane, dialogFrag);
        transaction.addToBackStack("Recent");
        transaction.commit();
    }

    @Override
    public void openUrl(Fragment from, String url) {
        MsdictUri uri = MsdictUri.parse(url);
        if (uri.getScheme() != null) {
            if (!uri.getScheme().equalsIgnoreCase("msdict")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return;
            }
            url = url.substring(7);
            uri = MsdictUri.parse(url);
        }
        // The handlers run in order and the first one that returns true wins: premium gate,
        // table-of-contents link, bookmarks and then the article list.
        if (!tryPremiumLanguageGate(url, "Article_Popup") && !tryOpenLocalArticle(url, uri)
                && !handleBookmarkLink(url) && !showArticleList(from, url)) {
            showWordDetail(url);
        }
    }

    /**
     * Convenience form that replaces without a fragment tag.
     */
    public void replaceDetailFragment(FragmentTransaction transaction, int containerId, Fragment fragment) {
        replaceDetailFragment(transaction, containerId, fragment, null);
    }

    public void replaceDetailFragment(FragmentTransaction transaction, int containerId, Fragment fragment, String tag) {
        Fragment current = getSupportFragmentManager().findFragmentById(containerId);
        // The current fragment is removed explicitly before replace, in the same transaction.
        if (current != null) {
            transaction.remove(current);
        }
        if (tag == null) {
            transaction.replace(containerId, fragment);
        } else {
            transaction.replace(containerId, fragment, tag);
        }
        // This runs before the caller commits, so it still sees the old fragment; the back stack
        // listener refreshes the selection again after commits that add to the back stack.
        updateDrawerSelection();
    }

    /**
     * The from string is used only for GoPremium, where it becomes the promo source; the Rate case
     * also marks the rate dialog as shown once, and any other type does nothing.
     */
    public void handleDownloadAction(PopupManager.PopupType type, String from) {
        switch (type) {
            case GoPremium:
                showPromoDialogFor(from);
                break;
            case RemoveAds:
                showDownloadFragment();
                break;
            case OfferApp:
                startOfferDownload();
                break;
            case LicenseAgreement:
                showLicenseDialog();
                break;
            case Interstitial:
                showInterstitial(this);
                break;
            case Rate:
                showRateDialog();
                RateHelper.markRateShownOnce();
                break;
            case Download:
                showDownloadPrompt();
                break;
            case NoInternetConnection:
                DialogHelper.showNetworkUnavailableDialog(this);
                break;
            default:
                break;
        }
    }

    public void setDictionaryListener(DictionaryManager.Listener listener) {
        dictionaryListener = listener;
    }

    protected void setupSearchView(SearchView sv) {
        if (sv != null) {
            sv.setVisibility(View.VISIBLE);
            sv.setSearchActivity(this);
            sv.setImeOptions(EditorInfo.IME_ACTION_NONE);
            sv.setQueryHint(getString(R.string.search_field_hint));
            // Without a stored language, the first installed dictionary's language is used; with
            // no dictionaries it stays null.
            if (searchLanguage == null) {
                DictionaryInfo[] dicts = DictionaryManager.getInstance(
                        MainActivity.this).getDictionaries();
                if (dicts != null && dicts.length > 0) {
                    searchLanguage = dicts[0].getLanguage();
                }
            }
            sv.setLanguage(searchLanguage);

            sv.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    return false;
                }
            });

            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Offline while a dictionary is still pending, typing only raises a download
                    // popup for non-empty text and never searches.
                    if (!AppUtils.isOnline(MainActivity.this) && !hasNoActiveDictionary(MainActivity.this)) {
                        // Show the popup only once the user has typed something
                        if (!TextUtils.isEmpty(newText) && !hasNoActiveDictionary(MainActivity.this)) {
                            PopupManager.PopupType type = PopupManager.chooseDownloadOrNone(MainActivity.this, true);
                            handleDownloadAction(type, null);
                        }
                        return false;
                    }
                    Fragment curFragment = getSupportFragmentManager().findFragmentById(
                            R.id.details_pane);
                    boolean inResultsFragment = curFragment instanceof SearchResultsFragment;
                    // Results appear when the results fragment is already shown, or when text is
                    // typed on the home screen; an empty field on home leaves the home screen in
                    // place.
                    boolean typedOnHome = newText.length() > 0
                            && curFragment instanceof HomeFragment;
                    boolean showSearchResults = inResultsFragment || typedOnHome;

                    // Comparing with lastQuery skips repeated events carrying the same text, so
                    // each distinct text searches once.
                    boolean firstOrNew = !TextUtils.equals(lastQuery, newText);
                    lastQuery = newText;
                    boolean handled = false;
                    if (showSearchResults && firstOrNew) {
                        searchWord(newText);
                        pendingSearchQuery = newText;
                        handled = true;
                    }
                    return handled;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Offline while a dictionary is pending, submitting shows the no-connection
                    // dialog and searches nothing.
                    if (!AppUtils.isOnline(MainActivity.this) && !hasNoActiveDictionary(MainActivity.this)) {
                        handleDownloadAction(PopupManager.PopupType.NoInternetConnection, null);
                        return false;
                    }

                    searchWord(query);
                    // Each early false leaves the submit unhandled when no results fragment,
                    // adapter or adapter query is available.
                    if (searchFragment == null) {
                        return false;
                    }
                    SearchResultAdapter adapter = (SearchResultAdapter) searchFragment.getResultsAdapter();
                    if (adapter == null) {
                        return false;
                    }
                    String queryText = adapter.getQuery();
                    if (queryText == null) {
                        return false;
                    }
                    // The article url is the adapter's query, "?" and the RecordLocation text
                    // built with method 2 and the typed query; it then goes through openUrl.
                    RecordLocation recLoc = new RecordLocation();
                    recLoc.setMethod((byte) 2);
                    recLoc.setText(query);
                    String url = queryText + "?" + recLoc.toString();
                    openUrl(null, url);
                    return true;
                }
            });

            sv.setOnCameraClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The screen width goes to OcrCaptureActivity in the "width" extra.
                    Point p = DisplayUtils.getScreenSize(MainActivity.this);
                    Intent intent = new Intent(MainActivity.this, OcrCaptureActivity.class);
                    intent.putExtra("width", p.x);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onAdLoaded(Object ad, String type) {
        nativeAdLoaded = false;
        updateAdsAndFragments();

        Resources res = getResources();
        int size = (int) res.getDimension(R.dimen.article_native_ad_height);
        int sb = (int) DisplayUtils.dpToPx(8.0F);
        setFabBottomMargin(size + sb);
    }

    @Override
    public void onSkuResolved(String dictName) {
        super.onSkuResolved(dictName);

        // Once the SKU is known, a startup popup chosen from the current intent action is shown
        // with the "On_Startup" source, unless the activity is finishing.
        if (!isFinishing()) {
            PopupManager.PopupType type = PopupManager.choosePopupForIntent(this,
                    getIntent().getAction());
            handleDownloadAction(type, "On_Startup");
        }
    }

    /**
     * Dismisses any lookup help first and adds the new one in a posted Runnable, so the dismissal
     * is processed before the add; the alternative style is used when shouldShowHelp reports
     * false.
     */
    public void showLookupHelpWith(final String title, final String tryWord) {
        showLookupHelpFragment();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                boolean altStyle = !LookupHelpDialog.shouldShowHelp(MainActivity.this);
                LookupHelpDialog dialog = LookupHelpDialog.newInstance(title, tryWord, altStyle);
                transaction.add(dialog, LookupHelpDialog.tag);
                transaction.commitAllowingStateLoss();
            }
        });
    }

    /**
     * Opens the article list around the entry matching the given title in
     * the given dictionary.
     *
     * @param title - the clicked word
     * @param link - the dictionary to search in
     * @param comesFrom - the url shown when the word is not found
     */
    public void openArticle(String title, String link, String comesFrom) {
        // A fresh adapter over the given dictionary with an empty filter gives the full key list,
        // independent of the on-screen results.
        SearchResultAdapter adapter = new SearchResultAdapter();
        adapter.setDictionary(link);
        adapter.applyFilterText("");

        ArrayList<String> urls = new ArrayList<>();

        // parameter for binary search
        SearchResultAdapter.SearchQuery query = adapter.getQueryObject();
        int end = adapter.getCount();

        int curIdx = 0;
        int idx = binarySearchEntry(title, query, 0, end);

        // On a match, up to 35 rows on each side with view type 0 are collected, and curIdx points
        // at the row whose item id equals the match; when no id matches, curIdx stays 0.
        if (idx != -1) {
            int clampLeft = Math.max(0, idx - 35);
            int clampRight = Math.min(adapter.getCount() - 1, idx + 35);

            for (int i = clampLeft; i <= clampRight; i++) {
                if (adapter.getItemViewType(i) == 0) {
                    urls.add((String) adapter.getItem(i));
                    if (adapter.getItemId(i) == idx) {
                        curIdx = urls.size() - 1;
                    }
                }
            }
        } else {
            // Without a match, the pager shows only comesFrom.
            urls.add(comesFrom);
        }

        replaceDetailsFragment(ArticlePagerFragment.newInstance(urls, curIdx));
    }

    @Override
    public void onResult(String rawQuery, String comesFrom, boolean manageListener) {
        if (rawQuery != null && rawQuery.length() > 0) {
            // HTML tags are removed before the text is used as a search query.
            pendingSearchQuery = HtmlFormatter.stripTags(rawQuery);

            if (manageListener) {
                // Put the query into the search field from the main view's queue
                View mainView = findViewById(R.id.main_view);
                if (mainView != null) {
                    // Posting to the main view delays setQuery until the view's queue runs, after
                    // the current result callback returns.
                    mainView.post(setQueryRunnable);
                }
            } else {
                // Without listener management, the result leads to an article popup for comesFrom
                // instead of a query update.
                onArticlePopup(comesFrom);
            }
        }
    }

    public void setSearchQuery(String query, boolean previewFullSearch) {
        if (previewFullSearch) {
            // A full search first empties the back stack and sets up the search view again, then
            // puts the query into the field without submitting it and focuses it.
            popAllBackStack();
            loadConfiguration();
        }
        SearchView searchView = showSettingsDialog();
        searchView.setQuery(query, false);
        showSettingsDialog().requestFocus();
    }

    @Override
    public void showDictionaryPicker(ArrayList<String> openedDicts) {
        // The payment method fragment is dismissed before the picker opens.
        showPromoFragment();
        super.showDictionaryPicker(openedDicts);
    }

    @Override
    public void openWordList(ArrayList<String> names, int idx) {
        replaceDetailsFragment(ArticlePagerFragment.newInstance(names, idx));
    }

    @Override
    public void onActivationFinished(boolean activationSuccessful) {
        // Make sure the predefined key is checked only once
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
                .edit();
        // Written with commit so the flag is on disk before recreateActivity or finish below.
        editor.putBoolean("predefined-key-checked", true);
        editor.commit();

        updateAdsAndFragments();
        // On success the user becomes premium, the dictionary state is reset if an update is
        // pending, and the activity is recreated; on failure the activity finishes only when no
        // trial days are left.
        if (activationSuccessful) {
            MSDictApp.setPremium(true, this);

            if (DictionaryManager.getInstance(this).hasPendingUpdate()) {
                resetDictionaryState();
            }

            // Recreate the activity to let it realize that we got premium
            recreateActivity();
            showActiveDialog();
        } else {
            // don't exit if we still have some tries to activate
            if (RegistrationManager.getInstance(this).getTrialDays() <= 0) {
                PopupManager.adsShown = false;
                this.finish();
            }
        }

        // onPurchaseStateChanged does nothing unless the activity is resumed.
        onPurchaseStateChanged();
    }

    /**
     * Starts activation with the predefined key if there is one and it
     * hasn't been checked yet.
     *
     * @return if activation has been initiated
     */
    boolean checkPredefinedKey(DictionaryManager dictMan) {
        // Runs only when DictionaryManager is ready and the trial is not activated; it also
        // reloads the language bar as a side effect.
        if (dictMan != null && dictMan.isReady()) {
            loadDictionaries();
            TrialManager trm = TrialManager.getInstance();
            if (!trm.isActivated()) {
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(this);
                if (!preferences.getBoolean("predefined-key-checked", false)) {
                    String predefinedKey = trm.readKeyResource();
                    // A missing key is recorded as checked at once; a present key while the user
                    // is not logged in is left unchecked, so the next call tries again.
                    if (predefinedKey == null) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("predefined-key-checked", true);
                        // Use commit instead of apply so that we don't re-try the activation in the next launch
                        editor.commit();
                    } else if (DeviceUtils.isLoggedIn(this)) {
                        new ActivationTask(this).startActivation(predefinedKey);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public boolean canRefresh(BaseMenuFragment fragment) {
        return false;
    }

    @Override
    public Activity getActivity2() {
        return this;
    }

    /**
     * Like openArticle but with a known index: for idx 10 it scans rows 0 to 45, and for idx 100
     * of 120 rows it scans 65 to 119; curIdx is the list slot whose item id equals idx, or 0 when
     * none does.
     */
    public void openWordList(int idx, String page) {
        SearchResultAdapter adapter = new SearchResultAdapter();
        adapter.setDictionary(page);
        adapter.applyFilterText("");

        ArrayList<String> urls = new ArrayList<>();
        int curIdx = 0;

        int clampLeft = Math.max(0, idx - 35);
        int clampRight = Math.min(adapter.getCount() - 1, idx + 35);

        for (int i = clampLeft; i <= clampRight; i++) {
            if (adapter.getItemViewType(i) == 0) {
                urls.add((String) adapter.getItem(i));
                if (adapter.getItemId(i) == idx) {
                    curIdx = urls.size() - 1;
                }
            }
        }

        replaceDetailsFragment(ArticlePagerFragment.newInstance(urls, curIdx));
    }

    @Override
    public void onPurchaseCompleted(String skuName) {
        super.onPurchaseCompleted(skuName);

        // The dictionary state is reset only when the purchase made the user premium and an update
        // is pending.
        if (DictionaryManager.getInstance(this).isPremiumPurchased()
                && DictionaryManager.getInstance(this).hasPendingUpdate()) {
            resetDictionaryState();
        }
    }

    public void showSearchFragment(String url, boolean showKeyboard) {
        // Define the Fragment Manager
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The search view's left edge is passed to a new results fragment.
        int left = searchView.getLeft();
        Fragment searchFragment = fragmentManager.findFragmentById(R.id.details_pane);
        if (searchFragment instanceof SearchResultsFragment) {
            this.searchFragment = (SearchResultsFragment) searchFragment;
        } else {
            this.searchFragment = SearchResultsFragment.newInstance(url, left);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // A new results fragment is added with the tag "msdict_search_fragment" and a back
            // stack entry named after its class.
            replaceDetailFragment(transaction, R.id.details_pane, this.searchFragment, "msdict_search_fragment");
            transaction.addToBackStack(SearchResultsFragment.class.getCanonicalName());
            transaction.commitAllowingStateLoss();
        }

        // The explicit show makes a reused fragment visible if it had been hidden.
        fragmentManager.beginTransaction().show(this.searchFragment)
                .commitAllowingStateLoss();
        this.searchFragment.setBannerVisible(true);
        this.searchFragment.setSearchText(url);

        if (showKeyboard) {
            // Focusing and showing the keyboard are posted so they run after the fragment commits
            // above.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Show keyboard for searching
                    showSettingsDialog().requestFocus();
                    toggleKeyboard();
                }
            });
        }
    }

    @Override
    public void showArticles(ArrayList<String> names, int idx) {
        replaceDetailsFragment(ArticlePagerFragment.newInstance(names, idx));
    }

    public boolean showInterstitial(Context context) {
        boolean shown;
        // Returns false when no interstitial helper exists yet; a shown ad is reported to
        // TapToTranslate.
        if (monetizationHelper != null) {
            shown = monetizationHelper.show(context);
        } else {
            shown = false;
        }
        if (shown) {
            TapToTranslate.onAdShown(this);
        }
        return shown;
    }

    @Override
    public void onStateChanged() {
        updateAdsAndFragments();
        refreshOfflineSwitch();
    }

    public void onArticlePopup(String dictionary) {
        // Offline while a dictionary is pending, the article is loaded first and the download
        // popup is chosen in its callback; online, PopupManager's next popup is shown with the
        // "Article_Popup" source.
        if (!AppUtils.isOnline(this) && !hasNoActiveDictionary(this)) {
            DictionaryManager.loadArticle(this, dictionary, new Runnable() {
                @Override
                public void run() {
                    PopupManager.PopupType type = PopupManager.chooseDownloadOrNone(MainActivity.this, true);
                    handleDownloadAction(type, "Article_Popup");
                }
            });
        } else {
            handleDownloadAction(PopupManager.nextPopup(this), "Article_Popup");
        }
    }

    @Override
    protected void onStoragePermissionChecked(boolean hasPermission) {
        // The startup popup is chosen from the current intent action before the superclass handles
        // the permission result.
        if (!isFinishing()) {
            PopupManager.PopupType type = PopupManager.choosePopupOnAction(this,
                    getIntent().getAction());
            handleDownloadAction(type, "On_Startup");
        }
        super.onStoragePermissionChecked(hasPermission);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Clear focus from an edit field and hide the keyboard when touching outside of it
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View currentFocus = getCurrentFocus();
            if (currentFocus instanceof EditText) {
                Rect rect = new Rect();
                currentFocus.getGlobalVisibleRect(rect);
                // Raw screen coordinates are compared with the field's global visible rectangle;
                // the event is then passed on either way.
                if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    currentFocus.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onLicenseReady() {
        // Dismisses the purchase dialog once the license is ready.
        showActiveDialog();
    }

    public void searchWord(String text) {
        showSearchFragment(text, false);
    }

    public void setDrawerIndicator(boolean showindicator) {
        drawerToggle.setDrawerIndicatorEnabled(showindicator);
    }

    @Override
    protected void onLicenseChanged() {
        // Dismisses the RemoveAdsDialog when the license changes.
        dismissDialogSafely(getDownloadFragment());
    }

    /**
     * Opens a pager holding only this link.
     */
    public void showSingleWordList(String link) {
        ArrayList<String> urls = new ArrayList<>();

        urls.add(link);

        replaceDetailsFragment(ArticlePagerFragment.newInstance(urls, 0));
    }

    public void showSearchHome(boolean showKeyboard) {
        showSearchFragment("", showKeyboard);
    }

    @Override
    protected void onPurchaseStateChanged() {
        // Only runs while resumed; the drawer adapter is rebuilt so its rows match the new
        // purchase state.
        if (!isActivityResumed())
            return;

        drawerList.setAdapter(new DrawerAdapter(this));
        updateAdsAndFragments();

        Fragment details = getSupportFragmentManager()
                .findFragmentById(R.id.details_pane);
        // A details fragment of RegistrationManager's base type is asked to refresh itself.
        if (details instanceof RegistrationManager.AbstractAuBaseFragment) {
            RegistrationManager.AbstractAuBaseFragment baseFrag = (RegistrationManager.AbstractAuBaseFragment) details;
            baseFrag.refresh();
        }

        boolean showPromo = MSDictApp.isPromoEnabled(this)
                && !Billing.isPremiumUser(this);

        // Registered or subscribed users without an active promo, outside WordNet, get the
        // download prompt when PopupManager allows it, and any purchase dialog is dismissed.
        if ((MSDictApp.isRegistered(this) || MSDictApp.isSubscribedUser(this)) && !showPromo
                && !MSDictApp.isWordNet(this)
                && PopupManager.shouldShowDownload(this)) {
            handleDownloadAction(PopupManager.PopupType.Download, null);
            showActiveDialog();
        }
    }

    /**
     * Stores the language and pushes it to the search view when one exists.
     */
    public void setSearchLanguage(String searchLanguage) {
        this.searchLanguage = searchLanguage;
        if (searchView != null) {
            searchView.setLanguage(searchLanguage);
        }
    }

    public void setToolbarTitleVisible(boolean visible) {
        TextView titleView = findViewById(R.id.toolbar_title);
        if (titleView != null) {
            if (visible) {
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPurchaseCompleted() {
        // Rebuilds the drawer items in the existing adapter.
        DrawerAdapter adapter = (DrawerAdapter) drawerList.getAdapter();
        adapter.rebuildItems();
    }

    public void showPromoDialogFor(final String from) {
        // Nothing is added while an offer or a purchase dialog is showing; the check repeats
        // inside the posted Runnable, which also stops if the activity has been destroyed.
        if (isOfferShowing() || isActiveDialogShowing()) {
            return;
        }

        // Any purchase dialog still attached is dismissed before the new one is added.
        showActiveDialog();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (isOfferShowing() || isActiveDialogShowing()) {
                    return;
                }
                if (isDestroyed()) {
                    return;
                }
                // The purchase type picks the dialog class and tag; unset and unknown types fall
                // back to this package's BuyFragment, and unknown types are logged.
                String inappType = PurchaseHelper.getPurchaseType(MainActivity.this);
                switch (inappType) {
                    case "one-time":
                        // Known notification sources get the com.fenlerel.buy BuyFragment; all
                        // other sources get this package's BuyFragment. Both use BuyFragment.TAG,
                        // and getActiveDialogFragment accepts either class under that tag.
                        if (isKnownNotificationTarget(from)) {
                            addFragmentWithArgs(new com.fenlerel.buy.BuyFragment(), BuyFragment.TAG, from);
                        } else {
                            addFragmentWithArgs(new BuyFragment(), BuyFragment.TAG, from);
                        }
                        break;
                    case "subscription":
                        addFragmentWithArgs(new SubscriptionFragment(), SubscriptionFragment.TAG, from);
                        break;
                    case "subscription-triple":
                        addFragmentWithArgs(
                                new SubscriptionTripleDialog(), SubscriptionTripleDialog.canonicalName, from);
                        break;
                    case "not-initialized":
                        addFragmentWithArgs(new BuyFragment(), BuyFragment.TAG, from);
                        break;
                    default:
                        Log.e("MSDict:", "Unknown inapp type: " + inappType);
                        addFragmentWithArgs(new BuyFragment(), BuyFragment.TAG, from);
                        break;
                }
            }
        });
    }

    /**
     * Shows the lookup help with fromUrl as its title and the "search" word.
     */
    public void showSearch(String fromUrl) {
        showLookupHelpWith(fromUrl, "search");
    }

    public void showOfferFor(final String dictionary) {
        // Nothing happens while a purchase dialog is showing; otherwise any offer is dismissed and
        // a new one is added in a posted Runnable that checks the purchase dialog again.
        if (!isActiveDialogShowing()) {
            showOfferFragment();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (isActiveDialogShowing()) {
                        return;
                    }
                    FragmentManager fm = getSupportFragmentManager();

                    FragmentTransaction transaction = fm.beginTransaction();
                    OfferAppFragment dlgFragment = OfferAppFragment.create(dictionary);
                    transaction.add(dlgFragment, OfferAppFragment.CLASS_NAME);
                    transaction.commitAllowingStateLoss();
                }
            });

            // The offer event is logged even if the posted add later finds a purchase dialog and
            // bails out.
            MonetizationAnalytics.logEvent(this, "Offer_App_" + dictionary);
        }
    }

    @Override
    public void startCardPayment() {
        Intent intent = new Intent(this, PayWithCardWebActivity.class);
        intent.putExtra("show_progress_bar", true);
        intent.putExtra("show_error_on_warning", false);
        startActivityForResult(intent, 4101);
    }

    @Override
    public void onFinished() {
        super.onFinished();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
        // A details fragment that implements MSDictApp.Listener gets the same callback.
        if (fragment instanceof MSDictApp.Listener) {
            ((MSDictApp.Listener) fragment).onFinished();
        }

        // The stored intent is replayed once setup has finished, and then the startup popup is
        // chosen for the current intent action.
        handlePendingIntent();

        if (!isFinishing()) {
            PopupManager.PopupType type = PopupManager.choosePopupForAction(
                    this, getIntent().getAction());
            handleDownloadAction(type, "On_Startup");
        }

        // An account change makes the dictionary listener refresh its data and the ads be updated.
        if (DeviceUtils.hasAccountChanged(this)) {
            if (dictionaryListener != null) {
                dictionaryListener.onDataRefresh();
            }
            updateAdsAndFragments();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onActionModeStarted(ActionMode mode) {
        actionMode = mode;
        super.onActionModeStarted(mode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        boolean res = false;
        // 4101 is the card payment result and 4201 the bulk notification screen, which needs no
        // handling here.
        if (requestCode == 4101) {
            handlePurchaseResult(resultCode, data);
        } else if (requestCode == 4201) {

        } else if (requestCode == 2084) {
            // For request code 2084, TapToTranslate is enabled and started only when change_dict
            // is set and overlay permission is granted; change_dict is cleared either way.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("change_dict", false)) {
                if (Settings.canDrawOverlays(this)) {
                    TapToTranslateSettings.getInstance().setEnabled(getPackageName(), true, this);
                    MSDictApp.startTapToTranslate(this);
                }
            }
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("change_dict", false).apply();
        } else {
            try {
                // Other codes dismiss the purchase dialog and go to Billing; an exception there is
                // swallowed and leaves res false, which sends the result to the superclass again.
                showActiveDialog();
                res = Billing.handleActivityResult(this, requestCode, resultCode, data);
            } catch (Exception e) {
            }

            if (!res) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void saveUrl(String url) {
        // nothing here reads the url of the page swiped away from
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        // Establish url callback for newly attached article fragment
        if (childFragment instanceof ArticlePagerFragment) {
            ((ArticlePagerFragment) childFragment).setUrlSaver((ArticlePagerFragment.UrlSaver) this);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // An open drawer is closed first; then an article with its own history goes back
            // within it before the back stack is touched.
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawers();
                return;
            }
            Class<ArticleFragment> clz = ArticleFragment.class;
            FragmentManager fm = getSupportFragmentManager();
            Fragment activeFrag = fm.findFragmentById(R.id.details_pane);

            if (clz.isInstance(activeFrag)) {
                ArticleFragment frag = (ArticleFragment) activeFrag;
                if (frag.canGoBack()) {
                    frag.goBack();
                    return;
                }
            }
            // On phones, leaving the last back stack entry also clears the search text through
            // checkInAppPurchase.
            if (fm.getBackStackEntryCount() == 1 && !DisplayUtils.isTablet(this)) {
                checkInAppPurchase();
            }
            super.onBackPressed();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        DictionaryManager dm = DictionaryManager.getInstance(this);
        // Each refusal resets the switch to off and explains why: a running download gives a
        // toast, a license while a dictionary is pending gives the download prompt, and no offline
        // license gives the purchase promo.
        if (DownloadService.isDownloading()) {
            buttonView.setChecked(false);
            Toast.makeText(this, "The database is currently downloading!", Toast.LENGTH_LONG).show();
        } else if (dm.hasOfflineLicense(this) && !hasNoActiveDictionary(this)) {
            buttonView.setChecked(false);
            handleDownloadAction(PopupManager.PopupType.Download, null);
        } else if (!dm.hasOfflineLicense(this)) {
            buttonView.setChecked(false);
            showPromoDialogFor("Offline_Mode");
        }
        // The final state of the switch is stored on every change, so refreshOfflineSwitch can
        // restore it later.
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this).edit();
        editor.putBoolean("offline_switch", buttonView.isChecked());
        editor.commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle is told about the new configuration so its indicator follows the
        // change.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Debug builds turn on StrictMode's default checks.
        if (MSDictApp.DEBUG) {
            StrictMode.enableDefaults();
        }
        setupMainLayout();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(backStackListener);
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        uiRefresher = new ChangeObserver(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPurchaseStateChanged();
                    }
                });
            }
        });
        // On a fresh start, phones are held in portrait and the home fragment is committed and
        // executed at once, so onFirstCreate runs with it already in the pane.
        if (savedInstanceState == null) {
            nativeAdLoaded = false;
            if (!DisplayUtils.isTablet(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            replaceDetailFragment(transaction, R.id.details_pane, new HomeFragment());
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
            onFirstCreate();
            TapToTranslatePrefs.allow(this);
        } else {
            // A restored activity does not replay its intent, since intentPending starts true only
            // for the fresh case.
            intentPending = false;
        }
        initBilling();
    }

    @Override
    public void onDestroy() {
        // Destroys every banner ad view kept in SmartAdBanner's static list before the activity
        // goes away.
        for (AdView adView : SmartAdBanner.allAdViews) {
            if (adView != null) {
                adView.destroy();
            }
        }
        // copyAssetCache releases the interstitial helper.
        copyAssetCache();
        super.onDestroy();

        getSupportFragmentManager().removeOnBackStackChangedListener(
                backStackListener);

        searchMenuItem = null;
        searchFragment = null;

        // The view tree is recycled after the listener is removed and the references cleared.
        recycleViewTree(findViewById(R.id.main_view));

        if (adBanner != null) {
            adBanner.destroyAds();
        }
        System.gc();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Fragment detailPane = getSupportFragmentManager().findFragmentById(
                R.id.details_pane);
        // Each row id runs its screen and names an action for the analytics event; unknown ids log
        // "NONE".
        String action = "NONE";
        if (id == 503L) {
            action = "ABOUT";
            showAboutDictionary();
        } else if (id == 502L) {
            action = "HELP";
            // Help opens the feedback url when online, with a toast if no browser can handle it;
            // offline, PopupManager picks the popup.
            if (AppUtils.isOnline(this)) {
                try {
                    String redirectUrl = FeedbackUrl.buildUrl(this);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No application can handle this request." +
                            " Please install a webbrowser", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } else {
                handleDownloadAction(PopupManager.chooseDownloadOrNone(this, false), null);
            }
        } else if (id == 104L) {
            action = "GO_PREMIUM";
            showPromoDialogFor("Drawer_Menu");
        } else if (id == 301L) {
            action = "WORD_DAY";
            Calendar today = Calendar.getInstance();
            showWordOfDay(today.getTimeInMillis());
        } else if (id == 102L) {
            action = "SPECIAL_TOPICS";
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            TocFragment dialogFrag = new TocFragment();
            replaceDetailFragment(transaction, R.id.details_pane, dialogFrag);
            transaction.addToBackStack(dialogFrag.getClass().getCanonicalName());
            transaction.commit();
        } else if (id == 201L) {
            action = "RECENT";
            showDetailFragment(detailPane);
        } else if (id == 202L) {
            action = "FAVORITES";
            showFavoritesFragment(detailPane);
        } else if (id == 100L) {
            // Home empties the back stack, puts a new home fragment in the pane without a back
            // stack entry, sets up the search view again and clears the search text.
            popAllBackStack();
            action = "HOME";
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            replaceDetailFragment(transaction, R.id.details_pane,
                    new HomeFragment());
            transaction.commit();
            loadConfiguration();
            checkInAppPurchase();
        } else if (id == 101L) {
            action = "DICTIONARY";
            showDictionaryFragment();
        } else if (id == 501L) {
            action = "SETTINGS";
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            SettingsFragment dialogFrag = new SettingsFragment();
            replaceDetailFragment(transaction, R.id.details_pane, dialogFrag);
            transaction.addToBackStack("Settings");
            transaction.commit();
        } else if (id == 401L) {
            action = "RATE";
            handleRateRequest();
        } else if (id == 402L) {
            action = "SHARE";
            ShareAppDialog.shareApp(this);
        }

        MonetizationAnalytics.logEvent(this, "Navigation_Drawer_" + action);
        // The drawer closes after every click except one whose id is 0.
        if (id != 0) {
            drawerLayout.closeDrawers();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Let parent's handler try first
        if (super.onKeyDown(keyCode, event)) {
            return true;
        }

        if (getCurrentFocus() == searchView || event.getUnicodeChar() == 0) {
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_TAB) {
            return false;
        }

        // Without the search item the key is not consumed.
        if (searchMenuItem != null) {
            searchMenuItem.expandActionView();
        } else {
            return false;
        }

        // The typed character starts the query, so pressing "a" expands search with "a" in the
        // field.
        String inputChar = "" + (char) event.getUnicodeChar();
        searchView.setQuery(inputChar, false);
        searchView.requestFocus();
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        // The drawer is closed before any intent is handled.
        if (drawerLayout != null)
            drawerLayout.closeDrawer(Gravity.LEFT);
        if ("com.fenlerel.msdict.intent.action.BUY".equals(action)
                || "com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)
                || "com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action)) {

            // For promo actions, any purchase dialog is dismissed when the trial is not activated,
            // and the open is logged.
            TrialManager.initialize(this);
            TrialManager trm = TrialManager.getInstance();

            if (trm != null && !trm.isActivated()) {
                showActiveDialog();
            }

            MonetizationAnalytics.logNotificationOpen(this, action);

            // The stored intent is replaced by one carrying only the action and the bulk target,
            // so a later replay through handlePendingIntent sees the same promo action.
            setIntent(intent);
            setIntentAction(action);

            // While resumed, the promo is shown at once and the intent cleared; otherwise the
            // intent waits with intentPending set.
            if (isActivityResumed()) {
                if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)) {
                    handleBulkNotification(intent);
                    clearIntent();
                } else {
                    // BUY maps to the trial source and PERSONAL_PROMO to the personal source.
                    String target = null;

                    if ("com.fenlerel.msdict.intent.action.BUY".equals(action)) {
                        target = "Notification_Trial";
                    } else if ("com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action)) {
                        target = "Notification_Personal";
                    }

                    showPromoDialogFor(target);
                    clearIntent();
                }

                intentPending = false;
            } else {
                intentPending = true;
            }
            return;
        } else if ("com.fenlerel.msdict.intent.action.WOTD".equals(action)) {
            TrialManager.initialize(this);
            TrialManager trm = TrialManager.getInstance();
            if (trm != null && !trm.isActivated()) {
                showActiveDialog();
            }
            // Word of the Day intents dismiss the offer and then show the Word of the Day through
            // onPromoClosed.
            showOfferFragment();
            onPromoClosed(action);
            return;
        } else if ("com.fenlerel.msdict.intent.action.TTT".equals(action)) {
            showTttSettings();
            return;
        } else if ("com.fenlerel.msdict.intent.action.TTT_TRANSLATE".equals(action)) {
            showDictionaryFragment();
            return;
        }

        // Any other intent is stored for replay until the activity is resumed.
        if (!isActivityResumed()) {
            intentPending = true;
            setIntent(intent);
            return;
        }

        intentPending = false; // mark the intent as applied

        // Clears the back stack
        int flags = intent.getFlags();
        // With CLEAR_TOP, popping inclusive from the first entry empties the whole back stack; any
        // failure is logged.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            FragmentManager fm = getSupportFragmentManager();
            try {
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (action != null) {
            if (action.equals(Intent.ACTION_SEARCH)) {
                handleSearchAction(intent);
            } else if (action.equals(Intent.ACTION_VIEW) || action.equals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH")) {
                handleViewIntent(intent);
            } else if (action.equals("com.fenlerel.msdict.intent.action.LOCATE")) {
                handleLocateIntent(intent);
            } else if (action.equals("com.fenlerel.msdict.intent.action.CLIPBOARD_SETTINGS")) {
                showTttSettings();
            } else if (action.equals("com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG")) {
                // The cache index dialog opens first, and dismissing it opens the relink dialog
                // through showCacheIndexDialog.
                showDismissableDialog(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showCacheIndexDialog();
                    }
                });
            } else if (action.equals("com.fenlerel.msdict.intent.action.SHOW_LOOKUP")) {
                showLookupDialog();
            } else if (action.equals("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD")) {
                // The clipboard lookup waits for onWindowFocusChanged.
                clipboardLookupPending = true;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at menu items; home then acts as back.
        if (this.drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        MSDictApp.deactivateTtt();

        resumed = false;
        // createSettingsDialog cancels the download prompt, whose dismiss listener still runs and
        // stores the checkbox.
        this.createSettingsDialog();

        dismissSearchFragment();
        if (adBanner != null) {
            adBanner.clearAds();
        }

        // The receiver is unregistered here to pair with the registration in onResume.
        unregisterDownloadReceiver();
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncs the toggle after restore so the indicator matches the drawer state.
        drawerToggle.syncState(); // Sync the toggle state to use drawer icon
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // For request code 1, the startup popup is chosen for the current intent action before the
        // superclass gets the result.
        if (requestCode == 1) {
            PopupManager.PopupType type = PopupManager.choosePopupForSearch(this, getIntent().getAction());
            handleDownloadAction(type, "On_Startup");
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        searchLanguage = savedInstanceState
                .getString("MainActivity.SearchLanguage");
        // A saved search term is put back and submitted when the search view exists.
        if (savedInstanceState.containsKey("search-term")
                && searchView != null) {
            searchView.setQuery(
                    savedInstanceState.getString("search-term"), true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        MSDictApp.activateTtt();
        if (drawerList != null) {
            // The drawer adapter is rebuilt on every resume so its rows match the current state.
            drawerList.setAdapter(new DrawerAdapter(this));
        }

        int appLaunchCount = DeviceUtils.getVersionCode(this);
        if (appLaunchCount > 0) {
            SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(this);
            RateHelper.shouldShowRatePrompt(pre, appLaunchCount);
        }

        getIntent().getAction();
        DictionaryManager dm = DictionaryManager.getInstance(this);

        // A pending offer closes any offer fragment and is marked shown with PopupManager.
        if (OfferState.isOfferPending(this)) {
            showOfferFragment();
            PopupManager.onOfferShown(this);
        }

        updateAdsAndFragments();

        // Before DictionaryManager is ready, only the cache index, lookup and clipboard actions
        // are replayed; once it is ready, any pending intent is.
        if (!dm.isReady()) {
            Intent intent = getIntent();
            if ("com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG".equals(intent.getAction()) ||
                    "com.fenlerel.msdict.intent.action.SHOW_LOOKUP".equals(getIntent().getAction()) ||
                    "com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD".equals(getIntent().getAction())) {
                handlePendingIntent();
            }
        } else {
            handlePendingIntent();
        }

        updateDrawerSelection();
        // handleSearchIntent only acts before DictionaryManager is ready.
        handleSearchIntent();

        registerDownloadReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The search language and the current search text are saved for onRestoreInstanceState.
        outState.putString("MainActivity.SearchLanguage", searchLanguage);
        if (searchView != null) {
            outState.putString("search-term", searchView.getQuery().toString());
        }
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSearchRequested() {
        // Expands the search item when there is one and returns false in either case.
        if (searchMenuItem != null) {
            searchMenuItem.expandActionView();
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The query listeners removed in onStop are attached again here through setupSearchView.
        handleDetailsPaneChange();
        setupSearchView(showSettingsDialog());
    }

    @Override
    public void onStop() {

        if (searchView != null) {
            // Pending searches and the query listener are removed so nothing searches while
            // stopped.
            searchView.removeCallbacks(searchRunnable);
            searchView.setOnQueryTextListener(null);
        }

        if (pendingStopTask != null) {
            // The static task is posted and cleared, so it runs once.
            new Handler().post(pendingStopTask);
            pendingStopTask = null;
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The flag is cleared and the back stack emptied before the lookup, so it runs once, on
        // the first window focus change after the intent.
        if (clipboardLookupPending) {
            popAllBackStack();
            clipboardLookupPending = false;

            DictionaryManager.getInstance(this)
                    .searchWord(this, "com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD");
        }
    }

    /**
     * Cancels the download prompt if one is shown; the cancel also triggers its dismiss listener.
     */
    public void createSettingsDialog() {
        if (downloadPromptDialog != null) {
            downloadPromptDialog.cancel();
        }
    }

    @Override
    public void onNoAdsRequested() {
        startOfferDownload();
    }

    public void copyAssetCache() {
        if (monetizationHelper != null) {
            monetizationHelper.release();
        }
    }

    /**
     * Returns 1 when there are at least two dictionaries and the last open one is not the first;
     * otherwise 0. Example: with dictionaries A and B and B last opened, it returns 1.
     */
    public int copyRequiredFiles() {
        DictionaryInfo dicts[] = DictionaryManager.getInstance(this).getDictionaries();
        int flag = 0;

        if (dicts.length > 1) {

            if (!MSDictApp.getLastOpenDict(this).equals(dicts[0].getKey())) {
                flag = 1;
            }
        }

        return flag;
    }

    public void loadDictionaries() {
        LinearLayout linearLanguageBar = findViewById(R.id.linearLanguageBar);
        DictionaryInfo dicts[] = DictionaryManager.getInstance(this).getDictionaries();
        // The language bar appears only with two or more dictionaries; the first label names
        // dictionary 0 when copyRequiredFiles returns 0, and dictionary 1 otherwise.
        if (dicts.length > 1) {
            linearLanguageBar.setVisibility(View.VISIBLE);
            TextView textLanguageFirst = linearLanguageBar.findViewById(R.id.textLanguageFirst);
            TextView textLanguageSecond = linearLanguageBar.findViewById(R.id.textLanguageSecond);
            if (copyRequiredFiles() == 0) {
                textLanguageFirst.setText(dicts[0].name);
                textLanguageSecond.setText(dicts[1].name);
            } else {
                textLanguageFirst.setText(dicts[1].name);
                textLanguageSecond.setText(dicts[0].name);
            }
            ((ImageButton) linearLanguageBar.findViewById(R.id.buttonSwitchlanguage))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The click targets the other of the first two dictionaries: with
                            // dictionary 0 last opened the flag is 0 and index 1 is chosen.
                            int index = copyRequiredFiles() == 1 ? 0 : 1;
                            DictionaryInfo info = DictionaryManager.getInstance(MainActivity.this).getDictionaries()[index];
                            // Unless the premium gate stops it, the choice is stored as
                            // LastOpenDict, the search language is updated, the labels animate and
                            // a shown results fragment switches dictionary.
                            if (!tryPremiumLanguageGate(info.getKey(), "Lang_Switch")) {
                                SharedPreferences.Editor editor = PreferenceManager
                                        .getDefaultSharedPreferences(MainActivity.this).edit();
                                editor.putString("LastOpenDict", info.getKey());
                                editor.apply();
                                searchLanguage = info.getLanguage();
                                setSearchLanguage(searchLanguage);
                                animateLanguageSwap();
                                Fragment fragment = getSupportFragmentManager()
                                        .findFragmentById(R.id.details_pane);
                                if (fragment instanceof SearchResultsFragment) {
                                    ((SearchResultsFragment) fragment).switchDictionary(info.getKey());
                                }
                            }
                        }
                    });
        } else {
            linearLanguageBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTitle(int titleId) {
        // The toolbar title view shows the text when the layout has one; the activity title is set
        // as well.
        TextView titleView = findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(titleId);
        }
        super.setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView titleView = findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
        super.setTitle(title);
    }

    /**
     * Sets up the search view again: hint, language and listeners.
     */
    protected void loadConfiguration() {
        setupSearchView(searchView);
    }

    /**
     * Clears the search text without submitting.
     */
    public void checkInAppPurchase() {
        if (searchView != null) {
            searchView.setQuery("", false);
        }
    }

    void wasRequestedRecently() {
        DictionaryManager dm = DictionaryManager.getInstance(this);

        // A storage state of 1 shows the no-SD-card dialog.
        int storageState = dm.isInAppCacheDir(this);
        if (storageState == 1) {
            // Sdcard is not available for use.
            AlertDialog.Builder builder = new AlertDialog.Builder(MSDictApp.asContext(this));
            builder.setTitle(R.string.title_no_sd_card);
            builder.setMessage(R.string.message_no_sd_card);
            builder.setNeutralButton(android.R.string.ok, null);
            builder.show();
        } else if (dm.isReady()) {
            if (!dm.hasOfflineLicense(this)) {
                PopupManager.PopupType type = PopupManager.getPopupFromSettings(this);
                handleDownloadAction(type, "Settings_Download");
            } else if (!AppUtils.isOnline(this)) {
                PopupManager.PopupType type = PopupManager.chooseDownloadOrNone(this, false);
                handleDownloadAction(type, "Settings_Download");
            } else {
                startService(new Intent("com.fenlerel.msdict.START", null, this, DownloadService.class));
            }
        }
    }

    /**
     * Only looks up and returns the R.id.languageBar view.
     */
    public View requestStoragePermission() {
        return findViewById(R.id.languageBar);
    }

    /**
     * Only looks up and returns the R.id.search_view view; several callers use it as the search
     * field.
     */
    public SearchView showSettingsDialog() {
        return findViewById(R.id.search_view);
    }

    /**
     * Only looks up and returns the R.id.layoutToolbar view.
     */
    public View showRationaleDialog() {
        return findViewById(R.id.layoutToolbar);
    }

    public ImageView getAudioImageView() {
        return findViewById(R.id.imageAudio);
    }
}

/*
 * Shows the word-of-the-day article for one date as a page inside a pager. The date starts as now.
 * On first creation it is replaced by the "date" argument, after recreation by the saved "date",
 * and onSaveInstanceState writes it back. onCreateView inflates a layout with or without an ad
 * slot and wires the article view and controller. Only when one of several access checks passes
 * does it ask ArticleLoader for that date's word and enable the options menu. The onWordFound
 * callback stores the url, tells any registered OnArticleChangeListener and then loads the url
 * into the view.
 */
package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.support.AdManager;
import com.fenlerel.msdict.support.AppUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;
import com.fenlerel.msdict.viewer.lookup.ArticleData;
import com.fenlerel.msdict.viewer.lookup.ArticleLoadCallback;
import com.fenlerel.msdict.viewer.lookup.ArticleLoader;
import com.fenlerel.msdict.viewer.lookup.WordLookup;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.util.Calendar;

public class WotdArticleFragment extends ArticleFragment {
    private OnArticleChangeListener articleListener;
    /**
     * Defaults to the current moment; onCreate overwrites it from arguments or saved state before
     * onCreateView reads it.
     */
    private Calendar articleDate = Calendar.getInstance();

    public interface OnArticleChangeListener
    {
        void onArticleLoaded(String url, ArticleFragment fragment);
    }

    private View createArticleView(LayoutInflater inflater, ViewGroup container) {
        DictionaryManager dictManager = DictionaryManager.getInstance(getActivity());

        boolean hasLocalDb = dictManager.getLocalPath() != null;
        // The ad layout is chosen only when ads are wanted and a local dictionary path exists;
        // both layouts must contain R.id.article, because onCreateView looks it up in either.
        boolean showAdView = AdManager.shouldShowAds(getActivity()) && hasLocalDb;
        return showAdView ? inflater.inflate(R.layout.article, container, false) :
                inflater.inflate(R.layout.article_no_ad, container, false);
    }

    public static WotdArticleFragment newInstance(long date)
    {
        Bundle args = new Bundle();
        args.putLong("date", date);
        WotdArticleFragment fragment = new WotdArticleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupArticleView(Bundle savedInstanceState) {
        // The listener does nothing, so a plain click on the article runs no action from this
        // fragment.
        articleView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {  }});
        articleView.setZoomEnabled(true);

        // get default fontsize preference
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String fontSize = sp.getString("TextSize", "normal");
        articleView.setTextSize(fontSize);

        // The "article-url" argument is read only on first creation; newInstance never puts that
        // key, so it takes effect only if other code adds it.
        if (savedInstanceState == null)
        {
            if (getArguments() != null)
            {

                String initialArticleUrl = getArguments().getString("article-url");

                if (initialArticleUrl != null)
                    controller.setCurrentUrl(initialArticleUrl);
            }
        }
    }

    private void loadArticle(Calendar date)
    {
        // When the fragment is not attached, getActivity() cannot supply a context, so the load is
        // skipped silently and articleDate is left unchanged.
        if (isAdded())
        {
            articleDate = date;
            ArticleLoadCallback callback = new ArticleLoadCallback() {
                @Override
                public void onArticleLoaded(ArticleData articleData) {

                }

                @Override
                public void onWordFound(String url) {
                    // The url is stored before the listener is told, so a pager that later reads
                    // getArticleUrl() sees the same value the listener received.
                    articleUrl = url;
                    if (articleListener != null)
                        articleListener.onArticleLoaded(url, WotdArticleFragment.this);

                    loadUrl(url);
                }
            };
            ArticleLoader.load(callback, getActivity(), date);
        }
    }

    public void setArticleChangeListener(OnArticleChangeListener l)
    {
        articleListener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments are consulted only on first creation; after recreation only the saved state
        // counts, and a missing key keeps the current moment.
        if (savedInstanceState == null)
        {
            if (getArguments() != null && getArguments().containsKey("date"))
            {
                articleDate.setTimeInMillis(getArguments().getLong("date"));
            }
        }
        else if (savedInstanceState.containsKey("date"))
        {
            articleDate.setTimeInMillis(savedInstanceState.getLong("date"));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.toolbar_article_wotd, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WordLookup.missCount = 0;
        View rootView = createArticleView(inflater, container);
        articleView = rootView.findViewById(R.id.article);
        articleView.setProgressListener(loadingListener);
        controller = new FragmentArticleController(articleView, this, savedInstanceState);
        controller.setCallback(new ArticleController.ArticleCallback() {
            @Override
            public void onNoAd() {
                // notify the activity that an article has been shown
                ((MainActivity)getActivity()).showPromoDialogFor("Article_Popup");
            }

            @Override
            public void onTitleChanged(String url) {
                // When loadPending is set, the title change also adds the article to favorites
                // before the change is forwarded to articleCallback.
                if (loadPending)
                    addToFavorites();

                if (articleCallback != null) {
                    articleCallback.onTitleChanged(url);
                }
            }
        });
        setupArticleView(savedInstanceState);

        boolean isRegistered = MSDictApp.isRegistered(getActivity());
        boolean isSubscribed = MSDictApp.isSubscribedUser(getActivity());
        DictionaryManager dm = DictionaryManager.getInstance(getActivity());

        // If every check fails, no article is requested and the options menu stays off, so the
        // page shows only the empty layout.
        if (isRegistered || isSubscribed || !dm.isFreeTier() || AppUtils.isFullVersion(getActivity()) || MainActivity.hasNoActiveDictionary(getActivity()))
        {
            loadArticle(articleDate);
            setHasOptionsMenu(true);
        }
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem favorites = menu.findItem(R.id.menuFavorites);

        MenuItem shareItem = menu.findItem(R.id.menuShare);
        MenuItem fontSizeItem = menu.findItem(R.id.menuFontSize);

        // Without an article the favorites and share items are hidden; the font size item always
        // stays visible.
        if (hasArticle()) {
            if (isFavorite())
                favorites.setIcon(ThemeDrawables.getArticleStarActive(getActivity()));
            else
                favorites.setIcon(ThemeDrawables.getArticleStarInactiveWotd(getActivity()));
        } else {
            favorites.setVisible(false);
            shareItem.setVisible(false);
        }

        // On a dark theme all three items are tinted white, including the hidden ones.
        if (BaseThemeActivity.isDarkTheme(getActivity())) {
            setItemColor(favorites, Color.WHITE);
            setItemColor(shareItem, Color.WHITE);
            setItemColor(fontSizeItem, Color.WHITE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle args)
    {
        // Saved so onCreate restores the same day after the fragment is recreated.
        args.putLong("date", articleDate.getTimeInMillis());
        super.onSaveInstanceState(args);
    }
}

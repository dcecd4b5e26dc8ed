/*
 * Pages through 365 word-of-the-day articles, one per day ending at the current moment. Page
 * offsets map to dates by counting whole days back from now: offset 364 is now and offset 0 is 364
 * days earlier. selectedDate holds the shown date. It comes from arguments, saved state or now,
 * picks the starting page, and is updated whenever the adapter makes a different page primary,
 * which also refreshes the date label and the right arrow. The arrows step the pager one page
 * unless the app is not the full version and has an active dictionary, in which case a download
 * prompt appears instead. Each page reports its found url through onArticleLoaded, and only the
 * current page may set it.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.text.format.DateUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenlerel.PopupManager;
import com.fenlerel.config.AppConfig;
import com.fenlerel.monetization.PremiumCardView;
import com.fenlerel.monetization.SmartNativeAd;
import com.fenlerel.msdict.support.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WotdFragment extends ArticlePagerFragment implements WotdArticleFragment.OnArticleChangeListener {

    private ImageView arrowLeftView;
    private ImageView arrowRightView;
    private TextView dateText;
    private ImageView shareButton2;
    private LinearLayout toolbarContainer;
    private long selectedDate;
    /**
     * Locale.US keeps the month names in English whatever the device locale is, e.g. "05 March
     * 2024"-style text.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.US);

    /**
     * Subtracts whole 24-hour spans from now, so the time of day is carried over: offset 364 gives
     * now, offset 363 gives now minus 86400000 ms, and offset 0 gives now minus 364 days.
     */
    private long dateForOffset(int offset)
    {
        Calendar cal = Calendar.getInstance();
        // 86400000 ms per day
        return cal.getTimeInMillis() - ((364 - offset) * DateUtils.DAY_IN_MILLIS);
    }

    public static WotdFragment newInstance(long date)
    {
        Bundle args = new Bundle();
        args.putLong("date", date);
        WotdFragment fragment = new WotdFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inverse of dateForOffset, with integer division truncating toward zero. Any date within the
     * last 24 hours gives 364, a date 36 hours ago gives 363, a date an hour ahead also gives 364,
     * and dates more than 364 days back give negative offsets.
     */
    private int offsetForDate(long date)
    {
        Calendar cal = Calendar.getInstance();
        int offset = (int)(364 - ((cal.getTimeInMillis() - date) / DateUtils.DAY_IN_MILLIS));
        return offset;
    }

    private void showDate(long date)
    {
        Calendar today = Calendar.getInstance();
        Calendar dateCal = (Calendar)today.clone();
        dateCal.setTimeInMillis(date);
        dateText.setText(dateFormat.format(dateCal.getTime()));
        // The right arrow is disabled when the shown date plus one day lies after now. A date from
        // dateForOffset(364) equals about now, so it is disabled there, while one from 363 plus a
        // day is not after now.
        dateCal.add(Calendar.DATE, 1);
        if (dateCal.after(today))
        {
            arrowRightView.setEnabled(false);
        }
        else
        {
            arrowRightView.setEnabled(true);
        }
    }

    /**
     * Shows an informational dialog whose single OK button only closes it; no font size setting is
     * changed here.
     */
    private void showFontSizePopup()
    {
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.word_day_note_dialog_title)
            .setMessage(R.string.word_day_note_dialog_text)
            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            })
            .show();
    }

    /**
     * Only a load from the page currently shown sets url. Loads from neighbouring pages
     * built in advance are ignored.
     */
    @Override
    public void onArticleLoaded(String url, ArticleFragment fragment)
    {
        if (fragment == pagerAdapter.getCurrentFragment()) {
            WotdFragment.this.url = url;
        }
    }

    @Override
    protected View getAnchorView()
    {
        View anchorView = super.getAnchorView();
        // In multi-pane mode the toolbar container replaces the superclass's anchor view.
        if (isMultiPane())
        {
            anchorView = toolbarContainer;
        }
        return anchorView;
    }


    @Override
    protected void setupClickListeners()
    {
        super.setupClickListeners();
        arrowLeftView.setOnClickListener(this);
        arrowRightView.setOnClickListener(this);
    }

    @Override
    public void resetMainActivity() {
        super.resetMainActivity();
        ((MainActivity)getActivity()).hideOfflineBar();
        ((MainActivity)getActivity()).setDrawerIndicator(true);
        ((MainActivity)getActivity()).getTitleImageView().setVisibility(View.GONE);
        ((MainActivity)getActivity()).setTitle(R.string.label_word_day);
        ((MainActivity)getActivity()).setToolbarTitleVisible(true);
        // The activity's right title image is taken over as an extra button that opens the note
        // dialog; onStop hides it again.
        shareButton2 = ((MainActivity)getActivity()).getTitleRightImageView();
        shareButton2.setVisibility(View.VISIBLE);
        shareButton2.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        // This check is not chained with the arrow checks, so after the dialog opens the click
        // also reaches the final else and is passed to super.onClick.
        if (view == shareButton2)
        {
            showFontSizePopup();
        }
        if (view == arrowLeftView)
        {
            // Applies only when the host is MainActivity; a non-full version with an active
            // dictionary gets the download prompt instead of paging.
            if (!AppUtils.isFullVersion(getActivity()) && !MainActivity.hasNoActiveDictionary(getActivity()) && getActivity() instanceof MainActivity) {
                PopupManager.PopupType whatToShow = PopupManager.chooseDownloadOrNone(getActivity(), false);
                ((MainActivity)getActivity()).handleDownloadAction(whatToShow, null);
            } else {
                // Bounds 0 and 364 match the 365 pages of WotdPagerAdapter.
                if (position > 0) {
                    pager.setCurrentItem(position - 1);
                }
            }
        }
        else if (view == arrowRightView)
        {
            if (!AppUtils.isFullVersion(getActivity()) && !MainActivity.hasNoActiveDictionary(getActivity()) && getActivity() instanceof MainActivity) {
                PopupManager.PopupType whatToShow = PopupManager.chooseDownloadOrNone(getActivity(), false);
                ((MainActivity)getActivity()).handleDownloadAction(whatToShow, null);
            } else {
                if (position < 364) {
                    pager.setCurrentItem(position + 1);
                }
            }
        }
        else
        {
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With no arguments the shown date is now; initialLoad is set only on first creation, so
        // only then does onCreateView set position directly.
        if (savedInstanceState == null)
        {
            selectedDate = Calendar.getInstance().getTimeInMillis();
            Bundle args = getArguments();
            if (args != null && args.containsKey("date"))
            {
                selectedDate = args.getLong("date");
            }
            initialLoad = true;
        }
        else
        {
            if (savedInstanceState.containsKey("date"))
            {
                selectedDate = savedInstanceState.getLong("date");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.pager_wotd, container, false);

        toolbarContainer = rootView.findViewById(R.id.linearToolbarContainer);

        toolbar = rootView.findViewById(R.id.toolbar_article);
        dateText = rootView.findViewById(R.id.textWotdDate);
        arrowLeftView = rootView.findViewById(R.id.imageArrowLeft);
        arrowRightView = rootView.findViewById(R.id.imageArrowRight);
        titleView = rootView.findViewById(R.id.title);
        audioIcon = rootView.findViewById(R.id.icon_audio);
        audioProgress = rootView.findViewById(R.id.imageAudioProgress);
        shareButton = getActivity().findViewById(R.id.fabShare);
        swipeHint = rootView.findViewById(R.id.textSwipe);

        loadProgress = rootView.findViewById(R.id.progressLoadArticle);
        pager = rootView.findViewById(R.id.pagerArticle);
        setNativeAd((SmartNativeAd)rootView.findViewById(R.id.smartNativeAd));


        setupClickListeners();

        ((MainActivity)getActivity()).clearToolbarMenu();
        setHasOptionsMenu(false);
        if (AppConfig.isCardPremiumInArticle()) {
            nativeAdHelper = new PremiumCardView(getActivity(), rootView);
            nativeAdHelper.setHeight(PremiumCardView.iconSize);
            nativeAdHelper.setOnClickListener(this);
        }

        pagerAdapter = new WotdPagerAdapter(getChildFragmentManager());
        pager.addOnPageChangeListener(this);
        pager.setAdapter(pagerAdapter);
        // The start page is derived from selectedDate, so a saved date reopens on the same page as
        // long as it is still within the 365-day range.
        pager.setCurrentItem(offsetForDate(selectedDate));
        if (initialLoad)
        {
            onPageSelected(offsetForDate(selectedDate));
            initialLoad = false;
        }
        return rootView;
    }

    @Override
    public void onPageSelected(int offset)
    {
        // position records the selected page; the arrow handlers step from it.
        position = offset;
    }

    @Override
    public void onResume() {
        super.onResume();
        resetMainActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Keeps the date of the last primary page so onCreate can restore it.
        savedInstanceState.putLong("date", selectedDate);
    }

    @Override
    public void onStop() {
        super.onStop();
        // shareButton2 is null if resetMainActivity has not run yet.
        if (shareButton2 != null) {
            shareButton2.setVisibility(View.GONE);
        }
    }

    private class WotdPagerAdapter extends ArticlePagerAdapter
    {
        private WotdPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            // Offsets 0 through 364, as expected by dateForOffset and the arrow bounds.
            return 365;
        }

        @Override
        public Fragment getItem(int position)
        {
            // Each page gets its date at creation and keeps it, even if the page is built on a
            // later day.
            long date = dateForOffset(position);

            WotdArticleFragment fragment = WotdArticleFragment.newInstance(date);
            fragment.setLoadingListener(WotdFragment.this);
            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            // Acts only when the primary page really changes; saveOnLeave is false during the
            // superclass call and true again afterwards.
            if (getCurrentFragment() != object ) {
                saveOnLeave = false;
                super.setPrimaryItem(container, position, object);
                saveOnLeave = true;

                // Recomputed from the current moment, so it can differ in time of day from the
                // date the page was created with.
                selectedDate = dateForOffset(position);

                if ( getCurrentFragment() instanceof WotdArticleFragment) {
                    WotdArticleFragment a2 = (WotdArticleFragment)getCurrentFragment();
                    String url = a2.getArticleUrl();
                    // A page that already found its word gives its url at once and needs no
                    // listener. Otherwise this fragment registers for the page's later
                    // onWordFound. urlSaver receives the url in both cases, empty or not.
                    if (!TextUtils.isEmpty(url)) {
                        WotdFragment.this.url = url;
                        a2.setArticleChangeListener(null);
                    } else {
                        a2.setArticleChangeListener(WotdFragment.this);
                    }

                    urlSaver.saveUrl(url);
                }

                // Refreshes the date label and the right arrow's enabled state for the new page.
                showDate(selectedDate);
            }
        }
    }

}

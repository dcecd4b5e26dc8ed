/*
 * Hosts a swipeable pager of article pages built from a list of URLs, and runs the chrome around
 * it: the title, audio icon, load spinner, a draggable share button and a font-size popup. The
 * adapter's setPrimaryItem is the hub. When a different page becomes primary, it saves the url
 * field through the UrlSaver, wires the page's listeners back to this fragment, and copies the
 * page's word into the title and the activity. The url and position fields track the current page:
 * they come from the arguments on first creation, from saved state afterwards, and change in
 * onPageSelected. The UrlSaver must be set before a page first becomes primary while saveOnLeave
 * is true, since the adapter calls it without a null check.
 */
package com.fenlerel.msdict.viewer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenlerel.PopupManager;
import com.fenlerel.config.AppConfig;
import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.monetization.PremiumCardManager;
import com.fenlerel.monetization.PremiumCardView;
import com.fenlerel.monetization.SmartNativeAd;
import com.fenlerel.msdict.LoadingIndicator;
import com.fenlerel.msdict.support.AppUtils;
import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;
import com.fenlerel.msdict.viewer.html.HtmlUtils;

import java.util.ArrayList;

public class ArticlePagerFragment extends BannerFragment implements View.OnClickListener,
        ViewPager.OnPageChangeListener, ArticleFragment.ActionModeStarter,
        ArticleFragment.ArticleController.ArticleCallback,
        ArticleFragment.FontSizeListener, ArticleFragment.ProgressListener, ArticleFragment.UrlListener {

    /**
     * Static, so every instance shares it; showPopup sets it and the popup's dismiss listener
     * clears it, each followed by invalidateOptionsMenu.
     */
    public static boolean popupVisible = false;

    /**
     * Ordered page URLs, one page per entry; a null or empty list gives the pager no pages.
     */
    protected ArrayList<String> urls;
    protected ArticlePagerAdapter pagerAdapter;
    /**
     * The URL of the page this fragment treats as current, set only when position is a valid index
     * into urls.
     */
    protected String url;
    /**
     * Index of the current page; it is -1 until the arguments supply an index.
     */
    protected int position;
    /**
     * True only between a fresh onCreate without saved state and the first onCreateView, which
     * then does the first-page setup itself.
     */
    protected boolean initialLoad;

    protected TextView swipeHint;
    protected FloatingActionButton shareButton;
    protected ProgressBar loadProgress;
    protected TextView titleView;
    protected Toolbar toolbar;
    protected PremiumCardView nativeAdHelper;
    protected PremiumCardManager adHelper;

    /**
     * Last page index seen by onPageScrolled; -1 means no scroll callback yet, so the first one
     * only records a baseline.
     */
    protected int scrolledPage = -1;
    /**
     * While true, the adapter passes the url field to urlSaver each time a different page becomes
     * primary.
     */
    protected boolean saveOnLeave = true;

    /**
     * Taken from the primary page when it implements the seek bar listener, and attached to the
     * font-size popup when it opens, so slider changes go to the page that was primary last.
     */
    private SeekBar.OnSeekBarChangeListener seekListener;
    /**
     * Popup for changing font size.
     */
    protected PopupWindow fontSizePopup;
    /**
     * On tablets this and audioProgress come from the activity rather than this layout, which is
     * why onStop hides them there.
     */
    protected ImageView audioIcon;
    protected ProgressBar audioProgress;

    public static ArticlePagerFragment newInstance(ArrayList<String> urls, int position) {
        return newInstance(null, urls, position);
    }

    /**
     * showSwipe is true only when the caller is a TocFragment, so a null caller stores false;
     * onResume skips the swipe hint when it is true.
     */
    public static ArticlePagerFragment newInstance(@Nullable Fragment caller, ArrayList<String> urls, int position) {
        Bundle args = new Bundle();
        args.putStringArrayList("urls", urls);
        args.putInt("position", position);
        args.putBoolean("showSwipe", caller instanceof TocFragment);

        ArticlePagerFragment fragment = new ArticlePagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lets the user drag the floating share button. On release it picks one of three outcomes: a
     * fast fling throws the button away, a drop off screen hides it, or a short still touch counts
     * as a click. Both dismissals store circle_share=false, so later refreshes keep the button
     * hidden.
     */
    private final class ShareButtonTouchListener implements View.OnTouchListener {
        private View view;
        private long downTime;
        private boolean pressed;
        private boolean moved;
        private float downX;
        private float downY;
        private float deltaX;
        private float deltaY;
        private float startX;
        private float startY;
        private VelocityTracker velocityTracker;
        /**
         * Movement beyond 5 dp on either axis marks the gesture as a drag, which rules out the
         * click on release.
         */
        private final float slop = DisplayUtils.dpToPx(5.0F);

        private ShareButtonTouchListener(View v) {
            view = v;
        }

        /**
         * Uses the centre for the left, right and top edges but the bottom edge for the bottom, so
         * any overhang at the bottom counts. Example: on a 1920 px screen, a 150 px button at
         * y=1800 ends at 1950 and is out.
         */
        private boolean isOutOfBounds() {
            Point size = DisplayUtils.getScreenSize(getActivity());
            int screenWidth = size.x;
            int screenHeight = size.y;
            int centerX = (int) view.getX() + (view.getWidth() / 2);
            int centerY = (int) view.getY() + (view.getHeight() / 2);
            return centerX < 0 ||
                    centerX > screenWidth ||
                    centerY < 0 ||
                    view.getY() + view.getHeight() > screenHeight;
        }

        private boolean isFastFling(float xv, float yv) {
            // Velocities are in pixels per second because the tracker is computed with units of
            // 1000; either axis alone above 2000 counts.
            return Math.abs(xv) > 2000 || Math.abs(yv) > 2000;
        }

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getAction()) {
                // Records the touch point inside the button and the button's start position, so a
                // drop off screen can snap back; an existing tracker is cleared rather than
                // obtained again.
                case MotionEvent.ACTION_DOWN:
                    downTime = System.currentTimeMillis();
                    pressed = true;
                    moved = false;
                    downX = e.getX();
                    downY = e.getY();
                    startX = shareButton.getX();
                    startY = shareButton.getY();
                    if (velocityTracker == null) {
                        velocityTracker = VelocityTracker.obtain();
                    } else {
                        velocityTracker.clear();
                    }
                    velocityTracker.addMovement(e);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (pressed && velocityTracker != null) {
                        velocityTracker.addMovement(e);

                        // getX is relative to the button, which has already moved, so each delta
                        // is the finger's offset from the original touch point; adding it keeps
                        // the same spot of the button under the finger.
                        deltaX = e.getX() - downX;
                        deltaY = e.getY() - downY;
                        view.setX(view.getX() + deltaX);
                        view.setY(view.getY() + deltaY);
                        // Once set, moved stays true even if the finger returns to where it
                        // started.
                        if (Math.abs(deltaX) > slop || Math.abs(deltaY) > slop) {
                            moved = true;
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    pressed = false;
                    if (velocityTracker != null) {
                        // Elapsed wall-clock time since ACTION_DOWN in ms, used with moved to
                        // detect a tap.
                        final long time = System.currentTimeMillis() - downTime;
                        velocityTracker.addMovement(e);
                        velocityTracker.computeCurrentVelocity(1000);
                        final float xv = velocityTracker.getXVelocity();
                        final float yv = velocityTracker.getYVelocity();
                        // The tracker is recycled and nulled, and pressed is false, so MOVE events
                        // before the next DOWN are ignored.
                        velocityTracker.recycle();
                        velocityTracker = null;
                        // Checks run in order: fling first, then off-screen, then click, so a fast
                        // flick that ends on screen still dismisses the button.
                        if (isFastFling(xv, yv)) {
                            SharedPreferences preferences = PreferenceManager
                                    .getDefaultSharedPreferences(getActivity());
                            preferences.edit().putBoolean("circle_share", false).commit();
                            // Passes the last move's delta negated; flingViewOffScreen reverses
                            // the signs again, so the button flies the way the finger last moved.
                            flingViewOffScreen(v, -deltaX, -deltaY);
                        } else if (isOutOfBounds()) {
                            // Snaps back to where the drag began before hiding, so the button sits
                            // in its original place if it is shown again.
                            view.setX(startX);
                            view.setY(startY);
                            SharedPreferences preferences = PreferenceManager
                                    .getDefaultSharedPreferences(getActivity());
                            preferences.edit().putBoolean("circle_share", false).commit();
                            refreshShareButton();
                            getActivity().invalidateOptionsMenu();
                        } else if (time < 175L && !moved) {
                            // A short touch without movement counts as a click.
                            v.performClick();
                        }
                    }
                    break;
            }
            // Consuming every event keeps the view's own click handling from running; a click
            // happens only through performClick above.
            return true;
        }
    }

    /**
     * Animates the view 5000 px from its screen location over 1500 ms, moving opposite to the
     * signs of xv and yv. At the end it puts the view back and refreshes, and refreshShareButton
     * then hides it because circle_share is already false.
     */
    private void flingViewOffScreen(View v, float xv, float yv) {
        int[] loc = new int[] {0, 0};
        v.getLocationOnScreen(loc);
        int x = loc[0];
        int y = loc[1];

        // atan of the ratio splits the 5000 px between the axes, and the signs are set below.
        // Example: xv=-3 and yv=-4 give about 3000 and 4000, both kept positive. With xv=0 and yv
        // non-zero, the angle is ±π/2 and the move is almost purely vertical.
        double angle = Math.atan(yv / xv);
        final double bigNumber = 5000;
        double deltaX = Math.abs(Math.cos(angle) * bigNumber);
        double deltaY = Math.abs(Math.sin(angle) * bigNumber);
        if (xv > 0) {
            deltaX = -deltaX;
        }
        if (yv > 0) {
            deltaY = -deltaY;
        }

        ObjectAnimator xAnim = ObjectAnimator.ofFloat(v, "x", (float) (x + deltaX));
        ObjectAnimator yAnim = ObjectAnimator.ofFloat(v, "y", (float) (y + deltaY));
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.play(xAnim).with(yAnim);
        animSetXY.setDuration(1500);
        animSetXY.setInterpolator(new AccelerateDecelerateInterpolator());
        animSetXY.start();
        animSetXY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // Restores the start position; isAdded guards against the fragment being detached
                // during the 1.5 s animation.
                v.setX(x);
                v.setY(y);
                if (isAdded()) {
                    refreshShareButton();
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    /**
     * Updates the visibility of the share button based on the user's preferences.
     * @param forceHide whether to force hide the button.
     */
    private void updateShareButton(boolean forceHide) {
        // Defaults to true, so the button shows until a dismissal gesture stores false.
        boolean shouldShow = PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .getBoolean("circle_share", true);
        if (forceHide || !shouldShow) {
            shareButton.setVisibility(View.GONE);
        } else {
            shareButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a popup as wide as the anchor and as tall as its content's natural height, seeds the
     * slider from the TextSize preference, tints it from the theme, and drops it below the anchor.
     */
    private void showFontSizePopup() {
        LinearLayout viewGroup = getActivity().findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.article_font_size_popup, viewGroup);
        View anchorView = getAnchorView();
        int width = anchorView.getWidth();
        // A spec of 0 is UNSPECIFIED, so the measured height is what the content wants without
        // limits.
        popupView.measure(0, 0);
        int height = popupView.getMeasuredHeight();

        // Creating the PopupWindow
        fontSizePopup = new PopupWindow(getActivity());
        fontSizePopup.setContentView(popupView);
        fontSizePopup.setWidth(width);
        fontSizePopup.setHeight(height);
        // Focusable, with a background set, so a touch outside dismisses the popup and runs the
        // dismiss listener below.
        fontSizePopup.setFocusable(true);

        int on = 0;
        // Removing shadow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fontSizePopup.setElevation(0);
        }
        fontSizePopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));


        fontSizePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupVisible = false;
                getActivity().invalidateOptionsMenu();
            }
        });

        SeekBar seekBar = popupView.findViewById(R.id.fontSizeBar);
        String fontSizeString = PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .getString("TextSize", "normal");
        // TextSize is stored as a string; a non-numeric value such as the default "normal" throws
        // in valueOf and falls back to 3.
        int fontSize;
        try {
            fontSize = Integer.valueOf(fontSizeString);
        } catch (Exception ex) {
            fontSize = 3;
        }
        seekBar.setProgress(fontSize);
        seekBar.getProgressDrawable()
                .setColorFilter(ThemeDrawables.getArticleFontSeekColor(getActivity()),
                        PorterDuff.Mode.SRC_IN);
        seekBar.getThumb()
                .setColorFilter(ThemeDrawables.getArticleFontSeekColor(getActivity()),
                        PorterDuff.Mode.SRC_IN);
        // Can be null if no page implementing the seek bar listener has become primary yet.
        seekBar.setOnSeekBarChangeListener(seekListener);

        fontSizePopup.showAsDropDown(anchorView, 0, on);
    }

    /**
     * The very first call only clears before-ad and shows nothing. A later call shows and fades
     * the hint if swipe-shown is unset, then sets it. So the first resume shows nothing, the
     * second shows the hint, and later ones show nothing.
     */
    private void showSwipeHintOnce() {
        // Show swipe hint only once.
        String prefKey = "swipe-shown";
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        if (sp.getBoolean("before-ad", true)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("before-ad", false);
            editor.apply();
        } else if (!sp.getBoolean(prefKey, false)) {
            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setInterpolator(new AccelerateInterpolator());
            // Fully opaque for 2000 ms, then fades over 2000 ms, ending fully transparent at 4000
            // ms.
            fadeOut.setStartOffset(2000);
            fadeOut.setDuration(2000);
            AnimationSet animation = new AnimationSet(false);
            animation.addAnimation(fadeOut);
            if (swipeHint != null) {
                swipeHint.setVisibility(View.VISIBLE);
                swipeHint.setAnimation(animation);

                // The hint is hidden 4000 ms after it is shown, once the fade has ended.
                swipeHint.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeHint.setVisibility(View.GONE);
                    }
                }, 4000);
            }

            // The flag is written even when swipeHint is null, so the hint is skipped for good
            // either way.
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(prefKey, true);
            editor.apply();
        }
    }

    private void refreshShareButton() {
        updateShareButton(false);
    }

    /**
     * Starts an ActionMode on the toolbar.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return toolbar.startActionMode(callback);
    }

    /**
     * Shows the promo dialog for the article popup.
     */
    @Override
    public void onNoAd() {
        ((MainActivity) getActivity()).showPromoDialogFor("Article_Popup");
    }

    /**
     * Implemented by the host to receive the url of the page being left.
     */
    public interface UrlSaver {
        void saveUrl(String url);
    }

    protected UrlSaver urlSaver;

    /**
     * Sets the object that saves the current url when another page becomes primary.
     * @param saver the object that will store the url.
     */
    public void setUrlSaver(UrlSaver saver) {
        urlSaver = saver;
    }

    /**
     * A state-saving adapter may destroy off-screen page fragments and keep their state; each page
     * is a new ArticleFragment for urls.get(position).
     */
    protected class ArticlePagerAdapter extends FragmentStatePagerAdapter {

        @Override
        public int getCount() {
            if (urls != null && urls.size() > 0) {
                return urls.size();
            } else {
                return 0;
            }
        }

        @Override
        public Fragment getItem(int position) {
            ArticleFragment fragment = ArticleFragment.newInstance(urls.get(position));
            // The pager fragment listens to page loads so it can show and hide the shared spinner.
            fragment.setLoadingListener(ArticlePagerFragment.this);
            return fragment;
        }

        private Fragment currentFragment;

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        protected ArticlePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The framework calls setPrimaryItem repeatedly; this identity check limits the
            // rewiring to when a different page becomes primary.
            if (getCurrentFragment() != object) {
                if (saveOnLeave)
                    urlSaver.saveUrl(url);
                currentFragment = (Fragment) object;

                // The title is cleared first so a page without a word never shows the previous
                // page's title.
                setTitleText(null);
                // If the page already has a word, it is shown and reported and the callback is
                // removed. Otherwise this fragment registers as the callback, so onTitleChanged
                // fills the title later.
                if (getActivity() instanceof ArticleFragment.ResultListener) {
                    String word = "";
                    if (currentFragment != null) {
                        word = ((ArticleFragment) currentFragment).getWord();
                    }
                    if (!TextUtils.isEmpty(word)) {
                        setTitleText(word);
                        if (getActivity() instanceof ArticleFragment.ResultListener) {
                            ((ArticleFragment.ResultListener) getActivity()).onResult(word, url, false);
                        }
                        ((ArticleFragment) currentFragment).setArticleCallback(null);
                    } else {
                        ((ArticleFragment) currentFragment).setArticleCallback(ArticlePagerFragment.this);
                    }
                }
                if (currentFragment instanceof SeekBar.OnSeekBarChangeListener) {
                    seekListener = (SeekBar.OnSeekBarChangeListener) currentFragment;
                }
                if (currentFragment instanceof ArticleFragment) {
                    ArticleFragment f = (ArticleFragment) currentFragment;
                    f.addToFavorites();

                    // The audio icon is updated at once; if the page has no sound URL yet, this
                    // fragment listens for one through onSoundUrlChanged.
                    String soundUrl = f.getSoundUrl();
                    onSoundUrlChanged(soundUrl);
                    if (TextUtils.isEmpty(soundUrl)) {
                        f.setUrlListener(ArticlePagerFragment.this);
                    } else {
                        f.setUrlListener(null);
                    }
                    f.setAdListener(ArticlePagerFragment.this);
                    f.setActionModeStarter(ArticlePagerFragment.this);
                    // Hides the share button while the page has no article to share.
                    updateShareButton(!f.hasArticle());
                }
            }
            // The superclass call runs on every call, changed page or not.
            super.setPrimaryItem(container, position, object);
        }
    }

    @Override
    public void onTitleChanged(String title) {
        setTitleText(title);
        if (getActivity() instanceof ArticleFragment.ResultListener) {
            ((ArticleFragment.ResultListener) getActivity()).onResult(title, url, false);
        }
        // An empty or null title hides the share button; a non-empty one shows it unless the
        // preference disables it.
        updateShareButton(TextUtils.isEmpty(title));
    }

    @Override
    public void showPopup() {
        // The flag is set before the menu is invalidated, so the rebuilt menu sees the popup as
        // open.
        popupVisible = true;
        showFontSizePopup();
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onSoundUrlChanged(String url) {
        if (audioIcon != null) {
            if (TextUtils.isEmpty(url)) {
                audioIcon.setVisibility(View.GONE);
                // The tag keeps the wanted state, so resetMainActivity can restore the icon after
                // onStop hid it on tablets.
                audioIcon.setTag("hide");
            } else {
                audioIcon.setVisibility(View.VISIBLE);
                audioIcon.setTag("show");
            }
        }
    }

    @Override
    public void onLoadStarted() {
        if (loadProgress != null) {
            loadProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null clears the title; other text is rendered as HTML at the smaller size. titleView must
     * already be set by onCreateView.
     */
    public void setTitleText(String text) {
        if (text == null) {
            this.titleView.setText("");
        } else {
            HtmlUtils.setHtmlText(this.titleView, text, HtmlUtils.TextSize.Smaller);
        }
    }

    @Override
    public void onLoadFinished() {
        if (loadProgress != null) {
            loadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The toolbar on phones; on tablets the view returned by the activity.
     */
    protected View getAnchorView() {
        View anchorView = toolbar;
        if (DisplayUtils.isTablet(getActivity())) {
            anchorView = ((MainActivity) getActivity()).showRationaleDialog();
        }
        return anchorView;
    }

    protected void setupClickListeners() {
        if (audioIcon != null) {
            audioIcon.setOnClickListener(this);
        }
        if (shareButton != null) {
            // Because the touch listener consumes all events, the click listener below fires only
            // through its performClick.
            shareButton.setOnTouchListener(new ShareButtonTouchListener(shareButton));
            shareButton.setOnClickListener(this);
        }
    }

    /**
     * Runs on each resume to adjust the activity's shared chrome for the article screen; the audio
     * icon comes back only if its tag says "show".
     */
    @Override
    protected void resetMainActivity() {
        ((MainActivity) getActivity()).hideOfflineBar();
        ((MainActivity) getActivity()).setDrawerIndicator(false);
        ((MainActivity) getActivity()).showSettingsDialog().setVisibility(View.GONE);
        ((MainActivity) getActivity()).requestStoragePermission().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getToolbarShadowView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).setToolbarTitleVisible(false);

        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
        }
        if (audioIcon != null && "show".equals(audioIcon.getTag())) {
            audioIcon.setVisibility(View.VISIBLE);
        }

        // On tablets, title and audio live in the activity, so the fragment's own toolbar is
        // hidden.
        if (DisplayUtils.isTablet(getActivity())) {
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }
        } else {
            ((MainActivity) getActivity()).setToolbarEndMargin(0);
        }
    }

    @Override
    public void onClick(View v) {
        // Handles three sources: the audio icon, the share button and the premium card.
        Fragment currentFragment = pagerAdapter.getCurrentFragment();
        if (v == audioIcon) {
            // Non-premium users with an active dictionary in a MainActivity get the
            // download-or-premium prompt. Everyone else plays the page's audio, with a loading
            // indicator around the icon.
            if (!AppUtils.isPremium(getActivity())
                    && !MainActivity.hasNoActiveDictionary(getActivity())
                    && getActivity() instanceof MainActivity) {
                PopupManager.PopupType type = PopupManager.getDownloadOrGoPremium(getActivity());
                ((MainActivity) getActivity()).handleDownloadAction(type, "Article_Audio");
            } else if (currentFragment instanceof ArticleFragment) {
                ((ArticleFragment) currentFragment).playAudio(
                        LoadingIndicator.beginLoading(getActivity(), v, audioProgress));
            }
        } else if (v == shareButton) {
            if (currentFragment instanceof ArticleFragment) {
                ((ArticleFragment) currentFragment).shareArticle();
                MonetizationAnalytics.logEvent(getActivity(), "fab_share-click");
            }
        } else if (nativeAdHelper != null && nativeAdHelper.isOwnView(v)) {
            MonetizationAnalytics.logCardClick(getActivity());
            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                activity.showPromoDialogFor("Article_Card");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a rotation, the open popup waits for the next layout so the anchor has its new
        // width, then is rebuilt once; the listener removes itself after that first run.
        if (fontSizePopup != null && fontSizePopup.isShowing()) {
            final ViewTreeObserver observer = toolbar.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    fontSizePopup.dismiss();
                    showPopup();
                    observer.removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresh creation reads the arguments. url is set only for an in-range index, so with 3
        // urls and position 3 it stays null.
        if (savedInstanceState == null) {
            position = -1;
            Bundle args = getArguments();
            if (args != null) {
                if (args.containsKey("urls")) {
                    urls = args.getStringArrayList("urls");
                }
                if (args.containsKey("position")) {
                    position = args.getInt("position");
                }
                if (urls != null && position < urls.size() && position >= 0) {
                    url = urls.get(position);
                }
            }
            initialLoad = true;
        } else {
            // Restoring leaves initialLoad false, so onCreateView does not redo the first-page
            // setup.
            if (savedInstanceState.containsKey("position")) {
                position = savedInstanceState.getInt("position");
            }
            if (savedInstanceState.containsKey("url")) {
                url = savedInstanceState.getString("url");
            }
            if (savedInstanceState.containsKey("urls")) {
                urls = savedInstanceState.getStringArrayList("urls");
            }
        }
        if (AppConfig.isCardPremiumInArticle()) {
            adHelper = new PremiumCardManager();
        }
        setHasOptionsMenu(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pager_article, container, false);

        swipeHint = root.findViewById(R.id.textSwipe);
        loadProgress = root.findViewById(R.id.progressLoadArticle);

        toolbar = root.findViewById(R.id.toolbar_article);
        if (DisplayUtils.isTablet(getActivity())) {
            titleView = ((MainActivity) getActivity()).getWordTextView();
            audioIcon = ((MainActivity) getActivity()).getAudioImageView();
            audioProgress = ((MainActivity) getActivity()).getAudioProgressBar();
        } else {
            titleView = toolbar.findViewById(
                    R.id.title);
            audioIcon = root.findViewById(
                    R.id.icon_audio);
            audioProgress = root.findViewById(
                    R.id.imageAudioProgress);
        }
        // The share button is in the activity's layout, so it is looked up through the activity.
        shareButton = getActivity().findViewById(R.id.fabShare);

        pager = root.findViewById(R.id.pagerArticle);

        if (AppConfig.isCardPremiumInArticle()) {
            nativeAdHelper = new PremiumCardView(getActivity(), root);
            nativeAdHelper.setHeight(PremiumCardView.ARTICLE_CARD_HEIGHT);
            nativeAdHelper.setOnClickListener(this);
        }
        setNativeAd(
                (SmartNativeAd) root.findViewById(R.id.smartNativeAd));
        ((MainActivity) getActivity()).clearToolbarMenu();

        setupClickListeners();

        pagerAdapter = new ArticlePagerAdapter(getChildFragmentManager());
        // The listener is added before the adapter and current item are set.
        pager.addOnPageChangeListener(this);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(position);
        // Selecting first item does not trigger the onPageSelected event,
        // so do this here.
        if (initialLoad) {
            // url is set here because onPageSelected changes it only when the index differs from
            // the stored position, which is already equal at this point.
            if (urls != null && position < urls.size() && position >= 0) {
                url = urls.get(position);
            }
            onPageSelected(position);
            initialLoad = false;
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pager != null) {
            pager.removeOnPageChangeListener(this);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        return;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Logs Article_Scroll each time the reported index changes after the first callback.
        // Example: indexes 2, 2, 3 give one log, at 3.
        if (scrolledPage == -1) {
            scrolledPage = position;
        } else if (scrolledPage != position) {
            scrolledPage = position;
            MonetizationAnalytics.logEvent(getActivity(), "Article_Scroll");
        }
        // Runs on every scroll callback, not once per page.
        if (adHelper != null && AppConfig.isCardPremiumInArticle()) {
            adHelper.showCard(getActivity(), nativeAdHelper);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (this.position != position) {
            if (urls != null) {
                this.url = urls.get(position);
            }
            this.position = position;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        resetMainActivity();
        // showSwipe is true only when the pager was opened from a TocFragment; getArguments is
        // assumed non-null.
        if (!getArguments().getBoolean("showSwipe")) {
            showSwipeHintOnce();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read by the restore branch of onCreate.
        outState.putString("url", url);
        outState.putInt("position", position);
        outState.putStringArrayList("urls", urls);
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshShareButton();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (fontSizePopup != null && fontSizePopup.isShowing()) {
            fontSizePopup.dismiss();
        }
        // The share button belongs to the activity layout, so it is hidden here; onStart shows it
        // again according to the preference.
        shareButton.setVisibility(View.GONE);
        if (DisplayUtils.isTablet(getActivity())) {
            if (audioIcon != null) {
                audioIcon.setVisibility(View.GONE);
            }
            if (titleView != null) {
                titleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Assigned in onCreateView; onDestroyView checks it for null before removing the listener.
     */
    protected ViewPager pager;
}

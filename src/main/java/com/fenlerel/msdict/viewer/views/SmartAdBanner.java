/*
 * Shows one ad at a time inside this FrameLayout, choosing between AdMob and Facebook banner and
 * native ads, a Huawei slot and a go-premium image, in a provider order read from the app config.
 * refresh loads that order and calls showProvider, which resolves the next usable provider, makes
 * the view visible and starts that provider's load. Each load records its request time, and the
 * should-load checks use it to skip new requests made within 1500 ms of the last one. The SDK
 * listeners hide every child and show their own view only while isActive is true. On failure a
 * listener calls showProvider with its own type, so the order moves on to the next provider.
 */
package com.fenlerel.msdict.viewer.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.formats.NativeAd.Image;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.fenlerel.config.AppConfig;
import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.support.AdManager;
import com.fenlerel.msdict.support.BitmapUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("MissingPermission")
public class SmartAdBanner extends FrameLayout
{
    /**
     * Each Facebook banner made by createFacebookBanner is appended here, including replacements
     * made after destroyAds; being static, the list is shared by all instances.
     */
    public static List<AdView> allAdViews = new ArrayList<AdView>();
    private GoPremiumListener goPremiumListener;
    /**
     * Set by showProvider and cleared by clearAds; isActive returns it, and the SDK callbacks
     * check it, so results that arrive after clearAds are not shown and do not advance the order.
     */
    private boolean visible = false;
    
    /**
     * Set when the AdMob banner reports a load and cleared by showGoPremium; while it is true,
     * shouldLoadAdmobBanner sends no new request.
     */
    private boolean admobLoaded = false;
    /**
     * Set by the Facebook banner listener on load; loadFacebookBanner clears it before deciding
     * whether to request again.
     */
    private boolean facebookLoaded = false;

    private BannerSizeChangedListener sizeListener;

    private com.google.android.gms.ads.AdView admobBanner;
    private AdView facebookBanner;
    private ImageView goPremiumImage;
    private View facebookNativeView;
    private FrameLayout admobNativeContainer;

    private AdmobNativeListener admobNativeListener;

    /**
     * The native ad from the latest Facebook request; its listener ignores loads of any other ad
     * object.
     */
    private NativeAd facebookNativeAd;
    /**
     * Request times in milliseconds, -1 until the first request; the should-load checks compare
     * them with EXPIRATION_TIME.
     */
    private long admobBannerRequestTime = -1;
    private long admobNativeRequestTime = -1;

    private long facebookBannerRequestTime = -1;
    private long facebookNativeRequestTime = -1;

    /**
     * Milliseconds a request counts as fresh: a repeat call within 1500 ms of the last request
     * sends no new one.
     */
    private static final long EXPIRATION_TIME = 1500;
    private String admobBannerId;
    private String admobNativeId;
    private String facebookBannerId;
    private String facebookNativeId;

    /**
     * Provider names in display order, parsed by loadProviderOrder; null until refresh runs, or
     * when the config value is empty.
     */
    private String providers[];

    public SmartAdBanner(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The unit ids are read before the banners are built, because createAdmobBanner and
        // createFacebookBanner pass them to the SDK views.
        admobBannerId = DictionaryManager.getInstance(context).getAdUnitId();
        admobNativeId = DictionaryManager.getInstance(context).getAdmobNativeAdId();

        facebookBannerId = DictionaryManager.getInstance(context).getFacebookAdUnitId();
        facebookNativeId = DictionaryManager.getInstance(context).getNativeAdUnitId();

        admobBanner = createAdmobBanner(context);
        facebookBanner = createFacebookBanner(context);

        goPremiumImage = createGoPremiumImage(context);

        facebookNativeView = inflateFacebookNative(context);
        admobNativeContainer = inflateAdmobNative(context);

        // All five children stay in the layout, and a provider is shown by switching visibility;
        // only the Facebook banner is removed and re-added, after destroyAds.
        addView(admobBanner);
        addView(facebookBanner);
        addView(goPremiumImage);
        addView(facebookNativeView);
        addView(admobNativeContainer);

        // Starts with every child hidden and the AdMob banner paused until showProvider picks a
        // provider.
        hideAll();
    }

    private com.google.android.gms.ads.AdView createAdmobBanner(Context context)
    {
        com.google.android.gms.ads.AdView ad = new com.google.android.gms.ads.AdView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        ad.setLayoutParams(params);
        // SMART_BANNER sizes the ad to the screen width, and the FILL_PARENT width with centered
        // gravity lets it span this view.
        ad.setAdSize(AdSize.SMART_BANNER);
        ad.setBackgroundResource(R.color.color_ad_background);
        ad.setAdUnitId(admobBannerId);
        // The listener shows this banner on load and moves to the next provider on failure.
        ad.setAdListener(new AdmobBannerListener(context));

        return ad;
    }

    /**
     * Names matched against the entries of the configured order; TYPE_FENLEREL is the go-premium
     * slot and TYPE_NONE means no ad.
     */
    private static final String TYPE_ADMOB = "admob";
    private static final String TYPE_ADMOB_NATIVE = "admob_n";
    private static final String TYPE_FACEBOOK = "facebook";
    private static final String TYPE_FACEBOOK_NATIVE = "facebook_n";
    private static final String TYPE_HUAWEI = "huawei";
    private static final String TYPE_FENLEREL = "ms";
    private static final String TYPE_NONE = "none";

    private AdView createFacebookBanner(Context context)
    {
        // Multi-pane layouts get the 90-high Facebook size, all others the 50-high one.
        com.facebook.ads.AdSize size = isMultiPane(context) ? com.facebook.ads.AdSize.BANNER_HEIGHT_90 : com.facebook.ads.AdSize.BANNER_HEIGHT_50;

        final AdView ad = new AdView(context, facebookBannerId, size);
        ad.setAdListener(new FacebookBannerListener(context));

        allAdViews.add(ad);

        return ad;
    }

    /**
     * Returns the provider after the given one. A provider not in the list (for example TYPE_NONE
     * from refresh) gives index -1, so the first configured provider is returned. After the last
     * entry it moves to TYPE_FENLEREL when ads are enabled, otherwise it wraps to the first
     * entry. With no order loaded, or a null provider, the input is returned unchanged.
     */
    private String nextProvider(Context context, String provider)
    {
        String next = provider;
        if (providers == null || provider == null)
            return next;

        int index = -1;
        for (int i = 0; i < providers.length; i++)
            if (provider.equals(providers[i]))
            {
                index = i;
                break;
            }

        // Example with order admob-facebook_n: admob gives facebook_n; facebook_n is last, so it
        // gives ms with ads enabled and admob without; ms or none is not listed, so index -1 gives
        // admob.
        if (index < providers.length - 1)
            next = providers[index + 1];
        else
        {
            if (AdManager.isAdEnabled(context))
                next = TYPE_FENLEREL;
            else
                next = providers[0];
        }

        return next;
    }

    // Walks the configured provider order after the given provider until one is usable
    private String resolveProvider(Context context, String provider)
    {
        boolean ok = false;
        // At most seven steps, so an order whose entries are all unusable or unknown ends instead
        // of cycling. The loop breaks as soon as ok is true, so ok is false at the start of each
        // step. Example: from none, with order admob-facebook and a null AdMob id, admob fails and
        // facebook is chosen when its id is set.
        for (int i = 0; i < 7; i++) {
            provider = nextProvider(context, provider);
            switch (provider) {
                case TYPE_ADMOB:
                    ok = admobBannerId != null;
                    break;
                case TYPE_ADMOB_NATIVE:
                    // The native types are checked through AdManager's configs rather than by
                    // their unit ids; isProviderAvailable checks those ids afterwards.
                    ok = AdManager.hasPrimaryAdConfig(context);
                    break;
                case TYPE_FACEBOOK:
                    ok = facebookBannerId != null;
                    break;
                case TYPE_FACEBOOK_NATIVE:
                    ok = AdManager.hasSecondaryAdConfig(context);
                    break;
                // Neither Huawei nor the go-premium slot needs a unit id.
                case TYPE_HUAWEI:
                case TYPE_FENLEREL:
                    ok = true;
                    break;
            }

            if(ok)
                break;
        }

        // When no step succeeds, for example with no order loaded so that nextProvider keeps
        // returning its input, the go-premium slot is used if ads are enabled, otherwise none.
        if (!ok) {
            if (AdManager.isAdEnabled(context))
                provider = TYPE_FENLEREL;
            else
                provider = TYPE_NONE;
        }

        return provider;
    }

    private boolean isProviderAvailable(Context context, String provider)
    {
        boolean available = false;
        // When AdManager.isAdEnabled is false every provider is unavailable. Unknown names, TYPE_NONE
        // included, also give false.
        if (AdManager.isAdEnabled(context))
        {
            boolean empty;
            switch (provider)
            {
                case TYPE_FENLEREL:
                case TYPE_HUAWEI:
                    return true;
                case TYPE_ADMOB:
                    empty = TextUtils.isEmpty(admobBannerId);
                    break;
                case TYPE_FACEBOOK:
                    empty = TextUtils.isEmpty(facebookBannerId);
                    break;
                case TYPE_FACEBOOK_NATIVE:
                    empty = TextUtils.isEmpty(facebookNativeId);
                    break;
                case TYPE_ADMOB_NATIVE:
                    empty = TextUtils.isEmpty(admobNativeId);
                    break;
                default:
                    return available;
            }
            // So a provider accepted by resolveProvider can still be rejected here when its unit
            // id is an empty string, or when the native id is missing.
            available = !empty;
        }
        return available;
    }

    private ImageView createGoPremiumImage(final Context context)
    {
        ImageView image = new ImageView(context);
        image.setImageResource(R.drawable.banner_go_premium);
        image.setBackgroundResource(R.color.color_ad_background);
        image.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The click is logged before it is handed on; with no listener set, it is only
                // logged.
                String eventName = "Banner_Go_Premium_Click";
                MonetizationAnalytics.logEvent(context, eventName);

                if (goPremiumListener != null)
                    goPremiumListener.onGoPremiumClick();
            }
        });

        return image;
    }

    private FrameLayout inflateAdmobNative(Context context)
    {
        // Inflated without a parent, so the layout's root layout attributes are not applied when
        // the constructor adds it.
        return (FrameLayout) LayoutInflater.from(context).inflate(R.layout.native_banner_admob, null);
    }

    private View inflateFacebookNative(Context context)
    {
        // Inflated against this view without attaching, so its root layout attributes become
        // FrameLayout params; the constructor adds it.
        return LayoutInflater.from(context).inflate(R.layout.native_banner_facebook, this, false);
    }

    public void destroyAds()
    {
        // The AdMob banner is destroyed but stays a child. The current native listener is also
        // deactivated, so native results that arrive later are destroyed rather than shown.
        admobBanner.destroy();
        if(facebookBanner != null) {
            facebookBanner.destroy();
            removeView(facebookBanner);
        }
        // Removed and nulled so the next Facebook load or result adds a fresh banner. The AdMob
        // banner is kept and only destroyed.
        facebookBanner = null;
        if (admobNativeListener != null)
            admobNativeListener.destroyNativeAds();
    }

    private boolean shouldLoadAdmobBanner()
    {
        // True on the first request, or when the banner has not loaded and more than 1500 ms have
        // passed. Requested at t and not loaded: a call at t+1000 gives false, at t+2000 true.
        // Once loaded it stays false until showGoPremium clears admobLoaded.
        return admobBannerRequestTime == -1 || !isAdmobLoaded() && (System.currentTimeMillis() - admobBannerRequestTime > EXPIRATION_TIME);
    }

    private boolean shouldLoadAdmobNative()
    {
        // Unlike the banner check, this ignores whether an ad loaded, so every visit more than
        // 1500 ms after the last request sends a new one.
        return admobNativeRequestTime == -1 || System.currentTimeMillis() - admobNativeRequestTime > EXPIRATION_TIME;
    }

    private boolean shouldLoadFacebookNative()
    {
        boolean load = facebookNativeRequestTime == -1;
        if (!load)
        {
            long diff = System.currentTimeMillis() - facebookNativeRequestTime;
            // A missing ad object also forces a request, whatever the time.
            load = facebookNativeAd == null || diff > EXPIRATION_TIME;
        }

        return load;
    }

    private boolean shouldLoadFacebookBanner()
    {
        return facebookBannerRequestTime == -1 || (!isFacebookLoaded() && (System.currentTimeMillis() - facebookBannerRequestTime > EXPIRATION_TIME));
    }

    private boolean isAdmobLoaded()
    {
        return admobLoaded;
    }

    private boolean isFacebookLoaded()
    {
        return facebookLoaded;
    }

    public void refresh(Context context)
    {
        loadProviderOrder();
        // TYPE_NONE is not in the order, so resolution starts from the first configured provider.
        showProvider(context, TYPE_NONE);
    }

    // The provider order is a '-' separated list from the app config
    private void loadProviderOrder()
    {
        String bannerType = AppConfig.getBannerType();
        // Cleared first so an empty config leaves no stale order; nextProvider then returns its
        // input and resolveProvider falls back.
        providers = null;
        if (!TextUtils.isEmpty(bannerType))
            providers = bannerType.split("-");
    }

    private boolean isMultiPane(Context context)
    {
        boolean mpane = false;
        // With no context the single-pane size is used.
        if (context != null)
            mpane = context.getResources().getBoolean(R.bool.multi_pane_layout);
        return mpane;
    }

    private void hideAll()
    {
        // The null checks cover the Facebook banner after destroyAds. The AdMob banner is paused
        // while hidden, and its load path and listener resume it when it is shown.
        if (facebookBanner != null)
            facebookBanner.setVisibility(GONE);
        if (admobBanner != null)
        {
            admobBanner.setVisibility(GONE);
            admobBanner.pause();
        }
        if (goPremiumImage != null)
            goPremiumImage.setVisibility(GONE);
        if (facebookNativeView != null)
            facebookNativeView.setVisibility(GONE);
        if (admobNativeContainer != null)
            admobNativeContainer.setVisibility(GONE);
    }

    public void showProvider(Context context, String provider)
    {
        // Marked active before resolving, so the callbacks of the request started below pass their
        // isActive checks; on the unavailable path clearAds undoes this.
        visible = true;
        // When moving on from the Facebook banner, the AdMob native listener is deactivated and
        // its ads destroyed, so a late native result is dropped.
        if (TYPE_FACEBOOK.equals(provider) && admobNativeListener != null)
            admobNativeListener.destroyNativeAds();
        // The given provider is the one to move past, not the one to show; the failure callbacks
        // pass their own type here.
        provider = resolveProvider(context, provider);

        if (isProviderAvailable(context, provider))
        {
            setVisibility(VISIBLE);

            // Offline, the go-premium image is shown instead of sending a request.
            if (DeviceUtils.isNetworkConnected(context))
            {
                switch (provider)
                {
                    case TYPE_FACEBOOK_NATIVE:
                        loadFacebookNative(context);
                        break;

                    case TYPE_FACEBOOK:
                        loadFacebookBanner(context);
                        break;

                    case TYPE_ADMOB_NATIVE:
                        loadAdmobNative(context);
                        break;

                    case TYPE_ADMOB:
                        loadAdmobBanner(context);
                        break;

                    case TYPE_HUAWEI:
                        loadHuaweiBanner(context);
                        break;

                    // TYPE_FENLEREL arrives here and shows the go-premium image.
                    default:
                        showGoPremium();
                        break;
                }
            } else
                showGoPremium();
        } else
        {
            // Reached when ads are disabled, when a unit id is empty, or when resolution ended at
            // TYPE_NONE.
            setVisibility(GONE);
            clearAds();
        }
    }

    public boolean isActive()
    {
        return visible;
    }

    public void clearAds() 
    {
        // After this, the loaded callbacks hide the children without showing their own, and the
        // failure callbacks no longer advance the order.
        visible = false;
        
        if (admobBanner != null)
        {
            // Paused rather than destroyed, so loadAdmobBanner can resume it.
            admobBanner.pause();
        }
        if (goPremiumImage != null)
            goPremiumImage.setImageBitmap(null);

        if (facebookNativeAd != null)
            facebookNativeAd.setAdListener(null);
            
        setVisibility(GONE);
    }

    private void loadAdmobBanner(Context context)
    {
        if (!TextUtils.isEmpty(admobBannerId))
        {
            // Shown and resumed before the request check, so a banner that has already loaded
            // reappears without a new request.
            admobBanner.setVisibility(VISIBLE);
            admobBanner.resume();

            if (shouldLoadAdmobBanner())
            {
                // The time is stamped before loadAd, so a second call within 1500 ms sends no new
                // request.
                admobBannerRequestTime = System.currentTimeMillis();
                admobBanner.loadAd(new AdRequest.Builder().build());
            }
        }
        else
            showProvider(context, TYPE_ADMOB);
    }

    private void loadAdmobNative(Context context)
    {
        if (shouldLoadAdmobNative())
        {
            NativeAdOptions adOptions = new NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build();

            // The previous listener is deactivated and its ads destroyed, so results for older
            // requests are destroyed when they arrive.
            if (admobNativeListener != null)
                admobNativeListener.destroyNativeAds();
            admobNativeListener = new AdmobNativeListener(context);
            AdLoader.Builder builder = new AdLoader.Builder(context, admobNativeId).forContentAd(admobNativeListener).withAdListener(admobNativeListener).withNativeAdOptions(adOptions);
            // App-install ads are only requested when Google Play is installed; content ads are
            // requested in every case.
            if (DeviceUtils.isGooglePlayInstalled(context))
                builder.forAppInstallAd(admobNativeListener);
            AdLoader adLoader = builder.build();
            adLoader.loadAd(new AdRequest.Builder().build());

            admobNativeRequestTime = System.currentTimeMillis();
        }
    }

    private void loadFacebookBanner(Context context)
    {
        if (!TextUtils.isEmpty(facebookBannerId))
        {
            // Cleared first, so shouldLoadFacebookBanner reduces to a first request or more than
            // 1500 ms since the last one.
            facebookLoaded = false;
            // Recreated and re-added when destroyAds has removed it.
            if (facebookBanner == null)
            {
                facebookBanner = createFacebookBanner(context);
                addView(facebookBanner);
            }
            facebookBanner.setVisibility(VISIBLE);
            if(shouldLoadFacebookBanner()) {
                facebookBannerRequestTime = System.currentTimeMillis();
                facebookBanner.loadAd();
            }
        }
        else
            showProvider(context, TYPE_FACEBOOK);
    }

    private void loadFacebookNative(Context context)
    {
        if(shouldLoadFacebookNative()) {
            // The old ad is unregistered from the native view before it is replaced.
            if (facebookNativeAd != null)
                facebookNativeAd.unregisterView();

            facebookNativeAd = new NativeAd(context, facebookNativeId);
            facebookNativeAd.setAdListener(new FacebookNativeListener(context));
            facebookNativeAd.loadAd();

            facebookNativeRequestTime = System.currentTimeMillis();
        }
    }

    private void loadHuaweiBanner(Context context)
    {
        // Initializes the monetization provider, then resolves the provider after TYPE_HUAWEI, so
        // this slot shows no view itself.
        AdManager.getMonetizationProvider().initialize(context);
        showProvider(context, TYPE_HUAWEI);
    }

    private void showGoPremium()
    {
        hideAll();

        // Cleared so a later AdMob visit can request again once 1500 ms have passed.
        admobLoaded = false;

        goPremiumImage.setVisibility(VISIBLE);
        goPremiumImage.setImageResource(R.drawable.banner_go_premium);

        Context context = this.getContext();
        if (context != null)
        {
            String eventName = "Banner_Go_Premium_Show";
            MonetizationAnalytics.logEvent(context, eventName);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // sizeListener is called without a null check, so setBannerSizeChangedListener must run
        // before the view is first sized.
        sizeListener.onBannerSizeChanged();
    }

    public void setBannerSizeChangedListener(BannerSizeChangedListener listener)
    {
        sizeListener = listener;
    }

    public void setOnGoPremiumListener(GoPremiumListener listener)
    {
        goPremiumListener = listener;
    }

    public interface GoPremiumListener
    {
        public void onGoPremiumClick();
    }

    public interface BannerSizeChangedListener
    {
        public void onBannerSizeChanged();
    }

    /**
     * Handles one Facebook native request, showing the current ad on load or moving the order on
     * after an error.
     */
    private class FacebookNativeListener implements NativeAdListener
    {
        private Context context;

        private FacebookNativeListener(Context context)
        {
            this.context = context;
        }

        @Override
        public void onError(Ad ad, AdError error)
        {
            if(isActive()) {
                showProvider(context, TYPE_FACEBOOK_NATIVE);
            }
        }

        @Override
        public void onAdLoaded(Ad ad)
        {
            // Only the ad from the latest request is shown; loads of ads already replaced are
            // ignored.
            if (facebookNativeAd != null && facebookNativeAd == ad)
                showFacebookNative(facebookNativeAd);
        }

        @Override
        public void onAdClicked(Ad ad)
        {
        }

        @Override
        public void onLoggingImpression(Ad ad)
        {
        }

        @Override
        public void onMediaDownloaded(Ad ad) {

        }

        private void showFacebookNative(NativeAd ad)
        {
            // Hidden first, so even when inactive no other provider's child stays visible.
            hideAll();

            if (!SmartAdBanner.this.isActive())
                return;

            if (facebookNativeView != null)
            {
                facebookNativeView.setVisibility(VISIBLE);

                Button callToAction = facebookNativeView.findViewById(R.id.buttonCallToAction);
                TextView textTitle = facebookNativeView.findViewById(R.id.textTitle);
                TextView textBody = facebookNativeView.findViewById(R.id.textBody);
                LinearLayout linearAdChoices = facebookNativeView.findViewById(R.id.linearAdChoices);
                AdIconView imageIcon = facebookNativeView.findViewById(R.id.imageIcon);
                if (ad != null)
                {
                    // Any earlier registration is dropped before the same view is registered again
                    // below.
                    ad.unregisterView();

                    callToAction.setText(ad.getAdCallToAction());
                    String advertiserName = ad.getAdvertiserName();
                    if (!TextUtils.isEmpty(advertiserName))
                    {
                        int length = advertiserName.length();
                        // Long advertiser names get two title lines and one body line: a
                        // 25-character name gives 2 and 1, a 12-character one 1 and 2. An empty
                        // name leaves the title text unchanged.
                        if (length > 20)
                        {
                            textTitle.setMaxLines(2);
                            textBody.setMaxLines(1);
                        } else
                        {
                            textTitle.setMaxLines(1);
                            textBody.setMaxLines(2);
                        }
                        textTitle.setText(advertiserName);
                    }
                    textBody.setText(ad.getAdBodyText());

                    AdChoicesView adChoicesView = new AdChoicesView(context, ad, true);
                    // The previous AdChoices view is removed so only one is shown.
                    linearAdChoices.removeAllViews();
                    linearAdChoices.addView(adChoicesView);

                    List<View> clickableViews = new ArrayList<View>();
                    clickableViews.add(callToAction);
                    clickableViews.add(textTitle);
                    clickableViews.add(textBody);
                    // Registers the whole native view with the icon view, making the button, title
                    // and body the clickable parts.
                    ad.registerViewForInteraction(facebookNativeView, imageIcon, clickableViews);
                }
            }
        }
    }

    private class FacebookBannerListener implements com.facebook.ads.AdListener
    {
        private Context context;

        private FacebookBannerListener(Context context)
        {
            this.context = context;
        }

        @Override
        public void onAdLoaded(Ad ad)
        {
            // Every child is hidden even when inactive.
            hideAll();
            if(SmartAdBanner.this.isActive()) {
                // If destroyAds ran after the request, a new banner is created and added in its
                // place.
                if (facebookBanner == null) {
                    facebookBanner = createFacebookBanner(context);
                    addView(facebookBanner);
                }
                facebookBanner.setVisibility(VISIBLE);

                facebookLoaded = true;
            }
        }

        @Override
        public void onAdClicked(Ad ad)
        {
        }

        @Override
        public void onLoggingImpression(Ad ad)
        {
        }


        @Override
        public void onError(Ad ad, AdError adError)
        {
            // Moves past TYPE_FACEBOOK, but only while the banner is active.
            if(isActive()) {
                showProvider(context, TYPE_FACEBOOK);
            }
        }
    }

    private class AdmobBannerListener extends AdListener
    {
        private Context context;

        private AdmobBannerListener(Context context)
        {
            this.context = context;
        }

        @Override
        public void onAdLoaded()
        {
            super.onAdLoaded();

            hideAll();

            if(SmartAdBanner.this.isActive()) {
                admobBanner.setVisibility(VISIBLE);
                // Resumed because hideAll has just paused it.
                admobBanner.resume();

                admobLoaded = true;
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode)
        {
            super.onAdFailedToLoad(errorCode);
            if(SmartAdBanner.this.isActive()) {
                // Moves to the provider after TYPE_ADMOB.
                showProvider(context, TYPE_ADMOB);
            }
        }
    }

    /**
     * Receives both native formats for one AdMob request; its own active flag is separate from the
     * outer visible flag.
     */
    private class AdmobNativeListener extends AdListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener, NativeContentAd.OnContentAdLoadedListener
    {
        private Context context;
        private NativeAppInstallAd installAd;
        private NativeContentAd contentAd;
        /**
         * False once destroyNativeAds runs; ads that arrive after that are destroyed on arrival.
         */
        private boolean active;

        private AdmobNativeListener(Context context)
        {
            this.context = context;
            active = true;
        }

        private void destroyNativeAds()
        {
            active = false;
            if (contentAd != null)
                contentAd.destroy();
            if (installAd != null)
                installAd.destroy();
        }

        private void showNativeView(View nativeView)
        {
            hideAll();

            // The old native view is removed in every case, and the new one is added only while
            // the banner is active.
            admobNativeContainer.removeAllViews();
            if(isActive()) {
                admobNativeContainer.setVisibility(VISIBLE);
                admobNativeContainer.addView(nativeView);
            }
        }

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd installAd)
        {
            if (!active)
            {
                if (installAd != null)
                    installAd.destroy();
                return;
            }

            this.installAd = installAd;

            View nativeView = LayoutInflater.from(context).inflate(R.layout.native_banner_admob_install, admobNativeContainer, false);
            NativeAppInstallAdView nativeAdView = nativeView.findViewById(R.id.ad_install_native);

            TextView headline = nativeAdView.findViewById(R.id.ad_install_text_headline);
            ImageView imageIcon = nativeAdView.findViewById(R.id.ad_install_image_icon);
            Button button = nativeAdView.findViewById(R.id.ad_install_button);
            TextView price = nativeAdView.findViewById(R.id.ad_install_text_price);
            RatingBar rating = nativeAdView.findViewById(R.id.ad_install_rating);

            headline.setText(installAd.getHeadline());
            imageIcon.setImageDrawable(installAd.getIcon().getDrawable());
            button.setText(installAd.getCallToAction());

            CharSequence priceText = installAd.getPrice();
            // A null price leaves the price view as inflated; an empty price shows the localized
            // free text in upper case.
            if (priceText != null)
            {
                if (priceText.length() > 0)
                {
                    price.setText(priceText);
                } else
                {
                    price.setText(context.getString(R.string.free).toUpperCase());
                }
            }

            if (installAd.getStarRating() != null)
            {
                rating.setVisibility(View.VISIBLE);
                // The rating is converted to a float through its string form.
                rating.setRating(Float.valueOf(installAd.getStarRating().toString()));
            } else
            {
                // INVISIBLE keeps the rating's space in the layout.
                rating.setVisibility(View.INVISIBLE);
            }

            nativeAdView.setHeadlineView(headline);
            nativeAdView.setIconView(imageIcon);
            nativeAdView.setCallToActionView(button);
            nativeAdView.setPriceView(price);
            nativeAdView.setStarRatingView(rating);

            // The asset views are registered on the ad view before the ad is attached, and only
            // then is the view shown.
            nativeAdView.setNativeAd(installAd);
            showNativeView(nativeView);
        }

        @Override
        public void onContentAdLoaded(NativeContentAd contentAd)
        {
            if (!active)
            {
                if (contentAd != null)
                    contentAd.destroy();
                return;
            }

            this.contentAd = contentAd;
            View nativeView = LayoutInflater.from(context).inflate(R.layout.native_banner_admob_content, null);
            NativeContentAdView nativeAdView = nativeView.findViewById(R.id.native_ad_layout);

            // The asset views are registered first, because the casts below read them back through
            // the getters.
            nativeAdView.setLogoView(nativeAdView.findViewById(R.id.ad_content_icon));
            nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_content_text_headline));
            nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_content_button));
            nativeAdView.setAdvertiserView(nativeAdView.findViewById(R.id.ad_content_text_advertiser));

            ((TextView) nativeAdView.getHeadlineView()).setText(contentAd.getHeadline());
            ((TextView) nativeAdView.getCallToActionView()).setText(contentAd.getCallToAction());
            ((TextView) nativeAdView.getAdvertiserView()).setText(contentAd.getAdvertiser());
            Image icon = contentAd.getLogo();
            // Without a logo, the first image scaled to 100 by 100 is used; with neither, the logo
            // view keeps its layout image.
            if (icon != null)
            {
                ((ImageView) nativeAdView.getLogoView()).setImageDrawable(icon.getDrawable());
            } else
            {
                List<Image> images = contentAd.getImages();
                if (images.size() > 0)
                {
                    Drawable drawable = images.get(0).getDrawable();
                    Bitmap bitmap = BitmapUtils.scaleDrawable(drawable, 100, 100);
                    ((ImageView) nativeAdView.getLogoView()).setImageBitmap(bitmap);
                }
            }
            nativeAdView.setNativeAd(contentAd);
            showNativeView(nativeView);
        }

        @Override
        public void onAdOpened()
        {
            super.onAdOpened();
        }

        @Override
        public void onAdFailedToLoad(int errorCode)
        {
            super.onAdFailedToLoad(errorCode);
            if(SmartAdBanner.this.isActive()) {
                // Moves to the provider after TYPE_ADMOB_NATIVE.
                showProvider(context, TYPE_ADMOB_NATIVE);
            }
        }
    }
}

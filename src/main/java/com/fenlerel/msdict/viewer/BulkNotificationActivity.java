/*
 * Shows a web page or supplied HTML with a buy button for a one-time purchase, and sends the user
 * back to MainActivity on back, on a toolbar tap, on a completed purchase or on a billing result
 * that Billing reports as handled. onCreate builds the views, installs BulkWebViewClient and
 * either loads content or restores the saved WebView state. The client forwards page start, finish
 * and error events to applyNavBarColor, onPageLoaded and onLoadError. A failure while offline
 * shows an error text that reloads the page when tapped. A finished page whose fragment names the
 * colors host recolors the status bar and toolbar text.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenlerel.billing.Billing;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;
import com.fenlerel.net.tls.TlsSocketFactory;

import java.net.URL;

/**
 * Listens for clicks on its own buy button and for the redirect result requested in
 * loadInitialContent.
 */
public class BulkNotificationActivity extends BillingActivity implements
        View.OnClickListener, TlsSocketFactory.RedirectCallback
{
    private WebView webView;
    private Toolbar toolbar;
    protected ProgressBar progressBar;
    protected TextView errorText;
    private Button buyButton;

    /**
     * Configured start URL, read in onCreate; when it is empty, reloadPage falls back to
     * loadInitialContent and the intent's HTML.
     */
    private String initialUrl;
    /**
     * URL of the last failure shown while offline; onPageLoaded keeps the error text when that
     * same URL finishes, then clears this field.
     */
    protected String lastErrorUrl;
    /**
     * Set once a page carrying the colors fragment has finished; from then on onLoadError ignores
     * every error.
     */
    private boolean colorsApplied;
    protected boolean showErrorOnWarning;

    /**
     * Parses each argument as hex RGB and applies it, skipping an empty or unparsable value, so
     * either color can change alone; "1a2b3c" parses to 0x1A2B3C and is applied as 0xFF1A2B3C.
     */
    private void applyColors(String statusBar, String toolbarTextColor)
    {
        int color;
        if (!TextUtils.isEmpty(statusBar)) {
            // -1 stays as the marker when Integer.valueOf throws, for example on "zz" or a value
            // too large for an int.
            color = -1;
            try {
                color = Integer.valueOf(statusBar, 16);
            } // try
            catch (Exception e) {
                // ignore
            } // catch
            if (color != -1) {
                // Only the low 24 bits are kept, so "ffffff" becomes 0xFFFFFFFF, opaque white.
                color = (color & 0xFFFFFF) | 0xFF000000; // force opaque alpha
                setStatusBarColor(color);
            } // if
        } // if
        if (!TextUtils.isEmpty(toolbarTextColor)) {
            color = -1;
            try {
                color = Integer.valueOf(toolbarTextColor, 16);
            } // try
            catch (Exception e) {
                // ignore
            } // catch
            if (color != -1) {
                color = (color & 0xFFFFFF) | 0xFF000000; // force opaque alpha
                applyToolbarTextColor(color);
            } // if
        } // if
    } // applyColors

    /**
     * Title and navigation icon get the same color, so the text and the back arrow match.
     */
    private void applyToolbarTextColor(int color)
    {
        toolbar.setTitleTextColor(color);
        tintNavigationIcon(color);
    } // applyToolbarTextColor

    private void setStatusBarColor(int color)
    {
        Window window = getWindow();
        if (window == null)
            return;
        window.setStatusBarColor(color);
    } // setStatusBarColor

    private void setNavigationBarColor(int color)
    {
        Window window = getWindow();
        if (window == null)
            return;
        window.setNavigationBarColor(color);
    } // setNavigationBarColor

    /**
     * MULTIPLY scales the icon's own colors by the given color, so a white icon takes the color
     * exactly; a toolbar without an icon is left alone.
     */
    private void tintNavigationIcon(int color)
    {
        Drawable navigationIcon = toolbar.getNavigationIcon();
        if (navigationIcon == null)
            return;
        navigationIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    } // tintNavigationIcon

    /**
     * May be empty, in which case loadInitialContent uses the intent's HTML instead.
     */
    private String getStartUrl()
    {
        return AppConfig.getBulkNotificationTargetScreen();
    } // getStartUrl

    /**
     * Finishes this activity after starting MainActivity, so every exit path ends this screen.
     */
    private void openMainActivity(String action)
    {
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        if (action != null)
            mainActivityIntent.setAction(action);
        startActivity(mainActivityIntent);
        finish();
    } // openMainActivity

    private void returnToMain()
    {
        openMainActivity(null);
    } // returnToMain

    @Override
    public void onClick(View view)
    {
        if (view == buyButton)
            purchaseOneTime();
    } // onClick

    @Override
    protected boolean shouldCheckPurchase()
    {
        return true;
    } // shouldCheckPurchase

    /**
     * After the base class has processed a purchase of any SKU, the screen closes.
     */
    @Override
    public void onPurchaseCompleted(String sku)
    {
        super.onPurchaseCompleted(sku);
        returnToMain();
    } // onPurchaseCompleted

    /**
     * Back never steps through web history; it always opens MainActivity and finishes.
     */
    @Override
    public void onBackPressed()
    {
        returnToMain();
    } // onBackPressed

    /**
     * A configured URL is loaded only after TlsSocketFactory resolves its redirects and calls
     * onRedirectResolved; otherwise the "html_to_load" extra is loaded directly, and with neither,
     * nothing loads.
     */
    protected void loadInitialContent()
    {
        String url = getStartUrl();
        if (!TextUtils.isEmpty(url))
            TlsSocketFactory.resolveRedirects(url, this);
        else {
            Intent intent = getIntent();
            String html = intent.getStringExtra("html_to_load");
            if (!TextUtils.isEmpty(html))
                webView.loadData(html, "text/html", "UTF-8");
        } // else
    } // loadInitialContent

    /**
     * May arrive after the activity is gone; webView is null after onDestroy, so the guard drops
     * late results, and any failure of loadUrl is swallowed.
     */
    @Override
    public void onRedirectResolved(String url)
    {
        if (webView == null || isFinishing())
            return;
        try {
            webView.loadUrl(url);
        } // try
        catch (Throwable t) {
            // ignore
        } // catch
    } // onRedirectResolved

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Single-pane layouts are locked to sensor portrait; multi-pane layouts keep their
        // orientation setting.
        if (!isMultiPane())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.bulk_notification_activity);
        toolbar = findViewById(R.id.toolbar);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.webview_progress_bar);
        errorText = findViewById(R.id.webview_error_text);
        buyButton = findViewById(R.id.buttonBuy);
        // The client is installed before any load starts, so the first page's events reach this
        // activity.
        setupWebView();
        errorText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                reloadPage();
            }
        });
        Intent intent = getIntent();
        showErrorOnWarning = intent.getBooleanExtra(
                "show_error_on_warning", false);
        // A fresh start loads content; after recreation the WebView's saved history is restored
        // instead, so redirects are not resolved again.
        if (savedInstanceState == null)
            loadInitialContent();
        else
            webView.restoreState(savedInstanceState);
        // This is the configured URL, not the redirect target, and reloadPage returns to it when
        // it is set.
        initialUrl = getStartUrl();
        setupToolbar();
    } // onCreate

    @Override
    public void onDestroy()
    {
        // The WebView is destroyed before super and then nulled, so that onRedirectResolved
        // ignores results that arrive afterwards.
        if (webView != null) {
            webView.destroy();
            webView = null;
        } // if
        super.onDestroy();
    } // onDestroy

    /**
     * These license and purchase-state callbacks are left empty; a completed purchase is handled
     * by onPurchaseCompleted(String) instead.
     */
    @Override
    protected void onLicenseReady()
    {
        // NOP
    } // onLicenseReady

    @Override
    protected void onLicenseChanged()
    {
        // NOP
    } // onLicenseChanged

    @Override
    protected void refreshLicense()
    {
        // NOP
    } // refreshLicense

    @Override
    protected void onPurchaseCompleted()
    {
        // NOP
    } // onPurchaseCompleted

    @Override
    protected void onPurchaseStateChanged()
    {
        // NOP
    } // onPurchaseStateChanged

    /**
     * The price title can be built only once the SKU is known, so the button is refreshed here as
     * well as in onResume.
     */
    @Override
    public void onSkuResolved(String sku)
    {
        super.onSkuResolved(sku);
        updateBuyButton();
    } // onSkuResolved

    @Override
    public void onPause()
    {
        super.onPause();
        webView.onPause();
    } // onPause

    /**
     * If the error text is still showing, for example after the network was off, returning to the
     * screen retries the load; when billing is not ready yet, onSkuResolved fills in the button
     * later.
     */
    @Override
    protected void onResume()
    {
        webView.onResume();
        if (errorText.getVisibility() == View.VISIBLE)
            reloadPage();
        if (Billing.isSetupReady())
            updateBuyButton();
        super.onResume();
    } // onResume

    /**
     * WebView history is written into the same bundle that onCreate later passes to restoreState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    } // onSaveInstanceState

    /**
     * Request code 4101 goes to handlePurchaseResult; any other result is offered to Billing, and
     * one it reports as handled returns to MainActivity, while exceptions from Billing leave the
     * screen open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4101) {
            handlePurchaseResult(resultCode, data);
            return;
        } // if
        try {
            if (Billing.handleActivityResult(this, requestCode, resultCode,
                    data))
                returnToMain();
        } // try
        catch (Exception e) {
            // nop
        } // catch
    } // onActivityResult

    /**
     * Called on every page start, and it only hides the error text, so each new load clears an
     * earlier error message.
     */
    public void applyNavBarColor(String url)
    {
        if (errorText != null)
            errorText.setVisibility(View.GONE);
    } // applyNavBarColor

    /**
     * Runs when a page finishes. Blank pages and finishes while offline are ignored, leaving the
     * progress bar and error text as they are; otherwise the bar is hidden, and the error text
     * stays only if this URL is the one that failed last.
     */
    public void onPageLoaded(String url)
    {
        if (isFinishing())
            return;
        if ("about:blank".equals(url))
            return;
        if (!DeviceUtils.isNetworkConnected(this))
            return;
        if (progressBar != null)
            hideProgressBar();
        if (lastErrorUrl == null || !lastErrorUrl.equals(url)) {
            if (errorText != null)
                errorText.setVisibility(View.GONE);
        } // if
        lastErrorUrl = null;

        // The fragment is read as a URI of its own; a malformed URL or one with no fragment ends
        // here, because Uri.parse throws on null.
        URL urlParts;
        try {
            urlParts = new URL(url);
        } // try
        catch (Throwable t) {
            return;
        } // catch
        String urlRef = urlParts.getRef();
        Uri ref;
        try {
            ref = Uri.parse(urlRef);
        } // try
        catch (Throwable t) {
            return;
        } // catch
        String host = ref.getHost();
        if ("colors".equals(host)) {
            colorsApplied = true;
            String statusBarColor = ref.getQueryParameter("statusBar");
            String toolbarTextColor = ref.getQueryParameter("toolbarTextColor");
            applyColors(statusBarColor, toolbarTextColor);
        } // if
    } // onPageLoaded

    public void onLoadStarted()
    {
        // NOP
    } // onLoadStarted

    /**
     * Errors are shown only while the device is offline and before any colors fragment has loaded;
     * online failures such as HTTP or SSL errors change nothing on screen.
     */
    public void onLoadError(int errorCode, String description,
            String failingUrl)
    {
        if (colorsApplied)
            return;
        if (!DeviceUtils.isNetworkConnected(this)) {
            String errorMessage = getResources().getString(
                    R.string.msg_network_unavailable_title);
            if (errorText != null) {
                errorText.setText(errorMessage);
                errorText.setVisibility(View.VISIBLE);
            } // if
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            // Remembered so that onPageLoaded keeps the message when the failed URL itself still
            // finishes.
            lastErrorUrl = failingUrl;
            // Clears the failed page from view; onPageLoaded skips the about:blank finish that
            // follows.
            resetWebView();
        } // if
    } // onLoadError

    private void resetWebView()
    {
        if (webView != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                webView.clearView();
            else
                webView.loadUrl("about:blank");
        } // if
    } // resetWebView

    /**
     * Shows the WebView and returns false so the WebView itself follows the link.
     */
    public boolean onUrlLoading(WebView view, String url)
    {
        webView.setVisibility(View.VISIBLE);
        return false;
    } // onUrlLoading

    /**
     * Both onReceivedError overloads and the HTTP and SSL callbacks all end in onLoadError, and
     * both shouldOverrideUrlLoading overloads end in onUrlLoading.
     */
    private class BulkWebViewClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            onLoadStarted();
            applyNavBarColor(url);
            super.onPageStarted(view, url, favicon);
        } // onPageStarted

        @Override
        public void onPageFinished(WebView view, String url)
        {
            onPageLoaded(url);
            super.onPageFinished(view, url);
        } // onPageFinished

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl)
        {
            onLoadError(errorCode, description, failingUrl);
        } // onReceivedError

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                WebResourceError error)
        {
            // The request, its URL and the error may each be missing; -1 and null are passed when
            // there is no error object.
            String url = null;
            if (request != null && request.getUrl() != null)
                url = request.getUrl().toString();
            onLoadError(error == null ? -1 : error.getErrorCode(),
                    error == null ? null : error.getDescription().toString(),
                    url);
        } // onReceivedError

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                WebResourceResponse errorResponse)
        {
            int errorCode = -1;
            String description = null;
            if (errorResponse != null) {
                errorCode = errorResponse.getStatusCode();
                description = errorResponse.getReasonPhrase();
            } // if
            String url = null;
            // A null request makes getUrl throw, which leaves the URL null instead of cancelling
            // the report.
            try {
                url = request.getUrl().toString();
            } // try
            catch (Exception e) {
                // ignore
            } // catch
            onLoadError(errorCode, description, url);
            super.onReceivedHttpError(view, request, errorResponse);
        } // onReceivedHttpError

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error)
        {
            // The super call keeps WebViewClient's default handling, which cancels the load rather
            // than proceeding.
            onLoadError(ERROR_FAILED_SSL_HANDSHAKE, "SSL error",
                    error.getUrl());
            super.onReceivedSslError(view, handler, error);
        } // onReceivedSslError

        /**
         * Newer platforms call this overload; it turns the request into a URL string and makes the
         * same decision as the older overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                WebResourceRequest request)
        {
            String url = request.getUrl().toString();
            boolean handled = onUrlLoading(view, url);
            if (!handled)
                handled = super.shouldOverrideUrlLoading(view, request);
            return handled;
        } // shouldOverrideUrlLoading

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean handled = onUrlLoading(view, url);
            if (!handled)
                handled = super.shouldOverrideUrlLoading(view, url);
            return handled;
        } // shouldOverrideUrlLoading

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                String url)
        {
            return super.shouldInterceptRequest(view, url);
        } // shouldInterceptRequest
    } // class BulkWebViewClient

    /**
     * A subclass may return false to skip the zoom settings in setupWebView.
     */
    protected boolean isZoomSupported()
    {
        return true;
    } // isZoomSupported

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView()
    {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        if (isZoomSupported()) {
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
        } // if
        webView.setWebViewClient(new BulkWebViewClient());

        // A wide viewport with overview mode fits the page to the screen width when it loads.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        // The bar appears only when the intent asked for it with "show_progress_bar".
        if (isProgressBarRequested())
            showProgressBar();
    } // setupWebView

    /**
     * Rebuilds the button on each call; with both a purchase title and a title for the licensed
     * product, it shows the old price struck through, two spaces, then the new price in bold
     * yellow, and with no purchase title it shows the default label.
     */
    private void updateBuyButton()
    {
        if (buyButton == null)
            return;
        buyButton.setOnClickListener(this);
        Drawable backgroundDrawable = ThemeDrawables
                .getBuyButtonDrawable(this);
        buyButton.setBackground(backgroundDrawable);
        buyButton.setVisibility(View.VISIBLE);
        String defaultTitle = getString(
                R.string.label_go_premium);
        String priceValue = Billing.getPurchaseTitle();
        if (priceValue != null) {
            String sku = DictionaryManager.getInstance(this).getLicenseProductId();
            String oldPriceValue = Billing.getSkuTitle(sku);
            if (oldPriceValue != null) {
                // For example, old "$9.99" and new "$4.99" render as "$9.99  $4.99", and the
                // strike then covers offsets 0 to 5, the five characters of the old price.
                String title = oldPriceValue + "&nbsp;&nbsp;" + "<b><font color=\"#fee92c\">" + priceValue + "</font></b>";
                Spanned spanned = Html.fromHtml(title);
                buyButton.setText(spanned, TextView.BufferType.SPANNABLE);
                // The cast holds because the text was set with BufferType.SPANNABLE.
                Spannable spannable = (Spannable) buyButton.getText();
                spannable.setSpan(new StrikethroughSpan(), 0,
                        oldPriceValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } // if
        } // if
        else
            buyButton.setText(defaultTitle);
    } // updateBuyButton

    protected boolean isProgressBarRequested()
    {
        Intent intent = getIntent();
        return intent.getBooleanExtra("show_progress_bar", false);
    } // isProgressBarRequested

    /**
     * Returns true only when it actually made the bar visible; it returns false if progress was
     * not requested, the bar is missing or it is already shown.
     */
    private boolean showProgressBar()
    {
        if (!isProgressBarRequested())
            return false;
        if (progressBar == null)
            return false;
        int visibility = progressBar.getVisibility();
        if (visibility == View.VISIBLE)
            return false;
        progressBar.setVisibility(View.VISIBLE);
        return true;
    } // showProgressBar

    /**
     * Returns true only when the bar changed from shown to gone.
     */
    private boolean hideProgressBar()
    {
        if (progressBar == null)
            return false;
        int visibility = progressBar.getVisibility();
        if (visibility == View.GONE)
            return false;
        progressBar.setVisibility(View.GONE);
        return true;
    } // hideProgressBar

    /**
     * Fixes the toolbar at 56dp over a transparent background and makes a tap on it act as back.
     */
    private void setupToolbar()
    {
        int toolbarHeight = (int) DisplayUtils
                .dpToPx(56.0f);
        toolbar.setMinimumHeight(toolbarHeight);
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        lp.height = toolbarHeight;
        toolbar.requestLayout();
        toolbar.setBackgroundColor(
                getResources().getColor(android.R.color.transparent));
        RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) webView
                .getLayoutParams();
        // An anchor of 0 clears the BELOW rule, so the WebView is no longer placed under the
        // toolbar and fills the area behind it.
        final int NONE = 0;
        parms.addRule(RelativeLayout.BELOW, NONE);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            } // onClick
        });
        // Multi-pane layouts get a dark grey status bar and a black navigation bar; resource or
        // window errors are ignored.
        try {
            if (isMultiPane()) {
                int navBarColor = getResources().getColor(
                        R.color.color_grey_18);
                setStatusBarColor(navBarColor);
                setNavigationBarColor(
                        getResources().getColor(android.R.color.black));
            } // if
        } // try
        catch (Exception e) {
            // ignore
        } // catch
    } // setupToolbar

    /**
     * Hides the error, shows the progress bar if requested and loads the configured URL directly,
     * without resolving redirects again; without a configured URL it repeats loadInitialContent.
     */
    protected void reloadPage()
    {
        errorText.setVisibility(View.GONE);
        showProgressBar();
        if (TextUtils.isEmpty(initialUrl))
            loadInitialContent();
        else
            webView.loadUrl(initialUrl);
    } // reloadPage

    /**
     * Read from a resource, so the result follows the device configuration qualifiers.
     */
    public boolean isMultiPane()
    {
        return getResources()
                .getBoolean(R.bool.multi_pane_layout);
    } // isMultiPane

} // class BulkNotificationActivity

/*
 * Hosts a card payment page in a WebView and turns what the page reports into an activity result
 * for the caller. onCreate builds a payment URL from the SKU price, device id, stored nonce and
 * dictionary title. It passes the URL to TlsSocketFactory.resolveRedirects, and the resolved URL
 * is loaded in onRedirectResolved. After each page finishes, onPageLoaded reads a command from the
 * URL fragment. The command can recolor the bars, mark a CVV dialog, store a nonce, or finish the
 * activity with a RESPONSE_CODE extra: 0 for success, 1 for cancelled, 6 for a result without
 * data, 50 for a load error. A watchdog thread turns a stalled load into a -100 error on the UI
 * thread.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenlerel.billing.Billing;
import com.fenlerel.billing.SkuDetails;
import com.fenlerel.config.AppConfig;
import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.activation.TrialManager;
import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.net.tls.TlsSocketFactory;

import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PayWithCardWebActivity extends BaseThemeActivity implements TlsSocketFactory.RedirectCallback
{
	private WebView webView;
	protected ProgressBar progressBar;
	protected TextView errorText;
	private Toolbar toolbar;
	/**
	 * URL of a load that failed while offline. onPageLoaded keeps the error text if that same URL
	 * finishes, and clears this field on every handled page.
	 */
	protected String failedUrl;
	protected boolean showErrorOnWarning;
	/**
	 * Payment URL rebuilt in onCreate; reloadPage loads it directly without redirect resolution.
	 */
	private String initialUrl;
	private TimeoutWatchdog watchdog;
	/**
	 * Shared by the "Page_Loaded" and "Time_Out_Page" events, so whichever is logged first
	 * suppresses the other for this activity instance.
	 */
	private boolean timeoutLogged;
	private boolean errorLogged;
	private boolean timeoutPaymentLogged;
	/**
	 * Set once the page sends a colors command. From then on onLoadError ignores every error: it
	 * neither shows the offline text nor finishes.
	 */
	private boolean colorsApplied;
	/**
	 * While true, back steps through WebView history instead of cancelling. Each handled page load
	 * clears it, so only a page whose fragment again asks for a cvv dialog keeps it set.
	 */
	private boolean showingCvvDialog;
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Routes every WebView callback into the activity's hooks: page start and finish go to
	 * onPageStart and onPageLoaded, all three error kinds go to onLoadError, and navigation goes
	 * to onNavigate.
	 */
	private class PayWebViewClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			onPageLoaded(url);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			onPageStart();
			hideErrorText(url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			onLoadError(errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			String failingUri = null;
			if (request != null)
			{
				Uri uri = request.getUrl();
				if (uri != null)
					failingUri = uri.toString();
			}

			// A missing error object is reported as code -1 with a null description, the same
			// convention as the HTTP error path.
			int errorCode = error == null ? -1 : error.getErrorCode();
			String description = error == null ? null : error.getDescription().toString();
			onLoadError(errorCode, description, failingUri);
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
		{
			int errorCode = -1;
			String reason = null;
			if (errorResponse != null)
			{
				// The HTTP status, such as 404, becomes the error code. It is never -100, so it
				// cannot log the page timeout, but when online and no colors command has arrived
				// it still finishes with code 50.
				errorCode = errorResponse.getStatusCode();
				reason = errorResponse.getReasonPhrase();
			}
			String url = null;
			try
			{
				url = request.getUrl().toString();
			}
			catch(Exception e)
			{
			}

			onLoadError(errorCode, reason, url);

			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error)
		{
			int errorCode = -11;
			String description = "SSL error";
			// The failure is reported before super runs; the platform's default handling cancels
			// the load.
			onLoadError(errorCode, description, error.getUrl());

			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView webView, String url)
		{
			return super.shouldInterceptRequest(webView, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// Here onNavigate returns false, so the decision falls to super, which also returns
			// false and lets the WebView load the URL itself.
			boolean proceed = onNavigate(view, request.getUrl().toString());
			if (!proceed)
				proceed = super.shouldOverrideUrlLoading(view, request);
			return proceed;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean proceed = onNavigate(view, url);
			if (!proceed)
				proceed = super.shouldOverrideUrlLoading(view, url);
			return proceed;
		}
	}

	/**
	 * Serializable so it can be put into the result intent as the INAPP_PURCHASE_DATA extra.
	 */
	public static class PurchaseData implements Serializable
	{
		public Date createTime;
		public String inAppId;
		public String transactionId;
	}

	/**
	 * A transactionId in the fragment query is required, otherwise null is returned. createTime is
	 * optional. inAppId comes from the page URL's own query, not the fragment: a page URL
	 * containing "&inapp=sku1" gives "sku1".
	 */
	private PurchaseData parsePurchaseData(Uri refUri, String urlWithParams)
	{
		if (refUri == null)
			return null;

		String transactionId = refUri.getQueryParameter("transactionId");
		String createTimeStr = refUri.getQueryParameter("createTime");
		if (transactionId == null)
			return null;

		PurchaseData data = new PurchaseData();
		data.createTime = parseDate(createTimeStr);
		data.transactionId = transactionId;
		Uri uri = null;
		try
		{
			uri = Uri.parse(urlWithParams);
		}
		catch (Throwable ignored)
		{
		}
		data.inAppId = uri != null ? uri.getQueryParameter("inapp") : null;

		return data;
	}

	/**
	 * A null string stays null. An unparsable one becomes the current time, so a bad timestamp
	 * does not turn a transaction into a failure.
	 */
	private Date parseDate(String dateStr)
	{
		if (dateStr == null)
			return null;
		try
		{
			return dateFormat.parse(dateStr);
		}
		catch (Throwable e)
		{
			return new Date();
		}
	}

	/**
	 * Colors arrive as hex without alpha. For example, "1E88E5" parses to 0x1E88E5, and masking
	 * then OR-ing with 0xFF000000 gives the opaque 0xFF1E88E5. Values that fail to parse, such as
	 * eight digits above 7FFFFFFF, leave -1 and are skipped.
	 */
	private void applyColors(String statusBarColor, String toolbarTextColor)
	{
		if (!TextUtils.isEmpty(statusBarColor))
		{
			int color = -1;
			try
			{
				color = Integer.valueOf(statusBarColor, 16);
			}
			catch (Exception e)
			{
			}
			if (color != -1)
				setStatusColor(color & 0x00FFFFFF | 0xFF000000);
		}
		if (!TextUtils.isEmpty(toolbarTextColor))
		{
			int color = -1;
			try
			{
				color = Integer.valueOf(toolbarTextColor, 16);
			}
			catch (Exception e)
			{
			}
			if (color != -1)
				applyToolbarColor(color & 0x00FFFFFF | 0xFF000000);
		}
	}

	/**
	 * "payment" and "client" log "Error", and "timeout" logs "Time_Out_Payment", each once. Any
	 * other non-empty value still counts as an error, just without logging.
	 */
	private boolean hasErrorResult(Uri refUri)
	{
		if (refUri == null)
			return false;
		String error = refUri.getQueryParameter("error");
		if ("payment".equals(error) || "client".equals(error))
		{
			if (!errorLogged)
			{
				MonetizationAnalytics.logPaymentCard(PayWithCardWebActivity.this, "Error");
				errorLogged = true;
			}
			return true;
		}
		else if ("timeout".equals(error))
		{
			if (!timeoutPaymentLogged)
			{
				MonetizationAnalytics.logPaymentCard(PayWithCardWebActivity.this, "Time_Out_Payment");
				timeoutPaymentLogged = true;
			}
			return true;
		}
		return error != null && !error.isEmpty();
	}

	private void setStatusColor(int color)
	{
		Window window = getWindow();
		if (window != null)
			window.setStatusBarColor(color);
	}

	private void setNavigationColor(int color)
	{
		Window window = getWindow();
		if (window != null)
			window.setNavigationBarColor(color);
	}

	private void applyToolbarColor(int color)
	{
		toolbar.setTitleTextColor(color);
		tintNavigationIcon(color);
	}

	/**
	 * MULTIPLY tints the icon's pixels toward the given color.
	 */
	private void tintNavigationIcon(int color)
	{
		Drawable navDrawable = toolbar.getNavigationIcon();
		if (navDrawable != null)
			navDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * The blank page loaded on newer API levels is ignored by onPageLoaded's about:blank check.
	 */
	private void clearWebView()
	{
		if (webView != null)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
				webView.clearView();
			else
				webView.loadUrl("about:blank");
		}
	}

	/**
	 * Lets the window draw its own status bar background, so later setStatusBarColor calls are
	 * shown.
	 */
	private void enableEdgeToEdge()
	{
		Window window = getWindow();
		if (window != null)
		{
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
	}

	/**
	 * Every exit uses RESULT_OK, so callers tell outcomes apart only by the RESPONSE_CODE extra.
	 */
	private void finishWithError()
	{
		Intent result = new Intent();
		result.putExtra("RESPONSE_CODE", 50);
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Reads the nonce stored by an earlier request command. If it is empty or fails URL encoding,
	 * the result is "" and the parameter is left out entirely.
	 */
	private String buildNonceParam()
	{
		String nonce = PreferenceManager.getDefaultSharedPreferences(this).getString("nonce", "");
		if (!TextUtils.isEmpty(nonce))
		{
			try
			{
				nonce = URLEncoder.encode(nonce, "UTF-8");
			}
			catch (Throwable ignored)
			{
				nonce = "";
			}
		}
		if (!TextUtils.isEmpty(nonce))
			nonce = "&nonce=" + nonce;
		return nonce;
	}

	/**
	 * Parameters are simply concatenated after the base string.
	 */
	private String buildPaymentUrl()
	{
		String baseUrl = getString(R.string.payment_url_card);

		String amount = "?amount=";
		String currency = "&currency=";

		SkuDetails skuDetails = Billing.getSkuDetails();
		if (skuDetails != null)
		{
			// Micros become a decimal float: 4990000 / 1E6f gives "4.99". Without SKU details,
			// amount, currency and inapp are sent with empty values.
			amount = "?amount=" + skuDetails.getPriceMicros() / 1E6f;
			currency = "&currency=" + skuDetails.getCurrency();
		}

		String language = "&lang=en";

		// Initialized here because getInstance is used on the next line.
		TrialManager.initialize(this);
		String id = "&id=" + TrialManager.getInstance().getDeviceId();

		String nonce = buildNonceParam();

		String appId = "&inapp=" + (skuDetails != null ? skuDetails.getSku() : "");
		// Spaces are stripped from the title: "My Dictionary" becomes "MyDictionary".
		String appName = "&name=" + DictionaryManager.getInstance(this).getCurrentTitle().replace(" ", "");

		String paymentUrl = baseUrl + amount + currency + language + id + nonce + appId + appName;
		return paymentUrl;
	}

	/**
	 * Returns true only when the visibility actually changed.
	 */
	private boolean hideProgressBar()
	{
		if (progressBar != null && progressBar.getVisibility() != View.GONE)
		{
			progressBar.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	private void setupToolbar()
	{
		int height = (int) DisplayUtils.dpToPx(56.0f);
		toolbar.setMinimumHeight(height);
		toolbar.getLayoutParams().height = height;
		toolbar.requestLayout();

		// Together with the next unnumbered line, which clears the webView's BELOW anchor, this
		// makes the page run up under a transparent toolbar.
		toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		((RelativeLayout.LayoutParams)webView.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
		
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		toolbar.getNavigationIcon().setColorFilter(
				getResources().getColor(R.color.color_grey_17), PorterDuff.Mode.MULTIPLY);
		// The whole toolbar acts as a back button, not just its icon.
		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		try
		{
			if (isMultiPane())
			{
				setStatusColor(getResources().getColor(R.color.color_grey_18));
				setNavigationColor(getResources().getColor(android.R.color.black));
			}
		}
		catch (Exception ignored)
		{
		}
	}

	private class ProgressChromeClient extends WebChromeClient
	{
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm)
		{
			// Returning true marks page console messages as handled.
			return true;
		}

		@Override
		public void onProgressChanged(final WebView view, int progress)
		{
			// Below 100 the bar is shown; at 100 the bar is hidden and the watchdog is cancelled.
			// Cancelling ends the watchdog thread's loop, so later loads are not timed.
			if (progress < 100)
			{
				showProgressBar();
				onLoadProgress();
			}
			else
			{
				hideProgressBar();
				stopWatchdog();
			}
		}
	}

	/**
	 * The chrome client, and with it progress-driven watchdog cancellation, is installed only when
	 * the show_progress_bar extra is true.
	 */
	private void setupWebView()
	{
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		if (isZoomEnabled())
		{
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			// Pinch zoom works, but the on-screen zoom buttons stay hidden.
			settings.setDisplayZoomControls(false);
		}

		webView.setWebViewClient(new PayWebViewClient());

		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		if (shouldShowProgressBar())
		{
			showProgressBar();
			webView.setWebChromeClient(new ProgressChromeClient());
		}
	}

	private boolean showProgressBar()
	{
		if (shouldShowProgressBar() && progressBar != null && progressBar.getVisibility() != View.VISIBLE)
		{
			progressBar.setVisibility(View.VISIBLE);
			return true;
		}
		return false;
	}

	/**
	 * Any error first cancels the watchdog. Offline, the activity stays open with a tappable
	 * message and a blank page, and a tap or a resume reloads. Online, it finishes with code 50,
	 * after logging a page timeout for code -100.
	 */
	public void onLoadError(final int errorCode, String description, String failingUrl)
	{
		if (watchdog != null)
			watchdog.cancel();
		if (!colorsApplied && !DeviceUtils.isNetworkConnected(this))
		{
			String errorMsg = getResources().getString(R.string.msg_network_unavailable_title);
			if (errorText != null)
			{
				errorText.setText(errorMsg);
				errorText.setVisibility(View.VISIBLE);
			}
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);

			failedUrl = failingUrl;
			clearWebView();
		}
		else if (!colorsApplied)
		{
			if (errorCode == -100 && !timeoutLogged)
			{
				MonetizationAnalytics.logPaymentCard(PayWithCardWebActivity.this, "Time_Out_Page");
				timeoutLogged = true;
			}
			finishWithError();
		}
	}

	public void hideErrorText(String url)
	{
		if (errorText != null)
			errorText.setVisibility(View.GONE);
	}

	public boolean isMultiPane()
	{
		boolean twoPane = getResources().getBoolean(R.bool.multi_pane_layout);
		return twoPane;
	}

	/**
	 * Makes the WebView visible and returns false so the load proceeds normally.
	 */
	public boolean onNavigate(WebView view, String url)
	{
		webView.setVisibility(View.VISIBLE);
		return false;
	}

	public void onPageLoaded(String url)
	{
		// Guards skip pages loaded while finishing, the blank page from clearWebView, and offline
		// loads, which onLoadError handles.
		if (isFinishing())
			return;

		if ("about:blank".equals(url))
			return;

		if (!DeviceUtils.isNetworkConnected(this))
			return;

		if (progressBar != null)
			hideProgressBar();
		if (failedUrl == null || !failedUrl.equals(url))
		{
			if (errorText != null)
				errorText.setVisibility(View.GONE);
		}
		failedUrl = null;
		showingCvvDialog = false;

		if (!timeoutLogged)
		{
			MonetizationAnalytics.logPaymentCard(PayWithCardWebActivity.this, "Page_Loaded");
			timeoutLogged = true;
		}

		URL nURL = null;
		try
		{
			nURL = new URL(url);
		}
		catch (Throwable ignored)
		{
		}
		if (nURL == null)
			return;
		// The payment page reports its state as a command in the URL fragment
		String ref = nURL.getRef();
		Uri refUri = null;
		try
		{
			refUri = Uri.parse(ref);
		}
		catch (Throwable e)
		{
		}
		if (refUri == null)
			return;

		// The command is the host part of the fragment parsed as a URI.
		String command = refUri.getHost();
		if ("colors".equals(command))
		{
			colorsApplied = true;
			applyColors(refUri.getQueryParameter("statusBar"), refUri.getQueryParameter("toolbarTextColor"));
		}
		else if ("dialog".equals(command))
		{
			String type = refUri.getQueryParameter("type");
			if ("cvv".equals(type))
			{
				// The back icon turns gray while the page shows its CVV dialog.
				tintNavigationIcon(0xFF808080);
				showingCvvDialog = true;
			}
		}
		else if ("request".equals(command))
		{
			String nonce = refUri.getQueryParameter("nonce");
			if (nonce != null && !nonce.isEmpty())
			{
				// The saved nonce is picked up by the next buildPaymentUrl; apply writes it
				// asynchronously.
				SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
				prefs.putString("nonce", nonce);
				prefs.apply();
			}
		}
		else if ("result".equals(command))
		{
			// An error result leaves the activity open on the page.
			if (hasErrorResult(refUri))
				return;
			PurchaseData param = parsePurchaseData(refUri, url);
			if (param != null)
			{
				MonetizationAnalytics.logPaymentCard(PayWithCardWebActivity.this, "Successful");

				Intent result = new Intent();
				result.putExtra("RESPONSE_CODE", 0);
				result.putExtra("INAPP_PURCHASE_DATA", param);
				setResult(RESULT_OK, result);
				finish();
			}
			else
			{
				if (!errorLogged)
				{
					MonetizationAnalytics.logPaymentCard(PayWithCardWebActivity.this, "Error");
					errorLogged = true;
				}

				// Code 6 means a result command arrived without a transactionId.
				Intent result = new Intent();
				result.putExtra("RESPONSE_CODE", 6);
				setResult(RESULT_OK, result);
				finish();
			}
		}
	}

	protected boolean isZoomEnabled()
	{
		return true;
	}

	protected void loadPaymentPage()
	{
		String paymentUrl = buildPaymentUrl();
		if (!TextUtils.isEmpty(paymentUrl))
			TlsSocketFactory.resolveRedirects(paymentUrl, this);
		else
		{
			String html = getIntent().getStringExtra("html_to_load");
			if (!TextUtils.isEmpty(html))
				webView.loadData(html, "text/html", "UTF-8");
		}
	}

	protected void stopWatchdog()
	{
		if (watchdog != null)
			watchdog.cancel();
	}

	protected void onLoadProgress()
	{
		return;
	}

	protected void reloadPage()
	{
		// Requires onCreate to have set errorText and initialUrl.
		errorText.setVisibility(View.GONE);
		showProgressBar();
		webView.loadUrl(initialUrl);
	}

	@Override
	public void onRedirectResolved(String resolvedUrl)
	{
		// Skips when finishing or after onDestroy has nulled the WebView, since the callback can
		// arrive late.
		if (webView == null || isFinishing())
			return;
		try
		{
			webView.loadUrl(resolvedUrl);
		}
		catch (Throwable ignored)
		{
		}
	}

	public void onPageStart()
	{
		return;
	}

	protected boolean shouldShowProgressBar()
	{
		return getIntent().getBooleanExtra("show_progress_bar", false);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed()
	{
		// With the CVV dialog open and no history, back does nothing and the activity stays.
		if (showingCvvDialog)
		{
			if (webView != null && webView.canGoBack())
				webView.goBack();
		}
		else
		{
			MonetizationAnalytics.logPaymentCard(PayWithCardWebActivity.this, "Cancelled");

			Intent result = new Intent();
			result.putExtra("RESPONSE_CODE", 1);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	/**
	 * Order matters: views are looked up before setupWebView and the error listener use them. A
	 * fresh start loads the page, while a restored one reuses saved WebView state. A new watchdog
	 * starts on every create.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		enableEdgeToEdge();
		super.onCreate(savedInstanceState);

		if (!isMultiPane())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		setContentView(R.layout.activity_pay_with_card);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		webView = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar) findViewById(R.id.webview_progress_bar);
		errorText = (TextView) findViewById(R.id.webview_error_text);
		setupWebView();

		errorText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				reloadPage();
			}
		});

		showErrorOnWarning = getIntent().getBooleanExtra("show_error_on_warning", false);
		if (savedInstanceState == null)
			loadPaymentPage();
		else
			webView.restoreState(savedInstanceState);

		initialUrl = buildPaymentUrl();

		timeoutLogged = false;
		errorLogged = false;
		timeoutPaymentLogged = false;

		setupToolbar();

		watchdog = new TimeoutWatchdog();
		watchdog.start();
	}
	
	/**
	 * Cancelling before interrupting is what stops the watchdog loop (see run).
	 */
	@Override
	public void onDestroy()
	{
		if (webView != null)
		{
			webView.destroy();
			webView = null;
		}
		if (watchdog != null)
		{
			watchdog.cancel();
			watchdog.interrupt();
			watchdog = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		webView.onPause();
	}

	@Override
	protected void onResume()
	{
		webView.onResume();
		// Retries automatically if the offline message was showing when the user left.
		if (errorText.getVisibility() == View.VISIBLE)
			reloadPage();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the WebView history that onCreate restores instead of reloading.
		webView.saveState(outState);
	}

	// Reports a timeout (-100) when loading takes longer than the configured limit
	private class TimeoutWatchdog extends Thread
	{
		/**
		 * Volatile because the UI thread sets it while the watchdog thread reads it.
		 */
		private volatile boolean cancelled;
		/**
		 * Zero means disarmed. The posted timeout runnable sets it to zero, which stops further
		 * reports once it runs.
		 */
		private volatile long lastTickMillis;
		private int timeoutMillis;

		private TimeoutWatchdog()
		{
			cancelled = false;
			timeoutMillis = AppConfig.getWebCheckoutTimeout();
		}

		private void notifyTimeout()
		{
			if (!isFinishing())
			{
				// Posted to the UI thread because onLoadError touches views.
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						resetTimer();
						onLoadError(-100, null, null);
					}
				});
			}
		}

		private void resetTimer()
		{
			lastTickMillis = 0;
		}

		private void cancel()
		{
			cancelled = true;
		}

		@Override
		public void interrupt()
		{
			// Any exception from interrupting is swallowed.
			try
			{
				super.interrupt();
			}
			catch (Throwable ignored)
			{
			}
		}

		@Override
		public void run()
		{
			lastTickMillis = System.currentTimeMillis();

			// Checks every 2 seconds, so a 30000 ms timeout is reported between 30 and 32 seconds.
			// A sleep that throws clears the interrupt flag, so the loop ends through the
			// cancelled flag, not through isInterrupted.
			while (!cancelled && !isInterrupted())
			{
				try
				{
					if (lastTickMillis != 0)
					{
						if (System.currentTimeMillis() - lastTickMillis > timeoutMillis)
							notifyTimeout();
					}
					Thread.sleep(2000);
				}
				catch (InterruptedException ignored)
				{
				}
			}
		}
	}
}

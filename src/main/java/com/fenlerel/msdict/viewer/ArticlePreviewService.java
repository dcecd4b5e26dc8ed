/*
 * Renders dictionary article previews as RemoteViews and delivers them by three routes. Bound
 * clients send MSG_FINDWORD and get the views back through msg.replyTo. Started ACTION_SEARCH
 * requests get them through a caller-supplied PendingIntent, and WORD_OF_THE_DAY and RANDOM_WORD
 * starts refresh the FeaturedWordsWidget. Each route builds an OperationErrorHandler subclass and
 * queues it on the shared DictionaryManager, whose showResult, showNotFound and handleError
 * overrides build the views. Articles are drawn into bitmaps by renderArticle through a
 * TextLayout, using sizes that onCreate converts to pixels.
 */
package com.fenlerel.msdict.viewer;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.fenlerel.layout.ArticleLayoutLine;
import com.fenlerel.layout.Element;
import com.fenlerel.layout.Rect2;
import com.fenlerel.layout.TextLayout;
import com.fenlerel.msdict.location.RecordLocation;
import com.fenlerel.msdict.support.AppUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.OperationErrorHandler;
import com.fenlerel.msdict.viewer.lookup.ArticleData;
import com.fenlerel.msdict.viewer.lookup.ArticleLoadCallback;
import com.fenlerel.msdict.viewer.lookup.ArticleLoader;
import com.fenlerel.msdict.viewer.views.TextRenderer;

public class ArticlePreviewService extends Service {
	static boolean enabled = true;
	Messenger messenger;
	/**
	 * Default preview size, held in dp until onCreate converts it to pixels. The callbacks' field
	 * initializers copy these values when each callback is constructed.
	 */
	int preview_width = 320;
	int preview_height = 120;
	/**
	 * Serves one Messenger request. Results go to replyMessenger, which comes from msg.replyTo, so
	 * a bound client must set replyTo.
	 */
	class MessengerCallback extends OperationErrorHandler {
		String word;
		Messenger replyMessenger;
		int previewWidth = preview_width;
		int previewHeight = preview_height;
		/**
		 * Default text color, the same default handleSearchRequest uses when TEXT_COLOR is absent.
		 */
		int textColor = -65281;
		
		MessengerCallback (Messenger messeger, String word) {
			super(word);
			this.replyMessenger = messeger;
		}
		
		void sendResult (RemoteViews views) {
			Message msg = Message.obtain();
			Bundle b = new Bundle();
			b.putParcelable("com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS", views);
			msg.setData(b);
			// A RemoteException from a client that has gone away is only logged, and the result is
			// lost.
			try {
				replyMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// stopSelf() without a start id asks the whole service to stop; Android keeps it
			// running while clients remain bound.
			stopSelf();
		}
		
		@Override
		public void showNotFound(String word) {
			RemoteViews rv = new RemoteViews(getPackageName(), R.layout.article_preview);
			rv.setViewVisibility(R.id.text, View.VISIBLE);			
			rv.setViewVisibility(R.id.image, View.GONE);
			rv.setTextColor(R.id.text, textColor);
			
			// Quotes the word stored through setText, not the method parameter.
			String text = getResources().getString(R.string.word_not_found,
					"\"" + this.word + "\"");
			rv.setTextViewText(R.id.text, text);

			sendResult(rv);
		}
		
		@Override
		public void showResult(String word, Element article, String url) {
			RemoteViews rv = new RemoteViews(getPackageName(), R.layout.article_preview);
			rv.setViewVisibility(R.id.text, View.GONE);
			rv.setViewVisibility(R.id.image, View.VISIBLE);
			
			// Uses the request's color and size rather than the plain renderer of the widget path.
			// A click on the preview opens url through createContentIntent.
			TextRenderer renderer = new BitmapArticleView(ArticlePreviewService.this, textColor);
			
			Bitmap bm = renderArticle (renderer, article,
					this.previewWidth, this.previewHeight);
			rv.setImageViewBitmap(R.id.image, bm);
			rv.setOnClickPendingIntent(R.id.article_preview, 
					createContentIntent(url));
			sendResult(rv);
		}
		
		@Override
		public void handleError(Throwable e) {
			RemoteViews rv = new RemoteViews(getPackageName(), R.layout.article_preview);
			rv.setViewVisibility(R.id.text, View.VISIBLE);
			rv.setViewVisibility(R.id.image, View.GONE);
			rv.setTextColor(R.id.text, textColor);
			String text = getResources().getString(R.string.label_preview_error);
			rv.setTextViewText(R.id.text, text);
			sendResult(rv);
		}
		
		@Override
		protected Context getContext() {
			return ArticlePreviewService.this;
		}
		
		public void setPreviewWidth(int width) {
			this.previewWidth = width;
		}
		
		public void setPreviewHeight(int height) {
			this.previewHeight = height;
		}
		
		public void setTextColor(int color) {
			this.textColor = color;
		}
		
		@Override
		public void setText (String word) {
			this.word = word;
		}
	}
	
	/**
	 * Serves one started ACTION_SEARCH request and answers through the caller's PendingIntent.
	 * startId ties onDone's stopSelf to this start, so the service stops only when no newer start
	 * is pending.
	 */
	class PendingResultCallback extends OperationErrorHandler {
		final String resultKey;
		int startId;
		PendingIntent resultPendingIntent;
		int previewWidth = preview_width;
		int previewHeight = preview_height;
		int textColor;
		Bundle responseBundle;
		String word;
		boolean resultSent = false;

		PendingResultCallback(int startId,
				PendingIntent resultPendingIntent, String resultKey,
				Bundle responseBundle, String word, int textColor) {
			super(word);
			this.startId = startId;
			this.resultPendingIntent = resultPendingIntent;
			this.resultKey = resultKey;
			this.responseBundle = responseBundle;
			this.textColor = textColor;
		}
		
		@Override
		public void onDone() {
			super.onDone();
			stopSelf (startId);
		}

		@Override
		public void setText (String word) {
			this.word = word;
		}
		
		void sendResult (RemoteViews rv) {
			try {
				Intent responseIntent = new Intent();
				// The views travel as an extra under resultKey. A canceled PendingIntent is only
				// logged, and the result is lost.
				responseIntent.putExtra (resultKey, rv);				
				resultPendingIntent.send (ArticlePreviewService.this, 0, responseIntent);
			}
			catch (PendingIntent.CanceledException ex) {
				ex.printStackTrace();
			}
		}
		
		@Override
		public void showNotFound(String word) {
			RemoteViews rv = null;
			rv = new RemoteViews(getPackageName(), R.layout.article_preview);
			rv.setViewVisibility(R.id.text, View.VISIBLE);			
			rv.setViewVisibility(R.id.image, View.GONE);
			rv.setTextColor(R.id.text, textColor);
			
			String text = getResources().getString(R.string.word_not_found,
					"\"" + this.word + "\"");
			rv.setTextViewText(R.id.text, text);

			sendResult (rv);
		}
		
		@Override
		public void showResult(String word, Element article, String url) {
			RemoteViews rv = null;
			rv = new RemoteViews(getPackageName(), R.layout.article_preview);
			rv.setViewVisibility(R.id.text, View.GONE);
			rv.setViewVisibility(R.id.image, View.VISIBLE);
			
			BitmapArticleView bitmapArticleView = new BitmapArticleView(
					ArticlePreviewService.this, textColor);

			Bitmap bm = renderArticle (bitmapArticleView, article,
					this.previewWidth, this.previewHeight);

			rv.setImageViewBitmap(R.id.image, bm);
			rv.setOnClickPendingIntent(R.id.article_preview,
					createContentIntent (url));

			sendResult(rv);
		}
		
		@Override
		public void handleError(Throwable e) {
			RemoteViews rv = new RemoteViews(getPackageName(), R.layout.article_preview);
			rv.setViewVisibility(R.id.text, View.VISIBLE);
			rv.setViewVisibility(R.id.image, View.GONE);
			rv.setTextColor(R.id.text, textColor);
			String text = getResources().getString(R.string.label_preview_error);
			rv.setTextViewText(R.id.text, text);
			sendResult(rv);
		}
		
		@Override
		protected Context getContext() {
			return ArticlePreviewService.this;
		}
	}
	
	/**
	 * Drives the home-screen widget. onStart shows a loading label, and showResult replaces it
	 * with the article rendered at the default preview size. Errors go to showErrorWidget, and
	 * onDone stops only this start.
	 */
	class LookupPreviewCallback extends OperationErrorHandler {
		int startId;

		LookupPreviewCallback(int startId, String word) {
			super(word);
			this.startId = startId;
		}
		
		@Override
		public void onDone() {
			super.onDone();
			stopSelf (startId);
		}

		@Override
		public void onStart() {
			super.onStart();
			RemoteViews rv = new RemoteViews(getPackageName(), R.layout.app_widget);
			rv.setViewVisibility(R.id.text, View.VISIBLE);			
			rv.setViewVisibility(R.id.image, View.GONE);
			rv.setTextViewText(R.id.text, getResources().getString(R.string.label_loading));
			updateWidget (rv, null);
		}
		
		@Override
		public void showResult(String word, Element article, String url) {
			RemoteViews rv = new RemoteViews(getPackageName(), R.layout.app_widget);
			TextRenderer renderer = new TextRenderer(ArticlePreviewService.this);
			Bitmap bm = renderArticle(renderer, article, preview_width, preview_height);
			rv.setViewVisibility(R.id.text, View.GONE);
			rv.setViewVisibility(R.id.image, View.VISIBLE);
			rv.setImageViewBitmap(R.id.image, bm);
			updateWidget (rv, url);
		}
		
		
		@Override
		public void handleError(Throwable e) {
			showErrorWidget();
		}
		
		@Override
		protected Context getContext() {
			return ArticlePreviewService.this;
		}
	}
	
	/**
	 * Renderer for preview bitmaps. Text and lines take the requested color, the fill is 0 (fully
	 * transparent in ARGB), and the onStart, onUpdate, onStop and onFinish hooks are overridden as
	 * no-ops.
	 */
	static class BitmapArticleView extends TextRenderer {
		public BitmapArticleView(Context context, int textColor) {
			super(context);
			this.textColor = textColor;
			this.lineColor = textColor;
			this.fillColor = 0;
		}
		
		public void onStart(long offset) {			
		}
		
		public void onUpdate(long offset) {			
		}
		
		public void onStop(long offset) {			
		}
		
		public void onFinish() {
		}
	}
	
	private static final int MSG_FINDWORD = 0;
	/**
	 * Runs on the looper of the thread that creates it, which is the main thread because onBind
	 * creates it. MSG_FINDWORD requests go to handleSearchRequest, and other codes go to the
	 * default Handler.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FINDWORD:
				Bundle b = msg.getData();
				handleSearchRequest (b, msg.replyTo);
				break;
			default:
				super.handleMessage(msg);
			}
		}
		/**
		 * Builds the dictionaryName?location URL from the request, clamps the requested size
		 * through previewDimension and queues a MessengerCallback. The reply comes later from the
		 * DictionaryManager queue, not from this method.
		 */
		void handleSearchRequest (Bundle b, Messenger replyMessenger) {
			String dictionaryName = b.getString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID");
			String word = b.getString(SearchManager.QUERY);
			RecordLocation rl = new RecordLocation();
			rl.setText (word);
			rl.setMethod ((byte) 2);
			
			int width = previewDimension (b.getInt ("com.fenlerel.msdict.preview.extra.PREFERRED_WIDTH", preview_width), preview_width);
			int height = previewDimension (b.getInt ("com.fenlerel.msdict.preview.extra.PREFERRED_HEGHT", preview_height), preview_height);
			int textColor = b.getInt ("com.fenlerel.msdict.preview.extra.TEXT_COLOR", -65281);
			
			String locationURL = rl.toString();
			
			String url = dictionaryName + "?"
					+ locationURL;

			MessengerCallback cb = new MessengerCallback(replyMessenger, url);
			cb.setPreviewHeight(height);
			cb.setPreviewWidth(width);
			cb.setTextColor(textColor);
			
			DictionaryManager dm = DictionaryManager.getInstance(ArticlePreviewService.this);
			dm.queueTask (cb);
		}
	}
	
	/**
	 * A missing size key yields the default, which passes through unchanged. An explicit zero or
	 * negative request returns fallback; otherwise the request is capped at the larger screen
	 * side, or at fallback if that is larger. Example: on a 1080x2340 screen with fallback 960, a
	 * request of 5000 gives min(5000, max(2340, 960)) = 2340.
	 */
	private int previewDimension (int requested, int fallback) {
		if (requested <= 0) {
			return fallback;
		}
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int max = Math.max (metrics.widthPixels, metrics.heightPixels);
		return Math.min (requested, Math.max (max, fallback));
	}
	
	/**
	 * Shows the network-unavailable title only when offline while an active dictionary exists;
	 * every other case shows the generic preview error. No url is passed, so a click on the
	 * content opens EulaActivity with no data.
	 */
	private void showErrorWidget () {
		RemoteViews rv = new RemoteViews(getPackageName(), R.layout.app_widget);
		rv.setViewVisibility(R.id.text, View.VISIBLE);			
		rv.setViewVisibility(R.id.image, View.GONE);
		if (!AppUtils.isOnline(this) && !MainActivity.hasNoActiveDictionary(this)) {
			rv.setTextViewText(R.id.text, getResources().getString(R.string.msg_network_unavailable_title));
		}
		else {
			rv.setTextViewText(R.id.text, getResources().getString(R.string.label_preview_error));
		}
		updateWidget (rv, null);
	}
	
	/**
	 * Asks ArticleLoader for the word of the day. On a non-empty URL, onWordFound queues a widget
	 * lookup for it. On an empty URL it shows the error and ends this start itself, because no
	 * LookupPreviewCallback exists to call onDone. onArticleLoaded is not used.
	 */
	private void loadWordOfTheDay (final int startId) {
		ArticleLoadCallback cb = new ArticleLoadCallback() {			
			@Override
			public void onWordFound(String url) {
				if (TextUtils.isEmpty (url)) {
					showErrorWidget();
					stopSelf (startId);
				}
				else { 
					LookupPreviewCallback cb = new LookupPreviewCallback(startId, url);
					DictionaryManager dm = DictionaryManager.getInstance(ArticlePreviewService.this);
					dm.queueTask (cb);
				}
			}

			@Override
			public void onArticleLoaded(ArticleData data) {				
			}
		};
		ArticleLoader.load (cb, this);
	}
	
	private void loadRandomWord (final int startId) {
	    ArticleLoadCallback cb = new ArticleLoadCallback() {           
            @Override
            public void onWordFound(String url) {
                LookupPreviewCallback cb = new LookupPreviewCallback (startId, url);
                DictionaryManager dm = DictionaryManager.getInstance(ArticlePreviewService.this);
                dm.queueTask (cb);
            }

            @Override
            public void onArticleLoaded(ArticleData data) {                
            }
        };
        // Same flow as loadWordOfTheDay, but uses the three-argument ArticleLoader.load with
        // false, and the URL goes straight to a LookupPreviewCallback.
        ArticleLoader.load (cb, this, false);    
	}
	
	/**
	 * Wraps an ACTION_VIEW intent for EulaActivity, with url as data when present. Every call uses
	 * request code 0 without FLAG_UPDATE_CURRENT, but PendingIntent matching compares the data
	 * URI, so different URLs give distinct PendingIntents.
	 */
	PendingIntent createContentIntent (String url) {
		Intent service2Intent = null;
		if (url != null) {
			service2Intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse (url),
					getApplicationContext(), EulaActivity.class);
		}
		else {
			service2Intent = new Intent(Intent.ACTION_VIEW,
					null,
					getApplicationContext(), EulaActivity.class);			
		}
		service2Intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				getApplicationContext(), 0 /* no requestCode */,
				service2Intent, PendingIntent.FLAG_IMMUTABLE);
		return pendingIntent;
	}
	
	/**
	 * Draws article into a new ARGB_4444 bitmap of exactly the given size, laid out to that width
	 * through renderer.
	 */
	Bitmap renderArticle (TextRenderer renderer, Element article, int bitmapWidth, int bitmapHeight) {
		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
				Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		Rect2 r = new Rect2 (0, 0, bitmapWidth, bitmapHeight);
		TextLayout layout = new TextLayout (renderer, r, null, false);

		layout.setTargetWidth (bitmapWidth);
		layout.setContent(article);

		// Cut the visible area at the bottom of the last line that fits
		if (layout.getContentWidth() > bitmapHeight) {
			ArticleLayoutLine line = layout.locateOffset (layout.getLastVisibleOffset());
			r.setSize (r.getWidth(), line.bottom);
		}

		// The bitmap's canvas is attached to the renderer only after layout. updateView then
		// renders rectangle r, possibly shortened above, into it.
		renderer.setCanvas(canvas);
		layout.updateView(r);
		
		return bitmap;
	}
	
	/**
	 * Wires every widget button on rv and pushes rv to all FeaturedWordsWidget instances. Random
	 * word and word of the day call back into this service, search opens EulaActivity with LOCATE,
	 * and the article area opens url. The two service PendingIntents share request code 0 but stay
	 * distinct because their actions differ.
	 */
	void updateWidget (RemoteViews rv, String url) {
		Intent serviceIntent = new Intent ("com.fenlerel.msdict.RANDOM_WORD",
				null, getApplicationContext(), ArticlePreviewService.class);
		PendingIntent servicePendingIntent = PendingIntent.getService (
				getApplicationContext(), 0, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
		rv.setOnClickPendingIntent(R.id.random_word,
				servicePendingIntent);
		
		Intent service2Intent = new Intent ("com.fenlerel.msdict.intent.action.LOCATE", null,
				getApplicationContext(), EulaActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				getApplicationContext(), 0 /* no requestCode */,
				service2Intent, PendingIntent.FLAG_IMMUTABLE);
		rv.setOnClickPendingIntent(R.id.search, pendingIntent);
		
		Intent service3Intent = new Intent ("com.fenlerel.msdict.WORD_OF_THE_DAY",
				null, getApplicationContext(), ArticlePreviewService.class);
		PendingIntent servicePendingIntent3 = PendingIntent.getService (
				getApplicationContext(), 0, service3Intent, PendingIntent.FLAG_IMMUTABLE);
		rv.setOnClickPendingIntent(R.id.word_of_the_day,
				servicePendingIntent3);
		
		rv.setOnClickPendingIntent (R.id.content, createContentIntent (url));

		ComponentName widget = new ComponentName(getApplicationContext(), FeaturedWordsWidget.class);
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getApplicationContext());
		appWidgetManager.updateAppWidget(widget, rv);		
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// One Messenger is created lazily and shared by all bound clients until onDestroy clears
		// it.
		if (messenger == null) {
			messenger = new Messenger (new IncomingHandler());
		}
		return messenger.getBinder();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Converts the dp defaults to pixels, truncating; at density 2.0, 320x120 dp becomes
		// 640x240 px.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		preview_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				preview_width, metrics);
		preview_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				preview_height, metrics);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		messenger = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// getAction() is dereferenced directly, so every start intent must carry an action.
		// Because of START_NOT_STICKY, a killed service is not restarted with a null intent.
		if (intent.getAction().equals ("com.fenlerel.msdict.WORD_OF_THE_DAY")) {
			loadWordOfTheDay(startId);
		}
		else if (intent.getAction().equals ("com.fenlerel.msdict.RANDOM_WORD")) {
			loadRandomWord(startId);
		}
		else if (intent.getAction ().equals (Intent.ACTION_SEARCH)) {
			Bundle b = intent.getExtras();
			String word = b.getString(SearchManager.QUERY);
			String dictionaryName = b.getString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID");
			int textColor = b.getInt ("com.fenlerel.msdict.preview.extra.TEXT_COLOR", -65281);
			
			RecordLocation rl = new RecordLocation();
			rl.setMethod ((byte) 2);
			rl.setText (word);
			
			String locationURL = rl.toString();
			String url = dictionaryName + "?" + locationURL;

			// The caller must supply RESULT_PENDING_INTENT, since PendingResultCallback sends
			// through it. When no key is given, the RemoteViews key falls back to the Messenger
			// route's key.
			PendingIntent pendingResult = (PendingIntent) b.getParcelable ("com.fenlerel.msdict.preview.extra.RESULT_PENDING_INTENT");
			String pendingResultKey = b.getString ("com.fenlerel.msdict.preview.extra.RESULT_REMOTEVIEWS_KEY");
			if (pendingResultKey == null) {
				pendingResultKey = "com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS";
			}
			
			Bundle responseBundle = (Bundle) b.getParcelable("com.fenlerel.msdict.preview.extra.RESULT_BUNDLE");
			
			PendingResultCallback cb = new PendingResultCallback (startId, pendingResult, pendingResultKey, responseBundle, url, textColor);
			DictionaryManager dm = DictionaryManager.getInstance(ArticlePreviewService.this);
			dm.queueTask (cb);
		}
		else {
			// Unknown actions end this start at once.
			stopSelf (startId);
		}	
			
		return START_NOT_STICKY;
	}
}

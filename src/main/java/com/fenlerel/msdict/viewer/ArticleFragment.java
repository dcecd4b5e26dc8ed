/*
 * Displays one dictionary article in a fragment and routes taps on its links, selections and
 * toolbar actions. onCreateView builds the ArticleView and a FragmentArticleController, which
 * extends ArticleController. The controller keeps a HistoryStack of visited URLs with their scroll
 * offsets, queues load tasks on the DictionaryManager, and receives results through
 * WordLoadCallback, ImageLoadCallback and AudioLoadCallback. Images referenced by the document go
 * into a display-sized SizeLimitedCache and are fetched lazily while drawing. The fragment also
 * handles bookmarks, recent entries, sharing, the text size preference and the long-press action
 * mode. onDestroyView nulls the view and controller, so both exist only between onCreateView and
 * onDestroyView.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.fenlerel.PopupManager;
import com.fenlerel.config.AppConfig;
import com.fenlerel.layout.Element;
import com.fenlerel.layout.ImageData;
import com.fenlerel.layout.ImageLoader;
import com.fenlerel.layout.TextStyle;
import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.msdict.LoadingIndicator;
import com.fenlerel.msdict.OpusAudioPlayer;
import com.fenlerel.msdict.dictionary.TreeNode;
import com.fenlerel.msdict.search.cache.WirelessDictionary.DownloadException;
import com.fenlerel.msdict.location.LinkParser;
import com.fenlerel.msdict.location.MsdictUri;
import com.fenlerel.msdict.location.QueryParser;
import com.fenlerel.msdict.location.RecordLocation;
import com.fenlerel.msdict.support.AdManager;
import com.fenlerel.msdict.support.AppUtils;
import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.OperationErrorHandler;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * Shows a fragment with a single scrolling article.
 */
@SuppressLint("NewApi")
public class ArticleFragment extends BannerFragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Listener that knows how to start a new action mode.
     */
    public interface ActionModeStarter {
        /**
         * @param call Callback that needs to be wired with the action selected in the mode.
         * @return The action mode that was started.
         */
        public ActionMode startActionMode(ActionMode.Callback call);
    }

    public interface ResultListener
    {
        public void onResult(String msg, String otherDict, boolean more);
    }
    /**
     * Listener that is notified when the current sound URL has changed.
     */
    public interface UrlListener
    {
        public void onSoundUrlChanged(String soundLink);
    }

    /**
     * Listener that is notified when an article starts and finishes loading.
     */
    public interface ProgressListener {
        public void onLoadStarted();

        public void onLoadFinished();
    }

    /**
     * Listener that handles the font size button.
     */
    public interface FontSizeListener {
        public void showPopup();
    }

    /**
     * Posted runnable that rebuilds the options menu once. prefsListener posts at most one
     * instance at a time and uses the menuRefresher field as its pending marker.
     */
    private class MenuRefresher implements Runnable {

        @Override
        public void run() {
            // The field is cleared before the activity check, so a later preference change can
            // post a new refresher even when this run returns early because the fragment is
            // detached.
            menuRefresher = null;
            if (getActivity() == null) {
                return;
            }
            getActivity().invalidateOptionsMenu();
        }

    }

    /**
     * Looks up a word and lets the activity show the results.
     */
    private class WordLookupTask extends OperationErrorHandler {
        /**
         * resultIndex comes from setPosition and singleResult from setRange. Both are read by
         * showResult to choose between opening the word list and running a search.
         */
        private int resultIndex;
        private String displayName;
        private boolean singleResult = false;
        private String dictionaryId;

        private WordLookupTask(String key, String dictionaryId) {
            super(key);
            this.dictionaryId = dictionaryId;
        }

        @Override
        public void setPosition(int resultIndex) {
            this.resultIndex = resultIndex;
        }

        @Override
        public void setRange(long first, long second) {
            // The range counts as a single result only for (1, 0) or (0, 1); && binds tighter than
            // ||. For example, setRange(1, 0) and setRange(0, 1) both give true, while (1, 1) or
            // (2, 0) give false.
            singleResult = first == 1L && second == 0L || first == 0L && second == 1L;
        }

        /**
         * When the lookup finds nothing, the loading indicator is stopped and the raw key is
         * passed to MainActivity.searchWord. Nothing is drawn in this fragment.
         */
        @Override
        public void showNotFound(String key) {
            if (loadingListener != null) {
                loadingListener.onLoadFinished();
            }
            if (ArticleFragment.this.getActivity() instanceof MainActivity) {
                ((MainActivity) ArticleFragment.this.getActivity()).searchWord(key);
            }
        }

        /**
         * The base handling runs first. The loading indicator is stopped, then a single hit opens
         * the word list at the index reported through setPosition in the looked-up dictionary. Any
         * other outcome passes the result link to searchWord.
         */
        @Override
        public void showResult(String title, Element document, String link) {
            super.showResult(title, document, link);
            if (loadingListener != null) {
                loadingListener.onLoadFinished();
            }
            if (ArticleFragment.this.getActivity() instanceof MainActivity) {
                if (singleResult) {
                    ((MainActivity) ArticleFragment.this.getActivity()).openWordList(resultIndex, dictionaryId);
                } else {
                    ((MainActivity) ArticleFragment.this.getActivity()).searchWord(link);
                }
            }
        }

        /**
         * Errors only stop the loading indicator. Unlike WordLoadCallback.handleError, this
         * override does not call the base handler.
         */
        @Override
        public void handleError(Throwable error) {
            if (loadingListener != null) {
                loadingListener.onLoadFinished();
            }
        }

        @Override
        protected Context getContext() {
            return ArticleFragment.this.getActivity();
        }

        @Override
        public void setText(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Controller that allows the activity to be notified of loading.
     */
    public static class ArticleController
        implements ImageLoader, ArticleView.ImageDrawer, ArticleView.LinkListener {
        /**
         * Cache for the loaded images.
         */
        private SizeLimitedCache cache;

        /**
         * Task that loads the current article.
         */
        protected OperationErrorHandler loadTask;

        /**
         * History of the visited articles.
         */
        HistoryStack history = new HistoryStack();

        /**
         * Word of the loaded article.
         */
        protected String currentUrl = null;

        /**
         * Dictionary name
         */
        public String dictionaryName = null;

        /**
         * True if no articles are loaded
         * (on start-up.)
         */
        private boolean atHead = true;

        /**
         * View that shows the article.
         */
        protected ArticleView view;

        /**
         * Callback that notifies the fragment about loading events.
         */
        private ArticleCallback callback;

        /**
         * Flag for a pending image load.
         */
        private boolean imageLoadPending = false;

        /**
         * Registers itself as the view's image loader, image drawer and link listener. It then
         * rebuilds the history from a bundle written by saveState: for each index it pushes the
         * saved URL and calls setPosition with the saved offset right after the push, pairing each
         * URL with its offset.
         */
        public ArticleController(ArticleView view, Bundle sis) {
            this.view = view;
            this.view.setImageLoader(this);
            this.view.setImageDrawer(this);
            this.view.setOnLinkListener(this);
            if (sis != null) {
                // A missing size key yields 0. A bundle without saved history therefore restores
                // nothing and leaves atHead true.
                int n = sis.getInt("history-size", 0);
                for (int i = 0; i < n; i++) {
                    String key = "article-url" + i;
                    String url = sis.getString(key);
                    history.push(url);
                    key = "article-offset" + i;
                    int offs = sis.getInt(key);
                    history.setPosition(offs);
                }
                if (history.size() > 0) {
                    // atHead is cleared before showArticle so that currentHistoryUrl() returns the
                    // restored URL. When the loaded link equals it, WordLoadCallback.showResult
                    // only redisplays the page at the saved offset and does not push it again.
                    atHead = false;
                    showArticle(history.currentUrl(), false /* clearHistory */, false /* keepHistory */);
                }
            }
        }

        /**
         * Decodes a bundled drawable synchronously and wraps it in a CachedImage. Its byte size is
         * row bytes times height; for example, a bitmap with 80 row bytes and 20 rows counts as
         * 1600 bytes against the cache budget.
         */
        private CachedImage loadImageResource(int res) {
            Bitmap missingImage = BitmapFactory.decodeResource(view.getResources(), res);
            return new CachedImage(missingImage, missingImage.getWidth(), missingImage.getHeight(), missingImage.getRowBytes()
                * missingImage.getHeight(), null);
        }

        /**
         * An element matches when its attribute 3 is empty, or when it equals, ignoring case, the
         * title of the dictionary whose key is the current dictionary name. If the current
         * dictionary is not in the list, the title stays empty, so only elements without attribute
         * 3 can match.
         */
        private boolean isSearchMatch(Element configElement) {
            String search = configElement.findAttribute(3);
            String currentDictionaryName = DictionaryManager.getInstance(getContext()).getCurrentDictionaryName();
            DictionaryInfo[] infos = DictionaryManager.getInstance(getContext()).getDictionaries();
            String searchTitle = "";
            for (DictionaryInfo d : infos) {
                if (d.getKey().equals(currentDictionaryName)) {
                    searchTitle = d.title;
                    break;
                }
            }

            boolean match = true;
            if (!TextUtils.isEmpty(search))
                match = search.equalsIgnoreCase(searchTitle);

            return match;
        }

        /**
         * Creates the shared placeholder image from the missing_image drawable on first use. Later
         * calls find the shared instance and skip decoding.
         */
        private void initImageCache() {
            if (CachedImage.getShared() == null) {
            	Bitmap bitmap = BitmapFactory.decodeResource(view.getResources(), R.drawable.missing_image);
        		CachedImage.initShared(bitmap, bitmap.getWidth(), bitmap.getHeight());
            }
        }

        /**
         * loadInternal makes sure a cache entry exists, queueing a background fetch for query keys
         * when allowed. The returned entry may not own its bitmap yet; drawImage handles that
         * case.
         */
        @Override
        public ImageData loadImage(String uri) throws Exception {
            loadInternal(uri, false);
            return cache.get(uri);
        }

        public String getCurrentUrl() {
            return currentUrl;
        }

        /**
         * Walks the element tree in order and returns the first type-7 element whose attribute 1
         * has a query containing a bare "data" token. For example, "x?data&y" matches, but
         * "x?data=1" does not. A matching element with no '?' in its link is skipped.
         */
        public String findDataLink(Element document) {
            Element element = document;
            while (element != null) {
                String linkUrl;

                if (element.getType() == 7) {
                    // isSearchMatch runs for every element of this type, including those without a
                    // link, and reads the dictionary list each time.
                    boolean configElement = isSearchMatch(element);
                    linkUrl = element.getAttribute(1);
                    // Only links for the current dictionary are used.
                    if (linkUrl != null && configElement) {

                        int irefPos = linkUrl.indexOf("?");
                        if (irefPos < 0) {
                            element = element.getNextInTree();
                            continue;
                        } else {
                            irefPos++;
                            String term = linkUrl.substring(irefPos);
                            StringTokenizer tokenizer = new StringTokenizer(term, "&");
                            while (tokenizer.hasMoreTokens()) {
                                String token = tokenizer.nextToken();
                                if ("data".equalsIgnoreCase(token))
                                    return linkUrl;
                            }
                        }
                    }
                }
                element = element.getNextInTree();
            }
            return null;
        }

        /**
         * An entry that does not yet own its data is requested again under "?" plus its label,
         * which rebuilds the key loadInternal stored it under. loadOnly is true, so drawing an
         * image starts its load even when the cache is full. The bitmap is drawn only once it is
         * present.
         */
        @Override
        public void drawImage(Canvas canvas, Paint paint, int x, int y, ImageData image) {
            CachedImage cachedImage = (CachedImage) image;
            if (!cachedImage.isOwnsData() && cachedImage.getLabel() != null) {
                loadInternal("?" + cachedImage.getLabel(), true);
            }
            Bitmap bitmap = (Bitmap) (cachedImage.getData());
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, x, y, paint);
            }
        }

        /**
         * Stores the current scroll offset and drops forward history. It then writes the entry
         * count and one URL/offset pair per entry under indexed keys that the constructor reads
         * back. For example, two entries give history-size 2, article-url0, article-offset0,
         * article-url1 and article-offset1.
         */
        public void saveState(Bundle sos) {
            saveHistoryOffset();
            history.truncateForward();
            sos.putInt("history-size", history.size());
            for (int i = 0; i < history.size(); i++) {
                String key = "article-url" + i;
                sos.putString(key, history.getUrl(i));
                key = "article-offset" + i;
                sos.putInt(key, history.getPosition(i));
            }
        }

        /**
         * Navigation mode is the inverse of the DictionaryManager's alwaysTrue() flag.
         * FragmentArticleController adds menu, sound, scroll and ad updates after this base call.
         */
        void showDocument(Element document, boolean keepHistory) {
            view.setNavigationMode(!DictionaryManager.getInstance(view.getContext()).alwaysTrue());
            view.setDocument(document);
        }

        public void setCallback(ArticleCallback callback) {
            this.callback = callback;
        }

        /**
         * Looks up the tapped text as a word. With an installed dictionary name, the URL is
         * prefixed with that dictionary's key. A premium dictionary on the free tier, without the
         * premium purchase or a subscription, triggers onNoAd and stops. A name that is not found
         * leaves the URL without a dictionary prefix, and no name at all means the current
         * dictionary. The query is "?" plus a RecordLocation built from the text with method 2.
         */
        @Override
        public void onLinkClick(String linkText, String installedName) {
            view.clearSelection();
            saveHistoryOffset();
            String realDictionaryName;
            if (installedName != null) {
                DictionaryManager dm = DictionaryManager.getInstance(view.getContext());
                realDictionaryName = null;
                DictionaryInfo di = null;
                di = dm.findDictionary((String)null, installedName);
                if (di != null)
                {
                    realDictionaryName = di.getKey();
                    if (di.isPremium() && dm.isFreeTier()) {
                        if (!MSDictApp.hasPremiumDictionaries(getContext())
                            && !MSDictApp.isSubscribedUser(getContext())) {
                            if (callback != null) {
                                callback.onNoAd();
                            }
                            return;
                        }
                    }
                }
            }
            else
                realDictionaryName = DictionaryManager.getInstance(view.getContext()).getCurrentDictionaryName();

            RecordLocation rl = new RecordLocation();
            rl.setText(linkText);
            rl.setMethod((byte) 2);
            final String url = "?" + rl.toString();
            setCurrentUrl(realDictionaryName != null ? realDictionaryName + url : url);
        }

        /**
         * Resolves the link against the current history URL and dispatches it. Other schemes go to
         * an ACTION_VIEW intent, same-document links scroll to an anchor, data and audio links
         * queue a task, and anything else loads as a new article.
         */
        @Override
        public void onLinkAction(String absUri, String relUri,
        LoadingIndicator.LoadingListener loadingListener) {
            view.clearSelection();
            saveHistoryOffset();

            MsdictUri base = null;
            if (currentHistoryUrl() != null)
                base = MsdictUri.parse(currentHistoryUrl());
            MsdictUri target = MsdictUri.resolve(base, absUri);
            // A null scheme is treated like msdict, so relative links stay inside the app. When no
            // app can handle the intent, the exception is only printed.
            if (target.getScheme() != null && !target.getScheme().equalsIgnoreCase("msdict")) {
                try {
                    view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(target.toString())));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return;
            }

            // When the target specifies the same scheme, path and query as the current page, it is
            // reduced to its fragment, or to a bare "#" if it has none. The link is then handled
            // as in-page navigation instead of a reload. For example, a link that differs from the
            // current page only by "#b" becomes "#b".
            if (matchesLink(base, target)) {
                if (target.getFragment() != null)
                    absUri = absUri.substring(absUri.indexOf('#'), absUri.length());
                else
                    absUri = "#";
            }

            DictionaryManager dm = DictionaryManager.getInstance(view.getContext());
            if (absUri.startsWith("#")) {
                absUri = absUri.substring(1);
                // The anchor is tried as written, then URL-decoded. Decode failures are swallowed,
                // and an anchor not found either way leaves the view where it is.
                int htmlPos = view.getDocView().findAnchor(absUri);
                if (htmlPos < 0) {
                    try {
                        absUri = QueryParser.decode(absUri);
                        htmlPos = view.getDocView().findAnchor(absUri);
                    } catch (Exception e) {
                    }
                }
                if (htmlPos < 0)
                    return;
                // This is an in-document reference.
                // See if we need to move the current position.
                int oldPos = view.getCurrentPosition();
                view.goToPosition(htmlPos);
                // A jump is recorded only when it actually moves the view and an article is in
                // history. A later goBack then matches the same document and only scrolls back to
                // the saved offset.
                if (view.getCurrentPosition() != oldPos && currentHistoryUrl() != null) {
                	history.push(target.toString());
                }
            }
            else if (LinkParser.isDataLink(absUri)) {
                // The previous load task is removed before the new one is queued, so only the
                // latest request stays pending. The data task relies entirely on
                // OperationErrorHandler's default callbacks.
                dm.removeTask(loadTask);
                loadTask = new OperationErrorHandler(target.toString()) {

                    @Override
                    protected Context getContext() {
                        return ArticleController.this.getContext();
                    }
                };
                dm.queueTask(loadTask);
            } else if (LinkParser.isAudioLink(absUri)) {
            	MonetizationAnalytics.logEventWithItemId(getContext(), "Article_Audio", "From_Article");
                boolean isPremium = MSDictApp.hasAudio(view.getContext());
                boolean isSubscribed = MSDictApp.isSubscribedUser(view.getContext());
                // On the free tier, audio needs the audio purchase or a subscription. Otherwise
                // the promo dialog is shown when the host is MainActivity, and the tap's loading
                // state is ended.
                if (dm.isFreeTier() && !isPremium && !isSubscribed) {
                    if (view.getContext() instanceof MainActivity) {
                        MainActivity activity = (MainActivity) view.getContext();
                        activity.showPromoDialogFor("Article_Audio");
                    }
                    // Ends the loading that the tap began, as playback would.
                    if (loadingListener != null)
                        loadingListener.onFinish();
                    return;
                }

                dm.removeTask(loadTask);
                // The tap's loading listener is handed to the callback, which passes it to the
                // audio player.
                loadTask = new AudioLoadCallback(target.toString(), loadingListener);
                dm.queueTask(loadTask);
            }
            else {
                setCurrentUrl(target.toString());
            }
        }

        /**
         * Internal image handler.
         *
         * @param fixedRefId The id to be used to load the picture.
         * @param loadOnly True to start the load regardless of the cache state.
         */
        void loadInternal(String fixedRefId, boolean loadOnly) {
            // Try to get the image from the memory cache.
            // If found, do nothing.
            if (cache.containsKey(fixedRefId)) {
                CachedImage image = cache.get(fixedRefId);
                // An entry that exists but does not own data yet falls through, so a load for it
                // can be requested again.
                if (image != null && image.isOwnsData()) {
                    return;
                }
            }

            // Only keys longer than one character that start with "?" and whose query parses as
            // type 2 are fetched as images. All other keys fall through to the bundled icon names
            // below.
            if (fixedRefId.length() > 1) {
                int n = fixedRefId.charAt(0);
                if (n == '?') {
                    QueryParser qp = new QueryParser();
                    if (qp.parseQuery(fixedRefId.substring(1))) {
                        if (qp.getType() == 2) {
                            initImageCache();
                            // See if the image is already in the cache.
                            if (cache.get(fixedRefId) == null) {
                                // The placeholder's label is the key without "?". drawImage later
                                // turns it back into this same key.
                                CachedImage image = new CachedImage(fixedRefId.substring(1));
                                cache.put(fixedRefId, image);
                            }
                            // See if we need to do a load,
                            // make sure that the pending flag is not set.
                            boolean doLoad = !cache.isFull();
                            doLoad |= loadOnly;
                            if (!imageLoadPending && doLoad) {
                                imageLoadPending = true;
                                DictionaryManager dm =
                                    DictionaryManager.getInstance(view.getContext());
                                // Now load the image.
                                dm.queueTask(new ImageLoadCallback(fixedRefId));
                            }
                            // Once a key is recognised as an image query, it never reaches the
                            // icon checks, whether or not a load was queued.
                            return;
                        }
                    }
                }
            }

            // Not an open, check for local image
            if (fixedRefId.equals("A")) {
                // Fixed names map to bundled drawables, decoded on the calling thread and cached
                // under the same name. Any other unrecognised key leaves the cache unchanged.
                CachedImage image = loadImageResource(R.drawable.a);
                // Add the image to the cache.
                cache.put(fixedRefId, image);
                return;
            }
            if (fixedRefId.equals("E")) {
                CachedImage image = loadImageResource(R.drawable.e);
                // Add the image to the cache.
                cache.put(fixedRefId, image);
                return;
            }
            if (fixedRefId.equals("I")) {
                CachedImage image = loadImageResource(R.drawable.i);
                // Add the image to the cache.
                cache.put(fixedRefId, image);
                return;
            }
            if (fixedRefId.equals("AUK")) {
                CachedImage image = loadImageResource(R.drawable.auk);
                // Add the image to the cache.
                cache.put(fixedRefId, image);
                return;
            }
            if (fixedRefId.equals("AUS")) {
                CachedImage image = loadImageResource(R.drawable.aus);
                // Add the image to the cache.
                cache.put(fixedRefId, image);
                return;
            }
            if (fixedRefId.equals("Play")) {
                CachedImage image = loadImageResource(R.drawable.dict_icons_66);
                // Add the image to the cache.
                cache.put(fixedRefId, image);
                return;
            }
        }

        /**
         * Cancels any pending load, blanks the view, replaces the image cache and queues a
         * WordLoadCallback for the URL. The article appears when that callback's showResult or
         * showNotFound runs.
         */
        protected void showArticle(String url, boolean clearHistory, boolean keepHistory) {
            // Only new navigation stores the offset of the page being left. goBack saves the
            // offset itself before calling with false, and the constructor's restore path must not
            // overwrite the restored offset.
            if (clearHistory)
                saveHistoryOffset();
            DictionaryManager dm = DictionaryManager.getInstance(view.getContext());
            dm.removeTask(loadTask);
            // currentUrl stays null until WordLoadCallback.showResult sets it. Until then
            // hasArticle() is false and no bookmark can be added.
            currentUrl = null;
            loadTask = new WordLoadCallback(url, keepHistory);

            view.clearDocument();
            // Reset the cache.
            initCache();
            dm.queueTask(loadTask);
        }

        /**
         * Same-page test. It returns false without a base; otherwise each of scheme, path and
         * query that the target specifies must equal the base's, ignoring case. Parts the target
         * leaves null count as matching, so a target carrying only a fragment matches any base.
         */
        boolean matchesLink(MsdictUri base, MsdictUri target) {
            if (base == null)
                return false;
            if (target.getScheme() != null) {
                if (!target.getScheme().equalsIgnoreCase(base.getScheme()))
                    return false;
            }
            if (target.getPath() != null) {
                if (!target.getPath().equalsIgnoreCase(base.getPath()))
                    return false;
            }
            if (target.getQuery() != null) {
                if (!target.getQuery().equalsIgnoreCase(base.getQuery()))
                    return false;
            }
            return true;
        }

        public Context getContext() {
            return view.getContext();
        }

        /**
         * Sets the displayed word without loading anything. onCreateView uses it when reattaching
         * a document held by the fragment.
         */
        public void setPendingUrl(String url) {
            currentUrl = url;
        }

        /**
         * When the app is locked and not the full version, a word that is not downloaded is
         * skipped unless checkExists is true. For example, locked, free and not downloaded with
         * checkExists false does nothing, while the same call with checkExists true loads the
         * word.
         */
        public void loadUrlIfAllowed(String url, boolean checkExists) {
            // Locked versions only open available URLs unless forced.
            if (!MainActivity.isUnlocked(view.getContext())) {
                boolean exists = DictionaryManager
                    .isWordDownloaded(getContext(), url);
                if (!exists
                    && (!AppUtils.isFullVersion(view.getContext()))
                    && !checkExists)
                    return;
            }
            // Setting atHead makes currentHistoryUrl() return null. showResult then takes the
            // branch that pushes the new link onto the history.
            atHead = true;
            // checkExists is also passed as the keepHistory flag of the new load.
            showArticle(url, true /* clearHistory */, checkExists);
        }

        /**
         * Resolves target against base before comparing, so relative links are compared using the
         * base's parts.
         */
        boolean matchesLink(String base, String target) {
            MsdictUri baseUri = MsdictUri.parse(base);
            MsdictUri targetUri = MsdictUri.resolve(baseUri, target);
            return matchesLink(baseUri, targetUri);
        }

        /**
         * Creates a new image cache sized from the display.
         */
        void initCache() {
            // Get the display size, used to allocate the images.
            DisplayMetrics m = view.getResources().getDisplayMetrics();
            // The byte budget is eight times the screen's pixel count. For example, 1080x1920
            // gives 16,588,800, which is two full-screen bitmaps at four bytes per pixel.
            int cacheSize = m.heightPixels * m.widthPixels * 8;
            cache = new SizeLimitedCache(cacheSize);
        }

        /**
         * Main entry point for navigation. It goes through the lock check with checkExists false,
         * so a word that is not downloaded is not forced.
         */
        public void setCurrentUrl(String url) {
            loadUrlIfAllowed(url, false);
        }

        class AudioLoadCallback extends OperationErrorHandler {
            private LoadingIndicator.LoadingListener listener;

            AudioLoadCallback(String key, LoadingIndicator.LoadingListener listener) {
                super(key);
                this.listener = listener;
            }

            /**
             * Hands the stream, its size and the loading listener to the player. If playback
             * cannot start, an unsupported-format message is shown.
             */
            @Override
            public void showStream(String fixedRefId, int size, InputStream stream) {
                if (OpusAudioPlayer.playSpeech(getContext(), size, stream, listener))
                    return;

                String msg = getContext().getString(R.string.msg_unsupported_file_format);
                ErrorDialogs.showMessage(view.getContext(), msg, null);
            }

            @Override
            protected Context getContext() {
                return ArticleController.this.getContext();
            }
        }

        /**
         * Class to handle article loads.
         *
         */
        class WordLoadCallback extends OperationErrorHandler {
            /**
             * word comes from setText and resultIndex from setPosition. resultIndex stays -1 until
             * the loader reports a position, and getResultIndex exposes it.
             */
            String word;
            boolean keepHistory;
            int resultIndex = -1;
            public WordLoadCallback(String key, boolean keepHistory) {
                super(key);
                this.keepHistory = keepHistory;
            }

            @Override
            public void setPosition(int wordIndex) {
                resultIndex = wordIndex;
            }

            /**
             * Shows a generated placeholder document instead of an article. Without a word the
             * document_not_found string is used, otherwise word_not_found. A message containing %s
             * is split around it, and the word goes into a separately styled child. Nothing
             * happens if the view is already gone.
             */
            @Override
            public void showNotFound(String key) {
                if (view == null)
                    return;
                Element empty = buildEmptyResult();
                String txt = null;
                if (word == null)
                    txt = view.getResources().getString(R.string.document_not_found);
                else
                    txt = view.getResources().getString(R.string.word_not_found);
                Element text = empty.childAt(1);
                int pos = txt.indexOf("%s");
                if (pos >= 0) {
                    String first = txt.substring(0, pos);
                    text.setText(txt.substring(0, pos));
                    text = empty.childAt(3);
                    TextStyle style = new TextStyle();
                    style.pageBreak = 0L;
                    style.decorationBits = 2;
                    style.flags = 576;
                    text.setStyle(style);
                    text = text.childAt(1);
                    text.setText(word);
                    text = empty.childAt(1);
                    text.setText(txt.substring(pos + 2));
                }
                else {
                    text.setText(txt);
                }

                showDocument(empty, keepHistory);
            }

            /**
             * A non-empty title becomes currentUrl, which is the displayed word. The dictionary
             * title is recorded only when more than one dictionary exists, so bookmark and recent
             * labels get the parenthesised dictionary suffix only then.
             */
            @Override
            public void showResult(String title, Element document, String link) {
                if (title != null && title.length() > 0) {
                    DictionaryManager dm = DictionaryManager.getInstance(getContext());
                    String name = null;

                    if (dm.getDictionaries().length > 1)
                    {
                        // find dictionary title
                        DictionaryInfo[] dictionaries = dm.getDictionaries();
                        for (DictionaryInfo di: dictionaries) {
                            if (di.getKey().equals(dm.getCurrentDictionaryName()))
                            {
                                name = di.getTitle();
                            }
                        }
                    }

                    dictionaryName = name;
                    currentUrl = title;
                }
                // A link equal to the current history entry (a restore, back step or in-place
                // reload) is shown again and scrolled to its saved offset. Otherwise it is a new
                // page: onTitleChanged fires, the link is pushed, and the view jumps to the link's
                // fragment anchor, decoded if needed, when one is found.
                if (link.equals(currentHistoryUrl())) {
                    showDocument(document, keepHistory);
                    int pos = history.currentPosition();
                    if (pos > 0)
                        view.goToPosition(pos);
                }
                else {
                    atHead = false;
                    if (callback != null) {
                        callback.onTitleChanged(title);
                    }
                    history.push(link);
                    showDocument(document, keepHistory);
                    MsdictUri uri = MsdictUri.parse(link);
                    String fragment = uri.getFragment();
                    if (fragment != null) {
                        int fragOffset = view.getDocView().findAnchor(fragment);
                        if (fragOffset < 0) {
                            try {
                                fragment = QueryParser.decode(fragment);
                                fragOffset = view.getDocView().findAnchor(fragment);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        if (fragOffset > 0) {
                            System.out.println("Moving to fragment offset: "
                                + fragOffset);
                            view.goToPosition(fragOffset);
                        }
                    }
                }
            }

            /**
             * A DownloadException produces a placeholder document in which one child is styled and
             * given the current history URL as attribute 1, the attribute findDataLink reads as a
             * link. Any other error clears the view. In both cases the base handler runs
             * afterwards.
             */
            @Override
            public void handleError(Throwable error) {
                if (view != null && DownloadException.class.isInstance(error)) {
                    Element empty = buildEmptyResult();
                    Element text = empty.childAt(1);
                    text = empty.childAt(12);
                    text = text.childAt(7);
                    TextStyle style = new TextStyle();
                    style.lineSpacing = 1;
                    style.pageBreak = -16776961L;
                    style.flags = 8704;
                    text.setStyle(style);
                    text.setAttribute(1, currentHistoryUrl());
                    text = text.childAt(1);
                    showDocument(empty, keepHistory);
                }
                else {
                    showDocument(null, false);
                }
                super.handleError(error);
            }

            @Override
            protected Context getContext() {
                return ArticleController.this.getContext();
            }

            @Override
            public void setText(String displayName) {
                this.word = displayName;
            }

            /**
             * Builds a new document element for the missing word.
             *
             * @return A new document element for the missing word
             */
            Element buildEmptyResult() {
                TextStyle style = new TextStyle();
                style.ascent = 12;
                style.baselineShift = 12;
                style.descent = 12;
                style.kerning = 12;
                style.pageBreak = 8421504L;
                style.flags = 514;
                Element empty = Element.create(0);
                empty.setStyle(style);
                return empty;
            }

            public int getResultIndex() {
                return resultIndex;
            }
        }

        /**
         * Decodes one fetched image, stores it in the cache under its "?query" key and re-lays out
         * the view, keeping the reader's position.
         */
        class ImageLoadCallback extends OperationErrorHandler {
            ImageLoadCallback(String key) {
                super(key);
            }

            /**
             * Depth-first, detaches background drawable callbacks, drops ImageView bitmaps and
             * empties every ViewGroup. It runs only after an out-of-memory failure while decoding.
             */
            private void recycleViews(View v) {
                if(v.getBackground() != null) {
                    v.getBackground().setCallback(null);
                }
                if(v instanceof ImageView) {
                    ((ImageView)v).setImageBitmap(null);
                }
                if(v instanceof ViewGroup) {
                    for(int i=0; i < ((ViewGroup)v).getChildCount(); i++)
                        recycleViews(((ViewGroup)v).getChildAt(i));
                    ((ViewGroup)v).removeAllViews();
                }
            }

            @Override
            public void onDone() {
                // Clearing the flag lets loadInternal queue the next image fetch.
                imageLoadPending = false;
            }

            @Override
            public void showStream(String fixedRefId, int size, InputStream stream) {
                Bitmap bitmap = null;
                try {
                    // The stream is closed after decoding, and any failure while closing is
                    // ignored.
                    bitmap = BitmapFactory.decodeStream(stream);

                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                }
                catch (OutOfMemoryError e) {
                    // On out-of-memory the user is warned, the article view tree is stripped and a
                    // garbage collection is requested. The cache entry keeps no bitmap.
                    if (bitmap != null)
                        bitmap.recycle();
                    Context c = view.getContext();
                    Toast.makeText(c, "Your app is low on virtual memory and might crash. Please restart app.",
                        Toast.LENGTH_LONG).show();
                    recycleViews(view);
                    System.gc();
                    return;
                }
                if (bitmap == null)
                    return;
                // The cache key is rebuilt as "?" plus the query of the task key, which matches
                // the "?query" keys that loadInternal creates.
                fixedRefId = "?" + MsdictUri.parse(fixedRefId).getQuery();
                cache.update(fixedRefId, bitmap, bitmap.getWidth(),
                    bitmap.getHeight(), bitmap.getRowBytes() * bitmap.getHeight());

                // The first visible offset is captured before the relayout and restored after it,
                // because a newly sized image can shift the text below it.
                int pos = view.getDocView().getFirstVisibleOffset();

                view.refreshLayout();

                view.goToPosition(pos);
            }

            @Override
            protected Context getContext() {
                return ArticleController.this.getContext();
            }

        }

        /**
         * Set of interface callbacks that allow notification of key
         * article events.
         */
        public interface ArticleCallback {
            /**
             * Called when a premium dictionary is opened without access to it.
             */
            public void onNoAd();

            /**
             * Called when a new article has been loaded.
             */
            public void onTitleChanged(String url);
        }

        /**
         * @return True if there is an article to go back to.
         */
        public boolean getKey() {
            // Before any article is shown, any history entry counts as a place to go back to,
            // because goBack then reloads the current entry. After that, the history's own back
            // check decides.
            if (atHead) {
                return history.size() > 0;
            } else {
                return history.canGoBack();
            }
        }

        /**
         * Moves to the previous page in the history list.
         */
        public void goBack() {
            // If we're not at the head of the list,
            // store the offset in the current page.
            if (!atHead) {
                saveHistoryOffset();
                boolean hrefOnly = false;
                // Try to move to the previous page in the history.
                if (!history.canGoBack())
                    return;
                String current = history.currentUrl();
                // Forward entries are discarded after stepping back, so the history keeps only the
                // trail up to the page now shown.
                history.goBack();
                history.truncateForward();
                // If the previous page is in the same document, only scroll.
                if (matchesLink(current, history.currentUrl())) {
                    hrefOnly = true;
                    view.goToPosition(history.currentPosition());
                }
                if (hrefOnly)
                    return;
            } else {
                // From the head position, the current history entry is reloaded unchanged.
                if (history.size() == 0)
                    return;
            }
            // atHead is cleared before showArticle so that showResult treats the link as the
            // current entry and restores its offset instead of pushing a duplicate.
            atHead = false;
            showArticle(history.currentUrl(), false, false);
        }

        /**
         * Stores the scroll position of the current page in the history.
         */
        void saveHistoryOffset() {
            // Store the page offset.
            if (history.size() > 0 && view != null) {
                // The offset is written to the current entry, so this must run before any push or
                // goBack moves away from it.
                int pos = view.getDocView().getFirstVisibleOffset();
                history.setPosition(pos);
            }
        }

        /**
         * @return The current history URL.
         */
        String currentHistoryUrl() {
            if (atHead)
                return null;
            return history.currentUrl();
        }

        /**
         * @return The result index of a single word result.
         */
        public int getResultIndex() {
            // Only a WordLoadCallback carries an index. While a data or audio task is the current
            // load task, -1 is returned.
            if (loadTask != null && loadTask instanceof WordLoadCallback)
                return ((WordLoadCallback)loadTask).getResultIndex();

            return -1;
        }
    }

    /**
     * Controller that lets the hosting activity handle the links.
     */
    protected class FragmentArticleController extends ArticleController {
        ArticleFragment fragment;

        public FragmentArticleController(ArticleView view, ArticleFragment fragment, Bundle savedInstanceState) {
            super(view, savedInstanceState);
            this.fragment = fragment;
        }

        /**
         * Strips the dictionary id prefix by length, then returns the text after "?txt=" up to the
         * next "#" or the end. For example, id "en" and url "en?txt=cat#x" give "cat". A URL not
         * longer than the id, or one without "?txt=", gives null.
         */
        private String extractText(String url, String dictionaryId) {
            if (url != null && dictionaryId != null && url.length() > dictionaryId.length()) {
                String query = url.substring(dictionaryId.length());
                int pos = query.indexOf("?txt=");
                if (pos != -1) {
                    int start = pos + "?txt=".length();
                    int end = query.indexOf("#", start);
                    return query.substring(start, end == -1 ? query.length() : end);
                }
            }
            return null;
        }

        /**
         * Uses the same prefix stripping, then parses everything after "?idx=" as an int. For
         * example, "en?idx=42" gives 42, while "en?idx=42&a=1" fails to parse and yields -1.
         */
        private int extractIndex(String url, String dictionaryId) {
            int index = -1;
            if (url != null && dictionaryId != null && url.length() > dictionaryId.length()) {
                String query = url.substring(dictionaryId.length());
                int pos = query.indexOf("?idx=");
                if (pos != -1) {
                    String value = query.substring(pos + "?idx=".length());
                    try {
                        index = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        // Not a number, keep -1.
                    }
                }
            }
            return index;
        }

        /**
         * Builds the same "?" plus RecordLocation query as the base onLinkClick, prefixed with the
         * dictionary id when known. It queues a WordLookupTask, so the result is routed to
         * MainActivity instead of being drawn in this view.
         */
        private void lookupWord(String text, String dictionaryId) {
            RecordLocation location = new RecordLocation();
            location.setText(text);
            location.setMethod((byte) 2);
            String query = "?" + location.toString();
            String url = dictionaryId != null ? dictionaryId + query : query;
            WordLookupTask task = new WordLookupTask(url, dictionaryId);
            DictionaryManager.getInstance(view.getContext()).queueTask(task);
        }

        @Override
        void showDocument(Element document, boolean keepHistory) {
            super.showDocument(document, keepHistory);
            // Read first: a height of 0 means the view has not been laid out yet, which decides
            // the reload further down.
            boolean notLaidOut = view.getHeight() == 0;
            if (actionMode != null) {
                actionMode.invalidate();
            }
            if (getActivity() == null) {
                return;
            }
            getActivity().invalidateOptionsMenu();
            // The sound link follows the document. findDataLink's result, possibly null, is pushed
            // to the url listener.
            fragment.setSoundUrl(findDataLink(document));
            fragment.noop(getCurrentUrl());
            // Inside a ScrollView, the view is scrolled to the top and sized to the whole document
            // height; width -1 is MATCH_PARENT. If the view had not been laid out, the current
            // history URL is reloaded with checkExists true, skipping the download check.
            if (view.getParent().getParent() instanceof ScrollView) {
                ((ScrollView) view.getParent().getParent()).scrollTo(0, 0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, view.getDocumentHeightInPixels());
                view.setLayoutParams(params);
                view.invalidate();
                if (notLaidOut) {
                    String url = currentHistoryUrl();
                    if (url != null) {
                        loadUrlIfAllowed(url, true);
                    }
                }
            }
            // The native ad slot is refilled for each document while ads are enabled. Existing
            // views are removed, and if an ad unit id is configured, a new ad view is added. Its
            // width is the container's measured width and its height the listAdHeight dimension,
            // both converted to dp.
            if (fragment != null && fragment.getView() != null) {
                ViewGroup adContainer = fragment.getView().findViewById(R.id.native_ad);
                DictionaryManager dm = DictionaryManager.getInstance(getContext());
                if (adContainer != null) {
                    if (AdManager.isAdEnabled(getContext())) {
                        adContainer.removeAllViews();
                        if (dm.getAdmobNativeAdId() != null) {
                            int width = (int) DisplayUtils.pxToDp(adContainer.getMeasuredWidth());
                            int height = (int) DisplayUtils.pxToDp(getActivity().getResources()
                                    .getDimension(R.dimen.listAdHeight));
                            adContainer.addView(AdManager.getInstance().createAdView(getContext(), width, height));
                        }
                    }
                }
            }
        }

        /**
         * Unlike the base, first gates on the full version or unlock state and shows the download
         * choice in MainActivity. It then starts the loading indicator, closes the action mode and
         * passes the lookup to lookupWord. An empty installed name is treated like no name, so the
         * current dictionary is used.
         */
        @Override
        public void onLinkClick(String linkText, String installedName) {
            boolean fullVersion = AppUtils.isFullVersion(getActivity());
            String dictionaryId = null;
            // If the app is locked but the host is not MainActivity, the click goes on as if
            // unlocked.
            if (!fullVersion && !MainActivity.isUnlocked(getActivity())) {
                if (getActivity() instanceof MainActivity) {
                    PopupManager.PopupType popup = PopupManager.chooseDownloadOrNone(getActivity(), true);
                    ((MainActivity) getActivity()).handleDownloadAction(popup, null);
                    return;
                }
            }
            MonetizationAnalytics.logEvent(getActivity(), "Article_Open_Word");
            if (loadingListener != null) {
                loadingListener.onLoadStarted();
            }
            if (actionMode != null) {
                actionMode.finish();
            }
            if (installedName != null && !installedName.equals("")) {
                DictionaryManager dm = DictionaryManager.getInstance(view.getContext());
                DictionaryInfo di = dm.findDictionary((String) null, installedName);
                if (di != null) {
                    dictionaryId = di.getKey();
                    if (di.isPremium() && dm.isFreeTier() && !MSDictApp.hasPremiumDictionaries(getActivity())
                            && !MSDictApp.isSubscribedUser(getActivity())) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).showPromoDialogFor("Article_Popup");
                        }
                        return;
                    }
                }
            } else {
                dictionaryId = DictionaryManager.getInstance(getActivity()).getCurrentDictionaryName();
            }
            if (linkText != null) {
                lookupWord(linkText, dictionaryId);
            }
        }

        /**
         * Follows the base dispatch, but ordinary links are handed to MainActivity instead of
         * loading in place. The tap's listener is finished on entry, and the fragment's
         * loadingListener tracks article loads instead.
         */
        @Override
        public void onLinkAction(String absUri, String relUri, LoadingIndicator.LoadingListener listener) {
            if (listener != null) {
                listener.onFinish();
            }
            boolean fullVersion = AppUtils.isFullVersion(getActivity());
            // Locked free builds do no navigation. Audio links offer download or premium, and
            // other links offer download only.
            if (!fullVersion && !MainActivity.isUnlocked(getActivity()) && getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                if (LinkParser.isAudioLink(absUri)) {
                    activity.handleDownloadAction(PopupManager.getDownloadOrGoPremium(getActivity()), "Article_Audio");
                } else {
                    activity.handleDownloadAction(PopupManager.chooseDownloadOrNone(getActivity(), false), null);
                }
            } else {
                MonetizationAnalytics.logEvent(getActivity(), "Article_Open_Word");
                if (actionMode != null) {
                    actionMode.finish();
                }
                view.clearSelection();
                saveHistoryOffset();
                MsdictUri base;
                if (currentHistoryUrl() != null) {
                    base = MsdictUri.parse(currentHistoryUrl());
                } else {
                    base = null;
                }
                MsdictUri target = MsdictUri.resolve(base, absUri);
                if (target.getScheme() != null) {
                    if (!target.getScheme().equalsIgnoreCase("msdict")) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target.toString())));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (loadingListener != null) {
                            loadingListener.onLoadFinished();
                        }
                        return;
                    }
                }
                // Same-page links are reduced to their fragment, as in the base onLinkAction.
                if (matchesLink(base, target)) {
                    if (target.getFragment() != null) {
                        absUri = absUri.substring(absUri.indexOf('#'), absUri.length());
                    } else {
                        absUri = "#";
                    }
                }
                DictionaryManager dm = DictionaryManager.getInstance(getActivity());
                if (absUri.startsWith("#")) {
                    if (listener != null) {
                        listener.onFinish();
                    }
                    String anchor = absUri.substring(1);
                    int htmlPos = view.getDocView().findAnchor(anchor);
                    if (htmlPos < 0) {
                        try {
                            String decoded = QueryParser.decode(anchor);
                            htmlPos = view.getDocView().findAnchor(decoded);
                        } catch (Exception e) {
                        }
                    }
                    if (htmlPos < 0) {
                        return;
                    }
                    int oldPos = view.getCurrentPosition();
                    view.goToPosition(htmlPos);
                    if (view.getCurrentPosition() != oldPos && currentHistoryUrl() != null) {
                        history.push(target.toString());
                    }
                } else if (LinkParser.isDataLink(absUri)) {
                    dm.removeTask(loadTask);
                    loadTask = new OperationErrorHandler(target.toString()) {
                        @Override
                        protected Context getContext() {
                            return FragmentArticleController.this.getContext();
                        }
                    };
                    dm.queueTask(loadTask);
                } else if (LinkParser.isAudioLink(absUri)) {
                    MonetizationAnalytics.logEventWithItemId(getActivity(), "Article_Audio", "From_Article");
                    boolean isPremium = MSDictApp.hasAudio(getActivity());
                    boolean isSubscribed = MSDictApp.isSubscribedUser(getActivity());
                    // On the free tier, audio needs the audio purchase or a subscription.
                    // Otherwise the promo dialog is shown and nothing is queued.
                    if (dm.isFreeTier() && !isPremium && !isSubscribed) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).showPromoDialogFor("Article_Audio");
                        }
                        return;
                    }
                    dm.removeTask(loadTask);
                    loadTask = new AudioLoadCallback(target.toString(), listener);
                    dm.queueTask(loadTask);
                } else {
                    if (loadingListener != null) {
                        loadingListener.onLoadStarted();
                    }
                    String url = target.toString();
                    String dictionaryId;
                    // relUri is looked up as an installed dictionary name. A name that is not
                    // found gives a null id, and an empty one falls back to the current
                    // dictionary. Premium dictionaries on the free tier without purchase or
                    // subscription show the promo dialog.
                    if (relUri != null && !relUri.isEmpty()) {
                        DictionaryInfo di = dm.findDictionary((String) null, relUri);
                        if (di != null) {
                            dictionaryId = di.getKey();
                            if (di.isPremium() && dm.isFreeTier() && !MSDictApp.hasPremiumDictionaries(getActivity())
                                    && !MSDictApp.isSubscribedUser(getActivity())) {
                                if (getActivity() instanceof MainActivity) {
                                    MainActivity activity = (MainActivity) getActivity();
                                    activity.showPromoDialogFor("Article_Popup");
                                }
                                return;
                            }
                        } else {
                            dictionaryId = null;
                        }
                    } else {
                        dictionaryId = DictionaryManager.getInstance(getActivity()).getCurrentDictionaryName();
                    }
                    // Routing order: an "?idx=" number opens the word index, for example
                    // "en?idx=7" with id "en" opens index 7. Otherwise a link of LinkParser type 1
                    // opens the URL as an article. Otherwise the "?txt=" text is opened with the
                    // dictionary id plus the URL's query suffix.
                    if (getActivity() instanceof MainActivity) {
                        String query = target.getQuery();
                        LinkParser link = LinkParser.parse(query);
                        int index = extractIndex(url, dictionaryId);
                        if (index != -1) {
                            ((MainActivity) getActivity()).openWordIndex(index, dictionaryId);
                        } else if (link != null && link.getType() == 1) {
                            ((MainActivity) getActivity()).openArticle(null, dictionaryId, url);
                        } else {
                            String text = extractText(url, dictionaryId);
                            String fullUrl = dictionaryId != null ? dictionaryId + DictionaryManager.getQuerySuffix(url)
                                    : DictionaryManager.getQuerySuffix(url);
                            ((MainActivity) getActivity()).openArticle(text, dictionaryId, fullUrl);
                        }
                    } else {
                        // Outside MainActivity the link is loaded in place through the lock check.
                        super.setCurrentUrl(url);
                    }
                }
            }
        }
    }

    /**
     * Controller for the fragment.
     */
    protected ArticleController controller;

    /**
     * Observer interface for the loading indicator.
     */
    protected ProgressListener loadingListener;

    /**
     * Observer interface for the callback that happens on page load.
     */
    protected ArticleController.ArticleCallback articleCallback;

    /**
     * A listener for the current sound.
     */
    private UrlListener urlListener;

    /**
     * Listener that handles the font size menu item.
     */
    private FontSizeListener adListener;

    /**
     * Listener that allows the activity to access the action bar to launch new action modes.
     */
    private ActionModeStarter actionModeStarter;

    /**
     * The article view that shows the article.
     */
    protected ArticleView articleView;

    /**
     * True if the article should be recorded once it has loaded.
     */
    protected boolean loadPending;

    /**
     * The URL for the article.
     */
    protected String articleUrl;

    /**
     * Current action mode being executed.
     */
    private ActionMode actionMode = null;

    /**
     * The URL for the sound.
     */
    private String soundUrl;

    /**
     * Speech recognition intent.
     */
    private Intent speechIntent;

    /**
     * Article element.
     */
    private Element document;

    /**
     * Word set on the controller when the document is shown.
     */
    private String pendingUrl;

    /**
     * True if a post has been requested to refresh the menu.
     */
    private MenuRefresher menuRefresher;

    /**
     * Listener that changes the text size after a preference is set.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener textSizeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        /**
         * Applies the text size once the preference is changed.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
        String key) {
            // Only the TextSize key is applied, and a missing value falls back to "normal". The
            // listener is registered in onStart and removed in onStop.
            if ("TextSize".equals(key)) {
                String textSize = sharedPreferences.getString("TextSize", "normal");
                articleView.setTextSize(textSize);
            }
        }
    };

    /**
     * Listener that refreshes the options menu when an app preference changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

        // Collapses bursts of preference changes into one posted menu refresh. While a
        // MenuRefresher is pending, further changes post nothing. Before the view exists, changes
        // are ignored.
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
            if (getView() != null) {
                if (menuRefresher == null) {
                    menuRefresher = new MenuRefresher();
                    getView().post(menuRefresher);
                }
            }
        }
    };

    /**
     * Default constructor.
     */
    public ArticleFragment() {
    }

    /**
     * @param url Creates a new instance of the fragment with the default URL set.
     * @return Instance of the fragment for the given URL.
     */
    public static ArticleFragment newInstance(String url) {
        // The URL is passed in the arguments under "article-url", which onCreate reads when there
        // is no saved state.
        ArticleFragment f = new ArticleFragment();
        Bundle args = new Bundle();
        args.putString("article-url", url);
        f.setArguments(args);
        return f;
    }

    /**
     * Removes drawables from the views.
     *
     * @param v
     */
    private void recycleViews(View v) {
        // Detaches background callbacks, clears ImageView bitmaps and empties every ViewGroup
        // recursively. onDestroyView calls it on the article view.
        if(v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }
        if(v instanceof ImageView) {
            ((ImageView)v).setImageBitmap(null);
        }
        if(v instanceof ViewGroup) {
            for(int i=0; i < ((ViewGroup)v).getChildCount(); i++)
                recycleViews(((ViewGroup)v).getChildAt(i));
            ((ViewGroup)v).removeAllViews();
        }
    }

    private void noop(String url) {
    }

    /**
     * Rewrites a URL containing "variants" into an index form using the current load's result
     * index: everything before "variants" is kept and "open&idx=N" is appended. For example,
     * "d?variants&t=x" with index 5 gives "d?open&idx=5". Returns null when there is no index or
     * no "variants".
     */
    private String findRefAttribute(String fixedRefId) {
        int idx = controller.getResultIndex();

        String ref = null;

        int indexLoc = fixedRefId.indexOf("variants");
        if (idx != -1 && indexLoc != -1)
            ref = fixedRefId.substring(0, indexLoc) + "open" + "&idx=" + idx;

        return ref;
    }

    /**
     * The empty click listener makes the view clickable so it receives touches. The touch listener
     * hides the soft keyboard on every touch and returns false, so the view still processes the
     * event.
     */
    private void attachTouchListeners() {
        if (articleView != null) {
            // Makes the view clickable.
            articleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            articleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    View focus = getActivity().getCurrentFocus();
                    if (focus != null) {
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    }
                    // Refreshes the action mode; invalidation is posted, so it runs after the view
                    // has handled the touch.
                    if (actionMode != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                if (actionMode != null) {
                                    actionMode.invalidate();
                                }
                            }
                        });
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Records the currently loaded article; if no article is loaded yet,
     * this is retried once loading has finished.
     */
    public void addToFavorites() {
        // Needs both a URL and a loaded word. Otherwise loadPending makes onTitleChanged call this
        // again once the article has loaded.
        if (!TextUtils.isEmpty(this.articleUrl) && !TextUtils.isEmpty(getWord())) {
            // Entries go into RecentSearches keyed by the article URL. The label is the word plus,
            // when several dictionaries exist, the dictionary title in parentheses.
            RecentSearches entry = RecentSearches.restore(articleView.getContext());
            if (controller != null && controller.dictionaryName != null)
                entry.add(this.articleUrl, getWord() + " (" + controller.dictionaryName + ")");
            else
                entry.add(this.articleUrl, getWord());
            entry.save(articleView.getContext());
            loadPending = false;
        } else
            loadPending = true;
    }

    /**
     * Recolours a menu title by wrapping it in a colour span covering its whole text.
     */
    protected void setItemColor(MenuItem item, int color) {
        SpannableString colorString = new SpannableString(item.getTitle());
        colorString.setSpan(new ForegroundColorSpan(color), 0, colorString.length(), 0);
        item.setTitle(colorString);
    }

    /**
     * Sends the current sound link through the controller's link handling, which applies the audio
     * purchase gate. With no sound link nothing plays, but the toolbar event is still logged.
     */
    public void playAudio(LoadingIndicator.LoadingListener loadingListener) {
        if (soundUrl != null) {
            controller.onLinkAction(soundUrl, articleView.getSelectedLanguage(), loadingListener);
        }
        MonetizationAnalytics.logEventWithItemId(getActivity(), "Article_Audio", "From_Toolbar");
    }

    /**
     * @param actionModeStarter Sets the action mode starter listener.
     */
    public void setActionModeStarter(ActionModeStarter actionModeStarter) {
        this.actionModeStarter = actionModeStarter;
    }

    /**
     * @param aController Sets the article callback of the wrapping activity.
     */
    public void setArticleCallback(ArticleController.ArticleCallback aController) {
        this.articleCallback = aController;
    }

    /**
     * @param adListener Sets the listener for the font size button.
     */
    public void setAdListener(FontSizeListener adListener) {
        this.adListener = adListener;
    }

    /**
     * @param loadingListener Sets the progress listener.
     */
    public void setLoadingListener(ProgressListener loadingListener) {
        this.loadingListener = loadingListener;
    }

    /**
     * @param listener Sets the url listener.
     */
    public void setUrlListener(UrlListener listener) {
        this.urlListener = listener;
    }

    /**
     * Shared by the action mode and the context menu. Open follows the selected link if there is
     * one, otherwise it looks up the selected text. Copy and copy all place the selection or the
     * whole article text on the clipboard. Unknown ids return false.
     */
    public boolean performAction(int itemId) {
        ClipboardManager clipMgr = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        if (itemId == R.id.open) {
            if (actionMode != null)
                actionMode.finish();
            if (articleView.getSelectedLink() != null) {
                controller.onLinkAction(articleView.getSelectedLink(),
                        articleView.getSelectedLanguage(), null);
            }
            else {
                controller.onLinkClick(articleView.getSelectedText(),
                            articleView.getSelectedLanguage());
            }
            return true;
        }
        else if (itemId == R.id.copy) {
            clipMgr.setText(articleView.getSelectedText());
            return true;
        }
        else if (itemId == R.id.copy_all) {
            clipMgr.setText(articleView.getText());
            return true;
        }
        return false;
    }

    void attachLongClick() {
    	// A long press opens the action mode through the activity's starter, or refreshes it if
    	// one is open. onDestroyActionMode clears actionMode, which allows the next long press to
    	// start a new one.
    	articleView.setOnLongClickListener(new View.OnLongClickListener() {
            ActionMode.Callback actionCallback = new ActionMode.Callback() {
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    if (actionMode != null) {
                        actionMode.finish();
                    }

                    return performAction(item.getItemId());
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.article_context, menu);
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    actionMode = null;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Open and copy need selected text. Open is also disabled whenever the
                    // DictionaryManager's alwaysTrue() flag is set.
                    if (articleView != null) {
                        String selectedLink = articleView.getSelectedText();
                        MenuItem open = menu.findItem(R.id.open);
                        open.setEnabled(selectedLink != null);
                        if (DictionaryManager.getInstance(articleView.getContext())
                                .alwaysTrue()) {
                            open.setEnabled(false);
                        }
                        MenuItem copy = menu.findItem(R.id.copy);
                        copy.setEnabled(selectedLink != null);
                    }
                    return true;
                }
            };

            @Override
            public boolean onLongClick(View v) {
                if (actionMode != null) {
                    actionMode.invalidate();
                } else {
                    actionMode = actionModeStarter.startActionMode(actionCallback);
                }
                // Returning true consumes the long press, so the view does not go on to show a
                // context menu.
                return true;
            }
        });
	}

    /**
     * Interface call used by the activity to update the URL when the fragment is pending.
     * @param url Article URL to load.
     */
    public void loadUrl(String url) {
        // Without a controller, the URL is stored in the arguments under the key newInstance uses.
        // With a controller, it becomes the fragment's URL and is loaded at once through the lock
        // check.
        if (controller == null) {
            if (getArguments() == null) {
                setArguments(new Bundle());
            }
            getArguments().putString("article-url", url);
        } else {
            this.articleUrl = url;
            controller.setCurrentUrl(url);
        }
    }

    /**
     * Sets the sound URL for the fragment.
     *
     * @param soundUrl Sound URL.
     */
    public void setSoundUrl(String soundUrl) {
        // Every change, including null, is forwarded to the url listener when one is set.
        this.soundUrl = soundUrl;
        if (this.urlListener != null) {
            urlListener.onSoundUrlChanged(soundUrl);
        }
    }

    /**
     * True if this article has a history (e.g. a history / back button)
     * @return True if this article has history, false otherwise.
     */
    public boolean canGoBack() {
        // Returns false until onCreateView has built the controller, and again after
        // onDestroyView.
        if (controller == null)
            return false;
        return controller.getKey();
    }

    /**
     * True only once a load has produced a non-empty title, because showArticle sets currentUrl to
     * null when each load starts.
     */
    public boolean hasArticle() {
        return controller != null && !TextUtils.isEmpty(controller.getCurrentUrl());
    }

    /**
     * Toggles a bookmark keyed by URL. An existing one is removed and false is returned. Otherwise
     * a bookmark labelled with the word, plus the dictionary title when known, is added and true
     * is returned. While no word is loaded, nothing is added and the result is false.
     */
    protected boolean saveFavorite(String url) {
        TreeNode bookmarks = BookmarkManager.getRootBookmark(getActivity());
        TreeNode oldBookmark = bookmarks.findByValue(url);
        if (oldBookmark != null) {
            oldBookmark.detach();
            BookmarkManager.persistBookmarks(getActivity());
            return false;
        } else {
            if (controller.currentUrl != null) {
                if (controller.dictionaryName != null)
                    bookmarks.addEntry(controller.getCurrentUrl() + " (" + controller.dictionaryName + ")", url);
                else
                    bookmarks.addEntry(controller.getCurrentUrl(), url);
                BookmarkManager.persistBookmarks(getActivity());
                return true;
            }
        }
        return false;
    }

    public String getSoundUrl() {
        return soundUrl;
    }

    /**
     * Returns the loaded word title, not a URL. It is "" without a controller and null while a
     * load is in progress.
     */
    public String getWord() {
        return controller != null ? controller.getCurrentUrl() : "";
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    /**
     * Moves back in the article history.
     */
    public void goBack() {
        if (controller != null)
            controller.goBack();
    }

    /**
     * @return True if the current article is bookmarked.
     */
    public boolean isFavorite() {
        // Looks up both the URL and its index form from findRefAttribute, so a bookmark saved
        // under either one counts. For example, "d?variants&t=x" with result index 5 checks
        // "d?open&idx=5" and the original.
        if (controller != null && articleUrl != null) {
            TreeNode bookmarks = BookmarkManager.getRootBookmark(getActivity());
            String refUrl = findRefAttribute(articleUrl);
            String oldUrl = null;
            if (refUrl == null)
                refUrl = articleUrl;
            else {
                oldUrl = articleUrl;
            }
            TreeNode oldBookmark = bookmarks.findByValue(refUrl);
            TreeNode newBookmark = null;
            if (oldUrl != null)
                newBookmark = bookmarks.findByValue(oldUrl);
            if (oldBookmark != null || newBookmark != null)
                return true;
            return false;
        } else
            return false;
    }

    /**
     * Toggles the bookmark state of the current article.
     */
    public boolean toggleFavorite() {
        return saveFavorite(articleUrl);
    }

    /**
     * Displays a share dialog along with the current article.
     */
    void shareArticle() {

        // Shares plain text: the word as the subject, and a body made of the word, attribution
        // strings, the store URL and the full article text.
        if (articleView != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String subject = getWord();
            if (subject != null) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }


            String storeUrl = AppConfig.getStoreUrl(getActivity());
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    subject + getString(R.string.share_definition_from) + getString(R.string.app_full_name) +
                    getString(R.string.share_download_from)+ storeUrl + " \n\n" + articleView.getText());
            startActivity(Intent.createChooser(shareIntent,
                    getString(R.string.share_word)));
        }
    }

    /**
     * Context menu support.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return performAction(item.getItemId());
    }

    /**
     * General Android lifecycle handling.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state takes precedence over arguments, and the sound URL is restored only from
        // saved state.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        speechIntent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        speechIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Restore the article and sound URLs.
        String articleUrl = null;
        if (savedInstanceState != null && savedInstanceState.containsKey("article-url")) {
        	articleUrl = savedInstanceState.getString("article-url");
        	this.articleUrl = articleUrl;
        	if (savedInstanceState.containsKey("sound-url"))
        		soundUrl = savedInstanceState.getString("sound-url");
        } else if (getArguments() != null && getArguments().containsKey("article-url")) {
        	articleUrl =  getArguments().getString("article-url");
        	this.articleUrl = articleUrl;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    ContextMenu.ContextMenuInfo menuInfo) {
        // The header shows the selected text, or the current word when nothing is selected. Open
        // and copy are offered only with a selection, and copy all only when the document has a
        // height.
        ArticleView articleView = (ArticleView) v;
        String url = articleView.getSelectedText();
        if (url != null) {
            menu.setHeaderTitle(url);
            menu.add(0, R.id.open, 0, R.string.menu_open_article);
            menu.add(0, R.id.copy, 0, R.string.menu_copy);
        } else if (controller.getCurrentUrl() != null)
            menu.setHeaderTitle(controller.getCurrentUrl());
        if (articleView.getDocumentHeightInPixels() > 0)
            menu.add(0, R.id.copy_all, 0, R.string.menu_copy_all);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.toolbar_article, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View result = null;
        // The ad layout is used only when ads are enabled and a local dictionary path exists;
        // otherwise the no-ad layout is used.
        if (!AdManager.isAdEnabled(getActivity())
                || DictionaryManager.getInstance(getActivity()).getLocalPath() == null)
            result = inflater.inflate(R.layout.article_no_ad, container, false);
        else {
            result = inflater.inflate(R.layout.article, container, false);
        }

        // Find the article view and initialize the controller for it.
        articleView = result.findViewById(R.id.article);
        // The view receives the progress listener set at this moment. A later setLoadingListener
        // only updates the fragment's field.
        articleView.setProgressListener(loadingListener);
        // The controller restores its history from savedInstanceState and may queue the reload of
        // the top entry right away.
        controller = new FragmentArticleController(articleView, this, savedInstanceState);
        controller.setCallback( new ArticleController.ArticleCallback() {

            @Override
            public void onNoAd() {
                MainActivity activity = (MainActivity) getActivity();
                activity.showPromoDialogFor("Article_Popup");
            }

            @Override
            public void onTitleChanged(String word) {
                // Ignored once the fragment is detached. currentUrl was set just before this
                // callback, so a pending addToFavorites request can now complete.
                if (isAdded()) {
                    if (loadPending) {
                        addToFavorites();
                    }
                    if (articleCallback != null) {
                        articleCallback.onTitleChanged(word);
                    }
                }
            }
        });
        articleView.setZoomEnabled(true);
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String textSize = shared.getString("TextSize", "normal");
        articleView.setTextSize(textSize);
        attachLongClick();
        attachTouchListeners();
        // Announces the restored sound URL again. The fragment's URL is then loaded only if the
        // controller did not restore history, so a recreated fragment keeps its restored trail.
        // Otherwise a document held by the fragment is reattached without loading.
        setSoundUrl(soundUrl);
        // If the URL is not empty, load it in the controller, otherwise
        // show the document that is already set.
        if (articleUrl != null && controller.currentHistoryUrl() == null)
            controller.setCurrentUrl(articleUrl);
        else if (document != null) {
            controller.setPendingUrl(pendingUrl);
            controller.showDocument(document, false);
        }

        return result;
    }

    @Override
    public void onDestroyView() {
    	// Releases drawables and child views, then drops the view and the controller. Methods that
    	// check the controller for null become no-ops until the next onCreateView.
    	recycleViews(articleView);
        articleView = null;
        controller = null;
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search is checked in its own if, outside the else-if chain. Every item is still passed
        // to the superclass, whose result is returned.
        if (item.getItemId() == R.id.menuSearch) {
            MainActivity activity = (MainActivity) getActivity();
            activity.showSearchHome(true);
        }
        if (item.getItemId() == R.id.menuShare) {
            shareArticle();
        } else if (item.getItemId() == R.id.menuFavorites) {
            // The menu is rebuilt after toggling so the star icon shows the new state.
            toggleFavorite();
            getActivity().invalidateOptionsMenu();
        } else if (item.getItemId() == R.id.menuFontSize && adListener != null) {
            adListener.showPopup();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Share is removed while circle_share is true, which is its default. Favourites and share
        // are both removed when no article is loaded. The star and font icons follow the bookmark
        // state and ArticlePagerFragment.popupVisible.
        super.onPrepareOptionsMenu(menu);
        MenuItem favoriteItem = menu.findItem(R.id.menuFavorites);
        MenuItem fontItem = menu.findItem(R.id.menuFontSize);
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (shared.getBoolean("circle_share", true)) {
            menu.removeItem(R.id.menuShare);
        }
        if (hasArticle()) {
            if (isFavorite()) {
                favoriteItem.setIcon(ThemeDrawables.getArticleStarActive(getActivity()));
            } else {
                favoriteItem.setIcon(ThemeDrawables.getArticleStarInactive(getActivity()));
            }
        } else {
            menu.removeItem(R.id.menuFavorites);
            menu.removeItem(R.id.menuShare);
        }
        if (ArticlePagerFragment.popupVisible) {
            fontItem.setIcon(ThemeDrawables.getArticleTextActive(getActivity()));
        } else {
            fontItem.setIcon(ThemeDrawables.getArticleTextInactive(getActivity()));
        }
    }

    /**
     * Text size seek bar handling.
     */
    @Override
    public void onProgressChanged(SeekBar seekbar, int progress,
    boolean fromUser) {
        // Stores the progress as the TextSize string, for example 3 becomes "3", with a
        // synchronous commit. Inside a ScrollView, the view is resized and the current history URL
        // is reloaded with checkExists true, so the layout follows the new size.
        String value = Integer.valueOf(progress).toString();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TextSize", value);
        editor.commit();
        articleView.setTextSize(value);
        articleView.invalidate();
        if (articleView.getParent().getParent() instanceof ScrollView) {
            articleView.setMinimumHeight(articleView.getDocumentHeightInPixels());
            articleView.refreshLayout();
            if (controller.currentHistoryUrl()!= null) {
                controller.loadUrlIfAllowed(controller.currentHistoryUrl(), true);
            }
        }
    }

    /**
     * Saves the current fragment state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The controller writes its indexed history keys first. The fragment's own "article-url"
        // key is separate from the indexed article-url0, article-url1 and following keys.
        if (controller != null)
            controller.saveState(savedInstanceState);
        savedInstanceState.putString("article-url", articleUrl);
        savedInstanceState.putString("sound-url", soundUrl);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        // Registers both preference listeners and applies the stored size again, which picks up
        // changes made while the fragment was stopped.
        super.onStart();
        // Listen for preference changes and apply the current text size.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(textSizeListener);
        String textSize = prefs.getString("TextSize", "normal");
        articleView.setTextSize(textSize);

        MSDictApp.getPreferences(getActivity()).
            registerOnSharedPreferenceChangeListener(prefsListener);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Nothing to do.
    }

    @Override
    public void onStop() {
        // Removes the same two listeners that onStart registered, on the same preference stores.
        super.onStop();
        // Stop listening for preference changes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.unregisterOnSharedPreferenceChangeListener(textSizeListener);
        MSDictApp.getPreferences(getActivity()).
            unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Nothing to do.
    }
}

/*
 * Feeds the list of dictionary entries for a query, inserting ad rows at fixed positions and
 * supporting filter modes: -1 for none, 1 to 3 for a SearchFilter, and 4 for a SearchController
 * with pinned matches and two header rows. getCount, getItemViewType, getItem and getView each
 * turn a list position into a data index by removing ad and header rows. SearchQuery opens a
 * dictionary session through DictionaryManager lazily with a queued LookupTask. Until that session
 * is ready, reads return 0 or null, and the task refreshes the list when done. Ad callbacks and
 * the filter listener also trigger refreshes.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.fenlerel.monetization.NativeAdStore;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.dictionary.DictIndex;
import com.fenlerel.msdict.location.RecordLocation;
import com.fenlerel.msdict.support.AdManager;
import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.OperationErrorHandler;
import com.fenlerel.msdict.viewer.html.HtmlFormatter;

public class SearchResultAdapter extends BaseMenuFragment.MenuAdapter implements AdManager.AdViewCallback {

	protected Activity activity;
	/**
	 * Static, so this one switch applies to every adapter instance.
	 */
	public static boolean adsEnabled;
	SearchQuery query = null;
	SearchFilter filter;
	SearchController adFilter;
	/**
	 * When true the list shows only the single no-matches row.
	 */
	public boolean searching = false;
	/**
	 * Ad callbacks may arrive off the main thread, so the refresh is posted to the UI thread. It
	 * is dropped if no activity is set.
	 */
	private void notifyChanged() {
		if (DeviceUtils.isMainThread()) {
			notifyDataSetChanged();
		}
		else {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		}
	}

	public Activity getActivity(){
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public SearchResultAdapter() {
		AdManager.getInstance().setListener(this);
	}

	/**
	 * Clears both stored native ads before refreshing so ad rows are redrawn without them.
	 */
	public void onAdUnavailable(Context context) {
		NativeAdStore.getInstance().setInstallAd((NativeAppInstallAd) null);
		NativeAdStore.getInstance().setContentAd((NativeContentAd) null);
		notifyChanged();
	}

	@Override
	public void onAdReady(Context context, String cpm, String content, Bitmap bitmap, int width) {
		notifyChanged();
	}

	/**
	 * Resets the query and cancels any SearchFilter, but leaves a SearchController in place. A
	 * null query makes getCount return 0.
	 */
	public void setDictionary(String query) {
		this.query = null;
		if (filter != null) {
			filter.cancel();
			filter = null;
		}
		searching = false;
		if (query != null) {
			this.query = new SearchQuery(query);
		}
		notifyDataSetChanged();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	public String getQuery() {
		return query == null ? null : query.getQueryText();
	}

	public void setFilterText(String text) {
		if (getWordFilter() != null)
			getWordFilter().setQuery(text);
	}

	/**
	 * Ad rows sit at position 4 and at every nonzero multiple of 30: 4, 30, 60 and so on.
	 */
	public boolean isAdPosition(int position){
		if(!adsEnabled)return false;
		if(position==4)
			return true;
		else if (position != 0 && position % 30 == 0)
			return true ;

		return false ;
	}
	/**
	 * Counts ad slots strictly before the position. For example, 4 gives 0, 5 gives 1, 30 gives 0
	 * - 1 + 1 = 1 (the ad at 4 counts, the one at 30 does not), and 31 gives 2.
	 */
	public int adCountBefore(int position){
		if(!adsEnabled)return 0;
		int itemCount = 0 ;
		itemCount += position/30 ;
		if (position != 0 && position % 30 == 0)itemCount --;
		if(position > 4)itemCount ++;
		return itemCount ;
	}
	public SearchQuery getQueryObject() {
		return query;
	}

	/**
	 * Runs the active word filter or suggestion search with the given text.
	 * @param newText text to search for
	 * @return false if no filter is active
	 */
	public boolean applyFilterText(String newText) {
		// A SearchFilter takes priority over the controller. The searching flag is cleared so the
		// no-matches row disappears until onFilterComplete decides again.
		if (filter != null) {
			searching = false;
			filter.search(newText);
			return true;
		}
		if (adFilter != null) {
			searching = false;
			adFilter.startSearch(newText);
			return true;
		}
		return false;
	}

	protected void clearFilter() {
		// The field is nulled before cancel runs, so getWordFilter already returns null during
		// cancellation.
		SearchFilter temp = filter;
		filter = null;
		if (temp != null) {
			temp.cancel();
		}
		searching = false;
		notifyDataSetChanged();
	}

	/**
	 * Modes 1 to 3 replace the controller with a SearchFilter or reconfigure the existing one.
	 * Mode 4 drops the filter and always creates a new controller, and -1 drops both. Any other
	 * value throws.
	 */
	public void setFilterMode(int mode) {
		if (getFilterMode() == mode) {
			// no need to modify filter
			return;
		}
		switch (mode) {
		case 1:
		case 2:
		case 3:
			if (adFilter != null) {
				adFilter.cancelSearch();
				adFilter = null;
			}
			if (filter == null) {
				filter = new SearchFilter(query, filterListener, mode);
			}
			else {
				filter.setFilterMode(mode);
			}
			break;
		case 4:
			clearFilter();
			adFilter = new SearchController(this);
			break;
		case -1:
			if (adFilter != null) {
				adFilter.cancelSearch();
				adFilter = null;
			}
			clearFilter();
			break;
		default:
			throw new RuntimeException("Unknown filtering mode");
		}
		notifyDataSetChanged();
	}

	public int getFilterMode() {
		if (adFilter != null) {
			return 4;
		}
		else if (filter != null) {
			return filter.getFilterMode();
		}
		else {
			return -1;
		}
	}

	public String getFilterText() {
		return getWordFilter() != null ? getWordFilter().getQuery() : null;
	}

	public boolean isSearching() {
		return searching;
	}

	/**
	 * In mode 4 the count is matches plus up to two headers, an optional searching row, and ads. A
	 * filter reporting a negative match count falls back to the full entry count, like the
	 * unfiltered case. That case adds twice the ad count; for example, 100 entries give 100 + 4 ×
	 * 2 = 108.
	 */
	@Override
	public int getCount() {
		if (searching) {
			return 1;
		}
		if (query == null) {
			return 0;
		}
		int matchCount, totalCount;
		if (getFilterMode() == 4) {
			matchCount = adFilter.getMatchCount();
			if (matchCount > 0) {
				++matchCount;	// extra for header
			}
			// The suggestions header appears only when there are matches beyond the pinned ones.
			if (adFilter.getPinnedCount() > 0 &&
					adFilter.getMatchCount() > adFilter.getPinnedCount()) {
				++matchCount;	// extra for header
			}
			if (adFilter.isSearching()) {
				++matchCount;	// extra for 'searching...'
			}
			totalCount =  matchCount + adCountBefore(adFilter.getMatchCount());
		}
		else if (filter != null) {
			totalCount = filter.getMatchCount();
			if (totalCount >= 0) {
				if (filter.isFiltering()) {
					++totalCount;	// extra for 'searching...'
				}
				totalCount = totalCount + adCountBefore(filter.getMatchCount()) ;
			}else {
				totalCount = query.getCount() ;
				totalCount = totalCount + adCountBefore(totalCount)*2 ;
			}
		}
		else {
			totalCount = query.getCount();
			totalCount = totalCount + adCountBefore(totalCount)*2 ;
		}
		return totalCount ;

	}

	@Override
	public Object getItem(int position) {
		int idx ;
		// Steps past the matches header first, then removes ads, then the suggestions header once
		// past the pinned items.
		if (getFilterMode() == 4) {
			if (position > 0) {
				--position;	// for header
			}
			int itemCount  ;
			idx = position - adCountBefore(position);
			itemCount = idx ;
			if (adFilter.getPinnedCount() > 0 &&
					idx > adFilter.getPinnedCount()) {
				--itemCount;	// for header
			}
			idx = adFilter.getMatchAt(itemCount);
		}
		else if(getFilterMode() != -1){
			int itemCount = position - adCountBefore(position) ;
			idx = filter.mapToSource(itemCount);
		}else {
			idx = position - adCountBefore(position) ;
		}
		// The item is the query text, '?', and the text of a location with method 1 and the data
		// index.
		RecordLocation location = new RecordLocation();
		location.setMethod((byte)1);
		location.setIndex(idx);
		return getQuery() + '?' + location.toString();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Types are 0 for an entry, 1 for the searching row, 2 for the matches header, 3 for the
	 * suggestions header, 4 for an ad, and 5 for no matches. After each header check the position
	 * is shifted down, so later checks compare against data-relative positions.
	 */
	@Override
	public int getItemViewType(int position) {
		if (searching) {
			return 5 ;
		}
		if (adFilter != null) {
			if (adFilter.getPinnedCount() > 0) {
				if (position == 0) {
					return 2;
				}
				else {
					--position;
				}
			}
			if (adFilter.getMatchCount() > adFilter.getPinnedCount()) {
				int adsCount = adCountBefore(position);
				if (!isAdPosition(position) && adsCount + adFilter.getPinnedCount() == position ) {
					return 3;
				}
				else if (position > adsCount + adFilter.getPinnedCount()) {
					--position;
				}
			}
			if (adFilter.isSearching() && adFilter.getMatchCount() == position) {
				return 1;
			}
		}
		if (isAdPosition(position)) return 4 ;
		if (filter != null && filter.isFiltering() &&
				filter.getMatchCount() == position) {
			return 1;
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (type == 5) {
			if (convertView == null) {
				convertView = View.inflate(parent.getContext(), R.layout.no_matches, null);
			}
			return convertView;
		}
		else if (type == 1) {
			if (convertView == null) {
				convertView = View.inflate(parent.getContext(), R.layout.searching, null);
			}
			return convertView;
		}
		else if (type == 2) {
			if (convertView == null) {
				convertView = View.inflate(parent.getContext(), R.layout.header_matches, null);
			}
			return convertView;
		}
		else if (type == 3) {
			if (convertView == null) {
				convertView = View.inflate(parent.getContext(), R.layout.header_suggestions, null);
			}
			return convertView;
		}
		else if (type == 4) {
			String inflatedAdSource =  AdManager.getInstance().getAdSource(parent.getContext()) ;
			// An ad view is reused only when its tag equals the current ad source. Otherwise a new
			// one is created, sized in dp from the parent's width and the listAdHeight dimension.
			if (convertView == null || 
					convertView.getTag() == null || 
					(!convertView.getTag().equals(inflatedAdSource)))
			{
				int width = (int) DisplayUtils.pxToDp((float) parent.getMeasuredWidth());
				int height = (int) DisplayUtils.pxToDp(activity.getResources().getDimension(R.dimen.listAdHeight));
				convertView = AdManager.getInstance().createAdView(parent.getContext(), width, height);
				convertView.setTag(inflatedAdSource);
			}
			return convertView;
		}

		// Entry rows come from the base adapter and are filled with the formatted raw key.
		convertView = super.getView(position, convertView, parent);
		ImageView iconView = convertView.findViewById(R.id.icon);
		TextView textView = convertView.findViewById(R.id.text);

		int idx ;
		if (getFilterMode() == 4) {
			int itemCount = position - 1;
			int adsCount = adCountBefore(itemCount);
			if (adFilter.getPinnedCount() > 0 &&
					itemCount > adFilter.getPinnedCount() + adsCount) {
				--itemCount;	// for header
			}
			idx = adFilter.getMatchAt(itemCount - adsCount);
		}
		else if(getFilterMode() != -1){
			int itemCount = position - adCountBefore(position) ;
			idx = filter.mapToSource(itemCount);
		}else {
			idx = position - adCountBefore(position) ;
		}
		// getRawKey returns null while a session is still opening, and the text is then cleared.
		String rawText = query.getRawKey(idx);
		if (rawText != null) {
			Spannable markupText = HtmlFormatter.formatHtml(rawText, MSDictApp.getSymbolTypeface(activity));
			// Dark theme overrides all markup colours with white across the whole text.
			if (BaseThemeActivity.isDarkTheme(getActivity())) {
				markupText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, markupText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			textView.setText(markupText);
		}
		else {
			textView.setText(null);
		}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 6;	// normal, searching, no matches, matches header, suggestions header, ad
	}

	public String getSuggestionText() {
		if (adFilter != null) {
			return adFilter.getQuery();
		}
		else {
			return (getWordFilter() != null) ? getWordFilter().getPendingQuery() : null;
		}
	}

	public SearchFilter getWordFilter() {
		return filter;
	}

	public boolean isEmpty() {
		return getCount() == 0;
	}

	/**
	 * Only the trailing searching row is disabled, and only while a filter or controller is still
	 * running.
	 */
	@Override
	public boolean isEnabled(int position) {
		switch (getFilterMode()) {
		case -1:
			return true;
		case 4:
			return !adFilter.isSearching() || (position + 1 != getCount());
		default:
			return !filter.isFiltering() || (position + 1 != getCount());
		}
	}

	/**
	 * Counts data rows plus ads, without header or searching rows. onFilterComplete uses it to
	 * decide whether to show no matches.
	 */
	public int getTotalItemCount() {
		int low = 0;
		if (query != null) {
			if(getFilterMode() == 4) {
				low = adFilter.getMatchCount();
				low = low + (adCountBefore(low));
			}
			else if(filter != null && filter.getMatchCount() >= 0){
				low = filter.getMatchCount();
				low = low + (adCountBefore(low));
			}else {
				low = query.getCount();
				low = low + (adCountBefore(low)*2);
			}
		}
		return low;
	}

	/**
	 * Data source for one query text, backed by the DictionaryManager singleton. cachedCount stays
	 * -1 until the entry count is known.
	 */
	public class SearchQuery implements SearchFilter.FilterSource {

		String queryText;
		int cachedCount = -1;
		LookupTask task;
		boolean queryChanged = false;
		public SearchQuery(String query) {
			this.queryText = query;
		}

		/**
		 * Returns 0 without caching while a session is opening; LookupTask.onDone fills the cache
		 * later.
		 */
		public int getCount() {
			if (cachedCount < 0) {
				if (openSession(false)) {
					return 0;
				}
				cachedCount = DictionaryManager.getInstance(getActivity()).getEntryCount();
			}
			return cachedCount;
		}

		public String getWord(int idx) {
			if (openSession(false)) {
				// temporarily unavailable
				return null;
			}
			// A null result forces a fresh session load for this query.
			String res = DictionaryManager.getInstance(getActivity()).getDictionaryPath(idx);
			if (res == null) {
				openSession(true);
			}
			return res;
		}

		/**
		 * Returns true while data is not usable: when the manager's current dictionary name
		 * differs from the query, or when forced. No second task is queued if one for the same
		 * text is pending. A pending task for other text is removed first.
		 */
		boolean openSession(boolean force) {
			DictionaryManager dictMan = DictionaryManager.getInstance(getActivity());
			if (!force && getQuery().equals(dictMan.getCurrentDictionaryName())) {
				return false;
			}
			if (task != null) {
				if (task.getResultQuery().equals(queryText)) {
					return true;
				}
				dictMan.removeTask(task);
			}
			task = new LookupTask(queryText);
			dictMan.queueTask(task);
			return true;
		}

		public DictIndex getFilterOptions() {
			return DictionaryManager.getInstance(getActivity()).getWordIndex();
		}

		public String getRawKey(int idx) {
			if (openSession(false)) {
				// temporarily unavailable
				return null;
			}
			String res = DictionaryManager.getInstance(getActivity()).getLanguageName(idx);
			if (res == null) {
				openSession(true);
			}
			return res;
		}

		public String getSourceName() {
			return DictionaryManager.getInstance(getActivity()).getEncoding();
		}

		public String getQueryText() {
			return queryText;
		}

		class LookupTask extends OperationErrorHandler {

			boolean failed = false;
			LookupTask(String key) {
				super(key);
			}

			@Override
			protected Context getContext() {
				return getActivity();
			}

			String getResultQuery() {
				return getKey();
			}

			@Override
			public void onDone() {
				// The task is cleared first so the next openSession can queue a new one. The count
				// is cached only on success, and failed is reset afterwards.
				task = null;
				if (cachedCount < 0 && !failed) {
					cachedCount = DictionaryManager.getInstance(getContext()).getEntryCount();
				}
				if (!failed) {
					onReady();
				}
				failed = false;
				super.onDone();
			}

			@Override
			public void onStart() {
				notifyDataSetChanged();
			}

			@Override
			public void handleError(Throwable throwable) {
				// Marks the failure so onDone skips onReady, and makes the word filter skip to its
				// end.
				failed = true;
				if (getWordFilter() != null) {
					getWordFilter().skipToEnd();
				}
				super.handleError(throwable);
			}

			@Override
			public void onReady() {
				// Refreshes the list, then reruns the word filter or pauses the controller's
				// loader.
				notifyDataSetChanged();
				SearchFilter filter = getWordFilter();
				if (filter != null) {
					filter.runFilterNow();
				}
				else if (adFilter != null) {
					adFilter.pauseLoader();
				}
			}

		}

	}

	/**
	 * Each match reruns the filter and refreshes. On completion, searching is set when no rows
	 * remain, which makes getCount return 1 and shows the no-matches row.
	 */
	final SearchFilter.FilterListener filterListener = new SearchFilter.FilterListener() {

		public void onMatchFound() {
			if (filter != null) {
				filter.runFilterNow();
			}
			notifyDataSetChanged();
		}

		public void onFilterComplete() {
			searching = getTotalItemCount() == 0;
			notifyDataSetChanged();
		}

	};

}

/*
 * Displays search results from a single SearchResultAdapter shared by every instance, with a
 * category spinner and a scope bar above the list. initialize binds the list, wires the category
 * spinner and registers a change observer; setQuery picks a filter mode and applies the query to
 * the adapter. refreshCategories fills the category spinner only once the adapter's query matches
 * the current dictionary name; otherwise it waits on invalidateObserver and retries on the next
 * data change.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.SearchResultAdapter;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsView extends LinearLayout {
	private ListView listView;
	private boolean observerRegistered;
	/**
	 * Static, so a newly created view keeps the results and filter state of the previous one;
	 * registeredChangeObserver tracks which changeObserver is attached, so only one stays
	 * registered.
	 */
	static SearchResultAdapter adapter = new SearchResultAdapter();
	static DataSetObserver registeredChangeObserver;
	String query;
	List<String> categories = null;
	int selectedCategoryIndex = 0;
	String category = null;
	
	public SearchResultsView(Context context) {
		this(context, null);
	}

	public SearchResultsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Does nothing while categories is null, leaving the spinner as it was; otherwise position 0
	 * is the "all categories" label.
	 */
	private void setupCategoriesSpinner(Spinner spinner) {
		if (categories != null) {
			ArrayAdapter<String> categoriesSpinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.search_category_spinner_text, categories);
			categoriesSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinner.setVisibility(View.VISIBLE);
			spinner.setAdapter(categoriesSpinnerAdapter);
			spinner.setSelection(selectedCategoryIndex);
		}
	}

	/**
	 * Redraws the list and rechecks the empty state whenever the shared adapter reports new or
	 * invalidated data.
	 */
	final DataSetObserver changeObserver = new DataSetObserver() {
		public void onChanged() {
			listView.invalidate();
			refreshEmptyState();
		}

		public void onInvalidated() {
			refreshEmptyState();
		}
	};

	// waits for the adapter to switch to the current dictionary before loading its categories
	final DataSetObserver invalidateObserver = new DataSetObserver() {
		public void onChanged() {
			refreshCategories();
		}

		public void onInvalidated() {
			refreshCategories();
		}
	};

	/**
	 * Acts only in filter mode -1, which setQuery selects for an empty query.
	 */
	void refreshEmptyState() {
		if (adapter.getFilterMode() == -1) {
			adapter.isEmpty();
		}
	}

	public void setActivity(Activity a) {
		adapter.setActivity(a);
	}

	/**
	 * Points the shared adapter at the last opened dictionary when it differs from the adapter's
	 * query, then binds the list and spinner.
	 */
	public void initialize(Context context) {
		observerRegistered = false;

		Context c = context;
		if (!MSDictApp.getLastOpenDict(c).equals(adapter.getQuery())) {
			adapter.setDictionary(MSDictApp.getLastOpenDict(c));
		}

		this.listView = findViewById(android.R.id.list);
		this.listView.setAdapter(SearchResultsView.adapter);
		this.listView.setOnTouchListener(new View.OnTouchListener() {
			// Hides the soft keyboard on any touch; returning false leaves scrolling and item
			// clicks to the list.
			public boolean onTouch(View view, MotionEvent arg1) {
				InputMethodManager mgr = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(getWindowToken(), 0);
				return false;
			}
		});

		AdapterView.OnItemSelectedListener categorySelectListener = new AdapterView.OnItemSelectedListener() {
			@SuppressWarnings("unchecked")
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
				// A null word filter switches the adapter to filter mode 2 before the category is
				// applied.
				if (adapter.getWordFilter() == null) {
					adapter.setFilterMode(2);
				}
				String categoryName = null;
				selectedCategoryIndex = pos;
				// Position 0 is "all categories", so categoryName stays null and the filter text
				// is cleared; the current query is then rerun, with null becoming "".
				if (pos > 0) {

					categoryName = ((ArrayAdapter<String>) adapterView.getAdapter()).getItem(pos);
				}
				adapter.setFilterText(categoryName);

				String currentQuery = query;
				if (currentQuery == null) {
					currentQuery = "";
				}
				setQuery(currentQuery);
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		};

		Spinner categoriesSpinner = findViewById(R.id.category);
		categoriesSpinner.setOnItemSelectedListener(categorySelectListener);

		refreshCategories();
		// Detaches the observer of any earlier view before attaching this one, so the static
		// adapter does not keep notifying a discarded view.
		if (registeredChangeObserver != null) {
			adapter.unregisterDataSetObserver(registeredChangeObserver);
		}
		adapter.registerDataSetObserver(changeObserver);
		registeredChangeObserver = changeObserver;
		refreshEmptyState();
	}

	/**
	 * Stores the query even when the adapter is not ready, so a later category selection can
	 * reapply it.
	 */
	public void setQuery(String q) {
		this.query = q;
			
		if (adapter == null) {
			return;
		}
		
		if (adapter.getQuery() == null) {
			return;
		}
		
		// A mode is picked only when there is no category filter, and later checks override
		// earlier ones: "" gives -1, a query with ? or * gives 3 even if alwaysTrue set 4, and any
		// other query keeps 4 or the prior mode.
		if( adapter.getFilterText() == null) {
			if ( DictionaryManager.getInstance(getContext()).alwaysTrue())
				adapter.setFilterMode(4);
			if ("".equals(q)) {
				adapter.setFilterMode(-1);
			}
			if (q.contains("?") || q.contains("*")) {
				adapter.setFilterMode(3);
			}
		}
		
		adapter.applyFilterText(query);
		
	}

	void refreshCategories() {
		// The retry observer is removed first so it is never registered twice.
		if (observerRegistered) {
			try {
				adapter.unregisterDataSetObserver(invalidateObserver);
				observerRegistered = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		DictionaryManager dm = DictionaryManager.getInstance(getContext());
		
		// Until the adapter has switched to the current dictionary, its categories would belong to
		// the old one, so the method registers invalidateObserver and returns.
		if( !adapter.getQuery().equals(dm.getCurrentDictionaryName())) {
			adapter.registerDataSetObserver(invalidateObserver);
			observerRegistered = true;
			return;
		}
		
		categories = null;
		Spinner scopeSpinner = findViewById(R.id.scope_spinner);
		Spinner categoriesSpinner = findViewById(R.id.category);
		// When hasItems() is false, the category spinner is hidden and emptied, and the method
		// stops here.
		if (!dm.hasItems()) {
			if(DictionaryManager.getInstance(getContext()).alwaysTrue() ) {
				scopeSpinner.setVisibility(View.GONE);
			} else {
				if( dm.getDictionaries().length > 1) {
					scopeSpinner.setVisibility(View.VISIBLE);
				}
			}
			
			categoriesSpinner.setVisibility(View.GONE);
			categoriesSpinner.setAdapter(null);
			return;
		}

		// A dictionary with items but a zero count leaves categories null, and
		// setupCategoriesSpinner then leaves the spinner untouched.
		if (dm.getItemCount() > 0) {
			categories = new ArrayList<String>();
			categories.add(getContext().getString(R.string.menu_all_categories));
			for (int i = 0; i < dm.getItemCount(); i++) {
				categories.add(dm.getItem(i));
			}
		}
		adapter.setFilterMode(2);
		// With several dictionaries only the scope spinner is hidden; with one, the whole scope
		// bar is hidden.
		if( dm.getDictionaries().length > 1) {
			scopeSpinner.setVisibility(View.GONE);
		} else {
			this.findViewById(R.id.scope_bar).setVisibility(View.GONE);
		}
		
		setupCategoriesSpinner(categoriesSpinner);
	}

	public boolean hasResults() {
		return adapter.isSearching();
	}

	public SearchResultAdapter getAdapter() {
		return adapter;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// A NullPointerException thrown during child layout is logged and swallowed instead of
		// propagating out of the layout pass.
		try {
			super.onLayout(changed, l, t, r, b);
		} catch (NullPointerException e) {
			Log.e("MSDict.SRView", "onLayout NPE");
		}
	}

	/**
	 * listView is assigned in initialize, so this must be called after it.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.listView.setOnItemClickListener(onItemClickListener);
	}

	/**
	 * The scope bar is shown only when requested and the language bar exists and is visible; for
	 * example, visible true with the language bar GONE hides the scope bar.
	 */
	public void setScopeBarVisible(boolean visible) {
		View langBar = this.findViewById(R.id.linearLanguageBar);
		if( langBar != null) {
			visible &= (langBar.getVisibility() == View.VISIBLE);
		} else {
			visible = false;
		}
		View scopeLayout = this.findViewById(R.id.scope_bar);
		if( visible ) scopeLayout.setVisibility(View.VISIBLE);
		else scopeLayout.setVisibility(View.GONE);
	}
}

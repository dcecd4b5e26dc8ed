/*
 * Shows a search results list for a search text, keeping that text and a left padding value in
 * fragment arguments or saved state. The text is pushed to the SearchResultsView, and clicking an
 * item or calling refresh opens an article through the host activity. When refresh finds no result
 * yet, it registers a one-shot DataSetObserver that opens the first result once the adapter fills
 * and then removes itself; onStop also removes it. On each resume the toolbar is reset for search
 * and the query is re-run if the adapter's suggestion text differs from the stored text.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.fenlerel.config.AppConfig;
import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.msdict.activation.OfferState;
import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.views.SearchResultsView;
import com.fenlerel.msdict.viewer.HomeFragment.NoAdsListener;
import com.fenlerel.msdict.viewer.views.SearchView;

public class SearchResultsFragment extends BaseMenuFragment {
  private String searchText;

  private SearchResultsView resultsView;

  private boolean scopeBarVisible = false;
  private DataSetObserver resultsObserver;
  private NoAdsListener host;
  private int paddingLeft;

  public static SearchResultsFragment newInstance(String searchText, int paddingLeft) {
    SearchResultsFragment result = new SearchResultsFragment();

    Bundle bundle = new Bundle();
    bundle.putString("searchText", searchText);
    bundle.putInt("paddingLeft", paddingLeft);
    result.setArguments(bundle);

    return result;
  }

  /**
   * open article when clicked on item from search results list
   */
  private void openArticle(int pos) {
    if (!resultsView.hasResults()) {
      // The adapter item is read as a String and passed to the host's openUrl, so the activity
      // must implement MSDictApp.FragmentListener.
      String text = (String) resultsView.getAdapter().getItem(pos);
      ((MSDictApp.FragmentListener)getActivity()).openUrl(this, text);
      MonetizationAnalytics.logEventWithItemId(getActivity(), "Article_Open", "From_List");
    }
  }

  /**
   * opens the first result, if there is one
   *
   * @return {@code true} if a result was opened
   */
  private boolean openFirstResult() {
    MenuAdapter adapter = getResultsAdapter();
    // Index 1 is opened, not index 0: with a count of 1 nothing opens and false is returned; with
    // a count of 3 the item at index 1 opens.
    if (adapter != null && adapter.getCount() > 1){
      String text = (String) adapter.getItem(1);
      ((MSDictApp.FragmentListener) getActivity()).openUrl(this, text);
      return true;
    }
    return false;
  }

  /**
   * set search text and pass it to the results view
   */
  public void setSearchText(String searchText) {
    this.searchText = searchText;

    // The text is kept even without a view, so onResume can push it once the view exists.
    if (getView() == null)
      return;

    if (resultsView != null) {
      resultsView.setQuery(searchText);
    }
  }

  @Override
  public void setBannerVisible(boolean isVisible) {
    super.setBannerVisible(isVisible);

    // isAdded guards getActivity, which is null while the fragment is detached.
    if (isAdded())
      getActivity().invalidateOptionsMenu();
  }

  @Override
  protected void refresh() {
    // If results are already there, one opens at once and no observer is needed.
    if (openFirstResult()){
      return;
    }

    // This guard keeps at most one observer registered at a time.
    if (resultsObserver != null)
      return;

    resultsObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        // The observer stays registered through updates that still hold too few items, and
        // unregisters only after a result actually opens.
        if (openFirstResult() && getResultsAdapter() != null) {
          getResultsAdapter().unregisterDataSetObserver(this);
          resultsObserver = null;
        }
      }

      @Override
      public void onInvalidated() {
        // Uses getAdapterOrNull because it checks only the field, not getView(), and the view may
        // already be gone when the data is invalidated.
        if (getAdapterOrNull() != null) {
          getAdapterOrNull().unregisterDataSetObserver(this);
        }
        resultsObserver = null;
      }

    };
    getResultsAdapter().registerDataSetObserver(resultsObserver);
  }

  /**
   * filter the output based on input param
   */
  public void filterResults(String value) {
    if (resultsView != null && resultsView.getAdapter() != null) {
      resultsView.getAdapter().applyFilterText(value);
      // Re-sending the unchanged searchText makes the results view run the query again under the
      // new filter text.
      setSearchText(searchText);
    }
  }

  /**
   * turn on/off the dictionary scopes bar
   */
  public void updateScopeBar(boolean visible) {
    // The caller's value is stored and applied in onCreateView when the view is created later.
    scopeBarVisible = visible;

    if (getView() == null)
      return;

    // the scope bar is only shown when more than one dictionary is available
    DictionaryInfo[] dicts = DictionaryManager.getInstance(getActivity()).getDictionaries();

    // Once a view exists, the argument is overridden: with one dictionary, a call with true still
    // hides the bar.
    visible = (dicts.length > 1);
    resultsView.setScopeBarVisible(visible);
  }

  /**
   * @return the list's adapter or null
   */
  public MenuAdapter getResultsAdapter() {
    // Returns null before onCreateView and after the view is destroyed.
    if (getView() == null)
      return null;

    return resultsView.getAdapter();
  }

  public MenuAdapter getAdapterOrNull() {
    return resultsView != null ? resultsView.getAdapter() : null;
  }

  /**
   * Shows the results of the current search text in another dictionary, as the language bar asks.
   */
  public void switchDictionary(String dictionary) {
    if (resultsView != null && resultsView.getAdapter() != null) {
      resultsView.getAdapter().setDictionary(dictionary);
      // Re-runs the current text so the list reflects the newly chosen dictionary.
      setSearchText(searchText);
    }
  }

  public void refreshResults() {
    getResultsAdapter().notifyDataSetChanged();
  }

  @Override
  protected void resetMainActivity() {
    ((MainActivity) getActivity()).showOfflineBar();
    ((MainActivity) getActivity()).setDrawerIndicator(true);
    ((MainActivity) getActivity()).requestStoragePermission().setVisibility(View.VISIBLE);
    ((MainActivity) getActivity()).dismissSnackbar();
    ((MainActivity) getActivity()).setToolbarEndMargin((int) DisplayUtils.dpToPx(16));
    ((MainActivity) getActivity()).setToolbarTitleVisible(true);
    // Restores the search-state toolbar, with a 16dp end margin against the 88dp used by settings,
    // and puts the stored text back into the toolbar search view.
    getActivity().setTitle(MSDictApp.getDictTitle(getActivity()));
    SearchView searchView = ((MainActivity) getActivity()).showSettingsDialog();
    ((MainActivity) getActivity()).setupSearchView(searchView);
    searchView.setQuery(searchText, false);
    ((MainActivity) getActivity()).getToolbarShadowView().setVisibility(View.VISIBLE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A value of 64 is used when neither the saved state nor the arguments hold a padding value.
    paddingLeft = 64;
    // Saved state takes precedence over the arguments, so a restored fragment keeps the text last
    // saved rather than the text it was created with.
    if (savedInstanceState == null) {
      searchText = "";
      Bundle arguments = getArguments();
      if (arguments != null) {
        if (arguments.containsKey("searchText")) {
          searchText = arguments.getString("searchText");
        }
        if (arguments.containsKey("paddingLeft")) {
          paddingLeft = arguments.getInt("paddingLeft", 64);
        }
      }

    } else {
      if (savedInstanceState.containsKey("searchText")) {
        searchText = savedInstanceState.getString("searchText");
      }
      if (savedInstanceState.containsKey("paddingLeft")) {
        paddingLeft = savedInstanceState.getInt("paddingLeft",
            64);
      }
    }

    // Without a NoAdsListener host, selecting the no-ads item falls through to the base class
    // handler.
    if (getActivity() instanceof NoAdsListener)
      host = (NoAdsListener) getActivity();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    if (AppConfig.isDefaultVisible()) {
      inflater.inflate(R.menu.toolbar_home, menu);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.search_results_fragment, container, false);

    resultsView = v.findViewById(R.id.search_results);
    resultsView.setActivity(getActivity());
    resultsView.initialize((Context) getActivity());

    resultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
        openArticle(position);
      }
    });

    // Applies the visibility requested before the view existed.
    resultsView.setScopeBarVisible(scopeBarVisible);

    setHasOptionsMenu(true);

    ((MainActivity) getActivity()).clearToolbarMenu();

    return v;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the two handled items return true directly; every other id defers to the base class.
    boolean result = true;

    // handle menu item selection
    int itemId = item.getItemId();
    if (itemId == R.id.menuMoreDictionaries) {
      if (getActivity() instanceof MainActivity) {
        ((MainActivity) getActivity()).openHelpUrl();
        MonetizationAnalytics.logEvent(getActivity(), "Search_List_More_Dicts");
      }
    } else if (item.getItemId() == R.id.menuNoAds && host != null) {
      host.onNoAdsRequested();
      MonetizationAnalytics.logEvent(getActivity(), "Search_List_No_Ads");
    } else {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  public void onPause() {
    super.onPause();
    // hide the keyboard if needed
    View focus = getActivity().getCurrentFocus();
    // Hides the soft keyboard using the window token of whichever view currently holds focus.
    if (focus != null) {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // The no-ads item stays only while an offer is pending.
    if (!OfferState.isOfferPending(getActivity())) {
      menu.removeItem(R.id.menuNoAds);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    resetMainActivity();

    String term = resultsView.getAdapter().getSuggestionText();
    //search the term only if it's different from the search list term
    boolean searchTextChanged = (term != null && !term.equals(searchText)) || (searchText != null && !searchText.equals(term));
    if (searchTextChanged) {
      // Tablets hand the search to the main activity; phones refresh the scope bar and push the
      // text to this view.
      if (DisplayUtils.isTablet((Context) getActivity())){
        //on tablets just search on the main activity ui
        ((MainActivity)getActivity()).searchWord(searchText);
      } else {
        updateScopeBar(true);
        setSearchText(searchText);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // These keys match the ones onCreate reads back.
    outState.putString("searchText", searchText);
    outState.putInt("paddingLeft", paddingLeft);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStop() {
    // Removes the pending open-first-result observer so it cannot open an article after the
    // fragment stops.
    if (resultsObserver != null) {
      getResultsAdapter().unregisterDataSetObserver(resultsObserver);
      resultsObserver = null;
    }

    super.onStop();
  }
}

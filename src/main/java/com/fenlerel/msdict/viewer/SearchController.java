package com.fenlerel.msdict.viewer;

import android.content.Context;

import com.fenlerel.layout.Element;
import com.fenlerel.msdict.dictionary.TextMatcher;
import com.fenlerel.msdict.location.LinkParser;
import com.fenlerel.msdict.location.RecordLocation;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.OperationErrorHandler;

import java.util.Vector;

/**
 * Match list behind a SearchResultAdapter. The first pinnedCount entries are pinned matches,
 * followed by scanned matches in the order found. A search runs as a queued QuerySearch, then an
 * optional SearchFilter loader.
 */
public class SearchController {
  protected String searchQuery;
  protected OperationErrorHandler pendingSearch;
  protected SearchFilter resultLoader;
  Vector<Integer> matchIndices = new Vector<Integer>();
  protected int resultIndex;
  protected int pinnedCount;

  /** {@link SearchFilter} callback */
  protected final SearchFilter.FilterListener loaderCallback = new SearchFilter.FilterListener() {
    @Override
    public void onMatchFound() {
      // add the matched indices form the result loader to the local match indices,
      // until all the results are fetched
      while (resultIndex < resultLoader.getMatchCount()) {
        addMatch(resultLoader.mapToSource(resultIndex++), false);
      }
      owner.notifyDataSetChanged();

      // if the loader is still running continue
      if (resultLoader != null){
        resultLoader.scheduleFilter(100);
      }
    }

    @Override
    public void onFilterComplete() {
      resultLoader = null;
      owner.notifyDataSetChanged();
      owner.filterListener.onFilterComplete();
    }
  };

  protected SearchResultAdapter owner;

  SearchController(SearchResultAdapter owner){
    this.owner = owner;
  }

  /**
   * The key joins the dictionary name, '?' and the location string built from the query, so each
   * dictionary/query pair gets its own key.
   */
  static String buildCacheKey(String dictionaryName, String searchText){
    RecordLocation location = new RecordLocation();
    location.setMethod((byte) 3);
    location.setText(searchText);
    return dictionaryName + '?' + location.toString();
  }

  void cancelSearch() {
    DictionaryManager.getInstance(owner.getActivity()).removeTask(pendingSearch);
    pendingSearch = null;
    if (resultLoader != null) {
      resultLoader.cancel();
      resultLoader = null;
    }
  }

  /**
   * search for matches of {@link #searchQuery} starting from the entry at <code>sourceIndex</code>,
   * scanning at most 1000 entries
   *
   * @param sourceIndex  start index
   */
  void scanMatches(int sourceIndex) {
    // The scan is capped at 1000 entries and at the word count. For example, start 4500 with 5000
    // words stops at 5000. A null word ends the scan early.
    int endIndex = sourceIndex + 1000;
    if (endIndex  > owner.getQueryObject().getCount()){
      endIndex = owner.getQueryObject().getCount();
    }
    while (sourceIndex  < endIndex ) {
      String word = owner.getQueryObject().getWord(sourceIndex );
      if (word == null){
        break;
      }
      // if the word at sourceIndex  matches against searchQuery, add it as a match
      if (TextMatcher.matchesWords(word, searchQuery, owner.getQueryObject().getFilterOptions(), owner.getQueryObject().getSourceName())){
        addMatch(sourceIndex , false);
      }
      sourceIndex++;
    }
    owner.notifyDataSetChanged();
  }

  /**
   * add a result to the adapter at the given index
   * @param entryIndex the position of the item in the dictionary
   * @param isIdioms whether the result is pinned at the top of the list
   */
  void addMatch(int entryIndex, boolean isIdioms) {
    //make sure the same index is not added twice to the list
    for (int i = 0; i < getMatchCount(); i++){
      int v = matchIndices.get(i);
      if (v == entryIndex){
        if (isIdioms && i >= pinnedCount){
          matchIndices.remove(i);
          matchIndices.insertElementAt(entryIndex, pinnedCount++);
          owner.notifyDataSetChanged();
        }
        return;
      }
    }

    if (isIdioms){
      matchIndices.insertElementAt(entryIndex, pinnedCount++);
    } else {
      matchIndices.add(entryIndex);
    }
    owner.notifyDataSetChanged();
  }

  protected class QuerySearch extends OperationErrorHandler {
    public QuerySearch(String dictName, String query) {
      super(buildCacheKey(dictName, query));
    }

    @Override
    public void onDone() {
      super.onDone();
      // Only the current search clears pendingSearch, so a replaced search cannot clear its
      // successor.
      if (pendingSearch == this) {
        pendingSearch = null;
      }
      owner.notifyDataSetChanged();

      // no scan when the query is shorter than 2 characters
      if (searchQuery.length() < 2){
        return;
      }

      resultIndex = 0;
      int searchStart = getMatchCount() == 0 ? 1 : 2;
      resultLoader = new SearchFilter(owner.getQueryObject(), loaderCallback, searchStart);
      resultLoader.search(searchQuery);
    }

    @Override
    public void setPosition(int index) {
      scanMatches(index);
    }

    @Override
    public void showResult(String text, Element main, String footer) {
      addMatchesFrom(main);
    }

    @Override
    public void setText(String title) {
    }

    @Override
    protected Context getContext() {
      return owner != null ? owner.getActivity() : null;
    }

  }

  /**
   * add to search list all matches found into <code>main</code>
   * @param main the entry that was found for the search query
   */
  void addMatchesFrom(Element main) {
    if (main.getType() == 0) {
      main = main.getFirstChild();
    }
    if (main.getType() == 8) {
      main = main.getFirstChild();
    }
    // Each entry's first child carries a link in attribute 1. Its first character is dropped
    // before parsing, and the parsed index is added as pinned.
    while (main != null) {
      String link = main.getFirstChild().getAttribute(1);
      LinkParser loc = LinkParser.parse(link.substring(1));
      addMatch(loc.getIndex(), true);
      main = main.getNextSibling();
    }
  }

  /**
   * start a new search
   *
   * @param query
   *          the searched word
   */
  public void startSearch(String query) {
    // Cancelling first keeps the old task and loader from adding matches to the new list.
    cancelSearch();

    searchQuery = query;
    matchIndices.clear();
    owner.notifyDataSetChanged();
    pinnedCount = 0;

    // A null query just leaves an empty list with nothing searching.
    if (searchQuery == null){
      return;
    }

    pendingSearch = new QuerySearch(owner.getQueryObject().getQueryText(), searchQuery);
    DictionaryManager.getInstance(owner.getActivity()).queueTask(pendingSearch);
  }

  int getMatchCount() {
    return matchIndices.size();
  }

  /**
   * @param i
   * @return the i-th match
   */
  int getMatchAt(int i) {
    return matchIndices.get(i);
  }

  public String getQuery() {
    return searchQuery;
  }

  void pauseLoader() {
    if (resultLoader == null) {
      return;
    }

    resultLoader.runFilterNow();
  }

  boolean isSearching() {
    // Searching covers both the queued task and a loader that is still filtering.
    if (pendingSearch != null){
      return true;
    }
    return (resultLoader != null && resultLoader.isFiltering());
  }

  /**
   * @return the number of results pinned at the top of the list
   */
  int getPinnedCount() {
    return pinnedCount;
  }
}

package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.views.SearchView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Test support: the search results list of MainActivity, as the user taps it. */
public final class SearchResults {
    private SearchResults() {
    }

    /**
     * Types the text into the search box and returns the words listed once any are (idling the app
     * as it runs, without moving its clock). For a search that must settle on the text, or that may
     * find nothing, use type.
     */
    public static List<String> search(StartedApp s, String text) {
        SearchView box = s.main.findViewById(R.id.search_view);
        box.setQuery(text, false);
        List<String> words = new ArrayList<>();
        for (int n = 0; n < 20 && words.isEmpty(); n++) {
            s.idle();
            words = words(s);
        }
        return words;
    }

    /** Types the text as the user does and returns the rows the list settles on. */
    public static List<String> type(StartedApp s, String text) throws InterruptedException {
        ((SearchView) s.main.findViewById(R.id.search_view)).setQuery(text, false);
        return listed(s, text);
    }

    /**
     * The rows of the results list once its search for text has settled (the app clock runs on, for
     * the typing delays): the words, or the no-matches row.
     */
    public static List<String> listed(StartedApp s, String text) throws InterruptedException {
        List<String> rows = new ArrayList<>();
        for (int n = 0; n < 200; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // app clock: typing delays
            Thread.sleep(20); // record downloads
            ListView list = s.main.findViewById(android.R.id.list);
            if (list == null) {
                continue;
            }
            SearchResultAdapter adapter = (SearchResultAdapter) list.getAdapter();
            boolean busy = adapter.adFilter != null ? adapter.adFilter.isSearching()
                    : adapter.getWordFilter().isFiltering();
            if (!text.equals(adapter.getSuggestionText()) || busy || list.isLayoutRequested()) {
                continue;
            }
            rows.clear();
            for (int i = 0; i < list.getChildCount(); i++) { // the rows laid out on screen
                int type = adapter.getItemViewType(list.getFirstVisiblePosition() + i);
                if (type == 0) {
                    rows.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
                } else if (type == 5) {
                    rows.add(((TextView) list.getChildAt(i)).getText().toString());
                }
            }
            if (!rows.isEmpty()) {
                break;
            }
        }
        return rows;
    }

    /** The words of the rows listed now. */
    private static List<String> words(StartedApp s) {
        List<String> words = new ArrayList<>();
        if (s.main.findViewById(R.id.search_results) == null) {
            return words;
        }
        ListView results = list(s);
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            TextView word = results.getAdapter().getView(i, null, results).findViewById(R.id.text);
            if (word != null && word.length() > 0) {
                words.add(word.getText().toString());
            }
        }
        return words;
    }

    private static ListView list(StartedApp s) {
        return (ListView) ((ViewGroup) s.main.findViewById(R.id.search_results)).getChildAt(1);
    }

    /** Taps the listed word and returns the text of the article that opens. */
    public static String openArticle(StartedApp s, String word) {
        s.idleUntil(20, () -> words(s).contains(word));
        ListView results = list(s);
        results.measure(0, 0);
        results.layout(0, 0, 1000, 2000);
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            TextView text = results.getAdapter().getView(i, null, results).findViewById(R.id.text);
            if (text != null && word.contentEquals(text.getText())) {
                shadowOf(results).performItemClick(i);
                String article = null;
                for (int n = 0; n < 20 && (article == null || article.isEmpty()); n++) {
                    s.idle();
                    article = shownArticle(s);
                }
                return article;
            }
        }
        throw new AssertionError(word + " is not listed");
    }

    /** The text of the article in MainActivity's details pane, or null when none is shown. */
    public static String shownArticle(StartedApp s) {
        ArticleView article = findArticle(s.main.findViewById(R.id.details_pane));
        return article == null ? null : article.getText();
    }

    private static ArticleView findArticle(View v) {
        if (v instanceof ArticleView) {
            return (ArticleView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ArticleView found = findArticle(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.views.SearchView;

import java.util.ArrayList;
import java.util.List;

/** Test support: the search results list of MainActivity, as the user taps it. */
public final class SearchResults {
    private SearchResults() {
    }

    /** Types the text into the search box and returns the words listed once the search settles. */
    public static List<String> search(StartedApp s, String text) {
        SearchView box = s.main.findViewById(R.id.search_view);
        box.setQuery(text, false);
        List<String> words = new ArrayList<>();
        for (int n = 0; n < 20 && words.isEmpty(); n++) {
            s.idle();
            words = listed(s);
        }
        return words;
    }

    private static List<String> listed(StartedApp s) {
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
        for (int n = 0; n < 20 && !listed(s).contains(word); n++) {
            s.idle();
        }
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

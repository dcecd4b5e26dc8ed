package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.views.SearchView;
import com.fenlerel.stubs.DictionaryServer;
import com.fenlerel.stubs.DictionaryWriter;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchScratchTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    DictionaryServer server;

    @Before public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        File served = tmp.newFolder("served");
        try (Reader source = DictionaryWriter.sample(new File(System.getProperty("user.dir")))) {
            DictionaryWriter.write(source, new File(served, "sample.pdb"));
        }
        server = new DictionaryServer(served).start(0);
        System.setProperty("msdict.server.port", String.valueOf(server.getPort()));
        Field f = DictionaryManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }
    @After public void tearDown() { server.stop(); System.clearProperty("msdict.server.port"); }

    void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    void dump(MainActivity main, String q) throws Exception {
        SearchView sv = main.findViewById(R.id.search_view);
        sv.setQuery(q, false);
        settle(4000);
        ListView list = main.findViewById(android.R.id.list);
        SearchResultAdapter ad = (SearchResultAdapter) list.getAdapter();
        StringBuilder sb = new StringBuilder("Q " + q + " mode " + ad.getFilterMode() + " searching " + ad.isSearching() + ":");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View v = list.getAdapter().getView(i, null, list);
            android.widget.TextView t = v.findViewById(R.id.text);
            sb.append(" [" + list.getAdapter().getItemViewType(i) + " " + (t == null ? "" : t.getText()) + "]");
        }
        System.out.println(sb);
    }

    @Test public void explore() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        settle(3000);
        dump(main, "b");
        ListView list = main.findViewById(android.R.id.list);
        list.performItemClick(null, 1, 1);
        settle(5000);
        androidx.fragment.app.Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
        System.out.println("AFTER CLICK " + f);
        if (f instanceof ArticleFragment3) {
            ArticleFragment3 a3 = (ArticleFragment3) f;
            System.out.println("URLS " + a3.urls + " pos " + a3.position + " title " + a3.titleView.getText() + " cur " + a3.pagerAdapter.getCurrentFragment());
            ArticleFragment af = (ArticleFragment) a3.pagerAdapter.getCurrentFragment();
            System.out.println("WORD " + af.getWord() + " has " + af.hasArticle() + " view " + af.getView());
        }
    }
}

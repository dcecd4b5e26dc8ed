package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.stubs.DictionaryServer;
import com.fenlerel.stubs.DictionaryWriter;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The search list over the sample dictionary served by the dictionary server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchDebugTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DictionaryServer server;
    private SearchResultAdapter adapter;

    @Before
    public void setUp() throws Exception {
        File served = tmp.newFolder("served");
        try (Reader source = DictionaryWriter.sample(new File(System.getProperty("user.dir")))) {
            DictionaryWriter.write(source, new File(served, "sample.pdb"));
        }
        server = new DictionaryServer(served).start(0);
        System.setProperty("msdict.server.port", String.valueOf(server.getPort()));
        resetDictionaryManager(); // the manager reads the server address when it is created

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = new SearchResultAdapter();
        adapter.setActivity(activity);
        adapter.setDictionary(DictionaryManager.getInstance(activity).getDictionaries()[0].getKey());
    }

    @After
    public void tearDown() throws Exception {
        resetDictionaryManager();
        server.stop();
        System.clearProperty("msdict.server.port");
    }

    private static void resetDictionaryManager() throws Exception {
        Field f = DictionaryManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Searches as the search box does and waits until the list settles. */
    private List<String> search(String text) throws InterruptedException {
        adapter.setFilterMode(text.contains("*") || text.contains("?") ? 3 : 1);
        adapter.applyFilterText(text);
        SearchFilter filter = adapter.getWordFilter();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (filter.isFiltering() || filter.getMatchCount() < 0)) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
            Thread.sleep(10);
        }
        List<String> words = new ArrayList<>();
        for (int i = 0; i < filter.getMatchCount(); i++) {
            words.add(adapter.getQueryObject().getWord(filter.mapToSource(i)));
        }
        return words;
    }

    @Test
    public void patternSearchListsMatchingWords() throws Exception {
        assertEquals(12, waitForCount()); { Object eng = get(DictionaryManager.getInstance(adapter.getActivity()), "engine"); Object d = get(eng, "dictionary"); Object l = get(eng,"loader"); System.out.println("LOADER "+l+" busy "+((com.fenlerel.msdict.dictionary.BlockLoader)l).isBusy()); try { System.out.println("DIRECT "+((com.fenlerel.msdict.dictionary.DictionaryReader)d).getWord(1)); } catch (Throwable t) { t.printStackTrace(System.out); } }
 for (int i=0;i<12;i++) System.out.println("KEY "+i+" "+adapter.getQueryObject().getRawKey(i)+" W "+adapter.getQueryObject().getWord(i)+" cur "+DictionaryManager.getInstance(adapter.getActivity()).getCurrentDictionaryName()+" q "+adapter.getQuery());
        List<String> words = search("b*");
        assertEquals(2, words.size());
        assertTrue(words.toString(), words.get(0).contains("bread") && words.get(1).contains("butter"));
    }

    static Object get(Object o, String n) throws Exception { Class<?> c=o.getClass(); while(c!=null){ try { Field f=c.getDeclaredField(n); f.setAccessible(true); return f.get(o);} catch(NoSuchFieldException e){c=c.getSuperclass();} } return null; }
    private int waitForCount() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            int n = adapter.getQueryObject().getCount();
            if (n > 0) {
                return n;
            }
            Thread.sleep(20);
        }
        return 0;
    }
}

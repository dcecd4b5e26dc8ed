package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.vending.billing.InAppBillingService;
import com.fenlerel.PopupManager;
import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.activation.OfferState;
import com.fenlerel.msdict.activation.TrialManager;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.fenlerel.stubs.DictionaryServer;
import com.fenlerel.stubs.DictionaryWriter;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Test support: the app as a new user starts it, MainActivity over the sample dictionary served
 * by the dictionary server stand-in, with the storage permission granted. Resets the app's
 * process-wide singletons first, as a new process would have them.
 */
public final class StartedApp implements AutoCloseable {
    public final DictionaryServer server;
    public final MSDictApp app;
    public ActivityController<MainActivity> controller;
    public MainActivity main;
    /** The PCM bytes the app has played on its audio tracks. */
    public final AtomicInteger pcm = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> pcm.addAndGet(data.length);

    private StartedApp(DictionaryServer server) {
        this.server = server;
        this.app = (MSDictApp) RuntimeEnvironment.getApplication();
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    /** The app bought earlier on the user's account, as the store stand-in then reports it. */
    public void buyApp() {
        InAppBillingService.setPurchase(app.getPackageName(), "inapp.viewer", "inapp");
    }

    /**
     * Writes the sample pair (stubs/sample: sample.txt, sample-es.txt) into served and serves it;
     * the app finds the port in msdict.server.port.
     */
    public static DictionaryServer serveSample(File served) throws Exception {
        for (String name : new String[] {"sample", "sample-es"}) {
            try (Reader source = Files.newBufferedReader(new File("stubs/sample/" + name + ".txt").toPath())) {
                DictionaryWriter.write(source, new File(served, name + ".pdb"));
            }
        }
        DictionaryServer server = new DictionaryServer(served).start(0);
        System.setProperty("msdict.server.port", String.valueOf(server.getPort()));
        return server;
    }

    /** Stops a server started by serveSample and forgets its port. */
    public static void stopServing(DictionaryServer server) {
        server.stop();
        System.clearProperty("msdict.server.port");
    }

    /** Starts the server and the app; call main() afterwards (or set state in between). */
    public static StartedApp prepare() throws Exception {
        DictionaryServer server = serveSample(Files.createTempDirectory("served").toFile());
        resetProcessState();
        InAppBillingService.clearPurchases();
        remoteValues().clear();
        StartedApp started = new StartedApp(server);
        shadowOf(started.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return started;
    }

    private static void resetProcessState() throws Exception {
        reset(DictionaryManager.class, "instance");
        reset(TrialManager.class, "instance");
        reset(RegistrationManager.class, "theManager");
        reset(com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings.class, "instance");
        com.fenlerel.dict.storage.FileStorage.resetInstance();
        Field configured = DictionaryBaseActivity.class.getDeclaredField("configurationLoaded");
        configured.setAccessible(true);
        configured.set(null, false);
        reset(OfferState.class, "instance");
        for (String flag : new String[] {"interstitialShown", "adsShown", "downloadShown", "promptsEnabled",
                "popupShown", "popupSkipped", "searchPending", "actionPending"}) {
            Field f = PopupManager.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.set(null, false);
        }
        reset(PopupManager.class, "currentItem");
        reset(PopupManager.class, "popupItems");
        Billing.setPremium(false);
    }

    /** Closes MainActivity and starts it again as a new process would (the saved files stay). */
    public MainActivity restart() throws Exception {
        controller.pause().stop().destroy();
        resetProcessState();
        return main();
    }

    public static StartedApp start() throws Exception {
        StartedApp started = prepare();
        started.main();
        return started;
    }

    public MainActivity main() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        main = controller.get();
        idle();
        return main;
    }

    /** Runs the main looper, giving worker threads (records, billing, licence server) time to answer. */
    public void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until done holds, at most rounds times (no idle when it already holds). */
    public void idleUntil(int rounds, BooleanSupplier done) {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            idle();
        }
    }

    /** Runs the app, its clock and the record downloads until done holds (at most 20 s). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Clicks the navigation drawer's item with the id, as the user does. */
    public void clickDrawerItem(long id) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemIdAtPosition(i) == id) {
                shadowOf(drawer).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no drawer item " + id);
    }

    /** The key of the sample dictionary, the start of its article URLs. */
    public String key() {
        return DictionaryManager.getInstance(app).getDictionaries()[0].getKey();
    }

    /** Opens the word's article by its URL, as a link does; the fragment in the details pane. */
    public Fragment showArticle(String word) {
        main.showArticles(new ArrayList<>(Collections.singletonList(key() + "?article&open&txt=" + word)), 0);
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
    }

    /** The texts of the visible text views under view, in layout order. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                sb.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    sb.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return sb.toString();
    }

    /** Sets a remote configuration value, as a fetch from the server would bring it. */
    public static void remote(String key, String value) throws Exception {
        remoteValues().put(key, value);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> remoteValues() throws Exception {
        Field f = FirebaseRemoteConfig.class.getDeclaredField("activated");
        f.setAccessible(true);
        return (Map<String, String>) f.get(FirebaseRemoteConfig.getInstance());
    }

    /** Clears the static field, as a new process has it. */
    public static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    @Override
    public void close() {
        if (controller != null && !main.isDestroyed()) {
            controller.pause().stop().destroy(); // the app leaves the foreground
        }
        InAppBillingService.clearPurchases();
        Billing.setPremium(false);
        try {
            remoteValues().clear();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ShadowAudioTrack.removeAudioDataListener(speaker);
        stopServing(server);
    }
}

package com.fenlerel.msdict.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.fenlerel.buy.BuyFragment;
import com.fenlerel.msdict.support.AccessChecker;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.StartedApp;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The trial of a new, unpaid user: its days come from the dictionary configuration and count down
 * with the date (the activation package reads the clock the test moves).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenlerel.msdict.activation")
public class TrialManagerTest {

    private static String aboutText(StartedApp app) {
        app.clickDrawerItem(503);
        app.idle();
        Fragment about = app.main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
        return ((ArticleView) about.getView().findViewById(R.id.about_dict)).getText();
    }

    @Test
    public void trialDaysCountDownAndTheExpiredTrialAsksToBuyThenCloses() throws Exception {
        try (StartedApp app = StartedApp.start()) {
            RegistrationManager registration = RegistrationManager.getInstance(app.main);
            assertEquals(7, registration.getTrialDays()); // trial-days of res/xml/dictionary.xml
            assertTrue(aboutText(app).contains("Trial version: 7 days left"));
            // kept in the file the code writes, encrypted: the device id is not readable in it
            byte[] state = Files.readAllBytes(new File(app.main.getFilesDir(), ".mssnDatabase2").toPath());
            assertFalse(new String(state, StandardCharsets.ISO_8859_1).contains(TrialManager.getInstance().getDeviceId()));

            ShadowSystemClock.advanceBy(Duration.ofDays(3));
            assertEquals(4, registration.getTrialDays());

            ShadowSystemClock.advanceBy(Duration.ofDays(5));
            MainActivity main = app.restart();
            registration = RegistrationManager.getInstance(main);
            DictionaryManager dictionaries = DictionaryManager.getInstance(main);
            assertEquals(0, registration.getTrialDays());
            assertTrue(TrialManager.getInstance().isTrialExpired());
            assertFalse(registration.isAllowed(dictionaries.getMajorVersion(), dictionaries.getMinorVersion()));
            assertFalse(AccessChecker.isAccessAllowed(main));
            assertTrue(aboutText(app).contains("Your trial period has ended."));

            // the next article shown asks to buy; closing that screen closes the app
            String key = app.key();
            main.onResult("apple", key + "?article&open&txt=apple", false);
            app.idle();
            BuyFragment buy = (BuyFragment) main.getSupportFragmentManager().findFragmentByTag(com.fenlerel.msdict.viewer.ads.BuyFragment.TAG);
            assertNull(buy.getView().findViewById(R.id.imageClose)); // no close button that does nothing
            buy.dismiss();
            app.idle();
            assertTrue(main.isFinishing());
        }
    }
}

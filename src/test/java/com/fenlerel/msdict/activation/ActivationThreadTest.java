/*
 * Drives a started app's redeem dialog to check registration keys. A key the form refuses leaves
 * OK disabled, and the dialog is cancelled. A well-formed key is sent to the activation URL taken
 * from the msdict.activation.url system property. The redeem and latestMessage helpers both read
 * Robolectric's static latest-dialog state, so each test reads the server's answer from whatever
 * dialog last appeared. tearDown clears the property after each test, so one test's URL never
 * carries into the next.
 */
package com.fenlerel.msdict.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.StartedApp;
import com.fenlerel.stubs.LicenseServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The registration key entered in the redeem dialog, checked by its form and by the licence server. */
@RunWith(RobolectricTestRunner.class)
public class ActivationThreadTest {

    @After
    public void tearDown() {
        System.clearProperty("msdict.activation.url");
    }

    /** Enters key in the redeem dialog; answers whether OK was enabled, and presses it if so. */
    private static boolean redeem(StartedApp app, String key) throws InterruptedException {
        MainActivity main = app.main;
        // The dialog is shown through a fragment transaction, so idling first is what makes
        // findFragmentByTag return the fragment instead of null.
        main.showRedeemDialog(false);
        app.idle();
        DialogFragment redeem = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("RedeemDialog");
        AlertDialog dialog = (AlertDialog) redeem.getDialog();
        ((EditText) dialog.findViewById(R.id.text_input_edit)).setText(key);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // A disabled OK button means the form check already refused the key. Cancel closes the
        // dialog before the helper returns false.
        if (!ok.isEnabled()) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            app.idle();
            return false;
        }
        ok.performClick();
        app.idle();
        // the licence server answers on the activation thread
        app.idleUntil(40, () -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return true;
    }

    private static String latestMessage() {
        // Reads the text of whichever AlertDialog was shown last, so it must be called after
        // redeem has waited out the progress dialog.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void malformedKeyIsRefusedByTheFormAndAWellFormedOneByTheLicenceServer() throws Exception {
        try (StartedApp app = StartedApp.start(); LicenseServerStandIn server = LicenseServerStandIn.start(0)) {
            System.setProperty("msdict.activation.url", server.getActivationUrl());
            // A key in this form never enables OK, so redeem returns false without contacting the
            // server.
            assertFalse(redeem(app, "12345-67890"));

            // Thirteen digits pass the form check, so the key goes to the test's licence server,
            // which answers that there is no valid licence.
            assertTrue(redeem(app, "1234567890123"));
            assertEquals(app.main.getString(R.string.reg_no_valid_license), latestMessage());
            ShadowDialog.getLatestDialog().dismiss(); // tells the host: not activated
            app.idle();
            assertFalse(TrialManager.getInstance().isActivated());
            assertFalse(MSDictApp.isRegistered(app.main));
            assertFalse(app.main.isFinishing()); // trial days are left
        }
    }

    @Test
    public void unreachableLicenceServerEndsInOnError() throws Exception {
        try (StartedApp app = StartedApp.start()) {
            // Nothing listens on port 1 of the loopback address, so the connection is refused. The
            // error message then contains "refused".
            System.setProperty("msdict.activation.url", "http://127.0.0.1:1/voucher_verify.php");
            assertTrue(redeem(app, "1234567890123"));
            assertTrue(latestMessage(), latestMessage().contains("refused"));
            assertFalse(TrialManager.getInstance().isActivated());
        }
    }
}

package com.fenlerel.msdict.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlerel.stubs.LicenseServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActivationThreadTest {
    private Object ask(String url) throws Exception {
        System.setProperty("msdict.activation.url", url);
        final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        new ActivationThread(RuntimeEnvironment.getApplication(), new ActivationListener() {
            @Override
            public void onResult(int result) {
                answers.add(result);
            }

            @Override
            public void onError(Throwable t) {
                answers.add(t);
            }
        }, "1234567890123", null, "hash", 1, 2, false).start();
        try {
            return answers.poll(20, TimeUnit.SECONDS);
        } finally {
            System.clearProperty("msdict.activation.url");
        }
    }

    @Test
    public void licenceServerRefusesTheKey() throws Exception {
        try (LicenseServerStandIn server = LicenseServerStandIn.start(0)) {
            assertEquals(1, ask(server.getActivationUrl()));
        }
    }

    @Test
    public void unreachableServerEndsInOnError() throws Exception {
        assertTrue(ask("http://127.0.0.1:1/voucher_verify.php") instanceof Throwable);
    }

    @Test
    public void malformedKeyIsRefused() {
        assertTrue(TrialManager.isValidKey("1234567890123"));
        assertEquals(false, TrialManager.isValidKey("12345-67890"));
    }
}

package com.fenlerel.msdict.viewer.taptotranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TTTServiceTest {

    @Test
    public void startRunsInTheForegroundAndItsStopActionStopsTheService() {
        ServiceController<TTTService> service = Robolectric.buildService(TTTService.class,
                new Intent("com.fenlerel.msdict.intent.action.TTT_START")).create().startCommand(0, 1);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("com.fenlerel.msdict.intent.action.TTT_STOP", stop.getAction());

        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}

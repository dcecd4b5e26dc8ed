package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WotdScratchTest {
    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        try (StartedApp s = StartedApp.start()) {
            MainActivity main = s.main;
            for (int i = 0; i < 5; i++) s.idle();
            System.out.println("FRAG " + main.getSupportFragmentManager().getFragments());
            TextView title = main.findViewById(R.id.textWotdTitle);
            TextView sub = main.findViewById(R.id.textWotdSubtitle);
            TextView date = main.findViewById(R.id.textWotdDate);
            System.out.println("WOTD title=" + (title == null ? null : title.getText()) + " sub=" + (sub == null ? null : sub.getText()) + " date=" + (date == null ? null : date.getText()));
            View left = main.findViewById(R.id.imageWotdLeft);
            left.performClick();
            for (int i = 0; i < 5; i++) s.idle();
            System.out.println("WOTD2 title=" + title.getText() + " sub=" + sub.getText() + " date=" + date.getText()
              + " right=" + main.findViewById(R.id.imageWotdRight).isEnabled() + " sound=" + main.findViewById(R.id.imageWotdSound).getVisibility());
            System.out.println("JOBS " + ((android.app.job.JobScheduler) main.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs());
        }
    }
}

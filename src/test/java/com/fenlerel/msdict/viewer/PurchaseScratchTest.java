package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScratchTest {
    static void dump(View v, String ind) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        if (v.getVisibility() == View.VISIBLE) System.out.println("XX " + ind + v.getClass().getSimpleName() + t);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + " ");
    }

    @Test
    public void about() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            MainActivity main = s.main;
            ListView drawer = main.findViewById(R.id.left_drawer);
            for (int i = 0; i < drawer.getCount(); i++) if (drawer.getItemIdAtPosition(i) == 503) drawer.performItemClick(null, i, 503);
            s.idle(); Thread.sleep(500); s.idle();
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
            System.out.println("XX frag=" + f + " status=" + ((AboutDictionaryFragment) f).getStatusText());
            dump(f.getView(), "");
        }
    }
}

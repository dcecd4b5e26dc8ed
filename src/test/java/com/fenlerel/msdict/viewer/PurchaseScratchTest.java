package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.viewer.ads.OfferAppFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScratchTest {
    @Test
    public void offers() throws Exception {
        try (StartedApp s = StartedApp.prepare()) {
            StartedApp.remote("on_start_offer_app", "true");
            StartedApp.remote("offer_apps", "office");
            StartedApp.remote("ad_free_days_office", "3");
            MainActivity main = s.main();
            System.out.println("XX fragments=" + main.getSupportFragmentManager().getFragments());
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(OfferAppFragment.CLASS_NAME);
            if (f != null) {
                f.getView().findViewById(R.id.buttonDownload).performClick();
                Intent i = shadowOf(main).getNextStartedActivity();
                System.out.println("XX market=" + i);
            }
        }
    }

    @Test
    public void drawer() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            MainActivity main = s.main;
            ListView drawer = main.findViewById(R.id.left_drawer);
            for (int i = 0; i < drawer.getCount(); i++) System.out.println("XX item " + drawer.getItemIdAtPosition(i) + " " + ((DrawerItem) drawer.getItemAtPosition(i)).getLabel());
            for (long id : new long[] {401, 402}) {
                for (int i = 0; i < drawer.getCount(); i++) if (drawer.getItemIdAtPosition(i) == id) drawer.performItemClick(null, i, id);
                s.idle();
                System.out.println("XX after " + id + " fragments=" + main.getSupportFragmentManager().getFragments() + " next=" + shadowOf(main).getNextStartedActivity());
            }
            main.handleDownloadAction(com.fenlerel.PopupManager.PopupType.RemoveAds, null);
            s.idle();
            System.out.println("XX fragments=" + main.getSupportFragmentManager().getFragments());
            main.handleDownloadAction(com.fenlerel.PopupManager.PopupType.Rate, null);
            s.idle();
            System.out.println("XX fragments=" + main.getSupportFragmentManager().getFragments());
            main.handleDownloadAction(com.fenlerel.PopupManager.PopupType.Interstitial, null);
            s.idle();
            System.out.println("XX dialog=" + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        }
    }
}

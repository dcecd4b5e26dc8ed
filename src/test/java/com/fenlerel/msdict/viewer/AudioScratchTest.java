package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.android.vending.billing.InAppBillingService;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioScratchTest {
    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        final AtomicInteger pcm = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((t, d, f) -> pcm.addAndGet(d.length));
        StartedApp s = StartedApp.prepare();
        InAppBillingService.setPurchase(s.app.getPackageName(), "inapp.viewer", "inapp");
        try {
            MainActivity main = s.main();
            for (int i = 0; i < 3; i++) s.idle();
            System.out.println("PREMIUM " + MSDictApp.isPremiumUser(main) + " full " + com.fenlerel.msdict.support.AppUtils.isFullVersion(main) + " unlocked " + MSDictApp.isUnlocked(main) + " noactive " + MainActivity.hasNoActiveDictionary(main));
            String key = DictionaryManager.getInstance(main).getDictionaries()[0].getKey();
            for (String w : new String[] {"kettle", "lamp", "garden"}) {
                pcm.set(0);
                main.showArticles(new ArrayList<>(Arrays.asList(key + "?article&open&txt=" + w)), 0);
                for (int i = 0; i < 3; i++) s.idle();
                View audio = main.findViewById(R.id.icon_audio);
                System.out.println("AUDIO " + w + " icon=" + (audio == null ? null : audio.getVisibility() + " " + audio.isEnabled()) + " frag=" + main.getSupportFragmentManager().findFragmentById(R.id.details_pane));
                if (audio != null) audio.performClick();
                for (int i = 0; i < 6; i++) s.idle();
                if (w.equals("garden")) {
                    com.fenlerel.msdict.viewer.views.ArticleView av = (com.fenlerel.msdict.viewer.views.ArticleView) ((ArticleFragment3) main.getSupportFragmentManager().findFragmentById(R.id.details_pane)).getView().findViewById(R.id.article);
                    System.out.println("TEXT h=" + av.getHeight() + " w=" + av.getWidth() + " idx=" + av.getText().indexOf("Listen") + " shown=" + av.isShown());
                    com.fenlerel.layout.ArticleLayoutLine p = av.getDocView().getCaretPosition(av.getText().indexOf("Listen") + 2);
                    int off = av.getDocView().offsetAtPoint(p.left - 2, p.top + 4, true);
                    System.out.println("TAP p=" + p.left + "," + p.top + " off=" + off + " word=" + (off < 0 ? null : av.getDocView().getWordAt(off)) + " prefix=" + (off < 0 || av.getDocView().getWordAt(off) == null ? null : av.getDocView().getWordAt(off).prefix));
                    av.setNavigationMode(false);
                    av.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_DOWN, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_DOWN));
                    System.out.println("SEL " + av.getSelectedLink());
                    av.onKeyDown(android.view.KeyEvent.KEYCODE_ENTER, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
                    long t = android.os.SystemClock.uptimeMillis();
                    av.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, p.left - 2, p.top + 4, 0));
                    av.onTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, p.left - 2, p.top + 4, 0));
                    for (int i = 0; i < 10; i++) s.idle();
                }
                android.app.Dialog dl = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (dl instanceof android.app.AlertDialog) System.out.println("DIALOG " + shadowOf((android.app.AlertDialog) dl).getMessage() + " " + shadowOf((android.app.AlertDialog) dl).getTitle());
                System.out.println("PCM " + w + " " + pcm.get() + " dialog=" + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " frags=" + main.getSupportFragmentManager().getFragments());
            }
        } finally {
            s.close();
        }
    }
}

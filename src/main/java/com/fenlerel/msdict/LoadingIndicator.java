/*
 * Puts a view into a busy state while something loads, only when the user is premium or registered
 * or a dictionary is available, and returns a LoadingListener to restore it; otherwise nothing
 * changes and null is returned, so callers must null-check. beginLoading swaps the view for a
 * progress bar, while beginTaskWithHandler disables the view and forwards start and finish to an
 * ArticleFragment.ProgressListener. The listeners post UI updates with runOnUiThread, except
 * beginTaskWithHandler's onError.
 */
package com.fenlerel.msdict;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.viewer.ArticleFragment;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

public class LoadingIndicator {

    public interface LoadingListener {

        void onStart();

        void onFinish();

        void onError();
    }

    public static LoadingListener beginLoading(final Activity activity, final View view, final ProgressBar progressBar) {
        boolean dicAvailable = DictionaryManager.getInstance(activity)
                .isDictionaryAvailable();
        // Either condition enables the busy state; with both false no listener is created.
        boolean lock = Billing.isPremiumUser(activity) || MSDictApp.isRegistered(activity);

        if (lock || dicAvailable) {
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        return (lock || dicAvailable) ? new LoadingListener() {

            // Shows the view at the given alpha and hides the progress bar; nothing happens when
            // activity is null.
            private void fade(final float alpha) {

                if (activity != null) {

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                                view.setAlpha(alpha);
                            }

                            if (progressBar != null) {
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }

            @Override
            public void onStart() {
                // Start already reveals the view, dimmed to 0.3, so the progress bar is visible
                // only between beginLoading and onStart.
                fade(0.3f);
            }

            @Override
            public void onFinish() {
                fade(1.0f);
            }

            @Override
            public void onError() {
                // Errors restore the view exactly as success does, at full alpha.
                onFinish();
            }
        } : null;

    }

    public static LoadingListener beginTaskWithHandler(final Activity activity, final View view, final ArticleFragment.ProgressListener
            loadingListener) {

        boolean dicAvailable = DictionaryManager.getInstance(activity)
                .isDictionaryAvailable();
        boolean lock = Billing.isPremiumUser(activity) || MSDictApp.isRegistered(activity);

        if (lock || dicAvailable) {
            if (view != null) {
                view.setEnabled(false);
            }

            if (loadingListener != null) {
                loadingListener.onLoadStarted();
            }
        }

        return (lock || dicAvailable) ? new LoadingListener() {
            @Override
            public void onStart() {

                // Start re-enables the view and reports the load finished, so the caller's
                // progress ends here.
                if (activity != null) {

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (view != null) {
                                view.setEnabled(true);
                            }

                            if (loadingListener != null) {
                                loadingListener.onLoadFinished();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFinish() {

                // Only reports finished; the view is re-enabled solely by onStart.
                if (activity != null) {

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (loadingListener != null) {
                                loadingListener.onLoadFinished();
                            }
                        }
                    });
                }
            }

            @Override
            public void onError() {

                // Runs on the invoking thread without posting, and leaves the view's enabled state
                // unchanged.
                if (loadingListener != null) {
                    loadingListener.onLoadFinished();
                }
            }
        } : null;
    }
}

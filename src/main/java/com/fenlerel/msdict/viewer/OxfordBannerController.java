/*
 * Wires an Oxford banner inside a given root view. The constructor finds the banner and its two
 * clickable boxes, sets their themed backgrounds and visibility, and then attaches click handlers.
 * A click on the site box opens a web page if the device can, and shows a toast if it can't. A
 * click on the more-dictionaries box notifies the optional BannerListener. Both clicks log an
 * analytics event.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.fenlerel.config.AppConfig;
import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

public class OxfordBannerController {
    private BannerListener listener;

    private View rootView;
    private View oxfordSiteBox;
    private View oxfordBanner;
    private View moreDictsBox;

    public OxfordBannerController(BannerListener listener, View root) {
        this.listener = listener;
        this.rootView = root;
        this.oxfordBanner = rootView.findViewById(R.id.oxford_banner);
        this.oxfordSiteBox = rootView.findViewById(R.id.oxford_site_box);
        this.moreDictsBox = rootView.findViewById(R.id.more_dicts_box);

        // Each step null-checks its own views, so a layout without the banner views gets no
        // styling and no handlers.
        updateBanners();
        bindListeners();
    }

    public BannerListener getListener() {
        return listener;
    }

    private void bindListeners() {
        if(oxfordSiteBox != null) {
            oxfordSiteBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v != null && v.getContext() != null) {
                        // The event below is logged only after the page is launched; when no
                        // browser can open it, only the toast appears.
                        if (DeviceUtils.canOpenWebsite(v.getContext())) {
                            rootView.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://www.oxforddictionaries.com")));

                            MonetizationAnalytics.logEvent(rootView.getContext(), "Oxford_Banner_Oxford_Dictionaries");
                        } else {
                            Toast.makeText(v.getContext(), R.string.no_browser_installed, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }

        if(moreDictsBox != null) {
            moreDictsBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener may be null; the analytics event is logged either way.
                    if(listener != null) {
                        listener.onMoreDictionariesRequested();
                    }

                    MonetizationAnalytics.logEvent(rootView.getContext(), "Oxford_Banner_More_Dictionaries");
                }
            });
        }
    }

    public void updateBanners() {
        // Only the banner is null-checked, so both boxes must exist whenever it does, and the root
        // view's context must be an Activity for the drawable casts.
        if(oxfordBanner != null) {
            oxfordSiteBox.setBackground(ThemeDrawables.getOxfordDictionaryDrawable((Activity) rootView.getContext()));

            if (AppConfig.isDefaultEnabled()) {
                moreDictsBox.setBackground(ThemeDrawables.getOxfordMoreDictionariesDrawable((Activity) rootView.getContext()));
                moreDictsBox.setVisibility(View.VISIBLE);
            } else {
                moreDictsBox.setVisibility(View.GONE);
            }

            // The banner shows only in the Oxford app and once DictionaryUrls.baseUrls is
            // non-null.
            if(MSDictApp.isOxford(rootView.getContext()) && DictionaryUrls.baseUrls != null) {
                oxfordBanner.setVisibility(View.VISIBLE);
            } else {
                oxfordBanner.setVisibility(View.GONE);
            }
        }
    }

    public interface BannerListener {
        void onMoreDictionariesRequested();
    }
}

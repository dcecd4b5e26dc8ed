/*
 * Dialog that advertises one other app. Subclasses give the icon, title and store package, and the
 * shared layout shows them with an offer text, a close image and a download button. create maps a
 * position key to a subclass. onCreateView binds the views after the base class inflates the
 * layout. A download press opens the store page through a market: intent carrying referral
 * parameters.
 */
package com.fenlerel.msdict.viewer.ads;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

import java.net.URLEncoder;

public abstract class OfferAppFragment extends BaseSizedDialog implements View.OnClickListener {
    /**
     * Canonical class name string, usable as a fragment tag.
     */
    public static final String CLASS_NAME = OfferAppFragment.class.getCanonicalName();

    private ImageView closeImage;
    private TextView downloadText;
    private ImageView appIcon;
    private TextView appNameText;
    private Button downloadButton;

    /**
     * Unknown keys return null, so callers must check the result; a null key makes the string
     * switch throw NullPointerException.
     */
    public static OfferAppFragment create(String pos) {
        OfferAppFragment dialog;
        switch (pos) {
            case "office":
                dialog = new OfficeOfferFragment();
                break;
            case "file_commander":
                dialog = new FileCommanderOfferFragment();
                break;
            case "quick_pdf_scanner":
                dialog = new QuickPdfScannerOfferFragment();
                break;
            case "translator":
                dialog = new TranslatorOfferFragment();
                break;
            case "media":
                dialog = new MediaOfferFragment();
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    private void applyMargins() {
        // Only when this device check is true do the close image and app name get extra top
        // margins, changed in place on their existing RelativeLayout params; it must run after the
        // views are found.
        if (DeviceUtils.isSamsungS8()) {
            RelativeLayout.LayoutParams closeImageParams = (RelativeLayout.LayoutParams) closeImage.getLayoutParams();
            RelativeLayout.LayoutParams appNameParams = (RelativeLayout.LayoutParams) appNameText.getLayoutParams();
            closeImageParams.topMargin = (int)DisplayUtils.dpToPx(40.0f);
            appNameParams.topMargin = (int)DisplayUtils.dpToPx(20.0f);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.offer_app_fragment;
    }

    protected abstract @DrawableRes int getIconRes();

    protected abstract String getTitle();

    protected abstract String getMarketPackage();

    protected void openMarket() {
        String referrer = MSDictApp.getUtmSource(getActivity());
        try {
            // When encoding succeeds, the URL-encoded app name replaces the getUtmSource value,
            // which is used only if encoding throws.
            referrer = URLEncoder.encode(getString(R.string.app_name), "utf-8");
        } catch (Exception e) {
            // keep the default referrer
        }
        // The referral pairs are percent-encoded (%3D for '=', %26 for '&'), so the whole utm
        // string stays a single value of the referrer parameter.
        String  targetUrl = "market://details?id=" + getMarketPackage() +
                "&referrer=utm_source%3D" + referrer +
                "%26utm_medium%3DDictInstallApps%26utm_campaign%3DNoAds";
        Uri uri = Uri.parse(targetUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // startActivity throws when no installed app handles market: links; the exception is only
        // printed.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == downloadButton) {
            openMarket();
        } else if (v == closeImage) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        closeImage = v.findViewById(R.id.imageClose);
        downloadText = v.findViewById(R.id.textDownload);
        appIcon = v.findViewById(R.id.imageIcon);
        appNameText = v.findViewById(R.id.textAppName);
        downloadButton = v.findViewById(R.id.buttonDownload);

        // The office ad-free day count is used in the text for every subclass; the format string
        // takes the app name first and the day count second.
        int adFreeDays = AppConfig.getAdFreeDaysOffice();
        String appName = getTitle();
        String message = String.format(getString(R.string.offer), appName, adFreeDays);
        closeImage.setOnClickListener(this);
        downloadText.setText(message);
        appIcon.setImageResource(getIconRes());
        appNameText.setText(appName);
        // The button background is taken from the current theme each time the view is created.
        downloadButton.setBackground(ThemeDrawables.getBuyButtonDrawable(getActivity()));
        downloadButton.setOnClickListener(this);

        applyMargins();

        return v;
    }
}

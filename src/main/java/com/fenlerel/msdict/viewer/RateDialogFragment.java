/*
 * Shows the rating prompt dialog and logs analytics events for its outcome. The rate button sets
 * rateClicked before dismissing, so dismiss skips the no-rate event. It then opens the store page
 * and turns the prompt off through RateHelper. Creating the view marks the prompt as shown once,
 * which changes the wait RateHelper uses next time.
 */
package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.monetization.MonetizationAnalytics;

public class RateDialogFragment extends DialogFragment {
    /**
     * Reset on each view creation and set to true only after the rate button is pressed.
     */
    private boolean rateClicked;

    public RateDialogFragment() {
    }

    private void openMarketPage() {
        MonetizationAnalytics.logEvent(getActivity(), "Rate_Dialog_Rate");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String pname = MSDictApp.asContext(getActivity()).getPackageName();
        intent.setData(Uri.parse("market://details?id=" + pname));
        // Starting the activity can throw when no app handles the market: scheme, so failures are
        // only printed.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        if (!rateClicked)
            MonetizationAnalytics.logEvent(getActivity(), "Rate_Dialog_Dismiss_No_Rate");
        super.dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog content is set; getDialog can
        // be null when the fragment is not shown as a dialog.
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.rate_dialog, container, false);
        Button rateNowButton = rootView.findViewById(R.id.rate_now);
        Button notNowButton = rootView.findViewById(R.id.not_now);
        rateClicked = false;
        rateNowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rateClicked = true;
                dismiss();
                openMarketPage();
                RateHelper.suppressRatePrompt();
            }
        });
        notNowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        RateHelper.markRateShownOnce();
        return(rootView);

    }

}

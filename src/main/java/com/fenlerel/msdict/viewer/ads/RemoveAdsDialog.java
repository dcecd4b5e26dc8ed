/*
 * Offers the user a choice between removing ads and continuing with ads. Tapping remove logs an
 * analytics event at most once, asks a hosting MainActivity to show its promo dialog, and
 * dismisses. Tapping continue saves the choice and dismisses. Every dismissal goes through
 * onDismiss, which saves the choice if it is not yet stored. It logs the continue-with-ads event
 * unless remove was tapped, so both outcomes mark the dialog as answered. The stored flag lives in
 * the default shared preferences under "choice".
 */
package com.fenlerel.msdict.viewer.ads;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

public class RemoveAdsDialog extends BaseSizedDialog {

    public static final String CANONICAL_NAME = RemoveAdsDialog.class.getCanonicalName();
    private Button removeAdsButton;

    /**
     * Reads the flag saveChoice writes; it is false until the dialog has been answered once, and
     * this class only ever stores true.
     */
    public static boolean isChoiceSaved(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean("choice", false);
    }

    private void saveChoice() {
        // A detached fragment has no activity to reach the preferences through, so the write is
        // skipped rather than passing null.
        if (isAdded()) {
            SharedPreferences.Editor editor = PreferenceManager.
                    getDefaultSharedPreferences(getActivity()).edit();
            editor.putBoolean("choice", true);
            editor.apply();
        }
    }

    private Button continueWithAdsButton;
    /**
     * Set by the remove button and read by onDismiss to decide which event to log; a field starts
     * false.
     */
    private boolean adsRemoved;

    @Override
    protected int getLayoutResId() {
        return R.layout.remove_ads;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            adsRemoved = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        removeAdsButton = view.findViewById(R.id.buttonRemoveAds);
        removeAdsButton.setBackground(ThemeDrawables.getBuyButtonDrawable(getActivity()));
        continueWithAdsButton = view.findViewById(R.id.buttonContinueWithAds);
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the remove event to one log per dialog instance even if the button is
                // tapped again before the dialog closes.
                if (!adsRemoved) {
                    MonetizationAnalytics.logEvent(getActivity(), "RemoveAds_Remove_Ads");
                    adsRemoved = true;
                }
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showPromoDialogFor("Remove_Ads");
                }
                dismiss();
            }
        });

        continueWithAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChoice();
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The remove button also dismisses, so this also saves the choice on that path, not just
        // for continue, back or an outside tap.
        if (isAdded() && (!isChoiceSaved(getActivity()))) {
            saveChoice();
        }
        // The remove click sets adsRemoved before calling dismiss, so this event is logged only
        // when the dialog closes without remove being tapped.
        if (!adsRemoved) {
            MonetizationAnalytics.logEvent(getActivity(), "RemoveAds_Continue_With_Ads");
        }
    }

}

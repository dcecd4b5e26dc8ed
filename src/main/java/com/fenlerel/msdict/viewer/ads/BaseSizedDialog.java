/*
 * Base for dialog fragments that inflate a subclass layout and size their window to the screen on
 * each layout change. The layout listener made in onCreate is attached in onCreateView, attached
 * again in onStart and removed in onStop. Each call goes to updateLayout. When the
 * multi_pane_layout resource is true it picks a fixed dp box; otherwise it makes a full-screen,
 * bottom-aligned window. Subclasses supply the layout through getLayoutResId and may change the
 * box by overriding getDialogWidth and getDialogHeight.
 */
package com.fenlerel.msdict.viewer.ads;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.viewer.R;

public abstract class BaseSizedDialog extends DialogFragment {
    /** Layout listener */
    private View.OnLayoutChangeListener layoutListener;
    /** Dismiss listener, will be called after dialog onDismiss */
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Width in dp; applyDialogSize turns it into pixels only when the screen is wider than this
     * value.
     */
    protected int getDialogWidth() {
        return 400;
    }

    protected int getDialogHeight() {
        return 650;
    }

    /**
     * Reads a boolean resource, so the answer follows the resource qualifiers of the current
     * configuration and can change when the configuration does.
     */
    protected boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    protected void updateLayout() {
        if (isMultiPane()) {
            applyDialogSize();
        } else {
            applyFullScreenSize();
        }
    }

    /**
     * Calls the DialogFragment Window's setLayout method to adjust the size of the view,
     * based on the given static width and height values(dp).
     */
    public void applyDialogSize() {
        // NullPointerException is caught, so a call made while getDialog() or its window is null
        // does nothing.
        try {
            Configuration config = getResources().getConfiguration();
            float density = getResources().getDisplayMetrics().density;
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Each side is capped on its own: with density 2.0 on an 800x600 dp screen, width
            // becomes round(400*2.0)=800 px, while 600 is not above 650 so height stays
            // MATCH_PARENT.
            if (config.screenWidthDp > getDialogWidth()) {
                width = Math.round(getDialogWidth() * density);
            }
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (config.screenHeightDp > getDialogHeight()) {
                height = Math.round(getDialogHeight() * density);
            }
            getDialog().getWindow().setLayout(width, height);
        } catch (NullPointerException e) {
            // dialog or its window is not available
        }
    }

    /**
     * Calls the DialogFragment Window's setLayout method to adjust the size of the view to
     * fill the available screen space.
     */
    public void applyFullScreenSize() {
        try {
            // When this device check is true, the window is simply MATCH_PARENT both ways;
            // otherwise the size comes from the configuration.
            if (DeviceUtils.isSamsungS8()) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            } else {
                Configuration config = getResources().getConfiguration();
                float density = getResources().getDisplayMetrics().density;
                // Pixel size is the screen's dp size times density, e.g. 360 dp at density 3.0
                // gives 1080 px.
                int width = Math.round(config.screenWidthDp * density);
                int height = Math.round(config.screenHeightDp * density);
                getDialog().getWindow().setLayout(width, height);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }
        } catch (NullPointerException e) {
            // dialog or its window is not available
        }
    }

    protected abstract @LayoutRes int getLayoutResId();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView, so onStart and onStop add and remove the same
        // instance.
        layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view,
                                       int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateLayout();
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog starts with an empty full-size RelativeLayout, a transparent background and
        // no title; DialogFragment later sets the view returned by onCreateView as the dialog
        // content.
        RelativeLayout rootView = new RelativeLayout(getActivity());
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        view.addOnLayoutChangeListener(layoutListener);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the fragment's own dismiss handling, and only when a listener has been
        // stored.
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getView() is null when onCreateView returned no view, so nothing is attached then.
        if (getView() != null && layoutListener != null) {
            getView().addOnLayoutChangeListener(layoutListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getView() != null && layoutListener != null) {
            getView().removeOnLayoutChangeListener(layoutListener);
        }
    }
}

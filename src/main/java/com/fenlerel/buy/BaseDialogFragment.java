/*
 * Dialog-fragment base that resizes its window whenever the fragment's view lays out. onCreate
 * builds a layout-change listener that calls updateLayout. onCreateView attaches that listener to
 * the inflated subclass layout, onStart attaches it again, and onStop removes it. updateLayout
 * applies a size capped in dp on multi-pane screens and the full screen size otherwise.
 * onCreateDialog supplies a title-less dialog with a transparent background that starts at full
 * size.
 */
package com.fenlerel.buy;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.viewer.R;

public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * When non-null, this listener receives every dismissal after the base DialogFragment
     * handling.
     */
    private DialogInterface.OnDismissListener dismissListener;
    private View.OnLayoutChangeListener layoutListener;

    /**
     * These caps, in dp, are used only by applyMultiPaneSize; subclasses may override them to
     * change the capped size.
     */
    protected int getMaxHeightDp() {
        return 650;
    }

    protected int getMaxWidthDp() {
        return 400;
    }

    protected boolean isMultiPaneLayout() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    protected void updateLayout() {
        if (isMultiPaneLayout()) {
            applyMultiPaneSize();
        } else {
            applyFullscreenSize();
        }
    }

    /**
     * Each dimension stays MATCH_PARENT unless the screen is larger than the cap in dp, in which
     * case the cap is converted to pixels. Example: screenWidthDp 800 at density 2.0 gives
     * round(400 * 2.0) = 800 px wide, while screenHeightDp 600, not above 650, keeps the height at
     * MATCH_PARENT.
     */
    public void applyMultiPaneSize() {
        try {
            Configuration configuration = getResources().getConfiguration();
            float density = getResources().getDisplayMetrics().density;

            int maxWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            if (configuration.screenWidthDp > getMaxWidthDp()) {
                maxWidth = Math.round(getMaxWidthDp() * density);
            }

            int maxHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            if (configuration.screenHeightDp > getMaxHeightDp()) {
                maxHeight = Math.round(getMaxHeightDp() * density);
            }
            getDialog().getWindow().setLayout(maxWidth, maxHeight);
        } catch (NullPointerException e) {
            return;
        }
    }

    public void applyFullscreenSize() {
        try {
            // On devices where DeviceUtils.isSamsungS8 reports true, the window simply matches its
            // parent. Elsewhere the screen size in dp is converted to pixels, for example 360 dp
            // at density 3.0 gives 1080 px wide.
            if (DeviceUtils.isSamsungS8()) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            } else {
                Configuration configuration = getResources().getConfiguration();

                float density = getResources().getDisplayMetrics().density;

                int width = Math.round(configuration.screenWidthDp * density);
                int height = Math.round(configuration.screenHeightDp * density);
                getDialog().getWindow().setLayout(width, height);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }
        } catch (NullPointerException e) {
            return;
        }
    }

    abstract protected int getLayoutResId();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is created here because onCreate runs before onCreateView, so it already
        // exists when onCreateView attaches it to the inflated view.
        layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateLayout();
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout rl = new RelativeLayout(getActivity());
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The dialog is built by hand with no title bar and a full-size RelativeLayout as its
        // initial content.
        Dialog d = new Dialog(getActivity());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(rl);

        if (d.getWindow() != null) {
            // A fully transparent background leaves only the fragment's own layout visible inside
            // the window.
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(getLayoutResId(), container, false);
        // Subclasses call this first, so their views get the resize listener before they look up
        // their children.
        ret.addOnLayoutChangeListener(layoutListener);
        return ret;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStop removes the listener, so this re-adds it when the dialog becomes visible again
        // after being stopped.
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

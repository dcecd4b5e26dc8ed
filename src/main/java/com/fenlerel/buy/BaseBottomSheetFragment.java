/*
 * Bottom-sheet base that inflates a layout chosen by a subclass and resizes its own window
 * whenever that content view lays out. onCreateView registers the fragment as a layout-change
 * listener on the content. Each layout pass then calls onLayoutChange, which picks a width and
 * height from the overridable size getters and pins the window to the bottom. The choice depends
 * on the multi-pane resource flag and the activity's orientation. Dismissal is also passed on to
 * the hosting activity when it implements DialogInterface.OnDismissListener.
 */
package com.fenlerel.buy;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.viewer.R;

public abstract class BaseBottomSheetFragment extends BottomSheetDialogFragment implements View.OnLayoutChangeListener {

    protected abstract int getBottomLayoutId();

    protected int getExtraOffset() {
        return 0;
    }

    /**
     * With the default extra offset of zero this yields -2, the value of
     * ViewGroup.LayoutParams.WRAP_CONTENT, so the landscape window height follows its content.
     */
    protected int getHeightOffset() {
        return -2 + getExtraOffset();
    }

    protected int getTabletHeight() {
        // The height is 450 dp converted by DisplayUtils.dpToPx, plus the subclass's extra offset;
        // the multi-pane height below is built the same way.
        return (int) DisplayUtils.dpToPx(450) + getExtraOffset();
    }

    protected int getMultiPaneHeight() {
        return (int) DisplayUtils.dpToPx(450) + getExtraOffset();
    }

    protected int getNormalWidth() {
        return (int) DisplayUtils.dpToPx(400);
    }

    protected int getWideWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    protected int getMultiPaneWidth() {
        return (int) DisplayUtils.dpToPx(400);
    }

    private boolean isMultiPaneLayout() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = View.inflate(getContext(), getBottomLayoutId(), null);
        // Registering here makes onLayoutChange run on every layout of the content, including the
        // first, and that first run is when the window size is first applied.
        contentView.addOnLayoutChangeListener(this);
        return contentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            DialogInterface.OnDismissListener listener = (DialogInterface.OnDismissListener) activity;
            listener.onDismiss(dialog);
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layout callbacks can arrive after the fragment is detached or before the dialog has a
        // window; sizing is skipped in those cases.
        if (getActivity() == null || getDialog() == null || getDialog().getWindow() == null) {
            return;
        }

        if (isMultiPaneLayout()) {
            getDialog().getWindow().setLayout(getMultiPaneWidth(), getMultiPaneHeight());
        } else {
            // Portrait uses the wide width with the fixed tablet height; landscape uses the
            // narrower normal width with the height offset.
            if (DeviceUtils.isPortraitOrientation(getActivity())) {
                getDialog().getWindow().setLayout(getWideWidth(), getTabletHeight());
            } else {
                getDialog().getWindow().setLayout(getNormalWidth(), getHeightOffset());
            }
        }
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
    }
}

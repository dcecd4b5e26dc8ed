/*
 * Shows or hides every child except a chosen toggle button, following that button's checked state.
 * setHiderButton stores the button, listens for its check changes and applies its current state at
 * once. setContentShown walks the children and sets each other one to VISIBLE or GONE.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * A coordinator layout whose children (all but the hider button) are shown while the hider button
 * is checked and hidden while it is not.
 */
public class CoordinatorShowHideLayout extends CoordinatorLayout {

    /**
     * Skipped by setContentShown so the toggle itself stays visible; null until setHiderButton is
     * given a button.
     */
    private CompoundButton hiderButton;

    public CoordinatorShowHideLayout(Context context) {
        super(context);
    }

    public CoordinatorShowHideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoordinatorShowHideLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHiderButton(CompoundButton button) {
        hiderButton = button;
        if (button == null)
            return;
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setContentShown(isChecked);
            }
        });
        // Applies the current state right away, since the listener runs only on later changes.
        setContentShown(button.isChecked());
    }

    private void setContentShown(boolean shown) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != hiderButton)
                child.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }
}

/*
 * Non-cancelable dialog that lets the user relink saved bookmarks now or put it off. Pressing
 * relink hides that button, shows the progress bar and calls BookmarkManager.refreshBookmarks. Its
 * callback counts finished items against the total read in onCreateView and dismisses the dialog
 * once the two match. Cancel shows a follow-up message and dismisses at once.
 */
package com.fenlerel.msdict.viewer.ads;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.BookmarkManager;

public class FavoritesRelinkDialog extends DialogFragment implements View.OnClickListener {
    private ProgressBar progressBar;
    private TextView messageText;
    private Button cancelButton;
    private Button relinkButton;
    /** Number of items to relink */
    private int totalCount;
    /** Number of items relinked so far */
    private int doneCount;

    @Override
    public void onClick(View view) {
        if (view == cancelButton) {
            // The follow-up alert is built on the activity, so it stays on screen after dismiss()
            // closes this dialog.
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setMessage(getString(R.string.message_favorites_relink_later));
            dialog.show();
            dismiss();
        } else if (view == relinkButton) {
            relinkButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            BookmarkManager.refreshBookmarks(getActivity(), new Runnable() {
                @Override
                public void run() {
                    // Pre-increment compares the new count: with totalCount 3, the first two
                    // callbacks show 1 and 2 of 3, and the third dismisses.
                    if (++doneCount == totalCount) {
                        dismiss();
                    } else {
                        messageText.setText("Remaping " + doneCount + " of " + totalCount);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps no longer close the dialog, so only the buttons or a
        // finished relink end it.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog() is null when the fragment is not shown as a dialog; it is then dismissed and
        // given no view.
        if (getDialog() == null || getDialog().getWindow() == null) {
            dismiss();
            return null;
        }

        // The total is read again each time the view is created, and doneCount restarts from zero.
        totalCount = BookmarkManager.countAllBookmarks(getActivity());
        doneCount = 0;

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.windowAnimations = R.style.AnimationScale_Window;

        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.share_dialog_inset);
        // requestFeature must come before the dialog content is set, which DialogFragment does
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.dialog_favorites_relink, null, false);
        progressBar = v.findViewById(R.id.progressCaching);
        messageText = v.findViewById(R.id.textCacheMessage);
        cancelButton = v.findViewById(R.id.buttonCancel);
        relinkButton = v.findViewById(R.id.buttonRelink);

        cancelButton.setOnClickListener(this);
        relinkButton.setOnClickListener(this);

        return v;
    }
}

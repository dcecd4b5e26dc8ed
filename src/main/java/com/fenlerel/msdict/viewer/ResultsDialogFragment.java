/*
 * Shows a quiz summary dialog for the counts passed to newInstance, and closes the host activity
 * when the dialog goes away. newInstance stores the counts in the fragment's arguments.
 * onCreateDialog builds a dialog from a layout with empty labels, and onStart fills those labels
 * from the arguments each time the dialog starts.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class ResultsDialogFragment extends DialogFragment {

    public ResultsDialogFragment () {}

    /**
     * The values go into the argument Bundle so they survive the system recreating the fragment.
     */
    public static ResultsDialogFragment newInstance(String title, int size,
                                                    int correctAnswers,
                                                    int wrongAnswers) {
        ResultsDialogFragment frag = new ResultsDialogFragment();
        Bundle args = new Bundle();

        args.putString("TITLE", title);
        args.putInt("QUESTIONS", size);
        args.putInt("CORRECT", correctAnswers);
        args.putInt("INCORRECT", wrongAnswers);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context c = MSDictApp.asContext(getActivity());
        return new AlertDialog.Builder(c)
                .setTitle(R.string.test_results_dialog_title)
                .setView(View.inflate(c, R.layout.test_results_fragment, null))
                .setPositiveButton(android.R.string.ok,  null)
                .create();
    }

    @Override
    public void onStart() {
        // The labels are looked up only after super.onStart has shown the dialog, so its inflated
        // view is reachable through the dialog's findViewById.
        super.onStart();

        Bundle arguments = getArguments();

        AlertDialog dialog = (AlertDialog) getDialog();

        // A null title keeps the string resource set in onCreateDialog.
        if (arguments.getString("TITLE") != null) {
            dialog.setTitle(arguments.getString("TITLE"));
        }

        int size = arguments.getInt("QUESTIONS");
        int correct = arguments.getInt("CORRECT");
        int incorrect = arguments.getInt("INCORRECT");

        TextView answersCorrect = dialog.findViewById(R.id.answers_correct_lbl);
        answersCorrect.setText(
            String.format(getActivity().getResources().getString(R.string.flashcards_answers_correct), correct, size));

        TextView answersIncorrect = dialog.findViewById(R.id.answers_incorrect_lbl);
        answersIncorrect.setText(
            String.format(getActivity().getResources().getString(R.string.flashcards_answers_incorrect), incorrect, size));

        TextView answersSkipped = dialog.findViewById(R.id.answers_skipped_lbl);
        // Skipped answers are whatever remains of size; for example, 10 questions with 6 correct
        // and 3 wrong give 1 skipped.
        String skippedText = String.format(getActivity().getResources().getString(R.string.flashcards_answers_skipped), size - correct - incorrect, size);
        answersSkipped.setText(skippedText);

        float percent = 0;
        // With no questions the percentage stays 0 instead of 0/0, which is NaN in float
        // arithmetic; 6 correct out of 10 gives 60.
        if (size > 0 ) {
            percent = correct * 100f / size;
        }

        TextView answersOnly = dialog.findViewById(R.id.answers_percent_lbl);
        answersOnly.setText(String.format(getActivity().getResources().getString(R.string.flashcards_answers_percent), percent));

        // Any way of closing the dialog, including the OK button, ends the host activity.
        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                getActivity().finish();
            }
        };

        getDialog().setOnDismissListener(onDismissListener);
    }
}

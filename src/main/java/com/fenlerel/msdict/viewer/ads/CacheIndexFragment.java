/*
 * Runs two passes over every dictionary inside a dialog that cannot be cancelled until the work
 * ends, queuing one DictionaryManager task at a time. Each task's onDone advances currentIndex and
 * queues the task for the next path, so the passes run strictly in sequence. The first pass starts
 * on resume, sums the reported read amounts into totalSize and then asks for confirmation. Yes
 * starts the second pass, whose position reports update the progress message, and its last task
 * swaps in a close button. The static isShowing flag is true only between onResume and onPause.
 */
package com.fenlerel.msdict.viewer.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.location.RecordLocation;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.OperationErrorHandler;

public class CacheIndexFragment extends DialogFragment implements View.OnClickListener {
    private ProgressBar progressBar;
    private TextView messageView;
    private Button cancelButton;
    private Button yesButton;
    private Button closeButton;

    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Null until the first pass starts, which is how onResume knows whether to start it; each pass
     * overwrites it with its own paths.
     */
    private String[] cachePaths;
    /**
     * Index of the running task in cachePaths, shared by both passes and reset to 0 by each.
     */
    private int currentIndex;
    /**
     * During the second pass these hold the position of the first dictionary and of the most
     * recent later one; their sum is shown as progress.
     */
    private int primaryProgress;
    private int secondaryProgress;
    /**
     * Sum of the read amounts from the first pass; it is scaled for the confirmation text and
     * shown as the total during the second pass.
     */
    private int totalSize;
    /**
     * Static, so it is shared by all instances.
     */
    public static boolean isShowing;

    public CacheIndexFragment() {

    }

    /**
     * Runs on resume until the paths are built, starting the size pass from the first path with
     * the total reset to 0.
     */
    private void startPrimaryCache()
    {
        // Method byte 5 here and 4 in the second pass are the only difference between the paths
        // the two passes use.
        cachePaths = buildCacheUrls((byte) 5);

        if (cachePaths == null)
            return;

        currentIndex = 0;
        totalSize = 0;

        PrimaryCacheTask task = new PrimaryCacheTask(cachePaths[currentIndex]);

        DictionaryManager.getInstance(getActivity()).queueTask(task);
    }

    /**
     * Builds "key?location" for each dictionary. Every entry is filled. Returns null when there
     * are no dictionaries.
     */
    private String[] buildCacheUrls(byte method)
    {
        // Every path shares one location string built with type -1 and the given method; only the
        // dictionary key before "?" differs.
        RecordLocation loc = new RecordLocation();
        loc.setType((byte) -1);
        loc.setMethod(method);

        String locString = loc.toString();

        DictionaryManager manager = DictionaryManager.getInstance(getActivity());

        DictionaryInfo[] infos = manager.getDictionaries();

        String[] paths = null;

        if (infos != null && infos.length > 0) {
            paths = new String[infos.length];

            for (int i = 0; i < infos.length; i++)
                paths[i] = infos[i].getKey() + "?" + locString;
        }

        return paths;
    }

    private void startSecondaryCache()
    {
        cachePaths = buildCacheUrls((byte) 4);

        // Progress restarts with secondaryProgress at 1, so a first position of 50 from the first
        // dictionary shows "Caching 51 of" followed by totalSize.
        currentIndex = 0;
        primaryProgress = 0;
        secondaryProgress = 1;

        SecondaryCacheTask task = new SecondaryCacheTask(cachePaths[currentIndex]);

        DictionaryManager.getInstance(getActivity()).queueTask(task);
    }

    /**
     * Called after each first-pass task. On the last path it replaces the spinner with the size
     * message and Yes/No buttons; otherwise it queues the next path. With one dictionary, the
     * first completion already reaches the prompt.
     */
    private void onPrimaryTaskFinished()
    {
        if (currentIndex == cachePaths.length - 1)
        {
            // With totalSize 1000 the formatted value is 64.0.
            float total = totalSize * 0.064f;

            String updateDatabaseMessage = String.format(getString(R.string.database_changed_message), total);
            messageView.setText(updateDatabaseMessage);
            messageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            yesButton.setVisibility(View.VISIBLE);
            cancelButton.setText(getString(R.string.no));
        }
        else
        {
            currentIndex++;

            PrimaryCacheTask task = new PrimaryCacheTask(cachePaths[currentIndex]);

            DictionaryManager.getInstance(getActivity()).queueTask(task);
        }
    }

    /**
     * Same chaining for the second pass; after the last path the dialog reports completion, swaps
     * Cancel for Close and only then becomes cancelable.
     */
    private void onSecondaryTaskFinished()
    {
        if (currentIndex == cachePaths.length - 1)
        {
            messageView.setText("Caching completed!");
            progressBar.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);

            setCancelable(true);
        }
        else
        {
            currentIndex++;

            SecondaryCacheTask task = new SecondaryCacheTask(cachePaths[currentIndex]);

            DictionaryManager.getInstance(getActivity()).queueTask(task);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Cancel shows a reminder alert and dismisses without stopping a queued task; once the
     * fragment is removed, that task's isAdded check stops the chain. Yes hides itself, turns No
     * back into Cancel and starts the second pass.
     */
    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
            ad.setMessage(getString(R.string.message_cache_index_later));
            ad.show();
            dismiss();
        } else if (v == yesButton) {
            yesButton.setVisibility(View.GONE);
            cancelButton.setText(getString(R.string.btn_cancel));
            progressBar.setVisibility(View.VISIBLE);

            startSecondaryCache();
        } else if (v == closeButton) {
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches are ignored until the second pass completes.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Window setup needs a dialog; without one, the fragment dismisses itself and returns no
        // view.
        if(getDialog() == null || getDialog().getWindow() == null) {
            dismiss();
            return null;
        }

        getDialog().getWindow().getAttributes().windowAnimations = R.style.AnimationScale_Window;
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.share_dialog_inset);
        // Runs before DialogFragment installs the returned view as content, which Android requires
        // for requestFeature to take effect.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog_cache_index, null, false);

        progressBar = view.findViewById(R.id.progressCaching);
        messageView = view.findViewById(R.id.textCacheMessage);
        cancelButton = view.findViewById(R.id.buttonCancel);
        yesButton = view.findViewById(R.id.buttonYes);
        closeButton = view.findViewById(R.id.buttonClose);

        cancelButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        super.onPause();
        isShowing = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        isShowing = true;
        // Starts the first pass only once; later resumes find cachePaths set and leave the running
        // chain alone.
        if (cachePaths == null)
            startPrimaryCache();
    }

    /**
     * First-pass task: each range report adds its read amount to totalSize across all
     * dictionaries. Completion advances the chain only while the fragment is attached.
     */
    private class PrimaryCacheTask extends OperationErrorHandler
    {

        public PrimaryCacheTask(String path) {
            super(path);
        }

        @Override
        public void onDone()
        {
            super.onDone();

            if (isAdded())
                onPrimaryTaskFinished();
        }

        @Override
        public void setRange(long read, long total) {
            super.setRange(read, total);
            totalSize += (int) read;
        }

        @Override
        protected Context getContext() {
            // Supplies the fragment's context to OperationErrorHandler; this is null once the
            // fragment is detached.
            return CacheIndexFragment.this.getContext();
        }
    }

    /**
     * Second-pass task: position reports go into the progress message, and completion advances the
     * chain only while the fragment is attached.
     */
    private class SecondaryCacheTask extends OperationErrorHandler
    {

        public SecondaryCacheTask(String path) {
            super(path);
        }

        @Override
        public void onDone() {
            super.onDone();

            if (isAdded())
                onSecondaryTaskFinished();
        }

        @Override
        public void setPosition(int indexStatus) {
            super.setPosition(indexStatus);

            // The first dictionary's position is kept separately, while each later dictionary
            // overwrites secondaryProgress. For example, 300 and 40 show "Caching 340 of" followed
            // by totalSize.
            if (currentIndex == 0)
                primaryProgress = indexStatus;
            else
                secondaryProgress = indexStatus;

            int progress = primaryProgress + secondaryProgress;
            messageView.setText("Caching " + progress + " of " + totalSize);
        }

        @Override
        public void setRange(long read, long total)
        {
            super.setRange(read, total);
        }

        @Override
        protected Context getContext() {
            return CacheIndexFragment.this.getContext();
        }
    }

}

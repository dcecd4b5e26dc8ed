package com.fenlerel.msdict.ocr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.fenlerel.msdict.ocr.ui.camera.CameraSource;
import com.fenlerel.msdict.ocr.ui.camera.CameraSourcePreview;
import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;
import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the rear camera, detects words in the camera feed and lists them;
 * tapping a listed word searches for it in the dictionary.
 */
public final class OcrCaptureActivity extends AppCompatActivity
{
    private static final String TAG = "OcrCaptureActivity";

    /**
     * Identifies the camera request in onRequestPermissionsResult; other codes go to the
     * superclass.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    // a text recognizer to process live camera feed.
    private OcrDetector textRecognizer;
    // a camera.
    private CameraSource cameraSource;

    private CameraSourcePreview preview;
    private GraphicOverlay<WordGraphic> overlay;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    private CompoundButton detectCheckBox;
    private CompoundButton focusCheckBox;
    private CompoundButton flashCheckBox;
    private Button clearButton;
    private ListView wordList;

    /**
     * Static and set in onCreate. It is used as the preview width when the camera is built.
     */
    private static int displayWidth;

    private AlertDialog permissionDialog;
    /**
     * Set by the last permission result. onResume reads it to choose between showing the dialog
     * and asking again.
     */
    private boolean rationaleNeeded;
    /**
     * Zero means no permission request is outstanding; it is reset when permission is granted.
     */
    private long permissionRequestTime;

    /**
     * When permission is already granted, the camera starts with autofocus on and flash off,
     * whatever the intent extras say.
     */
    private void checkCameraPermission() {
        // check for camera permission
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            startCamera(true, false);
        } else if (rationaleNeeded) { // if we should show rationale for permission:
            showPermissionDialog();
        } else {
            // Camera permission has not been granted yet. Request it directly.
            requestPermission();
        }
    }

    @SuppressLint("InlinedApi")
    private void startCamera(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        // A new recognizer is made on every call. Its processor feeds both the overlay and
        // wordAdapter, so onCreate must have created the adapter first.
        if (cameraSource != null)
            cameraSource.release();
        textRecognizer = new TextOcrDetector(context);
        textRecognizer.setProcessor(new TextBlockProcessor(overlay, wordAdapter));
        textRecognizer.attach(this);

        final double ratio = 2f;
        int width = displayWidth;
        // The preview height is a fixed 100 dp, converted to pixels.
        int height = GraphicOverlay.dpToPx(this, 100);
        cameraSource = new CameraSource.Builder(context, textRecognizer)
                .setFacing(0)
                .setPreviewSize(width, height).setRatio((float)ratio)
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
                .build();
    }

    /**
     * Always true, so every confirmed single tap counts as handled.
     */
    private boolean isTapInside(float x, float y) {
        return true;
    }

    /**
     * The dialog cannot be cancelled, so the user must either open Settings or close the camera
     * screen.
     */
    private void createPermissionDialog() {
        String msg = getString(R.string.permission_camera_rationale_dialog);
        // Create an AlertDialog Builder class
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);

        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String packageName = getPackageName();
                Uri uri = Uri.fromParts("package", packageName, null);
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                // Settings opens as its own task, outside this activity's stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        builder.setNegativeButton(R.string.button_close_camera, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setCancelable(false);
        permissionDialog = builder.create();
    }

    /**
     * A denial that arrives within 600 ms of the request is taken to mean the system showed no
     * prompt. Then the rationale dialog is shown. A request at t with a result at t+200 ms shows
     * the dialog; a result at t+2000 ms finishes the activity.
     */
    private boolean shouldShowRationale() {
        // Reset on each call, so only the latest result decides.
        rationaleNeeded = false;
        long nowTime = System.currentTimeMillis();
        final int timeout = 600;
        if (permissionRequestTime != 0 && nowTime - permissionRequestTime < timeout)
            rationaleNeeded = true;

        return rationaleNeeded;
    }

    private void requestPermission() {
        final String[] permissions = new String[] { Manifest.permission.CAMERA };
        ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
        // The time is taken right after the request; the result arrives later through a callback.
        permissionRequestTime = System.currentTimeMillis();
    }

    private void showPermissionDialog() {
        // The dialog is built once and reused.
        if (permissionDialog == null)
            createPermissionDialog();
        // onResume can run more than once while the dialog is up; this stops it being shown twice.
        if (!permissionDialog.isShowing())
            permissionDialog.show();
    }

    @SuppressLint("MissingPermission")
    private void startCameraSource() throws SecurityException {
        // The recognizer is started before the preview. Both are null until startCamera runs, and
        // then this call does nothing.
        if (textRecognizer != null)
            textRecognizer.start(this);

        if (cameraSource != null) {
            try {
                preview.start(cameraSource, overlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // The source is released and cleared, so the focus, flash and zoom handlers skip
                // it afterwards.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Restores the orientation that DisplayUtils.setupOrientation changed in onCreate.
        if (DisplayUtils.shouldRestoreOrientation(this))
            DisplayUtils.restoreOrientation(this);
    }

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        DisplayUtils.setupWindow(this.getWindow());
        DisplayUtils.setupOrientation(this);

        setContentView(R.layout.ocr_capture);

        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        preview = findViewById(R.id.preview);
        overlay = findViewById(R.id.graphicOverlay);
        detectCheckBox = findViewById(R.id.checkDetect);
        focusCheckBox = findViewById(R.id.checkFocus);
        flashCheckBox = findViewById(R.id.checkFlash);

        clearButton = findViewById(R.id.buttonClear);
        wordList = findViewById(R.id.listDetectedWords);
        // The adapter must exist before onResume calls startCamera, which hands it to the text
        // processor.
        wordAdapter = new WordListAdapter();
        wordList.setAdapter(wordAdapter);
        wordList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Searches for the tapped word in the main screen and closes the camera.
                LinearLayout linearLayout = (LinearLayout)view;
                TextView textView = linearLayout.findViewById(R.id.textWordItem);
                String word = textView.getText().toString();
                Intent intent = new Intent(OcrCaptureActivity.this, MainActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, word);
                OcrCaptureActivity.this.startActivity(intent);
                OcrCaptureActivity.this.finish();
            }
        });
        // The checkbox state is read directly in onTextDetected, so no action is needed when it
        // changes.
        detectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wordAdapter.clearWords();
            }
        });

        focusCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (cameraSource != null) {
                    // Unchecking switches to one-shot auto focus, not to no focus mode at all.
                    String focusMode = isChecked ?
                            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE:
                            Camera.Parameters.FOCUS_MODE_AUTO;
                    cameraSource.setFocusMode(focusMode);
                }
            }
        });

        flashCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (cameraSource != null) {
                    String flashMode = flashCheckBox.isChecked() ?
                            Camera.Parameters.FLASH_MODE_TORCH:
                            Camera.Parameters.FLASH_MODE_OFF;
                    cameraSource.setFlashMode(flashMode);
                }
            }
        });

        // Set here, before onResume builds the camera with this width.
        displayWidth = DisplayUtils.getDisplaySize(this).x;

        gestureDetector = new GestureDetector(this, new TapListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
    }

    private WordListAdapter wordAdapter;

    private class WordListAdapter extends BaseAdapter implements TextProcessor.TextListener
    {
        /**
         * Touched only on the UI thread.
         */
        private List<String> words = new ArrayList<String>();

        public void clearWords()
        {
            words.clear();
            notifyDataSetChanged();
        }

        @Override
        public void onTextDetected(final String text)
        {
            // While detection is off, words are dropped on the detector's thread before anything
            // is posted.
            if (!detectCheckBox.isChecked())
                return;

            // The list is changed only on the UI thread, because the adapter backs a ListView.
            OcrCaptureActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean alreadyInList = false;
                    // Duplicates are checked without regard to case, and the first spelling seen
                    // is kept: "Word" then "word" keeps only "Word".
                    for (String word : words)
                        if (word.toLowerCase().equals(text.toLowerCase()))
                        {
                            alreadyInList = true;
                            break;
                        }
                    if (!alreadyInList)
                    {
                        words.add(text);
                        notifyDataSetChanged();
                        // Scrolls to the newest word, which is always last.
                        wordList.smoothScrollToPosition(words.size()-1);
                    }
                }
            });
        }

        @Override
        public int getCount() {
            return words.size();
        }

        @Override
        public Object getItem(int position) {
            return words.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled rows and inflates only when none is given.
            if (convertView == null)
            {
                LayoutInflater inflater = OcrCaptureActivity.this.getLayoutInflater();
                convertView = inflater.inflate(R.layout.ocr_word_item, parent, false);
            }
            LinearLayout linearLayout = (LinearLayout)convertView;
            TextView  textView = linearLayout.findViewById(R.id.textWordItem);
            textView.setText(words.get(position));
            return convertView;
        }
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Must come first, because it may create the camera source that the next line starts. The
        // permission result also sets rationaleNeeded, which this check reads on the following
        // resume.
        checkCameraPermission();
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Only stops the preview; the camera is released in onDestroy.
        if (preview != null)
            preview.stop();
    }

    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (preview != null)
            preview.release();
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode != RC_HANDLE_CAMERA_PERM)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Empty results mean the request was interrupted, and they are treated as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // we have permission, so create the camerasource
            permissionRequestTime = 0;
            // Here the intent extras decide autofocus and flash; both are off when missing.
            startCamera(
                    getIntent().getBooleanExtra("AutoFocus", false),
                    getIntent().getBooleanExtra("UseFlash", false)
            );
            return;
        }

        // A denial that was not fast closes the activity instead of showing the dialog.
        if (shouldShowRationale())
            showPermissionDialog();
        else
            finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Both detectors are called in separate statements so each sees every event; a combined ||
        // would skip the second one.
        boolean handledByScale = scaleDetector.onTouchEvent(e);

        boolean handledByGesture = gestureDetector.onTouchEvent(e);

        return handledByScale || handledByGesture || super.onTouchEvent(e);
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        /* Responds to scaling events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *          retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         *          as handled. If an event was not handled, the detector
         *          will continue to accumulate movement until an event is
         *          handled. This can be useful if an application, for example,
         *          only wants to update scaling factors if the change is
         *          greater than 0.01.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false makes the detector keep accumulating, so the scale factor at the end
            // covers the whole pinch.
            return false;
        }

        /**
         * Responds to the beginning of a scaling gesture. Reported by
         * new pointers going down.
         *
         * @param detector The detector reporting the event - use this to
         *          retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing
         *          this gesture. For example, if a gesture is beginning
         *          with a focal point outside of a region where it makes
         *          sense, onScaleBegin() may return false to ignore the
         *          rest of the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Responds to the end of a scale gesture. Reported by existing
         * pointers going up.
         *
         * Once a scale has ended, {@link ScaleGestureDetector#getFocusX()}
         * and {@link ScaleGestureDetector#getFocusY()} will return focal point
         * of the pointers remaining on the screen.
         *
         * @param detector The detector reporting the event - use this to
         *          retrieve extended info about event state.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Zoom is applied once, when the pinch ends, using the accumulated factor.
            if (cameraSource != null)
                cameraSource.zoom(detector.getScaleFactor());
        }
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Notified when a tap occurs with the up motion event that triggered it.
         *
         * @param e The up motion event that completed the first tap
         * @return true if the event is consumed, else false
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // isTapInside is always true, so every confirmed tap is consumed here.
            return  isTapInside(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }
}

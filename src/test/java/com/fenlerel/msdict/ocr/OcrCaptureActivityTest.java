/*
 * Exercises the OCR camera screen under Robolectric. It is reached from the search box's camera
 * button, or from the launcher's CAM action through the licence screen. Camera info for id 0 is
 * registered with ShadowCamera before anything opens a camera. The preview's surface callbacks are
 * fired by hand to open the camera. A frame with a supplied text block then fills the overlay and
 * the word list, and tapping the word searches it in MainActivity. The private fields
 * textRecognizer, cameraSource and camera are read by reflection to reach the detector and the
 * Camera the screen holds.
 */
package com.fenlerel.msdict.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.fenlerel.msdict.ocr.ui.camera.CameraSource;
import com.fenlerel.msdict.ocr.ui.camera.CameraSourcePreview;
import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;
import com.fenlerel.msdict.viewer.EulaActivity;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.SearchResults;
import com.fenlerel.msdict.viewer.StartedApp;
import com.fenlerel.msdict.viewer.views.SearchView;
import com.google.android.gms.vision.text.TextBlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class OcrCaptureActivityTest {

    @Test
    public void searchBoxCameraButtonOpensTheCameraWhoseTappedWordShowsItsArticle() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            // The permission is granted before the click, so no permission request stands between
            // the button and the open camera.
            shadowOf(s.app).grantPermissions(Manifest.permission.CAMERA);
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            // Id 0 is the camera that getLastOpenedCameraId is expected to report once the surface
            // exists.
            ShadowCamera.addCameraInfo(0, back);

            // the camera button at the end of the search box's bar, laid out beside the query field
            SearchView box = s.main.findViewById(R.id.search_view);
            ViewGroup bar = box.findViewById(androidx.appcompat.R.id.search_bar);
            // The button is the bar's last child, and a positive width shows it was laid out
            // beside the query field.
            View camera = bar.getChildAt(bar.getChildCount() - 1);
            assertTrue(camera.getWidth() > 0);
            camera.performClick();
            // Robolectric records the started intent but launches nothing, so the activity is
            // built from that intent by hand.
            Intent open = shadowOf(s.main).getNextStartedActivity();
            assertEquals(OcrCaptureActivity.class.getName(), open.getComponent().getClassName());
            OcrCaptureActivity activity = Robolectric.buildActivity(OcrCaptureActivity.class, open).setup().get();

            // the preview's surface appears: the camera opens
            openSurface(activity);
            assertEquals(0, ShadowCamera.getLastOpenedCameraId());

            // a frame in which the recognizer reports one block: a word box and a listed word
            Field field = OcrCaptureActivity.class.getDeclaredField("textRecognizer");
            field.setAccessible(true);
            TextOcrDetector detector = (TextOcrDetector) field.get(activity);
            // The supplied block is what the recognizer reports for the next frame, so the frame's
            // zeroed NV21 image data need not hold readable text.
            detector.getRecognizer().supply(new TextBlock("pear", new Rect(1, 1, 20, 10)));
            detector.receiveFrame(new com.google.android.gms.vision.Frame.Builder()
                    .setImageData(ByteBuffer.allocate(64 * 48 * 2), 64, 48, android.graphics.ImageFormat.NV21)
                    .build());
            // The detector's results reach the overlay and the list only once the main looper has
            // run the posted work.
            shadowOf(Looper.getMainLooper()).idle();
            GraphicOverlay<?> overlay = activity.findViewById(R.id.graphicOverlay);
            assertEquals(1, overlay.getGraphics().size());
            ListView list = activity.findViewById(R.id.listDetectedWords);
            assertEquals(1, list.getAdapter().getCount());

            // tapping it searches it in the main screen, where its article opens
            list.measure(0, 0);
            list.layout(0, 0, 1000, 1000);
            shadowOf(list).performItemClick(0);
            Intent search = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEARCH, search.getAction());
            assertEquals("pear", search.getStringExtra(SearchManager.QUERY));
            assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
            assertTrue(activity.isFinishing());
            // Delivering the intent through the existing controller sends the search to the
            // running MainActivity instead of starting another one.
            s.controller.newIntent(search);
            s.idle();
            assertTrue(SearchResults.openArticle(s, "pear").contains("sweet fruit"));
        }
    }

    @Test
    public void launcherCamActionAsksForTheCameraThenFocusAndFlashFollowTheBoxes() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // a camera with a torch and continuous focus (Robolectric keeps one parameter set per id)
        Camera.Parameters supported = Camera.open(0).getParameters();
        supported.set("flash-mode-values", "off,torch");
        supported.set("focus-mode-values", "auto,continuous-picture");

        // the launcher's CAM action opens the camera screen once the licence is accepted
        Intent cam = new Intent("CAM").setClassName(RuntimeEnvironment.getApplication(), EulaActivity.class.getName());
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, cam).setup().get();
        ((CheckBox) eula.findViewById(R.id.checkAccept)).setChecked(true);
        eula.findViewById(R.id.buttonAccept).performClick();
        Intent next = shadowOf(eula).getNextStartedActivity();
        assertEquals(OcrCaptureActivity.class.getName(), next.getComponent().getClassName());

        // without the permission it is asked for; once granted, the extras choose focus and flash
        next.putExtra("AutoFocus", true).putExtra("UseFlash", true);
        ActivityController<OcrCaptureActivity> controller = Robolectric.buildActivity(OcrCaptureActivity.class, next).setup();
        OcrCaptureActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Granting in the shadow application and then calling onRequestPermissionsResult plays the
        // user's answer to the dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The pause and resume run the resume path that starts the camera again, before its
        // surface is created.
        controller.pause().resume();
        openSurface(activity);

        // the resume after the permission dialog starts the camera again, as the code says
        // "whatever the intent extras say": continuous focus, no torch
        Camera.Parameters parameters = openedCamera(activity).getParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());
        assertEquals("auto", parameters.getFlashMode());

        // the boxes switch the torch on and focus to one-shot auto focus
        ((CheckBox) activity.findViewById(R.id.checkFlash)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.checkFocus)).setChecked(false);
        parameters = openedCamera(activity).getParameters();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
    }

    /**
     * Robolectric creates no real surface, so each registered callback's surfaceCreated is called
     * on the fake holder to let the preview start the camera.
     */
    private static void openSurface(OcrCaptureActivity activity) {
        CameraSourcePreview preview = activity.findViewById(R.id.preview);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    private static Camera openedCamera(OcrCaptureActivity activity) throws Exception {
        // The Camera is nested two private fields deep: the activity's cameraSource, then that
        // source's camera.
        Field source = OcrCaptureActivity.class.getDeclaredField("cameraSource");
        source.setAccessible(true);
        Field camera = CameraSource.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(source.get(activity));
    }
}

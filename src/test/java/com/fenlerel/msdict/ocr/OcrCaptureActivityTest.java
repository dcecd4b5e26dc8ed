package com.fenlerel.msdict.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import com.fenlerel.msdict.ocr.ui.camera.CameraSourcePreview;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.google.android.gms.vision.text.TextBlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class OcrCaptureActivityTest {

    @Test
    public void cameraStartsAndATappedWordIsSearchedInTheMainScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        OcrCaptureActivity activity = Robolectric.buildActivity(OcrCaptureActivity.class).setup().get();

        // the preview's surface appears: the camera opens
        CameraSourcePreview preview = activity.findViewById(R.id.preview);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // a frame in which the recognizer reports one block
        Field field = OcrCaptureActivity.class.getDeclaredField("textRecognizer");
        field.setAccessible(true);
        TextOcrDetector detector = (TextOcrDetector) field.get(activity);
        detector.getRecognizer().supply(new TextBlock("Hello", new Rect(1, 1, 20, 10)));
        detector.receiveFrame(new com.google.android.gms.vision.Frame.Builder()
                .setImageData(ByteBuffer.allocate(64 * 48 * 2), 64, 48, android.graphics.ImageFormat.NV21)
                .build());
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.listDetectedWords);
        assertEquals(1, list.getAdapter().getCount());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        shadowOf(list).performItemClick(0);

        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("Hello", search.getStringExtra(SearchManager.QUERY));
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

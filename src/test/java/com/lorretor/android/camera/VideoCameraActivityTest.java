/*
 * Launches VideoCameraActivity in video mode against Robolectric's shadow camera and media
 * recorder. Robolectric creates no real surface, so the test calls the preview surface's callbacks
 * by hand. It checks which camera is used, that the preview starts, that the shutter starts and
 * stops recording into the activity's output file, and that destroying the surface releases the
 * camera. The fields camera, isRecording, mMediaRecorder and photo are read directly, so they must
 * be visible from this package.
 */
package com.lorretor.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class VideoCameraActivityTest {

    @Test
    public void startsThePreviewAndTogglesRecordingWithTheShutter() {
        // Two cameras are registered, index 0 facing back and index 1 with default info, so the
        // device reports two cameras.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoCameraActivity.class)
                .putExtra("isVideo", true);
        VideoCameraActivity activity = Robolectric.buildActivity(VideoCameraActivity.class, intent).setup().get();

        // Video keeps to camera 0 and hides the flip button even on a two-camera device.
        assertEquals(View.GONE, activity.findViewById(R.id.flip_camera).getVisibility());

        SurfaceView preview = activity.findViewById(R.id.preview);
        SurfaceHolder holder = preview.getHolder();
        // Each registered callback gets the calls a real surface would make, created and then
        // changed to a 480 by 640 RGBA size, after which the preview is expected to be running.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 640);
        }
        assertTrue(shadowOf(activity.camera).isPreviewing());

        View shutter = activity.findViewById(R.id.take_picture);
        // The first click starts recording: the flag is set, the shutter is selected, and the
        // recorder is recording into the activity's photo file.
        shutter.performClick();
        assertTrue(activity.isRecording);
        assertTrue(shutter.isSelected());
        ShadowMediaRecorder recorder = shadowOf(activity.mMediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(activity.photo.getAbsolutePath(), recorder.getOutputPath());

        // The second click stops recording, clears the selection and returns the recorder to its
        // initial state.
        shutter.performClick();
        assertFalse(activity.isRecording);
        assertFalse(shutter.isSelected());
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());

        // Leaving the screen gives the camera back.
        Camera camera = activity.camera;
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertTrue(shadowOf(camera).isReleased());
    }
}

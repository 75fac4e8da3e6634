/*
 * Records short video clips through MediaRecorder on the default camera, or defers to the parent's
 * photo capture when the intent's "isVideo" extra is false. The surface callbacks open the camera
 * and start the preview; takePicture then toggles recording, running setupRecorder,
 * prepareRecorder and start() in that order, and later stop, reset and lock. Reaching a recorder
 * limit calls recordingFinished, which hands the output path back through a result intent or to a
 * named activity.
 */
package com.lorretor.android.camera;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import java.util.List;

@SuppressLint("NewApi")
public class VideoCameraActivity extends CameraActivity implements View.OnClickListener, MediaRecorder.OnInfoListener, SurfaceHolder.Callback {

    protected MediaRecorder mMediaRecorder;
    
    private boolean isVideo = false;

    protected int mRotation = 0;
    protected int mWidth = 480;
    protected int mHeight = 320;
    protected boolean isRecording = false;

    private static final String TAG = "VideoCameraActivity";

    public void setupRecorder() {

        // The camera must be unlocked before setCamera so the recorder can take it over; the
        // preview is stopped first except on the model "DROID3".
        mMediaRecorder.reset();

        if (android.os.Build.MODEL.compareTo("DROID3") != 0) {

            camera.stopPreview();

        }

        camera.unlock();

        mMediaRecorder.setCamera(camera);

        // Set sources
        mMediaRecorder.setOnInfoListener(this);
        // MediaRecorder needs this order: sources, then output format, then bit rate, size and
        // encoders, all before prepare.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        try {

            mMediaRecorder.setVideoEncodingBitRate(1000000);

        }
        catch (Throwable e) {}

        try {

            // Sizes the clip from the last surface size; if that throws, a fixed 480x320 is used.
            videoCameraPreviewSize(mWidth, mHeight);

        }
        catch (Throwable e) {
            e.printStackTrace();
            mMediaRecorder.setVideoSize(480, 320);
        }

        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        mMediaRecorder.setMaxDuration(15000); // 15 SECONDS

        mMediaRecorder.setOutputFile(photo.getAbsolutePath());

        try {

            // Orientation hint is only applied on this model
            if (android.os.Build.MODEL.compareTo("SPH-D710") == 0) {

                mMediaRecorder.setOrientationHint(mRotation);

            }

        }
        catch (Throwable e) {}

    }

    /**
     * Errors are only logged; when prepare failed, start() in takePicture fails and is caught there.
     */
    public void prepareRecorder() {

        try {

            // MediaRecorder needs the preview surface set before prepare.
            mMediaRecorder.setPreviewDisplay(previewHolder.getSurface());

        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        try {

            mMediaRecorder.prepare();

        }
        catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate (Bundle savedInstanceState) {

        isVideo = getIntent().getBooleanExtra("isVideo", false);
        
        super.onCreate(savedInstanceState);

        mMediaRecorder = new MediaRecorder();
        
        createFile();
    }

    @Override
    public void orientationChanged(int orientation) {
        
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;

        Camera.CameraInfo info = new Camera.CameraInfo();

        Camera.getCameraInfo(mCurrentCamera, info);

        // Rounds to the nearest multiple of 90 and adds the sensor angle: 350 becomes 360, and a
        // sensor orientation of 90 gives (90+360)%360 = 90.
        orientation = (orientation + 45) / 90 * 90;

        mRotation = (info.orientation + orientation) % 360;

    }

    @Override
    public void setupFlipCamera () {
        
        // Only camera 0 is used for video, so the flip button is hidden.
        View view = findViewById(R.id.flip_camera);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void surfaceCreated (SurfaceHolder holder) {
        
        // The camera is opened only once; later surface recreations just reattach the holder.
        mCurrentCamera = 0;
        if (camera == null) {
            
            camera = Camera.open();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                if (orientationEventListener.canDetectOrientation()) {
                    orientationEventListener.enable();
                }
            }
        }
        
        try {
            
            camera.setPreviewDisplay(previewHolder);
            
        }
        catch (Throwable e) {
            
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void surfaceChanged (SurfaceHolder holder, int format, int w, int h) {
        
        parameters = camera.getParameters();
        
        // Stored for setupRecorder to size the clip; inPreview lets takePicture act.
        this.mWidth = w;
        this.mHeight = h;
        
        cameraPreviewSize(w, h);
        
        inPreview = true;
        camera.setParameters(parameters);
        camera.startPreview();
    }

    public void videoCameraPreviewSize(int w, int h) {

        // Uses the supported size closest to 3:4 as the video size; a null list leaves the
        // recorder size as is.
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        DSize optimalSize = getOptimalPreviewSize(sizes, w, h, (3.0f/4.0f));

        if (sizes != null) {

            mMediaRecorder.setVideoSize(optimalSize.width, optimalSize.height);

        }

    }

    @Override
    public void cameraRelease () {

        try {

            // stop throws when nothing is recording; it is logged and the flags are still cleared
            // before the parent releases the camera.
            mMediaRecorder.stop();
            mMediaRecorder.reset();

        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        isRecording = false;
        inPreview = false;

        super.cameraRelease();

    }

    @Override
    public void cancel() {

        try {

            // If stop throws, reset and lock are skipped silently.
            mMediaRecorder.stop();
            mMediaRecorder.reset();

            camera.lock();
        }
        catch (Throwable e) {}

        super.cancel();

    }

    @Override
    public void takePicture() {

        // Does nothing until surfaceChanged has started the preview.
        if (inPreview) {

            if (isVideo == true) {

                if (isRecording) {

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                        orientationEventListener.enable();
                    }

                    isRecording = false;

                    // stop can throw right after start; the recorder is reset regardless and the
                    // camera relocked.
                    try {
                        mMediaRecorder.stop();
                    }
                    catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    mMediaRecorder.reset();

                    try {

                        camera.lock();

                    }
                    catch (Throwable e) {}

                }

                else {

                    // The listener stays paused while recording, so mRotation, read by
                    // setupRecorder below, keeps the value it had when recording began.
                    orientationEventListener.disable();

                    setupRecorder();

                    prepareRecorder();

                    try {
                        mMediaRecorder.start();

                        isRecording = true;
                    }
                    catch (Throwable e) {
                        // A failed start resets the recorder, relocks the camera and restarts the
                        // preview, leaving isRecording false so the next tap tries again.
                        e.printStackTrace();
                        mMediaRecorder.reset();
                        try {
                            camera.lock();
                            camera.startPreview();
                        }
                        catch (Throwable t) {}
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                            orientationEventListener.enable();
                        }
                    }

                }

                findViewById(R.id.take_picture).setSelected(isRecording);

            }
            else {
                super.takePicture();
            }
        }

    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {

        // Both the duration and file-size limits end the clip the same way; other codes are
        // ignored.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {

            recordingFinished();

        }
        else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {

            recordingFinished();
        }
    }

    public void recordingFinished() {

        isRecording = false;

        try {

            mMediaRecorder.stop();

            mMediaRecorder.reset();

            camera.lock();

        }
        catch (Throwable e) {}

        findViewById(R.id.take_picture).setSelected(isRecording);
        
        Intent result = new Intent();
        result.putExtras(getIntent());
        result.putExtra(EXTRA_PHOTO_PATH, photo.getAbsolutePath());

        // With no target class the path returns to the caller; otherwise the named activity is
        // started, and finishActivity decides whether this screen closes or waits under request
        // code 666.
        if (className == null) {

            setResult(RESULT_OK, result);

            finish();
        
        }
        else {
            
            if (packageName == null) {
                result.setClassName(this.getPackageName(), this.className);
            }
            else {
                result.setClassName(packageName, className);
            }

            if (finishActivity) {
                startActivity(result);
                finish();
            }
            else {
                startActivityForResult(result, 666);
            }
        }

    }

}

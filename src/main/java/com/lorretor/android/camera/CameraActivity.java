package com.lorretor.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Full-screen camera preview that takes one photo and hands its path back: as the result
 * ("photoPath", with every extra of the starting intent), or to the activity named by the
 * "className" (and "packageName") extras.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback {

    /** Extras of the starting intent */
    public static final String EXTRA_CLASS_NAME = "className";
    public static final String EXTRA_PACKAGE_NAME = "packageName";
    public static final String EXTRA_FINISH_ACTIVITY = "finishActivity";
    public static final String EXTRA_PHOTO_NAME = "photoName";
    /** Extra of the result: the absolute path of the photo */
    public static final String EXTRA_PHOTO_PATH = "photoPath";

    /**
     * A preview or picture size. isInverted tells that the camera reports it in landscape while
     * the screen is compared in portrait.
     */
    public static class DSize {
        public int width;
        public int height;
        public boolean isInverted = false;

        public DSize(int w, int h) {
            width = w;
            height = h;
        }
    }

    protected Camera camera;
    protected Camera.Parameters parameters;
    protected int mCurrentCamera = 0;
    protected boolean inPreview = false;

    protected SurfaceView preview;
    protected SurfaceHolder previewHolder;
    protected OrientationEventListener orientationEventListener;

    protected File photo;

    protected String className;
    protected String packageName;
    protected boolean finishActivity = true;

    /** Rotation the next photo is taken with, kept up to date by orientationChanged. */
    protected int mPictureRotation = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        Intent intent = getIntent();
        className = intent.getStringExtra(EXTRA_CLASS_NAME);
        packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        finishActivity = intent.getBooleanExtra(EXTRA_FINISH_ACTIVITY, true);

        preview = (SurfaceView) findViewById(R.id.preview);
        previewHolder = preview.getHolder();
        previewHolder.addCallback(this);

        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                orientationChanged(orientation);
            }
        };

        findViewById(R.id.take_picture).setOnClickListener(this);
        setupFlipCamera();
    }

    /**
     * The flip button shows only when the device has more than one camera.
     */
    public void setupFlipCamera() {
        View view = findViewById(R.id.flip_camera);
        if (view == null) return;
        if (Camera.getNumberOfCameras() > 1) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);
        }
        else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the photo upright: the device angle, rounded to a quarter turn, is combined with the
     * sensor's mount angle (subtracted for a front camera, which is mirrored).
     */
    public void orientationChanged(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCurrentCamera, info);

        // Rounds to the nearest quarter turn: 44 gives 0, 45 gives 90, and 359 gives 360, which
        // the modulo below folds. For example, a back camera mounted at 90 with the device at 359
        // gives (90 + 360) % 360 = 90. A front camera mounted at 270 with the device at 90 gives
        // (270 - 90 + 360) % 360 = 180.
        orientation = (orientation + 45) / 90 * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mPictureRotation = (info.orientation - orientation + 360) % 360;
        }
        else {
            mPictureRotation = (info.orientation + orientation) % 360;
        }
    }

    public void createFile() {
        photo = CameraUtils.createPhotoFile(this, getIntent().getStringExtra(EXTRA_PHOTO_NAME));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.take_picture) {
            takePicture();
        }
        else if (id == R.id.flip_camera) {
            flipCamera();
        }
    }

    public void flipCamera() {
        int count = Camera.getNumberOfCameras();
        if (count < 2) return;
        cameraRelease();
        mCurrentCamera = (mCurrentCamera + 1) % count;
        // The surface stays alive while switching, so no callbacks arrive. Both callbacks are
        // therefore called here to open the next camera and restart its preview at the current
        // size.
        surfaceCreated(previewHolder);
        surfaceChanged(previewHolder, PixelFormat.UNKNOWN, preview.getWidth(), preview.getHeight());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) {
            try {
                camera = Camera.open(mCurrentCamera);
            }
            catch (RuntimeException e) {
                // The camera is missing or held by another app.
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                // The activity ends with RESULT_CANCELED.
                cancel();
                return;
            }
            // The orientation listener runs only while a camera is open; cameraRelease disables
            // it.
            if (orientationEventListener.canDetectOrientation()) {
                orientationEventListener.enable();
            }
        }

        try {
            camera.setPreviewDisplay(holder);
        }
        catch (Throwable e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (camera == null) return;
        // The preview is stopped before the parameters change and started again afterwards.
        if (inPreview) {
            camera.stopPreview();
        }

        parameters = camera.getParameters();
        cameraPreviewSize(w, h);
        camera.setParameters(parameters);
        camera.startPreview();
        inPreview = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cameraRelease();
    }

    /**
     * Sets the supported preview size whose shape is closest to the surface's.
     */
    public void cameraPreviewSize(int w, int h) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // With no supported sizes, or a zero-size surface, the camera's current preview size is
        // kept.
        if (sizes == null || Math.max(w, h) == 0) return;

        // Short side over long side, as getOptimalPreviewSize compares them.
        float aspectRatio = (float) Math.min(w, h) / Math.max(w, h);
        DSize optimalSize = getOptimalPreviewSize(sizes, w, h, aspectRatio);
        parameters.setPreviewSize(optimalSize.width, optimalSize.height);
    }

    public DSize getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h, float aspectRatio) {
        return CameraUtils.getOptimalPreviewSize(sizes, w, h, aspectRatio);
    }

    public void cameraRelease() {
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        // The preview is stopped before the camera is released, and the field is nulled so
        // surfaceCreated opens a new one.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        inPreview = false;
    }

    public void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    /**
     * Takes the photo; ignored until the preview runs, and while a photo is being taken.
     */
    public void takePicture() {
        if (!inPreview || camera == null) return;
        // Cleared at once, so a second tap before the picture callback does nothing.
        inPreview = false;

        // The file is created once and then reused, so a later picture writes to the same path.
        if (photo == null) {
            createFile();
        }
        // The rotation current at the moment of the tap is the one applied to this photo.
        parameters.setRotation(mPictureRotation);
        camera.setParameters(parameters);
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                pictureTaken(data);
            }
        });
    }

    public void pictureTaken(byte[] data) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(photo);
            out.write(data);
        }
        catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            cancel();
            return;
        }
        finally {
            try {
                if (out != null) out.close();
            }
            catch (IOException e) {}
        }

        Intent result = new Intent();
        // Every extra of the starting intent is copied, so the receiver gets its request data back
        // along with the path.
        result.putExtras(getIntent());
        result.putExtra(EXTRA_PHOTO_PATH, photo.getAbsolutePath());

        // With no target class, the path is returned as the result. Otherwise the named activity
        // is started, and this one finishes unless finishActivity is false.
        if (className == null) {
            setResult(RESULT_OK, result);
            finish();
        }
        else {
            // Without a package name, the class is looked up in this app's package.
            result.setClassName(packageName == null ? getPackageName() : packageName, className);
            if (finishActivity) {
                startActivity(result);
                finish();
            }
            else {
                startActivityForResult(result, 666);
            }
        }
    }

    /**
     * The clockwise rotation in degrees that the photo's EXIF data asks for, 0 when it has none or
     * cannot be read.
     */
    public static int getExifOrientation(String filePath) {
        try {
            ExifInterface exif = new ExifInterface(filePath);
            // A missing tag counts as normal; mirrored and transposed values also give 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }
}

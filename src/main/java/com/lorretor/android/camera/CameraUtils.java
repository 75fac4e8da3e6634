/*
 * Two stateless helpers for the camera screens. One picks a file location for a captured photo or
 * clip, falling back from the app's external files directory to a path built on shared storage,
 * and then to internal storage. The other chooses the supported camera size whose aspect ratio is
 * closest to a requested one.
 */
package com.lorretor.android.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;

import com.lorretor.android.camera.CameraActivity.DSize;

import java.io.File;
import java.util.Date;
import java.util.List;

public class CameraUtils {
    
    public static File createPhotoFile (Context context, String name) {
        
        // The name defaults to the current time in milliseconds; a non-null name replaces it
        // unchanged.
        String photoName = new Date().getTime() + "";
        
        if (name != null) {
            photoName = name;
        }
        
        File photo = null;
        try {
            File mediaStorageDir = context.getExternalFilesDir(null);
            
            // A null directory throws a NullPointerException and a path without "files" throws
            // explicitly; both land in the catch below, which builds the shared-storage path
            // instead.
            if (!mediaStorageDir.getAbsolutePath().contains("files")) {
                throw new Exception("");
            }
            
            // Create a media file name
            photo = new File(mediaStorageDir, photoName);
        }
        catch (Throwable e) {
            
            e.printStackTrace();
            
            String packageName = context.getPackageName();
            
            // Fall back to the app's files folder on shared external storage
            File externalPath = Environment.getExternalStorageDirectory();
            File fileDir = new File( externalPath.getAbsolutePath()
                    + "/Android/data/"
                    + packageName
                    + "/files");
            
            photo = new File(fileDir.getAbsolutePath()
                    + "/"
                    + photoName);
            
            try {
                
                fileDir.mkdirs();
            
            }
            catch (Throwable e2) {
                e2.printStackTrace();
            }
        }
        
        try {
            // Probes the chosen location: a missing file is created and deleted again to test
            // writing, while an existing file is kept. If the probe throws, a path formed from
            // getFilesDir() and the name is returned instead.
            if (!photo.exists()) {
                
                photo.createNewFile();
                photo.delete();
            }
            else {
                photo.canRead();
            }
        }
        catch (Throwable e) {
            photo = new File(context.getFilesDir().toString() + photoName);
        }
        
        return photo;
        
    }
    
    /**
     * Returns w and h unchanged for a null or empty list; otherwise returns one listed entry's own
     * width and height, with isInverted set when the sizes are landscape.
     */
    public static DSize getOptimalPreviewSize (List<Camera.Size> sizes, int w, int h, float aspectRatio) {
        
        DSize size = new DSize(w, h);
        if (sizes == null || sizes.size() < 1) {
            return size;
        }
        
        boolean isTrueWidthMax = false;
        float xScale = sizes.get(0).width;
        float yScale = sizes.get(0).height;
        
        // Find the first non-square size to decide the orientation
        int i = 0;
        while (i < sizes.size()) {
            if (sizes.get(i).width != sizes.get(i).height) {
                break;
            }
            i++;
        }
        
        // When the first non-square size is wider than tall, ratios are taken as height over
        // width. Example: entries 640x480 and 1280x720 with aspectRatio 0.75 give ratios 0.75 and
        // 0.5625, so 640x480 wins with delta 0.
        if (sizes.get(i).width > sizes.get(i).height) {
            isTrueWidthMax = true;
        }
        if (isTrueWidthMax == true) {
            xScale = sizes.get(i).height;
            yScale = sizes.get(i).width;
            
            size.isInverted = true;
        }
        
        int index = 0;
        float previousAspectRatio = xScale / yScale;
        float previousDeltaAspectRatio = previousAspectRatio - aspectRatio;
        for (i = 0; i < sizes.size(); i++) {
            
            if (isTrueWidthMax == true) {
                xScale = sizes.get(i).height;
                yScale = sizes.get(i).width;
            }
            else {
                xScale = sizes.get(i).width;
                yScale = sizes.get(i).height;
            }
            
            float currentAspectRatio = xScale / yScale;
            float currentDeltaAspectRatio = currentAspectRatio - aspectRatio;
            if (Math.abs(currentDeltaAspectRatio) < Math.abs(previousDeltaAspectRatio)) {
                index = i;
                previousAspectRatio = currentAspectRatio;
                previousDeltaAspectRatio = currentDeltaAspectRatio;
            }
            else if (Math.abs(currentDeltaAspectRatio) == Math.abs(previousDeltaAspectRatio)) {
                int previousDensity = sizes.get(index).width * sizes.get(index).height;
                float currentDensity = xScale * yScale;
                int targetDensity = w * h;
                if (previousDensity < targetDensity && currentDensity >= previousDensity) {
                    index = i;
                    previousAspectRatio = currentAspectRatio;
                    previousDeltaAspectRatio = currentDeltaAspectRatio;
                }
                else if (previousDensity > targetDensity && currentDensity < previousDensity && currentDensity >= targetDensity) {
                    index = i;
                    previousAspectRatio = currentAspectRatio;
                    previousDeltaAspectRatio = currentDeltaAspectRatio;
                }
            }
        }
        size.width = sizes.get(index).width;
        size.height = sizes.get(index).height;
        
        return size;
    }
}

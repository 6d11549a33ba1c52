/*
 * Keeps one process-wide torch controller: it opens the default camera, switches its flash to
 * torch mode and starts a preview onto a throwaway texture, and releases the camera when stopped.
 * The on flag and the camera handle live in the single instance, so all callers share that state.
 */
package de.pridaria.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Build;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class FlashlightHelper {

    private static FlashlightHelper instance;

    private Camera camera;
    private boolean isFlashlightOn = false;
    private SurfaceTexture mPreviewTexture;

    private FlashlightHelper() {

    }

    /**
     * Lazily creates the instance on the first call; later calls return that same object.
     */
    public static FlashlightHelper getInstance() {
        if (instance == null) {
            instance = new FlashlightHelper();
        }
        return instance;
    }

    public boolean isFlashLightAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @SuppressLint("NewApi")
	public void startFlashlight() {
        // Does nothing below Honeycomb, where SurfaceTexture and setPreviewTexture are not
        // available, or while a camera is already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && camera == null && !isFlashlightOn) {

            camera = Camera.open();
            Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            // Dummy SurfaceTexture as preview target for the camera
            mPreviewTexture = new SurfaceTexture(0);
            try {
                camera.setPreviewTexture(mPreviewTexture);
			} catch (IOException ioe) {
				// Ignore.
			}
            camera.startPreview();

            isFlashlightOn = true;
        }
    }

    public void stopFlashlight() {
        // Releasing the camera and nulling the handle lets a later startFlashlight open it again.
        if (camera != null) {
            isFlashlightOn = false;
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public boolean isFlashlightOn(){
        return isFlashlightOn;
    }

}

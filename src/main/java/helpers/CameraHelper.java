/*
 * Wraps Camera.open so callers test for a null Camera instead of catching its RuntimeException;
 * isCameraOpen checks only for null.
 */
package helpers;

import android.hardware.Camera;

/**
 * Opens the device's first back-facing camera.
 */
public class CameraHelper {
    /**
     * Returns null when the camera is missing or in use.
     */
    public static Camera open() {
        try {
            return Camera.open();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean isCameraOpen(Camera camera) {
        return camera != null;
    }
}

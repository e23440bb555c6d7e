/*
 * Opens the camera when the holder's surface is created, turns its preview to match the current
 * screen rotation, and sends the preview to that surface. surfaceDestroyed stops and releases it.
 * mCamera is the only state the callbacks share: surfaceCreated sets it, and releaseCamera clears
 * it, so both a failed start and a destroyed surface leave it null. surfaceChanged does nothing,
 * so a size change does not restart the preview.
 */
package com.mitabex.cooleer.view.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.mitabex.cooleer.utils.Dbug;

/**
 * Shows the phone's back camera in the holder's surface while the surface exists.
 */
@SuppressWarnings("deprecation")
public class SurfaceViewCallback implements SurfaceHolder.Callback {

    private static final String TAG = "SurfaceViewCallback";
    private Context mContext;
    /**
     * Null whenever no camera is held; releaseCamera checks it, so calling release twice does
     * nothing.
     */
    private Camera mCamera;

    public SurfaceViewCallback(Context context) {
        mContext = context;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() gives the first back camera, or null when the phone has none.
            mCamera = Camera.open();
            // Nothing was opened, so there is nothing to release and mCamera stays null.
            if (mCamera == null) return;
            mCamera.setDisplayOrientation(getDisplayOrientation());
            // The orientation and the preview display are both set before startPreview, because
            // the preview needs a surface to draw on.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            Dbug.e(TAG, "camera preview failed: " + e);
            // Any failing step releases whatever camera was opened, so a half-configured camera is
            // not left held.
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface the preview draws on is going away, so the camera is stopped and released
        // here.
        releaseCamera();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            // Cleared so a later release, such as a destroy after a failed create, skips the
            // camera.
            mCamera = null;
        }
    }

    /**
     * The turn that makes the back camera's picture upright on the screen as it is held now.
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop stops with info holding the back camera's data. If no camera faces back, info
        // holds the last camera's data, and with no cameras it keeps its default orientation.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) break;
        }
        int rotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Adding 360 keeps the value non-negative before the modulo. For example, a back camera
        // mounted at 90 gives 90 at ROTATION_0, (90-90+360)%360 = 0 at ROTATION_90, and
        // (90-270+360)%360 = 180 at ROTATION_270.
        return (info.orientation - degrees + 360) % 360;
    }
}

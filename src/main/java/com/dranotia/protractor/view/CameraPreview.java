/*
 * Runs a camera preview on this surface and passes the bytes of a taken picture to a
 * ShootListener. The surface callbacks drive the preview: creation starts it, and each size or
 * format change stops it and starts it again on the holder. release stops the preview and frees
 * the camera, and the camera must not be used after that.
 */
package com.dranotia.protractor.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview and hands the JPEG bytes of a taken picture to its listener.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public interface ShootListener {
        void onShoot(byte[] data);
    }

    private final Camera camera;
    private final ShootListener listener;

    public CameraPreview(Context context, Camera camera, ShootListener listener) {
        super(context);
        this.camera = camera;
        this.listener = listener;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A change can arrive with no surface behind the holder; there is nothing to draw to then,
        // so the running preview is left as it is.
        if (holder.getSurface() == null) {
            return;
        }
        // The preview is stopped before it is pointed at the holder again, so it restarts on the
        // changed surface.
        camera.stopPreview();
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("CameraPreview", "Preview failed", e);
        }
    }

    public void takePicture() {
        // Only the JPEG callback is given, with shutter and raw left null, so the listener hears
        // of each picture once, with the JPEG bytes.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                listener.onShoot(data);
            }
        });
    }

    /** Stops the preview and frees the camera for other apps. */
    public void release() {
        // stopPreview comes before release; after release the Camera object can no longer be used.
        camera.stopPreview();
        camera.release();
    }
}

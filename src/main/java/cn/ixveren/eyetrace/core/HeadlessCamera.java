/*
 * Opens a camera through the old android.hardware.Camera API with an offscreen SurfaceTexture as
 * the preview target, so preview frames arrive without any view on screen. start takes the first
 * front-facing camera, or camera 0 when there is none, asks for NV21 and for 640 × 480 when that
 * size is offered, and passes each frame on with its actual size and an elapsed-realtime
 * timestamp. start, stop and restart are synchronized on the instance; start does nothing while a
 * camera is open, and stop may be called repeatedly. The upright rotation is worked out once per
 * start from the display rotation at that moment.
 */
package cn.ixveren.eyetrace.core;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Camera without a preview view: NV21 preview frames go to a {@link FrameListener}, the front
 * camera preferred. Failures are reported through onCameraError, never thrown.
 */
@SuppressWarnings("deprecation")
public final class HeadlessCamera {

    public interface FrameListener {
        /** One NV21 preview frame; timestampMs is SystemClock.elapsedRealtime(). */
        void onFrame(byte[] nv21, int width, int height, long timestampMs);

        void onCameraError(String message);
    }

    private static final int WANTED_WIDTH = 640;
    private static final int WANTED_HEIGHT = 480;

    private final Context context;
    private final FrameListener listener;
    private Camera camera;
    private SurfaceTexture texture;
    /**
     * 90 until start has computed the value for the opened camera.
     */
    private int rotationDegrees = 90;

    public HeadlessCamera(Context context, FrameListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public synchronized void start() {
        // A second start while a camera is open is ignored; restart closes it and opens it again.
        if (camera != null) return;
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            listener.onCameraError("未找到可用的相机");
            return;
        }
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                id = i;
                break;
            }
        }
        // When no camera faces front, info still holds the last camera examined, so it is read
        // again for the chosen id.
        Camera.getCameraInfo(id, info);
        try {
            camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    // Only an exact 640 × 480 match is set; otherwise the camera keeps its default
                    // preview size.
                    if (size.width == WANTED_WIDTH && size.height == WANTED_HEIGHT) {
                        parameters.setPreviewSize(WANTED_WIDTH, WANTED_HEIGHT);
                    }
                }
            }
            camera.setParameters(parameters);
            // Reading the size back after setParameters gives the size actually in use, captured
            // for the callback.
            Camera.Size size = camera.getParameters().getPreviewSize();
            final int width = size.width;
            final int height = size.height;
            rotationDegrees = rotationFor(info);
            // startPreview needs a preview target; a texture gives one without a view on screen.
            texture = new SurfaceTexture(0);
            camera.setPreviewTexture(texture);
            camera.setPreviewCallback((data, cam) ->
                    listener.onFrame(data, width, height, SystemClock.elapsedRealtime()));
            camera.startPreview();
        } catch (Exception e) {
            // Releasing the half-opened camera lets a later start try again from scratch.
            stop();
            listener.onCameraError("相机启动失败：" + e.getMessage());
        }
    }

    public synchronized void stop() {
        if (camera != null) {
            try {
                // The callback is cleared first so no frame arrives during teardown; a stopPreview
                // failure is ignored so release still runs.
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (Exception ignored) {
            }
            camera.release();
            camera = null;
        }
        if (texture != null) {
            texture.release();
            texture = null;
        }
    }

    public synchronized void restart() {
        stop();
        start();
    }

    /** Clockwise turn that makes a frame upright for the current display rotation. */
    public int getRotationDegrees() {
        return rotationDegrees;
    }

    private int rotationFor(Camera.CameraInfo info) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int displayRotation = wm == null ? Surface.ROTATION_0 : wm.getDefaultDisplay().getRotation();
        int degrees = displayRotation * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: orientation 270 with ROTATION_90 (value 1, so 90°) gives (270 + 90) %
            // 360 = 0. Back camera: orientation 90 with ROTATION_270 gives (90 − 270 + 360) % 360
            // = 180; the added 360 keeps the result from going negative.
            return (info.orientation + degrees) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}

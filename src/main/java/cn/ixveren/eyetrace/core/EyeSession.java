/*
 * Turns front-camera frames into cursor and gesture callbacks through one process-wide session.
 * start() checks the camera permission, then builds a single-thread executor, an ML Kit face
 * detector, an EyeInputEngine and a HeadlessCamera whose frames feed handleFrame. handleFrame
 * thins and throttles frames, copies the luminance plane and, on the executor, renders an upright
 * grayscale bitmap for the detector; the largest face found, or its absence, goes to the engine.
 * Engine and camera events are reposted to the main thread and reach the Listener only while
 * running is true. A main-thread watchdog restarts the camera when frames stall, and stop() tears
 * everything down.
 */
package cn.ixveren.eyetrace.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Global eye-control session.
 *
 * A single session owns the HeadlessCamera, the ML Kit face detector and one
 * executor. It emits cursor coordinates and gesture events
 * (click/scroll/back/forward/pause) to a {@link Listener}; how those events are
 * applied is a listener concern.
 */
public final class EyeSession {

    /**
     * Stored by start, returned by getMode and logged; nothing in this class branches on it.
     */
    public enum Mode { APP, OVERLAY }

    /**
     * Every method is called on the main thread through post(), and only while the session is
     * running.
     */
    public interface Listener {
        /** Cursor position. */
        void onCursor(float x, float y);
        /** Tap at the given position. */
        void onClick(float x, float y);
        /** Scroll steps to perform. */
        void onScroll(int steps);
        /** Go back. */
        void onBack();
        /** Go forward. */
        void onForward();
        /** Gesture actions paused or resumed. */
        void onPauseChanged(boolean paused);
        /** Tracking status snapshot. */
        void onTracking(EyeInputEngine.Status status);
        /** Error message to display. */
        void onError(String message);
    }

    private static final String TAG = "EyeTrace_Session";
    /**
     * The watchdog checks every 3000 ms (half of this), so a stall is acted on between 6 and 9
     * seconds after the last frame.
     */
    private static final long FRAME_WATCHDOG_MS = 6000L;
    private static final EyeSession INSTANCE = new EyeSession();

    public static EyeSession get() {
        return INSTANCE;
    }

    private EyeSession() {}

    /**
     * Main-looper handler that runs the watchdog and every listener callback.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Context appContext;
    private HeadlessCamera camera;
    private FaceDetector detector;
    private ExecutorService executor;
    private EyeInputEngine engine;
    private GestureConfig config;
    private Listener listener;
    private Mode mode;

    /**
     * Volatile because the camera callback, the executor thread and the main thread all read it
     * without taking the lock.
     */
    private volatile boolean running;
    /**
     * Allows at most one frame in detection at a time; set in handleFrame and cleared when
     * detection completes or throws.
     */
    private final AtomicBoolean processing = new AtomicBoolean(false);
    private int frameCounter;
    private byte[] frameBuffer; // background-thread copy target
    private int[] pixelBuffer;  // grayscale -> bitmap conversion target
    /**
     * Zero means no frame has arrived yet, which holds off the watchdog until the camera first
     * delivers.
     */
    private volatile long lastFrameAt;

    /**
     * Returns false and reports through requestedListener, without touching any state, when a
     * session is already running or the camera permission is missing.
     */
    public synchronized boolean start(Context context, Mode requestedMode, GestureConfig requestedConfig,
                                      Listener requestedListener) {
        if (running) {
            requestedListener.onError("眼控会话已在运行，请先停止当前模式");
            return false;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestedListener.onError("未获得相机权限，无法启动眼控");
            return false;
        }
        // Keeping only the application context stops the singleton from retaining a caller such as
        // an Activity.
        appContext = context.getApplicationContext();
        config = requestedConfig;
        listener = requestedListener;
        mode = requestedMode;
        frameCounter = 0;
        lastFrameAt = 0;
        // Clears any flag left over from a previous session that would otherwise block every
        // frame.
        processing.set(false);

        executor = Executors.newSingleThreadExecutor();
        // Classification supplies the eye-open probabilities and landmark mode supplies the eye
        // points; min face size is a fraction of image width.
        FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setMinFaceSize(0.12f)
                .build();
        detector = FaceDetection.getClient(options);

        // Each engine event is reposted to the main thread, and the listener field is read when
        // the post runs, so callbacks queued before stop() see null and do nothing.
        engine = new EyeInputEngine(config, new EyeInputEngine.Listener() {
            @Override
            public void onCursor(float x, float y) {
                post(() -> {
                    if (listener != null) listener.onCursor(x, y);
                });
            }

            @Override
            public void onClick(float x, float y) {
                post(() -> {
                    if (listener != null) listener.onClick(x, y);
                });
            }

            @Override
            public void onScroll(int steps) {
                post(() -> {
                    if (listener != null) listener.onScroll(steps);
                });
            }

            @Override
            public void onBack() {
                post(() -> {
                    if (listener != null) listener.onBack();
                });
            }

            @Override
            public void onForward() {
                post(() -> {
                    if (listener != null) listener.onForward();
                });
            }

            @Override
            public void onPauseToggled(boolean paused) {
                post(() -> {
                    if (listener != null) listener.onPauseChanged(paused);
                });
            }

            @Override
            public void onDoubleBlink() {
                // No action is bound to double blink.
            }

            @Override
            public void onStatus(EyeInputEngine.Status status) {
                // Snapshot taken on the calling thread so the posted callback sees these values
                // even if the engine later changes the same Status object.
                EyeInputEngine.Status copy = copyStatus(status);
                post(() -> {
                    if (listener != null) listener.onTracking(copy);
                });
            }
        });

        camera = new HeadlessCamera(appContext, new HeadlessCamera.FrameListener() {
            @Override
            public void onFrame(byte[] nv21, int width, int height, long timestampMs) {
                handleFrame(nv21, width, height, timestampMs);
            }

            @Override
            public void onCameraError(String message) {
                post(() -> {
                    if (listener != null) listener.onError(message);
                });
            }
        });

        // Set before the camera starts so that early frames pass the running check in handleFrame.
        running = true;
        camera.start();
        mainHandler.postDelayed(watchdog, FRAME_WATCHDOG_MS / 2);
        Log.i(TAG, "Eye session started in " + mode + " mode");
        return true;
    }

    /**
     * Does nothing when not running; running is cleared first so in-flight detector results and
     * queued posts bail out before the fields below are nulled.
     */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        mainHandler.removeCallbacks(watchdog);
        if (camera != null) {
            camera.stop();
            camera = null;
        }
        if (executor != null) {
            // Interrupts the worker and drops queued frame tasks; a detection task already
            // submitted still reaches its complete listener.
            executor.shutdownNow();
            executor = null;
        }
        if (detector != null) {
            try {
                detector.close();
            } catch (Exception ignored) {
            }
            detector = null;
        }
        engine = null;
        listener = null;
        mode = null;
        processing.set(false);
        frameBuffer = null;
        pixelBuffer = null;
        Log.i(TAG, "Eye session stopped");
    }

    // Restarts the camera if no frames arrived for FRAME_WATCHDOG_MS;
    // rechecks every FRAME_WATCHDOG_MS / 2 while running.
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // The lastFrameAt > 0 guard avoids restarting a camera that has not delivered its
            // first frame yet.
            if (lastFrameAt > 0 && now - lastFrameAt > FRAME_WATCHDOG_MS) {
                Log.w(TAG, "No camera frames for " + (now - lastFrameAt) + "ms, restarting");
                // Resetting to now gives the restarted camera a full 6000 ms before another
                // restart is considered.
                lastFrameAt = now;
                if (camera != null) {
                    camera.restart();
                }
            }
            // Reschedules itself each run; stop() removes it and the running check ends the chain.
            mainHandler.postDelayed(this, FRAME_WATCHDOG_MS / 2);
        }
    };

    // ------------------------------------------------------------------
    // Queries / controls
    // ------------------------------------------------------------------

    public boolean isRunning() {
        return running;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Synchronized, unlike the controls below, which instead copy engine into a local so a
     * concurrent stop() cannot null it between check and call.
     */
    public synchronized boolean isPaused() {
        return engine != null && engine.isPaused();
    }

    public void setPaused(boolean paused) {
        EyeInputEngine currentEngine = engine;
        if (currentEngine != null) {
            currentEngine.setPaused(paused);
        }
    }

    public void togglePause() {
        EyeInputEngine currentEngine = engine;
        if (currentEngine != null) {
            currentEngine.togglePause();
        }
    }

    /**
     * The new config also changes frame thinning on the next handleFrame call.
     */
    public void updateConfig(GestureConfig updated) {
        config = updated;
        EyeInputEngine currentEngine = engine;
        if (currentEngine != null) {
            currentEngine.setConfig(updated);
        }
    }

    // ------------------------------------------------------------------
    // Frame pipeline
    // ------------------------------------------------------------------

    private void handleFrame(final byte[] nv21, final int width, final int height, long timestampMs) {
        // Called from HeadlessCamera's frame callback; every delivered frame refreshes the
        // watchdog timestamp, even those skipped below.
        lastFrameAt = timestampMs;
        frameCounter++;
        GestureConfig currentConfig = config;
        // With processEveryNFrames = 3, frames 3, 6, 9 are analysed; a null config falls back to 2
        // and values below 1 become 1.
        int every = currentConfig == null ? 2 : Math.max(1, currentConfig.processEveryNFrames);
        if (frameCounter % every != 0) {
            return;
        }
        // Claims the single processing slot; a frame that arrives while detection is busy is
        // dropped rather than queued.
        if (!processing.compareAndSet(false, true)) {
            return; // previous frame still being analyzed; drop this one
        }

        // Copy the luminance plane; the detector reads it later on the background thread.
        int size = width * height;
        // In NV21 the first width * height bytes are the Y plane; the buffer only grows and is
        // reused across frames.
        if (frameBuffer == null || frameBuffer.length < size) {
            frameBuffer = new byte[size];
        }
        System.arraycopy(nv21, 0, frameBuffer, 0, size);
        final byte[] frameData = frameBuffer;

        final HeadlessCamera currentCamera = camera;
        // Without a camera the rotation falls back to 90.
        final int rotation = currentCamera == null ? 90 : currentCamera.getRotationDegrees();
        // The bitmap is passed with rotation 0, so for 90/270 the raw buffer
        // dimensions are swapped to the oriented dimensions.
        final int bitmapWidth = rotation == 90 || rotation == 270 ? height : width;
        // For a 640x480 buffer at rotation 90 the bitmap is 480 wide and 640 high.
        final int bitmapHeight = rotation == 90 || rotation == 270 ? width : height;
        final ExecutorService exec = executor;
        final FaceDetector faceDetector = detector;
        // Checked after the copy; the flag must be released here or no later frame could claim it.
        if (exec == null || faceDetector == null || !running) {
            processing.set(false);
            return;
        }

        exec.execute(() -> {
            try {
                // A fresh bitmap per frame, recycled in the complete listener once the detector is
                // done with it.
                Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                fillGrayBitmap(frameData, width, height, rotation, bitmap);
                // Rotation 0 because fillGrayBitmap has already rotated the pixels upright.
                InputImage image = InputImage.fromBitmap(bitmap, 0);
                faceDetector.process(image)
                        .addOnSuccessListener(faces -> {
                            // Engine is reread because stop() may have run while detection was in
                            // progress.
                            EyeInputEngine localEngine = engine;
                            if (!running || localEngine == null) {
                                return;
                            }
                            long now = SystemClock.elapsedRealtime();
                            if (faces.isEmpty()) {
                                localEngine.onNoFace(now);
                            } else {
                                // Passes the oriented bitmap size so the engine measures face
                                // positions in the same upright frame.
                                localEngine.onFace(selectPrimaryFace(faces), bitmapWidth, bitmapHeight, now);
                            }
                        })
                        .addOnFailureListener(e -> Log.w(TAG, "Face detection failed: " + e.getMessage()))
                        .addOnCompleteListener(task -> {
                            // The complete listener runs after success or failure, so the bitmap
                            // is freed and the slot released either way.
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            processing.set(false);
                        });
            } catch (Exception e) { // never leak the processing flag
                Log.e(TAG, "Frame processing error: " + e.getMessage());
                processing.set(false);
            }
        });
    }

    /** Fill {@code out} (already ARGB_8888, sized to the oriented frame) from an NV21 Y plane. */
    private void fillGrayBitmap(byte[] nv21, int width, int height, int rotation, Bitmap out) {
        int count = width * height;
        // Sized to width * height, which equals outWidth * outHeight for every rotation, and grown
        // only when a larger frame arrives.
        if (pixelBuffer == null || pixelBuffer.length < count) {
            pixelBuffer = new int[count];
        }
        int[] pixels = pixelBuffer;
        int outWidth = out.getWidth();
        int outHeight = out.getHeight();
        if (rotation == 0) {
            for (int i = 0; i < count; i++) {
                int gray = nv21[i] & 0xFF;
                // The luma byte is masked to 0..255 and copied into R, G and B with full alpha.
                pixels[i] = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
            }
            out.setPixels(pixels, 0, outWidth, 0, 0, outWidth, outHeight);
            return;
        }
        for (int oy = 0; oy < outHeight; oy++) {
            for (int ox = 0; ox < outWidth; ox++) {
                int ix;
                int iy;
                switch (rotation) {
                    // Clockwise turn: for a 640x480 source, output (0,0) reads source (0,479), the
                    // bottom-left pixel.
                    case 90:
                        ix = oy;
                        iy = height - 1 - ox;
                        break;
                    case 180:
                        ix = width - 1 - ox;
                        iy = height - 1 - oy;
                        break;
                    case 270:
                        ix = width - 1 - oy;
                        iy = ox;
                        break;
                    // Any other rotation value copies pixels unrotated, matching the unswapped
                    // bitmap size chosen in handleFrame.
                    default:
                        ix = ox;
                        iy = oy;
                        break;
                }
                int gray = nv21[iy * width + ix] & 0xFF;
                pixels[oy * outWidth + ox] = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
            }
        }
        out.setPixels(pixels, 0, outWidth, 0, 0, outWidth, outHeight);
    }

    /**
     * The running check runs on the main thread, so work posted just before stop() is skipped.
     */
    private void post(Runnable action) {
        mainHandler.post(() -> {
            if (running) {
                action.run();
            }
        });
    }

    /**
     * Picks the face with the largest bounding box; the caller passes only non-empty lists, ties
     * keep the earlier face, and if every area is zero the first face is returned.
     */
    private static Face selectPrimaryFace(List<Face> faces) {
        Face primary = faces.get(0);
        long bestArea = 0;
        for (Face face : faces) {
            Rect box = face.getBoundingBox();
            // Area is computed in long so that width times height cannot overflow int.
            long area = (long) box.width() * box.height();
            if (area > bestArea) {
                bestArea = area;
                primary = face;
            }
        }
        return primary;
    }

    /**
     * Field-by-field copy so the posted snapshot does not share the engine's object.
     */
    private static EyeInputEngine.Status copyStatus(EyeInputEngine.Status source) {
        EyeInputEngine.Status copy = new EyeInputEngine.Status();
        copy.faceVisible = source.faceVisible;
        copy.frontal = source.frontal;
        copy.eyesClosed = source.eyesClosed;
        copy.paused = source.paused;
        copy.yaw = source.yaw;
        copy.pitch = source.pitch;
        copy.cursorX = source.cursorX;
        copy.cursorY = source.cursorY;
        copy.blinkCount = source.blinkCount;
        return copy;
    }
}

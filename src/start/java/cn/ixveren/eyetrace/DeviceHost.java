package cn.ixveren.eyetrace;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;

import com.google.mlkit.common.internal.MlKitInitProvider;

import cn.ixveren.eyetrace.core.EyeSession;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The phone's part in runs and tests under Robolectric: a front camera in ShadowCamera, the ML Kit
 * init provider that a phone creates from the manifest, and camera frames of a drawn face.
 * A frame shows a light face box with two eyes drawn black (open) or gray (closed). A head pose
 * (dx, dy) turns the head as the face-detection stand-in measures it: dx > 0 turns it to the
 * user's right, which a front camera sees as eyes shifted toward the image's left, about 0.94
 * degree of yaw a unit; dy > 0 lowers the eyes, 0.5 degree of pitch a pixel. Both eyes stay
 * inside the face for |dx| up to 50.
 */
public final class DeviceHost {
    public static final long FRAME_MS = 40;
    /** ML Kit's context lives as long as the process, as on a phone. */
    private static boolean mlKitStarted;

    private DeviceHost() {}

    public static void prepare() {
        // A phone has been on for a while: the engine's refractory times count from 0.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 0;
        ShadowCamera.addCameraInfo(0, info);
        if (!mlKitStarted) {
            Robolectric.setupContentProvider(MlKitInitProvider.class, "cn.ixveren.eyetrace.mlkitinitprovider");
            mlKitStarted = true;
        }
    }

    /** An NV21 frame from the current camera's preview size: a face, or none when eyes is null. */
    public static byte[] frame(int[] eyes, boolean closed) {
        Camera.Size size = camera().getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        if (eyes == null) return nv21;
        int top = h / 4;
        int bottom = h * 3 / 4;
        int faceWidth = w * 2 / 5;
        fill(nv21, w, w * 3 / 10, top, w * 3 / 10 + faceWidth, bottom, 200);
        int eyeY = top + Math.round(0.38f * (bottom - top)) + eyes[1];
        for (int eyeX : new int[]{w / 2 - w / 32, w / 2 + w / 32}) {
            eyeX -= Math.round(eyes[0] * faceWidth / 128f);
            fill(nv21, w, eyeX - 3, eyeY - 5, eyeX + 3, eyeY + 5, closed ? 100 : 0);
        }
        return nv21;
    }

    /** Delivers a frame as the camera does, lets EyeSession analyse it, then FRAME_MS pass. */
    public static void deliver(byte[] nv21) {
        long next = SystemClock.uptimeMillis() + FRAME_MS;
        // EyeSession analyses every second frame.
        shadowOf(camera()).invokePreviewCallback(nv21);
        shadowOf(camera()).invokePreviewCallback(nv21);
        AtomicBoolean processing = (AtomicBoolean) field(EyeSession.get(), "processing");
        long deadline = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (processing.get() && System.currentTimeMillis() < deadline && pause());
        // Drawing the cursor can move the clock on too; frames stay FRAME_MS apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, next - SystemClock.uptimeMillis())));
    }

    /** Delivers the same frame count times. */
    public static void hold(int[] eyes, boolean closed, int count) {
        byte[] nv21 = frame(eyes, closed);
        for (int i = 0; i < count; i++) deliver(nv21);
    }

    /** The camera that the running EyeSession holds. */
    public static Camera camera() {
        return (Camera) field(field(EyeSession.get(), "camera"), "camera");
    }

    private static boolean pause() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    private static void fill(byte[] nv21, int w, int left, int top, int right, int bottom, int gray) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) nv21[y * w + x] = (byte) gray;
        }
    }

    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

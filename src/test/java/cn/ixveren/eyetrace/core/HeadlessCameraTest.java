/*
 * Runs HeadlessCamera under Robolectric's camera shadow. Cameras are registered through
 * ShadowCamera, and the private camera field is read by reflection to reach the opened device. The
 * tests check camera choice, rotation, frame delivery, and release on restart and stop. Every
 * frame and error reaches one listener, which records them in order.
 */
package cn.ixveren.eyetrace.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeadlessCameraTest {
    private final List<String> seen = new ArrayList<>();
    private final HeadlessCamera camera = new HeadlessCamera(RuntimeEnvironment.getApplication(),
            new HeadlessCamera.FrameListener() {
                @Override
                public void onFrame(byte[] nv21, int width, int height, long timestampMs) {
                    seen.add(width + "x" + height + "@" + timestampMs);
                }

                @Override
                public void onCameraError(String message) {
                    seen.add(message);
                }
            });

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private Camera opened() throws ReflectiveOperationException {
        // Reflection ties the test to the private field name camera; renaming that field breaks
        // this test.
        Field field = HeadlessCamera.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(camera);
    }

    @Test
    public void withoutACameraItReportsAnError() {
        camera.start();
        // With no camera registered, start reports an error instead of throwing.
        assertEquals(List.of("未找到可用的相机"), seen);
    }

    @Test
    public void theFrontCameraDeliversUprightTimedFrames() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        camera.start();
        // The front camera, id 1, is chosen over the back camera at id 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(270, camera.getRotationDegrees());
        // An NV21 frame of 640 × 480 needs 640 × 480 × 3/2 = 460 800 bytes.
        shadowOf(opened()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals(List.of("640x480@" + SystemClock.elapsedRealtime()), seen);
        Camera first = opened();
        camera.restart();
        // restart releases the old device and opens a new one that is previewing.
        assertTrue(shadowOf(first).isReleased());
        Camera second = opened();
        assertTrue(shadowOf(second).isPreviewing());
        camera.stop();
        assertTrue(shadowOf(second).isReleased());
        // Restarting and stopping deliver neither frames nor errors.
        assertEquals(1, seen.size());
    }
}

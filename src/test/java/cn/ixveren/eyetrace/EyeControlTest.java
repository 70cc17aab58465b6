/*
 * Drives the main screen's built-in eye control through DeviceHost.hold and checks the cursor
 * position, status line and detail line that result. Each test starts from a logged-in plain user
 * who has the camera permission, so setup() starts the session that EyeSession.get() returns.
 * Stopping that session after each test keeps one test's session from running into the next. Most
 * tests first hold the straight-ahead pose for a few frames, because the first assertions show
 * that this makes the cursor visible and sets the status to ready.
 */
package cn.ixveren.eyetrace;

import static cn.ixveren.eyetrace.DeviceHost.hold;
import static cn.ixveren.eyetrace.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.ixveren.eyetrace.core.EyeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** In-app eye control on the main screen, driven by camera frames. */
@RunWith(RobolectricTestRunner.class)
public class EyeControlTest {
    /**
     * Zero on both axes is the pose the tests treat as looking straight ahead. The first test's
     * assertions show that the first element moves the cursor horizontally and the second moves it
     * vertically.
     */
    private static final int[] AHEAD = {0, 0};
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    /**
     * The camera grant must come before setup(). The activity checks it while it is created and
     * resumed, and without it the session stays stopped, as the last test shows.
     */
    @Before
    public void openWithCamera() {
        TestSupport.logIn(false);
        DeviceHost.prepare();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
    }

    @After
    public void stopSession() {
        EyeSession.get().stop();
    }

    private String status() {
        return ((TextView) a.findViewById(R.id.statusLine)).getText().toString();
    }

    private String detail() {
        return ((TextView) a.findViewById(R.id.statusDetail)).getText().toString();
    }

    /**
     * The cursor is taken as the second child of mainRoot, so changing the child order of the root
     * layout breaks every cursor assertion.
     */
    private View cursor() {
        return ((ViewGroup) a.findViewById(R.id.mainRoot)).getChildAt(1);
    }

    /**
     * One closed frame followed by one open frame makes a single blink. Two blinks with a few open
     * frames between them form the double blink that toggles pause.
     */
    private void blink() {
        hold(AHEAD, true, 1);
        hold(AHEAD, false, 1);
    }

    @Test
    public void theCursorFollowsTheHeadAndTheSettingsReachIt() {
        // Three straight-ahead frames make the cursor visible and set the ready status. The
        // cursor's position at that point is the reference for every later move.
        hold(AHEAD, false, 3);
        assertEquals(View.VISIBLE, cursor().getVisibility());
        assertEquals("眼控已就绪", status());
        float ahead = cursor().getY();
        float centre = cursor().getX();
        // Ten frames at 20 to the right must move the cursor at least 20 past its centre x, and
        // ten frames to the left must pass the same distance the other way.
        hold(new int[]{20, 0}, false, 10);
        assertTrue("turned right", cursor().getX() >= centre + 20);
        hold(new int[]{-20, 0}, false, 10);
        assertTrue("turned left", cursor().getX() <= centre - 20);
        // Twelve frames at 16 downward must lower the cursor by more than 30 from its
        // straight-ahead y.
        hold(new int[]{0, 16}, false, 12);
        float down = cursor().getY();
        assertTrue(down > ahead + 30);

        // Checking invertPitch flips the vertical axis, so the same downward pose now lifts the
        // cursor more than 30 above its straight-ahead y.
        a.findViewById(R.id.invertPitchCheck).performClick();
        hold(new int[]{0, 16}, false, 6);
        assertTrue(cursor().getY() < ahead - 30);

        // The second click clears the inversion, so only the sensitivity differs from the earlier
        // downward run. Progress 25 shows as 3.0x against the default 5, and with it six frames
        // move the cursor further than twelve frames did before.
        a.findViewById(R.id.invertPitchCheck).performClick();
        SeekBar seek = a.findViewById(R.id.sensitivitySeek);
        // Calling the registered listener with fromUser set to true mimics the user dragging the
        // slider.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 25, true);
        hold(new int[]{0, 16}, false, 6);
        assertTrue(cursor().getY() > down + 30);
    }

    @Test
    public void aBlinkOverTheCentreTargetClicksIt() {
        hold(AHEAD, false, 3);
        // Twelve frames at 20 downward leave the cursor where the later assertion finds the centre
        // target.
        hold(new int[]{0, 20}, false, 12);
        int[] eyes = {0, 20};
        // Two closed frames and then fourteen open ones make one blink. The open frames that
        // follow give the session time to report the click on the detail line.
        hold(eyes, true, 2);
        hold(eyes, false, 14);
        assertEquals("点击：中心", detail());
    }

    @Test
    public void lookingDownLongerThanTheHoldScrolls() {
        hold(AHEAD, false, 3);
        // Eight frames looking well down only show the head reading on the detail line. Fifteen
        // more frames pass the hold time, and only then is the scroll command reported.
        hold(new int[]{0, 40}, false, 8);
        assertTrue(detail().startsWith("头部 Y="));
        hold(new int[]{0, 40}, false, 15);
        assertEquals("下滑指令（测试区不滚动）", detail());
    }

    @Test
    public void turningTheHeadGoesBackOrForward() {
        hold(AHEAD, false, 3);
        // A left turn maps to back and a right turn maps to forward. The 30 straight-ahead frames
        // between them bring the head back to rest before the second turn.
        hold(new int[]{-40, 0}, false, 15);
        assertEquals("识别到：向左转头 → 返回", detail());
        hold(AHEAD, false, 30);
        hold(new int[]{40, 0}, false, 15);
        assertEquals("识别到：向右转头 → 前进", detail());
    }

    @Test
    public void aDoubleBlinkPausesAndTheNextResumes() {
        hold(AHEAD, false, 3);
        // Two blinks five frames apart pause the session, and the next twelve frames show that the
        // pause holds without input. After the second double blink the session resumes at once,
        // but the status line returns to ready only after one more frame.
        blink();
        hold(AHEAD, false, 5);
        blink();
        assertEquals("已暂停", status());
        assertTrue(EyeSession.get().isPaused());
        hold(AHEAD, false, 12);
        assertEquals("已暂停", status());
        blink();
        hold(AHEAD, false, 5);
        blink();
        assertFalse(EyeSession.get().isPaused());
        hold(AHEAD, false, 1);
        assertEquals("眼控已就绪", status());
    }

    @Test
    public void aTapOnTheTestAreaResumesAPausedSession() {
        hold(AHEAD, false, 3);
        // Tapping the test pad while the session runs leaves it unpaused. After a double blink has
        // paused it, the same tap resumes it once the main looper has been idled.
        a.findViewById(R.id.demoPad).performClick();
        assertFalse(EyeSession.get().isPaused());
        assertEquals("眼控已就绪", status());
        blink();
        hold(AHEAD, false, 5);
        blink();
        assertEquals("已暂停", status());
        a.findViewById(R.id.demoPad).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(EyeSession.get().isPaused());
        assertEquals("红点已恢复跟随", detail());
    }

    @Test
    public void noFaceOrATurnedFaceIsReported() {
        // A head turned 20 to the side from the very first frames gives the face-the-screen status
        // instead of ready. A null pose is reported as no face.
        hold(new int[]{20, 0}, false, 2);
        assertEquals("请正对屏幕", status());
        hold(AHEAD, false, 3);
        assertEquals("眼控已就绪", status());
        hold(null, false, 1);
        assertEquals("未检测到人脸", status());
    }

    @Test
    public void pauseStopsTheSessionAndResumeStartsIt() {
        // Pausing the activity stops the session and resuming starts it again. Two frames after
        // the restart are enough to reach ready.
        assertTrue(EyeSession.get().isRunning());
        controller.pause();
        assertFalse(EyeSession.get().isRunning());
        controller.resume();
        assertTrue(EyeSession.get().isRunning());
        hold(AHEAD, false, 2);
        assertEquals("眼控已就绪", status());
    }

    @Test
    public void theCameraGrantStartsTheSessionAndADenialSaysSo() {
        // The first activity is paused so its session stops. A second activity is then built
        // without the camera permission, and that activity must not start the session. Request
        // code 1001 is the code the activity's own permission request uses, and each result is
        // delivered by calling the callback directly.
        controller.pause();
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(EyeSession.get().isRunning());
        b.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("未授予相机权限", ((TextView) b.findViewById(R.id.statusLine)).getText().toString());

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        b.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(EyeSession.get().isRunning());
    }
}

/*
 * Checks MainActivity's own screen for a logged-in plain user. It covers saved gesture settings,
 * the camera permission hint, the test pad targets, the legal links, logout and exit. Settings are
 * read back both through GestureConfig.load and by opening a second activity, so they must be
 * persisted and not just held in the first instance. No camera permission is granted by default
 * here, so the activity requests it during creation.
 */
package cn.ixveren.eyetrace;

import static cn.ixveren.eyetrace.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.ixveren.eyetrace.auth.SessionStore;
import cn.ixveren.eyetrace.core.GestureConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before each test, so MainActivity opens on a stored plain-user session.
     */
    @Before
    public void logIn() {
        TestSupport.logIn(false);
    }

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private TextView text(MainActivity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void settingsAreSavedAndLoadedAgain() {
        MainActivity a = open();
        SeekBar seek = a.findViewById(R.id.sensitivitySeek);
        // Progress starts at 5. Setting it to 25 displays and saves a sensitivity of 3.0x, and
        // clicking invertPitch saves it as true while invertYaw stays false.
        assertEquals(5, seek.getProgress());
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 25, true);
        a.findViewById(R.id.invertPitchCheck).performClick();
        assertEquals("3.0x", text(a, R.id.sensitivityValue).getText().toString());

        GestureConfig saved = GestureConfig.load(app());
        assertEquals(3.0f, saved.sensitivity, 0.001f);
        assertTrue(saved.invertPitch);
        assertFalse(saved.invertYaw);
        // A new activity must restore all three saved values from storage.
        MainActivity again = open();
        assertEquals(25, ((SeekBar) again.findViewById(R.id.sensitivitySeek)).getProgress());
        assertTrue(((CheckBox) again.findViewById(R.id.invertPitchCheck)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.invertYawCheck)).isChecked());
    }

    @Test
    public void withoutCameraTheHintAsksForIt() {
        // Without the camera permission, the activity requests it with code 1001 and shows the
        // camera hint and the waiting status.
        MainActivity a = open();
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1001, shadowOf(a).getLastRequestedPermission().requestCode);
        TextView hint = text(a, R.id.permissionHint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertTrue(hint.getText().toString().startsWith("未授予相机权限"));
        assertEquals("等待相机权限", text(a, R.id.statusLine).getText().toString());

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission granted, the hint in a new activity points to the accessibility
        // service instead, and tapping the hint opens the accessibility settings.
        MainActivity b = open();
        assertTrue(text(b, R.id.permissionHint).getText().toString().startsWith("全局点击需要无障碍服务"));
        text(b, R.id.permissionHint).performClick();
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(b).getNextStartedActivity().getAction());
    }

    @Test
    public void touchingATargetFlashesIt() {
        MainActivity a = open();
        ViewGroup pad = a.findViewById(R.id.demoPad);
        // The test pad holds six children, with the centre target at index 3.
        assertEquals(6, pad.getChildCount());
        TextView centre = (TextView) pad.getChildAt(3);
        assertEquals("中心", centre.getText().toString());
        // Touching the target swaps in the active background and reports the click. After 300 ms
        // of idling the normal background is back, so the flash is timed on the main looper.
        centre.performClick();
        assertEquals(R.drawable.bg_target_active, shadowOf(centre.getBackground()).getCreatedFromResId());
        assertEquals("点击：中心", text(a, R.id.statusDetail).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(R.drawable.bg_target, shadowOf(centre.getBackground()).getCreatedFromResId());
    }

    @Test
    public void legalLinksOpenTheirPages() {
        MainActivity a = open();
        a.findViewById(R.id.legalAgreement).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(LegalActivity.TYPE_AGREEMENT, intent.getStringExtra(LegalActivity.EXTRA_TYPE));
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class, intent).setup().get();
        assertEquals("用户协议", ((TextView) legal.findViewById(R.id.legalTitle)).getText().toString());
    }

    @Test
    public void logoutAsksThenReturnsToLogin() {
        MainActivity a = open();
        a.findViewById(R.id.logoutButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the logout dialog keeps the session. Confirming it clears the session,
        // finishes the activity and opens LoginActivity, and the looper is idled after each button
        // click before the checks.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SessionStore.isLoggedIn(a));

        a.findViewById(R.id.logoutButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(SessionStore.get(a));
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitFinishesTheApp() {
        MainActivity a = open();
        // Exit finishes the activity but, unlike logout, keeps the stored session.
        a.findViewById(R.id.btnExit).performClick();
        assertTrue(a.isFinishing());
        assertTrue(SessionStore.isLoggedIn(a));
    }
}

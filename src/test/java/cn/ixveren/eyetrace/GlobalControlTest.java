/*
 * Tests the global eye control path. This covers MainActivity's global and portal buttons, the
 * checks for overlay and accessibility permission, and the FloatingControlService with its overlay
 * windows and notification. It also covers EyeAccessibilityService, through which poses fed by
 * DeviceHost.hold become taps, swipes and the back action. The test runner only records started
 * services, so startFrom clicks the button and then builds the service by hand from the recorded
 * intent. Overlays are found by filtering the shadow window manager's windows to the
 * application-overlay type, and tests rely on their list order to pick the ball and the cursor.
 */
package cn.ixveren.eyetrace;

import static cn.ixveren.eyetrace.DeviceHost.hold;
import static cn.ixveren.eyetrace.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.ixveren.eyetrace.core.EyeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Global eye control: the floating control service, the accessibility service and the portal. */
@RunWith(RobolectricTestRunner.class)
public class GlobalControlTest {
    /**
     * The straight-ahead pose that the tests hold to reach the ready state before each gesture.
     */
    private static final int[] AHEAD = {0, 0};

    @Before
    public void device() {
        DeviceHost.prepare();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopAll() {
        // The service is stopped before the session. Both are reached through static or shared
        // entry points, so this works even when a test ends before its own stop step.
        FloatingControlService.stop(app());
        EyeSession.get().stop();
    }

    /**
     * Logs in before the activity is built, so the activity is created with a stored session. The
     * vip flag decides whether the global and portal buttons are allowed at all.
     */
    private MainActivity main(boolean vip) {
        TestSupport.logIn(vip);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Grants both things the global button checks for: permission to draw overlays, and an
     * enabled-accessibility entry in the secure settings that names this app's service. With both
     * in place, no settings screen or dialog comes between the click and the service start.
     */
    private static void allowEverything() {
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "cn.ixveren.eyetrace/.EyeAccessibilityService");
    }

    /** btnGlobal, then what the phone does with MainActivity's start request. */
    private static FloatingControlService startFrom(MainActivity a) {
        // The click only records a start request. create() and startCommand(0, 1) then run the
        // service's lifecycle by hand, and the running instance is returned for tests that inspect
        // the activities it starts.
        a.findViewById(R.id.btnGlobal).performClick();
        Intent start = shadowOf(app()).getNextStartedService();
        return Robolectric.buildService(FloatingControlService.class, start).create().startCommand(0, 1).get();
    }

    /** The system connects the accessibility service once the user has switched it on. */
    private static EyeAccessibilityService connectAccessibility() {
        // onServiceConnected is protected, so it is invoked through reflection after setupService
        // has created the instance.
        EyeAccessibilityService service = Robolectric.setupService(EyeAccessibilityService.class);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        return service;
    }

    /**
     * Only TYPE_APPLICATION_OVERLAY windows are kept, so dialogs and activity windows held by the
     * same manager are not counted. The list keeps the manager's order.
     */
    private static List<View> overlays() {
        WindowManager wm = (WindowManager) app().getSystemService(WindowManager.class);
        List<View> views = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) views.add(v);
        }
        return views;
    }

    private static View panel() {
        // The panel is whichever overlay contains panel_status. The method returns null when no
        // overlay holds it.
        for (View v : overlays()) if (v.findViewById(R.id.panel_status) != null) return v;
        return null;
    }

    private static String panelStatus() {
        return ((TextView) panel().findViewById(R.id.panel_status)).getText().toString();
    }

    private static float[] firstPoint(ShadowPath path) {
        // The first recorded point of a gesture path is the position of a tap or the starting
        // point of a swipe.
        ShadowPath.Point p = path.getPoints().get(0);
        return new float[]{p.getX(), p.getY()};
    }

    @Test
    public void aPlainUserGetsTheVipDialog() {
        MainActivity a = main(false);
        // A plain user gets the same VIP dialog from both buttons. The final null check shows that
        // neither click recorded a service start.
        for (int id : new int[]{R.id.btnGlobal, R.id.btnPortal}) {
            a.findViewById(id).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("VIP 专享功能", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            dialog.dismiss();
        }
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void overlayThenAccessibilityAreAskedForBeforeTheControlStarts() {
        MainActivity a = main(true);
        // The overlay permission is asked for first, through a result-returning activity whose
        // data is this app's package URI.
        a.findViewById(R.id.btnGlobal).performClick();
        Intent overlay = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:cn.ixveren.eyetrace", overlay.getDataString());

        // Once the overlay permission is granted and the result comes back, the accessibility
        // dialog appears, and its positive button opens the accessibility settings. No service has
        // been started yet.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a).receiveResult(overlay, 0, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("需要无障碍服务", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertNull(shadowOf(app()).getNextStartedService());

        allowEverything();
        // With both permissions already granted, a fresh click starts the floating service
        // directly.
        a.findViewById(R.id.btnGlobal).performClick();
        assertEquals(FloatingControlService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theRunningControlShowsItsOverlaysAndNotification() {
        allowEverything();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Logging in between building and setup() means the activity's creation already sees the
        // VIP session.
        TestSupport.logIn(true);
        controller.setup();
        startFrom(controller.get());
        assertTrue(FloatingControlService.isRunning());
        // Three overlay windows are shown while the control runs. The notification's first action
        // is the stop action, and tapping its content opens MainActivity.
        assertEquals(3, overlays().size());
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("结束", n.actions[0].title.toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Pausing and resuming the activity while the service runs leaves the session in OVERLAY
        // mode, and the activity shows the global-control status.
        controller.pause().resume();
        assertEquals("全局眼控运行中", ((TextView) controller.get().findViewById(R.id.statusLine)).getText().toString());
        assertEquals(EyeSession.Mode.OVERLAY, EyeSession.get().getMode());

        // The notification's stop action reaches the service.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        // Start id 2 marks a second command to the same service. The stop intent ends the service
        // and the session and removes every overlay.
        Robolectric.buildService(FloatingControlService.class, stop).startCommand(0, 2);
        assertFalse(FloatingControlService.isRunning());
        assertFalse(EyeSession.get().isRunning());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void gesturesBecomeTapsSwipesAndBackAtTheCursor() {
        allowEverything();
        startFrom(main(true));
        // Before the accessibility service is connected, a blink cannot be delivered as a gesture,
        // so the panel status reports that the service is off.
        hold(AHEAD, false, 3);
        hold(AHEAD, true, 1);
        hold(AHEAD, false, 12);
        assertTrue(panelStatus().startsWith("无障碍服务未开启"));

        EyeAccessibilityService accessibility = connectAccessibility();
        // The cursor overlay's centre is computed from its layout params as x + width/2 and y +
        // height/2. Looking down at 16 keeps the centre at 160, the x that the swipe below calls
        // the middle, and brings it below 270.
        hold(new int[]{0, 16}, false, 14);
        View cursor = overlays().get(2);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) cursor.getLayoutParams();
        float x = lp.x + lp.width / 2f;
        float y = lp.y + lp.height / 2f;
        assertEquals(160f, x, 1f);
        assertTrue(y > 270);
        // A blink at the cursor dispatches exactly one gesture, a tap whose first point lies
        // within a pixel of the cursor centre.
        hold(new int[]{0, 16}, true, 1);
        hold(new int[]{0, 16}, false, 14);
        List<org.robolectric.shadows.ShadowAccessibilityService.GestureDispatch> gestures =
                shadowOf(accessibility).getGesturesDispatched();
        assertEquals(1, gestures.size());
        float[] tap = firstPoint(shadowOf(gestures.get(0).description().getStroke(0).getPath()));
        assertEquals(x, tap[0], 1f);
        assertEquals(y, tap[1], 1f);

        // Twenty-five frames looking down at 40 pass the scroll hold and add a second gesture, a
        // swipe at x 160. It runs from 0.7 × 470 = 329 up to 0.3 × 470 = 141.
        hold(new int[]{0, 40}, false, 25);
        ShadowPath swipe = shadowOf(gestures.get(1).description().getStroke(0).getPath());
        assertEquals("swipes up the middle", 160f, firstPoint(swipe)[0], 0.5f);
        assertEquals(470 * 0.7f, firstPoint(swipe)[1], 0.5f);
        assertEquals(470 * 0.3f, swipe.getPoints().get(1).getY(), 0.5f);

        // Each turn starts after 30 straight-ahead frames. A left turn performs only the global
        // back action, while a right turn has no system action, so only the panel reports it.
        hold(AHEAD, false, 30);
        hold(new int[]{-40, 0}, false, 15);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(accessibility).getGlobalActionsPerformed());
        hold(AHEAD, false, 30);
        hold(new int[]{40, 0}, false, 15);
        assertTrue(panelStatus().startsWith("系统没有全局“前进”操作"));
        hold(AHEAD, false, 30);
        hold(new int[]{20, 0}, false, 10);
        // lp is not fetched again, so these checks rely on the service updating that same params
        // object. A turn of 20 moves the centre at least 20 from 160 in either direction.
        assertTrue("turned right", lp.x + lp.width / 2f >= 180);
        hold(new int[]{-20, 0}, false, 10);
        assertTrue("turned left", lp.x + lp.width / 2f <= 140);
        // The service was connected by hand, so it is destroyed by hand as well.
        accessibility.onDestroy();
    }

    @Test
    public void theBallOpensThePanelWhoseButtonsWork() {
        allowEverything();
        FloatingControlService service = startFrom(main(true));
        // The ball, overlay index 1, switches the panel from GONE to VISIBLE. The stop button is
        // checked last because it removes every overlay, the panel included.
        View ball = overlays().get(1);
        assertEquals(View.GONE, panel().getVisibility());
        ball.performClick();
        assertEquals(View.VISIBLE, panel().getVisibility());

        panel().findViewById(R.id.btn_pause).performClick();
        // The looper is idled before the checks. While the session is paused, the pause button's
        // label changes to the resume text.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EyeSession.get().isPaused());
        assertEquals("继续", ((TextView) panel().findViewById(R.id.btn_pause)).getText().toString());
        panel().findViewById(R.id.btn_open_app).performClick();
        // Activities started from the service are recorded on the service's shadow, not on the
        // activity's shadow.
        Intent open = shadowOf(service).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        panel().findViewById(R.id.btn_accessibility).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(service).getNextStartedActivity().getAction());
        panel().findViewById(R.id.btn_stop).performClick();
        assertFalse(FloatingControlService.isRunning());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void logoutAndExitStopTheControl() {
        allowEverything();
        MainActivity a = main(true);
        startFrom(a);
        // Exit and logout each stop a running control. Logout only takes effect after its
        // confirmation dialog's positive button is clicked and the looper is idled.
        a.findViewById(R.id.btnExit).performClick();
        assertFalse(FloatingControlService.isRunning());

        a = main(true);
        startFrom(a);
        a.findViewById(R.id.logoutButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FloatingControlService.isRunning());
        assertFalse(EyeSession.get().isRunning());
    }

    @Test
    public void thePortalListsOtherAppsAndLaunchesTheChosenOne() {
        allowEverything();
        // Two launcher entries are registered. The portal must list both with Calendar first
        // rather than in the order they were registered, and picking Notes must launch it in a new
        // task.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String name : new String[]{"Notes", "Calendar"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example." + name.toLowerCase();
            info.activityInfo.name = "com.example.Main";
            info.nonLocalizedLabel = name;
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
        MainActivity a = main(true);
        // The portal button starts the floating service at once and opens the portal activity only
        // after a delay. Idling for 600 ms lets that delayed start run.
        a.findViewById(R.id.btnPortal).performClick();
        assertEquals(FloatingControlService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent portalIntent = shadowOf(a).getNextStartedActivity();
        AppPortalActivity portal = Robolectric.buildActivity(AppPortalActivity.class, portalIntent).setup().get();
        ListView list = portal.findViewById(R.id.portalList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Calendar", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(1);
        Intent launched = shadowOf(portal).getNextStartedActivity();
        assertEquals("com.example.notes", launched.getComponent().getPackageName());
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        portal.findViewById(R.id.btnPortalBack).performClick();
        assertTrue(portal.isFinishing());
    }
}

/*
 * Accessibility service that turns screen-pixel coordinates into dispatched touch gestures and
 * performs the system back action. A static field points at the instance from onServiceConnected
 * until its onDestroy, and callers reach it through get(). Accessibility events and interrupts are
 * ignored.
 */
package cn.ixveren.eyetrace;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.view.accessibility.AccessibilityEvent;

/**
 * 无障碍服务：替全局眼控在其他应用里执行点击（轻触手势）、滑动和返回。
 * Only the floating control calls it, while the service is connected.
 */
public class EyeAccessibilityService extends AccessibilityService {
    /**
     * A tap is one point held for 60 ms; a swipe travels its line in 300 ms.
     */
    private static final long TAP_MS = 60L;
    private static final long SWIPE_MS = 300L;

    private static EyeAccessibilityService connected;

    /** The connected service, or null while it is switched off. */
    public static EyeAccessibilityService get() {
        return connected;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        connected = this;
    }

    @Override
    public void onDestroy() {
        // Clearing the field only while it still points here stops an older instance's destroy
        // from wiping a newer connection.
        if (connected == this) connected = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    /** Taps the screen point (x, y), in pixels. */
    public boolean tap(float x, float y) {
        Path path = new Path();
        // A path with only a moveTo is a single-point stroke, which the system plays as a touch
        // down and up at that point.
        path.moveTo(x, y);
        return dispatch(path, TAP_MS);
    }

    public boolean swipe(float fromX, float fromY, float toX, float toY) {
        Path path = new Path();
        path.moveTo(fromX, fromY);
        path.lineTo(toX, toY);
        return dispatch(path, SWIPE_MS);
    }

    public boolean back() {
        return performGlobalAction(GLOBAL_ACTION_BACK);
    }

    private boolean dispatch(Path path, long durationMs) {
        GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, durationMs))
                .build();
        // No callback is passed, so the boolean only tells whether the gesture was accepted for
        // dispatch, not whether it finished.
        return dispatchGesture(gesture, null, null);
    }
}

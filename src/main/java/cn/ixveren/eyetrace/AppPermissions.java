/*
 * Static helpers that check and ask for the app's runtime permissions and open the system screens
 * for overlay and accessibility access. The checks answer at once. The requests only start a
 * system dialog or settings page, so the caller learns the outcome later through
 * onRequestPermissionsResult or onActivityResult, matched by the request codes below.
 */
package cn.ixveren.eyetrace;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 运行时权限与系统设置入口：相机、通知、悬浮窗、无障碍。
 */
public final class AppPermissions {
    /**
     * Package-visible so a permission-result handler in this package can match the camera answer;
     * the other two codes stay private.
     */
    static final int REQ_CAMERA = 1001;
    private static final int REQ_NOTIFICATIONS = 1002;
    private static final int REQ_OVERLAY = 1003;

    private AppPermissions() {}

    public static boolean hasCamera(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCamera(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
    }

    /** The foreground notification of the global control needs this from Android 13 on. */
    public static void requestNotifications(Activity activity) {
        // Below Android 13 there is no runtime notification permission, so nothing happens; from
        // 13 on, the dialog is asked for only while the permission is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFICATIONS);
        }
    }

    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static void requestOverlay(Activity activity) {
        // The package: URI opens the overlay switch for this app itself rather than the list of
        // all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQ_OVERLAY);
    }

    /** Whether this app's accessibility service is switched on in the system settings. */
    public static boolean accessibilityEnabled(Context context) {
        // The setting holds flattened component names joined by colons, or null when no service is
        // switched on.
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) return false;
        ComponentName service = new ComponentName(context, EyeAccessibilityService.class);
        for (String name : enabled.split(":")) {
            // Comparing ComponentName objects rather than strings accepts both the short and the
            // full form, since unflattenFromString expands a leading dot against the package:
            // "pkg/.EyeAccessibilityService" becomes pkg plus pkg.EyeAccessibilityService. An
            // entry that does not parse gives null, which never equals the service.
            if (service.equals(ComponentName.unflattenFromString(name))) return true;
        }
        return false;
    }

    public static void openAccessibilitySettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // Also called from the floating panel, whose context is a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

/*
 * Runs the whole app inside Robolectric as an interactive console. run() prepares DeviceHost and
 * launches the manifest's launcher activity, then reads commands from standard input; each command
 * is followed by settle(), which carries out what the app asked of the system, and by print(),
 * which shows the screen. The class holds the phone's state itself: a stack of activity
 * controllers whose last entry is on top, the floating service's controller, pending permission
 * and overlay requests, the state of the current WebView's page, and counts of accessibility
 * output already printed. A RuntimeException from a command is printed and the loop goes on; an
 * empty activity stack ends the process.
 */
package cn.ixveren.eyetrace;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: runs EyeTrace in its host, Robolectric, as a phone does. It takes the launcher
 * activity from the manifest, starts it and prints what the screen shows; then it reads the
 * user's commands (help lists them) and plays the phone's part: it opens the activities and
 * services that the app starts, asks for permissions, loads pages and delivers camera frames.
 * Not a test: only `mvn -q test-compile </dev/null && mvn -q exec:exec@start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SizedWebView.class)
public class PhoneStart {
    private static final String HELP = String.join("\n",
            "命令：",
            "  tap <id 或文字>        点按控件、对话框按钮、列表项、通知按钮或链接（如 《隐私政策》）",
            "  press <id 或文字>      长按列表项",
            "  type <id> [文字]       在输入框中输入（不写文字即清空）",
            "  go <id>               在输入框上按键盘的“前往”",
            "  slide <id> <进度>      拖动滑块",
            "  back                  返回键",
            "  wait <毫秒>            等待（网络应答、倒计时）",
            "  grant camera|overlay|accessibility|notifications   在系统中授权；deny camera 拒绝",
            "  face <dx> <dy> [closed] [帧数]   相机画面：头向右转 dx（负为向左，约 0.94°/单位）、低头 dy（负为抬头，约 0.5°/单位），默认 10 帧",
            "  blink [次数]           快速眨眼（闭眼 1 帧，睁眼 6 帧，最后睁眼 12 帧；眼睛位置同上一条 face）；blink 2 暂停/恢复",
            "  noface [帧数]          画面中没有人脸",
            "  apps <名称>...         在手机上安装这些可启动的应用",
            "  relaunch              关掉应用后从桌面重新打开（数据保留）",
            "  screen | help | quit");

    public static void main(String[] args) {
        // JUnitCore runs the single @Test so Robolectric's runner builds the Android environment
        // first; the exit code is 0 only when it passed.
        Result result = new JUnitCore().run(PhoneStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers in start order; the last one is the activity on screen.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private ServiceController<FloatingControlService> floating;
    private Activity overlayRequester;
    private Intent overlayRequest;
    private Object lastPermissionRequest;
    private Toast lastToast;
    private WebView web;
    private String loadedUrl;
    private String shownUrl;
    private int[] eyes = {0, 0};
    private EyeAccessibilityService accessibility;
    /**
     * How many of the service's recorded gestures and global actions print() has already shown, so
     * each one is printed once.
     */
    private int gesturesShown;
    private int actionsShown;

    @Test
    public void run() throws Exception {
        DeviceHost.prepare();
        launch();
        settle();
        System.out.println(HELP);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // Words are split on runs of whitespace after trimming; a blank line yields one empty
            // word and is skipped.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            if (words[0].equals("quit")) break;
            System.out.println("> " + line.trim());
            try {
                // settle runs after every command so started activities, services and page loads
                // take effect before the screen is printed.
                command(words);
                settle();
            } catch (RuntimeException e) {
                System.out.println("（" + e.getMessage() + "）");
            }
            print();
        }
    }

    private void command(String[] w) {
        // Everything after the command word, joined with single spaces, so labels made of several
        // words still match.
        String arg = w.length > 1 ? String.join(" ", Arrays.copyOfRange(w, 1, w.length)) : "";
        switch (w[0]) {
            case "tap": tap(arg, false); break;
            case "press": tap(arg, true); break;
            // With nothing after the id the field is cleared.
            case "type": ((EditText) view(w[1])).setText(w.length > 2 ? String.join(" ", Arrays.copyOfRange(w, 2, w.length)) : ""); break;
            case "go": ((EditText) view(w[1])).onEditorAction(EditorInfo.IME_ACTION_GO); break;
            case "slide":
                SeekBar seek = (SeekBar) view(w[1]);
                seek.setProgress(Integer.parseInt(w[2]));
                // The listener is called again with fromUser true, as a finger drag on the bar
                // would report it.
                shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, seek.getProgress(), true);
                break;
            case "back":
                // Both the down and the up event are sent, as a real key press does.
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "wait": waitFor(Long.parseLong(w[1])); break;
            case "grant": grant(w[1], true); break;
            case "deny": grant(w[1], false); break;
            case "face":
                String last = w[w.length - 1];
                eyes = new int[]{Integer.parseInt(w[1]), Integer.parseInt(w[2])};
                // "closed" anywhere closes the eyes. A trailing number counts as frames only when
                // there are more than three words, so "face 0 5" is dy 5 for 10 frames, while
                // "face 0 5 20" is 20 frames.
                DeviceHost.hold(eyes, Arrays.asList(w).contains("closed"),
                        w.length > 3 && last.matches("\\d+") ? Integer.parseInt(last) : 10);
                break;
            case "blink":
                // blink n gives n − 1 rounds of one closed and six open frames, then one closed
                // and twelve open frames, all at the eye position of the last face command: blink
                // 2 is 1 + 6 + 1 + 12 = 20 frames.
                for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 1; i--) {
                    DeviceHost.hold(eyes, true, 1);
                    DeviceHost.hold(eyes, false, 6);
                }
                DeviceHost.hold(eyes, true, 1);
                DeviceHost.hold(eyes, false, 12);
                break;
            case "relaunch":
                // Every activity is taken through pause, stop and destroy, while the application
                // and its stored data stay.
                for (ActivityController<? extends Activity> c : stack) c.pause().stop().destroy();
                stack.clear();
                launch();
                break;
            // Three frames when no count is given.
            case "noface": DeviceHost.hold(null, false, w.length > 1 ? Integer.parseInt(w[1]) : 3); break;
            case "apps": for (int i = 1; i < w.length; i++) install(w[i]); break;
            case "screen": break;
            case "help": System.out.println(HELP); break;
            default: throw new IllegalArgumentException("未知命令，输入 help 查看");
        }
    }

    // --- The phone's part ---

    /** The launcher starts the activity that the manifest names for it. */
    private void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // setPackage limits the lookup to this app's own launcher entry.
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        System.out.println("启动 " + info.activityInfo.name);
        open(new Intent(launcher).setClassName(app, info.activityInfo.name));
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void open(Intent intent) {
        // CLEAR_TASK finishes every activity on the stack first; otherwise the current top is
        // paused and stopped before the new one is set up, as when a phone sends it to the
        // background.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : stack) c.get().finish();
            stack.clear();
        } else if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the new activity through create, start, resume and visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            stack.add(controller);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what the app asked for until the screen is still. */
    private void settle() {
        // Each round idles the main looper and then handles what came out of it; the loop returns
        // as soon as a round changes nothing, and gives up after 20 rounds.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; changed = true) {
                // Permission dialogs come out as started activities with this action; they are
                // skipped here and shown by requests() instead.
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) continue;
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    open(next);
                } else {
                    System.out.println("[系统] 打开 " + (next.getComponent() != null ? next.getComponent().getPackageName() : next.getAction()));
                }
            }
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; changed = true) {
                // The controller is built on the first start and reused for later ones, as the
                // system keeps one running service.
                if (floating == null) floating = Robolectric.buildService(FloatingControlService.class, next).create();
                floating.withIntent(next).startCommand(0, 1);
            }
            // A stop request destroys the floating service and forgets its controller, so the next
            // start builds a new one.
            while (shadowOf(app).getNextStoppedService() != null) {
                if (floating != null) floating.destroy();
                floating = null;
                changed = true;
            }
            // Finished activities are popped off, and the one beneath comes back through restart
            // and resume.
            while (!stack.isEmpty() && top().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
                changed = true;
            }
            if (stack.isEmpty()) {
                System.out.println("[系统] 应用已关闭，回到桌面");
                // An empty stack means the app has closed, so the run ends as on returning to the
                // home screen.
                System.exit(0);
            }
            // The non-short-circuit | makes both run each round. requests() only prints and
            // records and returns false, so only a page load can keep the loop going.
            changed |= requests() | loadPage();
            if (!changed) return;
        }
    }

    /** Permission and overlay requests of the top activity, shown as the system shows them. */
    private boolean requests() {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        // Compared by identity, so each request is printed once.
        if (request != null && request != lastPermissionRequest) {
            lastPermissionRequest = request;
            System.out.println("[系统] 请求权限 " + String.join(", ", request.requestedPermissions)
                    + "（grant / deny）");
        }
        // The overlay settings page answers the activity that asked for it (grant overlay).
        for (ShadowActivity.IntentForResult r; (r = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
            // The activity and its intent are kept so that "grant overlay" can answer the request;
            // a later request replaces an earlier one.
            if (r.requestCode >= 0) {
                overlayRequester = top();
                overlayRequest = r.intent;
            }
        }
        return false;
    }

    private void grant(String what, boolean granted) {
        switch (what) {
            case "camera":
                String camera = Manifest.permission.CAMERA;
                if (granted) shadowOf(app).grantPermissions(camera);
                else shadowOf(app).denyPermissions(camera);
                // The answer goes straight to the top activity with code 1001, the value of
                // AppPermissions.REQ_CAMERA.
                top().onRequestPermissionsResult(1001, new String[]{camera}, new int[]{
                        granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
                break;
            case "overlay":
                ShadowSettings.setCanDrawOverlays(granted);
                // The stored request is answered once with RESULT_OK and then dropped, so a second
                // grant does not answer it again.
                if (overlayRequest != null) shadowOf(overlayRequester).receiveResult(overlayRequest, Activity.RESULT_OK, null);
                overlayRequest = null;
                break;
            case "accessibility":
                // The short ".EyeAccessibilityService" form is what
                // AppPermissions.accessibilityEnabled expands to the service's full name.
                Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                        app.getPackageName() + "/.EyeAccessibilityService");
                // The system connects the service once the user has switched it on.
                accessibility = Robolectric.setupService(EyeAccessibilityService.class);
                // onServiceConnected is protected, so it is called by reflection; that makes
                // EyeAccessibilityService.get() return this instance.
                ReflectionHelpers.callInstanceMethod(accessibility, "onServiceConnected");
                break;
            case "notifications":
                // Only the grant is recorded; no result is delivered to the activity.
                shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
                break;
            default:
                throw new IllegalArgumentException("可授权：camera, overlay, accessibility, notifications");
        }
    }

    /** The web engine: a page that the browser asked for, or went back or forward to, loads. */
    private boolean loadPage() {
        WebView shown = top().findViewById(R.id.webView);
        if (shown == null) return false;
        // A different WebView, such as one from a newly opened browser screen, starts with fresh
        // page tracking.
        if (shown != web) {
            web = shown;
            loadedUrl = null;
            shownUrl = null;
        }
        String loaded = shadowOf(web).getLastLoadedUrl();
        if (loaded != null && !loaded.equals(loadedUrl)) {
            loadedUrl = loaded;
            // Each newly requested URL is pushed onto the WebView's shadow history, which getUrl
            // then reports.
            shadowOf(web).pushEntryToHistory(loaded);
        }
        String url = web.getUrl();
        // onPageStarted and then onPageFinished or onReceivedError fire once each time the shown
        // URL changes.
        if (url == null || url.equals(shownUrl)) return false;
        shownUrl = url;
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        if (url.contains(".invalid")) {
            // The reserved .invalid domain never resolves.
            shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", url);
            return true;
        }
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return true;
    }

    private void install(String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // The package comes from the label: "apps Maps" gives com.example.maps with activity
        // com.example.maps.MainActivity, while the list shows "Maps" as typed.
        info.activityInfo.packageName = "com.example." + label.toLowerCase();
        info.activityInfo.name = info.activityInfo.packageName + ".MainActivity";
        info.nonLocalizedLabel = label;
        // Registered for the launcher intent, so a query like AppPortalActivity's lists it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    private void waitFor(long ms) {
        // Each step sleeps 20 ms of real time, so work on other threads such as network answers
        // can arrive, then moves the looper on by 100 ms. The wait rounds up to whole steps: wait
        // 250 runs three steps, 300 ms.
        for (long done = 0; done < ms; done += 100) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    // --- What the screen shows ---

    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        // Roots in search order: a showing dialog, then overlay windows, then the top activity, so
        // tap reaches a dialog button before matching text underneath.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        WindowManager wm = app.getSystemService(WindowManager.class);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Only overlay-type windows are kept, which are the floating service's ball, panel and
            // cursor.
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) roots.add(v);
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private void print() {
        System.out.println("==== " + top().getClass().getSimpleName() + " ====");
        for (View root : windows()) {
            // Hidden roots are skipped, such as the panel while it is GONE.
            if (root.getVisibility() != View.VISIBLE) continue;
            if (root != top().getWindow().getDecorView()) System.out.println("  ---- 浮层 ----");
            printView(root, "  ");
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("  [通知] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + (n.actions != null ? " [" + n.actions[0].title + "]" : ""));
        }
        if (accessibility != null) {
            // What the accessibility service did in the other apps.
            List<ShadowAccessibilityService.GestureDispatch> gestures = shadowOf(accessibility).getGesturesDispatched();
            for (; gesturesShown < gestures.size(); gesturesShown++) {
                StringBuilder points = new StringBuilder();
                // The points of each gesture's first stroke in pixels: one point for a tap, two
                // joined by an arrow for a swipe.
                for (ShadowPath.Point p : shadowOf(gestures.get(gesturesShown).description().getStroke(0).getPath()).getPoints()) {
                    points.append(points.length() > 0 ? " → " : "").append("(").append(Math.round(p.getX()))
                            .append(", ").append(Math.round(p.getY())).append(")");
                }
                System.out.println("  [无障碍] 手势 " + points);
            }
            List<Integer> actions = shadowOf(accessibility).getGlobalActionsPerformed();
            for (; actionsShown < actions.size(); actionsShown++) {
                // Global action 1 is GLOBAL_ACTION_BACK; any other action prints as its number.
                System.out.println("  [无障碍] 全局操作 " + (actions.get(actionsShown) == 1 ? "返回" : actions.get(actionsShown)));
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        // Compared by identity, so each toast is printed once.
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("  [提示] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void printView(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Views without an id and the content frame get no id label; name returns null when the id
        // has no resource entry.
        String id = v.getId() > 0 && v.getId() != android.R.id.content ? name(v.getId()) : null;
        String line = null;
        if (v instanceof EyeCursorView) {
            int[] at = new int[2];
            v.getLocationOnScreen(at);
            // The cursor is reported by its centre on screen, the point that
            // FloatingControlService.onCursor centres it on.
            line = "红点 (" + (at[0] + v.getWidth() / 2) + ", " + (at[1] + v.getHeight() / 2) + ")";
        } else if (v instanceof WebView) {
            line = "网页 " + ((WebView) v).getUrl();
        } else if (v instanceof SeekBar) {
            line = "滑块 " + ((SeekBar) v).getProgress() + "/" + ((SeekBar) v).getMax();
        } else if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "- " + list.getAdapter().getItem(i));
            }
            if (list.getAdapter() == null || list.getAdapter().getCount() == 0) line = "（空列表）";
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            if (text.isEmpty() && t.getHint() != null) text = "（" + t.getHint() + "）";
            // Empty text with no hint and no id is left out.
            if (text.isEmpty() && id == null) return;
            line = (v instanceof CheckBox ? (((CheckBox) v).isChecked() ? "[x] " : "[ ] ") : "")
                    + (v instanceof EditText ? "输入框 " : v.isClickable() ? "按钮 " : "") + text
                    + (!v.isEnabled() ? "（不可用）" : "")
                    + (t.getError() != null ? "（" + t.getError() + "）" : "");
        } else if (v.isClickable() && v.getContentDescription() != null) {
            line = "按钮 " + v.getContentDescription();
        }
        if (line != null) System.out.println(indent + (id != null ? "[" + id + "] " : "") + line);
        // Lists and web views print as single entries, so their children are not walked.
        if (v instanceof ViewGroup && !(v instanceof AdapterView) && !(v instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printView(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    private String name(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // --- Finding what the user means ---

    private View view(String idName) {
        // getIdentifier gives 0 for an unknown name; no root is then searched and the error names
        // what was asked for.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        for (View root : windows()) {
            View v = id == 0 ? null : root.findViewById(id);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("屏幕上没有 " + idName);
    }

    private void tap(String target, boolean longPress) {
        // Targets are looked for in order: text or description in the windows, then notification
        // action titles, then a resource id.
        for (View root : windows()) {
            if (tapIn(root, target, longPress)) return;
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.actions != null && n.actions[0].title.toString().equals(target)) {
                // A notification action is tapped by starting the intent saved in its
                // PendingIntent as a service, which is how the stop action reaches
                // FloatingControlService.
                app.startService(shadowOf(n.actions[0].actionIntent).getSavedIntent());
                return;
            }
        }
        View v = view(target);
        if (longPress) v.performLongClick();
        else v.performClick();
    }

    private boolean tapIn(View v, String target, boolean longPress) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (String.valueOf(list.getAdapter().getItem(i)).equals(target)) {
                    if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
                    else list.performItemClick(null, i, i);
                    return true;
                }
            }
            return false;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text.toString().equals(target) || target.equals(v.getContentDescription())) {
                if (longPress) v.performLongClick();
                else v.performClick();
                return true;
            }
            // Inside longer text, the clickable span whose own text equals the target is clicked,
            // such as a 《隐私政策》 link within a sentence.
            if (text instanceof Spanned && text.toString().contains(target)) {
                Spanned spanned = (Spanned) text;
                for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                    if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(target)) {
                        span.onClick(v);
                        return true;
                    }
                }
            }
        } else if (target.equals(v.getContentDescription()) && v.isClickable()) {
            v.performClick();
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tapIn(((ViewGroup) v).getChildAt(i), target, longPress)) return true;
            }
        }
        return false;
    }
}

/*
 * Runs an in-app test bench for head-and-blink cursor control once a user is logged in. While
 * resumed it starts the shared EyeSession in APP mode and stops it on pause. As the session's
 * listener it moves a red cursor view, hit-tests five demo targets on clicks and reports tracking
 * state in two status lines. Sensitivity and axis-inversion controls save a GestureConfig and push
 * it into the session. The browser, global control and portal actions each stop this screen's
 * session before starting; global control and the portal also require VIP status plus overlay and
 * accessibility permissions.
 */
package cn.ixveren.eyetrace;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.ixveren.eyetrace.auth.SessionStore;
import cn.ixveren.eyetrace.auth.UserSession;
import cn.ixveren.eyetrace.core.EyeInputEngine;
import cn.ixveren.eyetrace.core.EyeSession;
import cn.ixveren.eyetrace.core.GestureConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 登录后进入的 App 内测试台。
 */
public class MainActivity extends AppCompatActivity implements EyeSession.Listener {

    /**
     * Pairs a demo target view with the label reported when a gaze click or a touch lands on it.
     */
    private static final class Target {
        final TextView view;
        final String label;

        Target(TextView v, String l) { view = v; label = l; }
    }

    /**
     * Compared in onRequestPermissionsResult to recognise the answer to the camera permission
     * request.
     */
    private static final int REQ_CAMERA = 1001;
    /**
     * Compared in onActivityResult to recognise the return from the overlay permission screen.
     */
    private static final int REQ_OVERLAY = 1003;

    private FrameLayout root;
    private FrameLayout demoPad;
    /**
     * Created in setupCursor and kept GONE until startAppSession succeeds; it is hidden again
     * while global control runs.
     */
    private EyeCursorView cursorView;

    private TextView statusLine;
    private TextView statusDetail;
    private TextView permissionHint;
    private TextView accountText;
    private TextView planText;
    private TextView demoVipButton;
    private TextView demoPlaceholder;

    private SeekBar sensitivitySeek;
    private TextView sensitivityValue;
    private CheckBox invertPitchCheck;
    private CheckBox invertYawCheck;

    /**
     * Kept in creation order: layoutTargets pairs index i with grid row i, and findTarget returns
     * the first target whose circle contains the point.
     */
    private final List<Target> targets = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private GestureConfig config;
    /**
     * True only while this activity started the shared EyeSession and has not yet stopped it;
     * every stop path clears it, so this activity stops only a session it started.
     */
    private boolean sessionOwned;
    /**
     * Action to retry after the overlay permission screen: 0 none, 1 startGlobalControl, 2
     * openPortal.
     */
    private int pendingAction;
    /**
     * Most recent action message and its time in milliseconds, set by showAction; onTracking keeps
     * showing it for 1400 ms before switching back to head angles.
     */
    private String actionText;
    private long actionAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a stored login the screen is never built: goLogin replaces the task with the
        // login screen, and the return skips every view lookup.
        if (!SessionStore.isLoggedIn(this)) {
            goLogin();
            return;
        }
        setContentView(R.layout.activity_main);
        root = findViewById(R.id.mainRoot);
        demoPad = findViewById(R.id.demoPad);
        statusLine = findViewById(R.id.statusLine);
        statusDetail = findViewById(R.id.statusDetail);
        permissionHint = findViewById(R.id.permissionHint);
        accountText = findViewById(R.id.accountText);
        planText = findViewById(R.id.planText);
        demoVipButton = findViewById(R.id.demoVipButton);
        sensitivityValue = findViewById(R.id.sensitivityValue);
        sensitivitySeek = findViewById(R.id.sensitivitySeek);
        invertPitchCheck = findViewById(R.id.invertPitchCheck);
        invertYawCheck = findViewById(R.id.invertYawCheck);
        demoPlaceholder = findViewById(R.id.demoPlaceholder);

        // Must load before applyConfigToUi fills the seek bar and checkboxes; their listeners are
        // attached later in setupActions, so restoring values here does not save them back.
        config = GestureConfig.load(this);
        applyConfigToUi();
        setupDemoTargets();
        setupCursor();
        setupActions();
        refreshAccount();
        // Notification permission is requested on each creation, camera only when missing; the
        // camera answer arrives in onRequestPermissionsResult, which starts the session.
        AppPermissions.requestNotifications(this);
        if (!AppPermissions.hasCamera(this)) {
            AppPermissions.requestCamera(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, so a login cleared while this screen was away sends the
        // user back to the login screen.
        if (!SessionStore.isLoggedIn(this)) {
            goLogin();
            return;
        }
        refreshAccount();
        refreshPermissionHint();
        // While the floating service runs, this screen hides its cursor and starts no session of
        // its own, only showing how to end global control.
        if (FloatingControlService.isRunning()) {
            statusLine.setText("全局眼控运行中");
            statusLine.setTextColor(Color.parseColor("#7DB0FF"));
            statusDetail.setText("返回桌面或其他应用即可用红点控制；从控制球或通知可结束");
            if (cursorView != null) {
                cursorView.setVisibility(View.GONE);
            }
        } else {
            startAppSession();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping on every pause keeps the session from running behind the browser, portal or
        // settings screens; onResume starts it again.
        if (sessionOwned) {
            EyeSession.get().stop();
            sessionOwned = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending target-flash resets and the delayed moveTaskToBack or portal launch so
        // they don't run after destruction.
        handler.removeCallbacksAndMessages(null);
        if (sessionOwned) {
            EyeSession.get().stop();
            sessionOwned = false;
        }
    }

    // --- 会话 ---

    private void startAppSession() {
        // Avoids a second start, e.g. when onResume follows a camera grant that already started
        // the session.
        if (sessionOwned && EyeSession.get().isRunning()) {
            return;
        }
        // Without the camera only a waiting state is shown; onRequestPermissionsResult calls this
        // again after a grant.
        if (!AppPermissions.hasCamera(this)) {
            statusLine.setText("等待相机权限");
            statusLine.setTextColor(Color.parseColor("#F59E0B"));
            statusDetail.setText("授权后即可用头部与眨眼控制红点");
            refreshPermissionHint();
            return;
        }
        // A failed start leaves sessionOwned false, so onPause and onDestroy stop nothing.
        sessionOwned = EyeSession.get().start(this, EyeSession.Mode.APP, config, this);
        if (!sessionOwned) {
            statusLine.setText("眼控启动失败");
            statusLine.setTextColor(Color.parseColor("#EF4444"));
            statusDetail.setText("请确认相机未被其他应用占用");
            return;
        }
        // The cursor appears and the placeholder hides only after a successful start.
        if (cursorView != null) {
            cursorView.setVisibility(View.VISIBLE);
        }
        if (demoPlaceholder != null) {
            demoPlaceholder.setVisibility(View.GONE);
        }
    }

    // --- EyeSession.Listener ---

    @Override
    public void onCursor(float normalizedX, float normalizedY) {
        if (cursorView == null) return;
        // Normalized coordinates are scaled by the real display size, but the cursor sits in
        // root's coordinates, so root's screen offset is subtracted. Example: x=0.5 on a 1080 px
        // wide display, root at screen x 0, cursor 168 px wide gives setX(540 - 0 - 84) = 456.
        DisplayMetrics dm = realMetrics();
        int[] loc = new int[2];
        root.getLocationOnScreen(loc);
        // Before the first layout the width is 0, so the 56 dp size given in setupCursor is used
        // for centering.
        int size = cursorView.getWidth() > 0 ? cursorView.getWidth() : dp(56);
        // Center the cursor on the gaze point, relative to the root layout
        cursorView.setX(normalizedX * dm.widthPixels - loc[0] - size / 2f);
        cursorView.setY(normalizedY * dm.heightPixels - loc[1] - size / 2f);
    }

    @Override
    public void onClick(float normalizedX, float normalizedY) {
        if (cursorView != null) {
            cursorView.pulseClick();
        }
        DisplayMetrics dm = realMetrics();
        // Converted to screen pixels, the same space findTarget reads through getLocationOnScreen.
        int px = (int) (normalizedX * dm.widthPixels);
        int py = (int) (normalizedY * dm.heightPixels);
        Target hit = findTarget(px, py);
        if (hit != null) {
            flashTarget(hit);
            showAction("点击：" + hit.label);
        } else {
            showAction("点击：空白区域");
        }
    }

    @Override
    public void onScroll(int direction) {
        if (cursorView != null) {
            cursorView.setScrollDirection(direction);
        }
        // Only reported; a positive direction is shown as a downward scroll.
        showAction(direction > 0 ? "下滑指令（测试区不滚动）" : "上滑指令（测试区不滚动）");
    }

    @Override
    public void onBack() {
        showAction("识别到：向左转头 → 返回");
    }

    @Override
    public void onForward() {
        showAction("识别到：向右转头 → 前进");
    }

    @Override
    public void onPauseChanged(boolean paused) {
        if (cursorView != null) {
            cursorView.setPaused(paused);
        }
        if (paused) {
            statusLine.setText("已暂停");
            statusLine.setTextColor(Color.parseColor("#F59E0B"));
            statusDetail.setText("快速连眨两下或点击测试区恢复");
        } else {
            statusLine.setText("眼控已就绪");
            statusLine.setTextColor(Color.parseColor("#22C55E"));
            statusDetail.setText("红点已恢复跟随");
        }
    }

    @Override
    public void onTracking(EyeInputEngine.Status status) {
        if (cursorView != null) {
            cursorView.setTracking(status.faceVisible);
            cursorView.setPaused(status.paused);
        }
        // Cursor state is still updated, but the status lines keep the global-control message set
        // in onResume.
        if (FloatingControlService.isRunning()) {
            return;
        }
        // Order matters: paused wins, then a visible face that is not frontal, then ready,
        // otherwise no face.
        if (status.paused) {
            statusLine.setText("已暂停");
            statusLine.setTextColor(Color.parseColor("#F59E0B"));
        } else if (status.faceVisible && !status.frontal) {
            statusLine.setText("请正对屏幕");
            statusLine.setTextColor(Color.parseColor("#F59E0B"));
        } else if (status.faceVisible) {
            statusLine.setText("眼控已就绪");
            statusLine.setTextColor(Color.parseColor("#22C55E"));
        } else {
            statusLine.setText("未检测到人脸");
            statusLine.setTextColor(Color.parseColor("#F59E0B"));
        }
        // A recent showAction text is held for 1400 ms so the next tracking update doesn't
        // overwrite it; after that the detail shows yaw, pitch and blink count, e.g. "头部 Y=3.2°
        // P=-1.5° · 眨眼 4 次".
        if (actionText != null && System.currentTimeMillis() - actionAt < 1400) {
            statusDetail.setText(actionText);
        } else {
            statusDetail.setText(String.format(Locale.getDefault(),
                    "头部 Y=%.1f° P=%.1f° · 眨眼 %d 次",
                    status.yaw, status.pitch, status.blinkCount));
        }
    }

    @Override
    public void onError(String message) {
        statusLine.setText("眼控异常");
        statusLine.setTextColor(Color.parseColor("#EF4444"));
        statusDetail.setText(message);
        // The session stops on error and restarts only on the next onResume or camera grant.
        if (sessionOwned) {
            EyeSession.get().stop();
            sessionOwned = false;
        }
    }

    /**
     * Records text and time for the 1400 ms hold in onTracking and shows the text at once.
     */
    private void showAction(String text) {
        actionText = text;
        actionAt = System.currentTimeMillis();
        statusDetail.setText(text);
        statusDetail.setTextColor(Color.parseColor("#E6EDF3"));
    }

    // --- Cursor & demo pad ---

    private void setupCursor() {
        cursorView = new EyeCursorView(this);
        int size = dp(56);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        // Top-left gravity makes setX/setY in onCursor offsets from root's top-left corner.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        root.addView(cursorView, lp);
        cursorView.setVisibility(View.GONE);
    }

    private void setupDemoTargets() {
        String[] labels = {"左上", "右上", "中心", "左下", "右下"};
        for (int i = 0; i < labels.length; i++) {
            TextView target = new TextView(this);
            target.setText(labels[i]);
            target.setTextColor(Color.parseColor("#E6EDF3"));
            target.setTextSize(13);
            target.setGravity(Gravity.CENTER);
            target.setBackgroundResource(R.drawable.bg_target);
            // Each target is a 72 dp square; layoutTargets subtracts 36 dp so it is centered on
            // its grid point.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(72), dp(72));
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            demoPad.addView(target, lp);
            final Target entry = new Target(target, labels[i]);
            targets.add(entry);
            // Touch clicks set the detail text directly rather than through showAction, so they
            // get no 1400 ms hold in onTracking.
            target.setOnClickListener(v -> {
                flashTarget(entry);
                statusDetail.setText("点击：" + entry.label);
            });
        }
        // Targets are placed as fractions of the pad size, so their positions are recomputed when
        // the pad's size changes. Placing them requests a layout, which must not place them again.
        demoPad.addOnLayoutChangeListener((v, left, top, right, bottom, ol, ot, or, ob) -> {
            if (right - left != or - ol || bottom - top != ob - ot) layoutTargets();
        });
    }

    private void layoutTargets() {
        int w = demoPad.getWidth();
        int h = demoPad.getHeight();
        // Before the pad is measured its size is 0; the layout-change listener calls again once it
        // has a size.
        if (w <= 0 || h <= 0) return;
        float[][] grid = {
                {0.18f, 0.20f}, {0.82f, 0.20f}, {0.50f, 0.50f}, {0.18f, 0.80f}, {0.82f, 0.80f}
        };
        for (int i = 0; i < targets.size() && i < grid.length; i++) {
            TextView t = targets.get(i).view;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) t.getLayoutParams();
            // Grid values are fractions of pad size. Example: pad width 1000 px at density 3
            // places the left targets at leftMargin round(1000 * 0.18 - 108) = 72.
            lp.leftMargin = Math.round(w * grid[i][0] - dp(36));
            lp.topMargin = Math.round(h * grid[i][1] - dp(36));
            t.setLayoutParams(lp);
        }
    }

    /**
     * Hits inside a circle of radius 0.75 × target width around the target's screen center.
     * Example: a 216 px target at screen (100, 500) has center (208, 608) and radius 162; a click
     * at (300, 700) gives 92² + 92² = 16928 ≤ 26244, a hit. Width is used for both axes, as the
     * targets are square.
     */
    private Target findTarget(int x, int y) {
        int[] loc = new int[2];
        for (Target e : targets) {
            e.view.getLocationOnScreen(loc);
            int size = e.view.getWidth();
            float cx = loc[0] + size / 2;
            float cy = loc[1] + size / 2;
            float r = size * 0.75f;
            if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r) {
                return e;
            }
        }
        return null;
    }

    private void flashTarget(Target e) {
        e.view.setBackgroundResource(R.drawable.bg_target_active);
        // Restores the normal background after 260 ms; onDestroy removes resets still pending.
        handler.postDelayed(() -> e.view.setBackgroundResource(R.drawable.bg_target), 260);
    }

    // --- Actions ---

    private void setupActions() {
        findViewById(R.id.btnBrowse).setOnClickListener(v -> openBrowser());
        findViewById(R.id.btnGlobal).setOnClickListener(v -> startGlobalControl());
        findViewById(R.id.btnPortal).setOnClickListener(v -> openPortal());
        findViewById(R.id.logoutButton).setOnClickListener(v -> confirmLogout());
        findViewById(R.id.btnExit).setOnClickListener(v -> exitApp());
        findViewById(R.id.legalAgreement).setOnClickListener(v -> openLegal(LegalActivity.TYPE_AGREEMENT));
        findViewById(R.id.legalPrivacy).setOnClickListener(v -> openLegal(LegalActivity.TYPE_PRIVACY));
        demoVipButton.setOnClickListener(v -> toggleDemoVip());
        // Touching the pad resumes a paused session.
        demoPad.setOnClickListener(v -> EyeSession.get().setPaused(false));
        // Camera is asked for first; once it is granted the hint can only be about accessibility,
        // so the tap opens those settings.
        permissionHint.setOnClickListener(v -> {
            if (!AppPermissions.hasCamera(this)) {
                AppPermissions.requestCamera(this);
            } else {
                AppPermissions.openAccessibilitySettings(this);
            }
        });

        sensitivitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress steps of 0.1 from 0.5x, e.g. progress 5 gives 1.0x; applyConfigToUi
                // keeps restored progress within 0..30, i.e. 0.5x to 3.5x.
                float value = 0.5f + progress * 0.1f;
                sensitivityValue.setText(String.format(Locale.getDefault(), "%.1fx", value));
                // The label follows programmatic changes too, but only user drags save the config
                // and push it to the session.
                if (!fromUser) return;
                config.sensitivity = value;
                config.save(MainActivity.this);
                EyeSession.get().updateConfig(config);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Each toggle saves and pushes at once; the listeners are attached after applyConfigToUi
        // set the initial states.
        invertPitchCheck.setOnCheckedChangeListener((b, checked) -> {
            config.invertPitch = checked;
            config.save(this);
            EyeSession.get().updateConfig(config);
        });
        invertYawCheck.setOnCheckedChangeListener((b, checked) -> {
            config.invertYaw = checked;
            config.save(this);
            EyeSession.get().updateConfig(config);
        });
    }

    private void applyConfigToUi() {
        // Inverse of the onProgressChanged mapping, e.g. sensitivity 1.3 gives round(8.0) = 8; the
        // clamp keeps out-of-range stored values on the bar, while the label shows the stored
        // value.
        int progress = Math.round((config.sensitivity - 0.5f) / 0.1f);
        sensitivitySeek.setProgress(Math.max(0, Math.min(30, progress)));
        sensitivityValue.setText(String.format(Locale.getDefault(), "%.1fx", config.sensitivity));
        invertPitchCheck.setChecked(config.invertPitch);
        invertYawCheck.setChecked(config.invertYaw);
    }

    private void refreshAccount() {
        UserSession s = SessionStore.get(this);
        // With no stored session the account views are left unchanged.
        if (s == null) return;
        String phone = s.getPhone();
        // Only 11-character numbers are masked, keeping the first three and last four characters
        // with four stars between.
        if (phone != null && phone.length() == 11) {
            phone = phone.substring(0, 3) + "****" + phone.substring(7);
        }
        accountText.setText(phone + " · " + s.getNickname());
        boolean vip = s.isVip();
        planText.setText(vip ? "VIP 会员" : "普通用户");
        planText.setTextColor(Color.parseColor(vip ? "#F59E0B" : "#9AA6B2"));
        // The demo toggle stays hidden; its text still follows the VIP state.
        demoVipButton.setVisibility(View.GONE);
        demoVipButton.setText(vip ? "演示：关闭 VIP" : "演示：开通 VIP");
    }

    private void refreshPermissionHint() {
        // Global control hides the hint; otherwise camera is reported before accessibility.
        if (FloatingControlService.isRunning()) {
            permissionHint.setVisibility(View.GONE);
            return;
        }
        if (!AppPermissions.hasCamera(this)) {
            permissionHint.setVisibility(View.VISIBLE);
            permissionHint.setText("未授予相机权限，点击开启。眼控画面仅在本机处理。");
            return;
        }
        if (!AppPermissions.accessibilityEnabled(this)) {
            permissionHint.setVisibility(View.VISIBLE);
            permissionHint.setText("全局点击需要无障碍服务；仅使用 App 内浏览可忽略。点击前往设置。");
        } else {
            permissionHint.setVisibility(View.GONE);
        }
    }

    private void openBrowser() {
        if (FloatingControlService.isRunning()) {
            // Asks before stopping the floating service, then opens the browser from the confirm
            // button.
            new AlertDialog.Builder(this)
                    .setTitle("全局眼控正在运行")
                    .setMessage("先结束全局眼控，再进入 App 内浏览。")
                    .setPositiveButton("结束并浏览", (d, w) -> {
                        FloatingControlService.stop(this);
                        launchBrowser();
                    })
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        launchBrowser();
    }

    private void launchBrowser() {
        // The session is stopped here before the browser opens rather than left to onPause.
        if (sessionOwned) {
            EyeSession.get().stop();
            sessionOwned = false;
        }
        startActivity(new Intent(this, BrowserActivity.class));
    }

    private void startGlobalControl() {
        UserSession session = SessionStore.get(this);
        // Requirements are checked in order: VIP, already running, overlay, accessibility, camera;
        // each missing one prompts and returns.
        if (session == null || !session.isVip()) {
            showVipRequiredDialog();
            return;
        }
        if (FloatingControlService.isRunning()) {
            Toast.makeText(this, "全局眼控已在运行", Toast.LENGTH_SHORT).show();
            moveTaskToBack(true);
            return;
        }
        if (!AppPermissions.canDrawOverlays(this)) {
            // Lets onActivityResult re-run this method once the overlay permission is granted.
            pendingAction = 1;
            Toast.makeText(this, "请授予悬浮窗权限后继续", Toast.LENGTH_LONG).show();
            AppPermissions.requestOverlay(this);
            return;
        }
        if (!AppPermissions.accessibilityEnabled(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("需要无障碍服务")
                    .setMessage("全局点击、滚动需要开启 EyeTrace 无障碍服务。服务只执行您产生的眼控动作，不读取输入内容。")
                    .setPositiveButton("去开启", (d, w) -> AppPermissions.openAccessibilitySettings(this))
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        // A camera grant only starts the in-app session through onRequestPermissionsResult, so
        // global control needs another tap.
        if (!AppPermissions.hasCamera(this)) {
            AppPermissions.requestCamera(this);
            return;
        }
        if (sessionOwned) {
            EyeSession.get().stop();
            sessionOwned = false;
        }
        FloatingControlService.start(this);
        // Sends the task to the background after 900 ms; onDestroy removes the callback if the
        // activity is gone first.
        handler.postDelayed(() -> moveTaskToBack(true), 900);
        Toast.makeText(this, "全局眼控已开启，按 Home 键后可用红点控制其他应用", Toast.LENGTH_LONG).show();
    }

    private void openPortal() {
        UserSession session = SessionStore.get(this);
        if (session == null || !session.isVip()) {
            showVipRequiredDialog();
            return;
        }
        // Same gating as startGlobalControl without the running or camera checks; pendingAction 2
        // brings the flow back here.
        if (!AppPermissions.canDrawOverlays(this)) {
            pendingAction = 2;
            AppPermissions.requestOverlay(this);
            return;
        }
        if (!AppPermissions.accessibilityEnabled(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("需要无障碍服务")
                    .setMessage("接管其他应用需要无障碍服务来执行点击和滑动。")
                    .setPositiveButton("去开启", (d, w) -> AppPermissions.openAccessibilitySettings(this))
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        if (sessionOwned) {
            EyeSession.get().stop();
            sessionOwned = false;
        }
        FloatingControlService.start(this);
        // The portal screen opens 600 ms after the service start.
        handler.postDelayed(() -> startActivity(new Intent(this, AppPortalActivity.class)), 600);
    }

    private void showVipRequiredDialog() {
        new AlertDialog.Builder(this)
                .setTitle("VIP 专享功能")
                .setMessage("普通用户只能在 EyeTrace 内浏览。开通 VIP 后可使用全局悬浮眼控与应用接管。")
                .setPositiveButton("知道了", null)
                .show();
    }

    private void grantDemoVip(DialogInterface dialog, int which) {
        SessionStore.setVip(this, true);
        refreshAccount();
        Toast.makeText(this, "已切换为 VIP（演示）", Toast.LENGTH_SHORT).show();
    }

    /**
     * Turning VIP off also stops the floating service, since global control requires VIP.
     */
    private void toggleDemoVip() {
        UserSession session = SessionStore.get(this);
        if (session == null) return;
        boolean nextVip = !session.isVip();
        SessionStore.setVip(this, nextVip);
        if (!nextVip && FloatingControlService.isRunning()) {
            FloatingControlService.stop(this);
        }
        refreshAccount();
        refreshPermissionHint();
        Toast.makeText(this, nextVip ? "已切换为 VIP" : "已切换为普通用户", Toast.LENGTH_SHORT).show();
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle("退出登录")
                .setMessage("退出后将停止眼控与全局控制。")
                .setPositiveButton("退出", (d, w) -> {
                    // Service and session stop before the stored login is cleared and the task is
                    // replaced by the login screen.
                    FloatingControlService.stop(this);
                    if (sessionOwned) {
                        EyeSession.get().stop();
                        sessionOwned = false;
                    }
                    SessionStore.clear(this);
                    goLogin();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void exitApp() {
        // Stops the service and session, then finishAffinity closes every activity of this task.
        FloatingControlService.stop(this);
        if (sessionOwned) {
            EyeSession.get().stop();
            sessionOwned = false;
        }
        finishAffinity();
    }

    private void goLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK | CLEAR_TASK empties the task so Back cannot return here; finish also ends this
        // instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void openLegal(String type) {
        Intent intent = new Intent(this, LegalActivity.class);
        intent.putExtra(LegalActivity.EXTRA_TYPE, type);
        startActivity(intent);
    }

    // --- Permissions ---

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA) {
            // An empty result array, as from an interrupted request, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startAppSession();
            } else {
                statusLine.setText("未授予相机权限");
                statusLine.setTextColor(Color.parseColor("#EF4444"));
                statusDetail.setText("请点击下方提示重新授权");
            }
            refreshPermissionHint();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_OVERLAY) {
            if (AppPermissions.canDrawOverlays(this)) {
                // Cleared before the retry, so a retry that requests the overlay again can set it
                // afresh.
                int action = pendingAction;
                pendingAction = 0;
                if (action == 1) startGlobalControl();
                else if (action == 2) openPortal();
            } else {
                pendingAction = 0;
                Toast.makeText(this, "未授予悬浮窗权限", Toast.LENGTH_LONG).show();
            }
        }
    }

    private DisplayMetrics realMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        // Full physical display size, system bars included, used by onCursor and onClick to turn
        // normalized coordinates into pixels.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }

    private int dp(int value) {
        // Converts dp to pixels, e.g. 56 dp at density 2.75 gives 154 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

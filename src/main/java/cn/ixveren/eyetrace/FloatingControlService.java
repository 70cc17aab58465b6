/*
 * Foreground service that puts three overlay windows over other apps: a draggable ball, a panel
 * the ball shows and hides, and a cursor dot. onStartCommand posts the notification, adds the
 * windows, then starts the shared EyeSession in OVERLAY mode with this as listener. The session's
 * coordinates arrive as fractions of the screen and are scaled to real display pixels, both for
 * the cursor and for the taps and swipes that EyeAccessibilityService performs. The static running
 * field marks the live instance. The notification action, the panel's stop button, stop() and
 * onDestroy all end in shutdown, which does its work once.
 */
package cn.ixveren.eyetrace;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import cn.ixveren.eyetrace.core.EyeInputEngine;
import cn.ixveren.eyetrace.core.EyeSession;
import cn.ixveren.eyetrace.core.GestureConfig;

/**
 * 全局悬浮眼控（VIP）。前台服务持有 OVERLAY 模式的 EyeSession，在其他应用之上显示红点光标、
 * 可拖动的控制球和控制面板；点击、滚动、返回交给 EyeAccessibilityService 执行。
 */
public class FloatingControlService extends Service implements EyeSession.Listener {

    /**
     * The notification's 结束 action sends this action back into onStartCommand.
     */
    static final String ACTION_STOP = "cn.ixveren.eyetrace.action.STOP_GLOBAL";
    private static final String CHANNEL_ID = "eyetrace_global";
    private static final int NOTIFICATION_ID = 1;

    /** The service while it runs; null once any stop path has run. */
    private static FloatingControlService running;

    private WindowManager windowManager;
    private EyeCursorView cursorView;
    private WindowManager.LayoutParams cursorParams;
    private ImageView ball;
    private WindowManager.LayoutParams ballParams;
    private View panel;
    private TextView panelStatus;
    private TextView pauseButton;
    /** Last tracking text on the panel, so a message stays until the tracking state changes. */
    private String lastStatus = "";
    /**
     * Holds what EyeSession.start returned; shutdown stops the session only when this is true.
     */
    private boolean sessionOwned;

    public static boolean isRunning() {
        return running != null;
    }

    public static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, FloatingControlService.class));
    }

    public static void stop(Context context) {
        if (running != null) {
            // Shutting down the live instance removes its windows and releases the session at
            // once, before the system gets round to onDestroy; shutdown then returns early there
            // because running is already null.
            running.shutdown();
        }
        context.stopService(new Intent(context, FloatingControlService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stop(this);
            return START_NOT_STICKY;
        }
        // Further start intents while an instance runs change nothing, so the windows and the
        // session are set up once.
        if (running == null) {
            running = this;
            startForegroundNotification();
            showOverlays();
            // The session starts after the overlays exist, so its first callbacks find cursorView,
            // panelStatus and pauseButton ready.
            sessionOwned = EyeSession.get().start(this, EyeSession.Mode.OVERLAY, GestureConfig.load(this), this);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        shutdown();
        super.onDestroy();
    }

    private void shutdown() {
        // The first call clears running and does the work; any later call, such as onDestroy after
        // stop, returns here.
        if (running != this) return;
        running = null;
        if (sessionOwned) {
            EyeSession.get().stop();
            sessionOwned = false;
        }
        // Views that were never added or are already detached are skipped, since removeView needs
        // an attached view.
        for (View view : new View[]{cursorView, ball, panel}) {
            if (view != null && view.getParent() != null) {
                windowManager.removeView(view);
            }
        }
        // STOP_FOREGROUND_REMOVE also takes the ongoing notification off the shade.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void startForegroundNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating a channel with an existing id updates it rather than adding a second one, so
        // this can run on every start.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "全局眼控", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, FloatingControlService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_eye)
                .setContentTitle("EyeTrace 全局眼控运行中")
                .setContentText("点击返回 EyeTrace，或点「结束」停止眼控")
                .setContentIntent(open)
                .addAction(0, "结束", stop)
                .setOngoing(true)
                .build();
        // From Android Q the foreground work is declared as camera use, which camera access from a
        // foreground service relies on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    // --- Overlays ---

    private void showOverlays() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Inflated without a parent because it becomes a window of its own; its layout params come
        // from overlayParams.
        panel = LayoutInflater.from(this).inflate(R.layout.overlay_panel, null);
        panelStatus = panel.findViewById(R.id.panel_status);
        pauseButton = panel.findViewById(R.id.btn_pause);
        panelStatus.setText("全局眼控已开启");
        pauseButton.setOnClickListener(v -> EyeSession.get().togglePause());
        panel.findViewById(R.id.btn_stop).setOnClickListener(v -> stop(this));
        panel.findViewById(R.id.btn_open_app).setOnClickListener(v -> startActivity(
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        panel.findViewById(R.id.btn_accessibility).setOnClickListener(v -> AppPermissions.openAccessibilitySettings(this));
        // The panel starts hidden; a click on the ball shows it.
        panel.setVisibility(View.GONE);
        WindowManager.LayoutParams panelParams = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, 0);
        panelParams.x = dp(8);
        panelParams.y = dp(160);
        windowManager.addView(panel, panelParams);

        ball = new ImageView(this);
        ball.setImageResource(R.drawable.floating_ball);
        ball.setContentDescription("眼控控制球");
        ball.setOnClickListener(v -> panel.setVisibility(
                panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        ball.setOnTouchListener(new BallDragger());
        // The 52 dp ball sits at 96 dp, so its bottom is at 148 dp and the panel at 160 dp opens
        // 12 dp below it.
        ballParams = overlayParams(dp(52), dp(52), 0);
        ballParams.x = dp(8);
        ballParams.y = dp(96);
        windowManager.addView(ball, ballParams);

        // Added last so it draws above the ball and the panel; it never takes touches.
        cursorView = new EyeCursorView(this);
        // FLAG_NOT_TOUCHABLE lets every touch pass through the cursor to whatever lies beneath.
        cursorParams = overlayParams(dp(56), dp(56), WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        windowManager.addView(cursorView, cursorParams);
    }

    private WindowManager.LayoutParams overlayParams(int width, int height, int extraFlags) {
        // NOT_FOCUSABLE leaves key input and the keyboard with the app underneath.
        // LAYOUT_NO_LIMITS lets a window extend past the screen edge, so the cursor can centre on
        // a point at the border.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | extraFlags,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y screen pixels.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        return lp;
    }

    /** Drags the ball; a touch that does not move is a click, which opens or closes the panel. */
    private final class BallDragger implements View.OnTouchListener {
        /**
         * The finger's raw screen position and the ball's window position at the moment of
         * ACTION_DOWN.
         */
        private float downX;
        private float downY;
        private int startX;
        private int startY;
        private boolean moved;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are screen-based, so the offsets stay correct while the
                    // window itself moves under the finger; view-relative coordinates would shift
                    // with the ball.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = ballParams.x;
                    startY = ballParams.y;
                    moved = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    // Once the finger has gone more than 6 dp from the start on either axis, the
                    // touch counts as a drag even if it comes back. At density 2 that is 12 px.
                    moved |= Math.abs(dx) > dp(6) || Math.abs(dy) > dp(6);
                    // The total offset since ACTION_DOWN is added to the start position rather
                    // than summing per-event steps, so rounding does not build up.
                    ballParams.x = startX + Math.round(dx);
                    ballParams.y = startY + Math.round(dy);
                    windowManager.updateViewLayout(ball, ballParams);
                    return true;
                case MotionEvent.ACTION_UP:
                    // A touch that never moved runs the ball's click listener and toggles the
                    // panel; a drag ends without a click.
                    if (!moved) v.performClick();
                    return true;
                default:
                    // Other actions, such as ACTION_CANCEL, are not consumed.
                    return false;
            }
        }
    }

    // --- EyeSession.Listener ---

    @Override
    public void onCursor(float x, float y) {
        // Real metrics cover the whole display, system-bar areas included, so the fractions map to
        // full-screen pixels.
        DisplayMetrics dm = realMetrics();
        // The cursor's centre sits on the screen point.
        cursorParams.x = Math.round(x * dm.widthPixels - cursorParams.width / 2f);
        cursorParams.y = Math.round(y * dm.heightPixels - cursorParams.height / 2f);
        windowManager.updateViewLayout(cursorView, cursorParams);
    }

    @Override
    public void onClick(float x, float y) {
        // The pulse shows even when no accessibility service is there to perform the tap.
        cursorView.pulseClick();
        EyeAccessibilityService service = accessibility();
        if (service == null) return;
        DisplayMetrics dm = realMetrics();
        // Fractions become pixels: (0.25, 0.5) on a 1080 × 2400 display taps (270, 1200).
        service.tap(x * dm.widthPixels, y * dm.heightPixels);
    }

    @Override
    public void onScroll(int direction) {
        cursorView.setScrollDirection(direction);
        EyeAccessibilityService service = accessibility();
        if (service == null) return;
        // Scrolling down (direction 1) moves the content up: the finger swipes up the middle of
        // the screen, from 70% to 30% of its height; scrolling up swipes the other way.
        DisplayMetrics dm = realMetrics();
        float x = dm.widthPixels / 2f;
        // On a 2400 px high screen, direction 1 swipes from 1680 to 720. Any direction not above 0
        // swipes the other way, from 720 to 1680.
        float from = dm.heightPixels * (direction > 0 ? 0.7f : 0.3f);
        float to = dm.heightPixels * (direction > 0 ? 0.3f : 0.7f);
        service.swipe(x, from, x, to);
    }

    @Override
    public void onBack() {
        EyeAccessibilityService service = accessibility();
        if (service != null) service.back();
    }

    @Override
    public void onForward() {
        // lastStatus is left as it was, so this message stays until onTracking produces a
        // different text.
        panelStatus.setText("系统没有全局“前进”操作，请在应用内使用");
    }

    @Override
    public void onPauseChanged(boolean paused) {
        cursorView.setPaused(paused);
        pauseButton.setText(paused ? "继续" : "暂停");
        // Recording the text in lastStatus keeps an onTracking call with the same paused text from
        // rewriting the panel.
        lastStatus = paused ? "已暂停 · 连眨两下恢复" : "眼控已恢复";
        panelStatus.setText(lastStatus);
    }

    @Override
    public void onTracking(EyeInputEngine.Status status) {
        cursorView.setTracking(status.faceVisible);
        cursorView.setPaused(status.paused);
        String text;
        // No face takes precedence over paused, and paused over not facing the screen.
        if (!status.faceVisible) {
            text = "未检测到人脸";
        } else if (status.paused) {
            text = "已暂停 · 连眨两下恢复";
        } else if (!status.frontal) {
            text = "请正对屏幕";
        } else {
            text = "眼控中 · 眨眼点击 · 低头/抬头滚动 · 左转头返回";
        }
        // Writing only on change leaves messages from onForward, onError and accessibility() in
        // place until the tracking state actually changes.
        if (!text.equals(lastStatus)) {
            lastStatus = text;
            panelStatus.setText(text);
        }
    }

    @Override
    public void onError(String message) {
        // Not stored in lastStatus, so the next tracking text that differs from lastStatus
        // replaces it.
        panelStatus.setText(message);
    }

    /** The connected accessibility service; without it the panel says so and null is returned. */
    private EyeAccessibilityService accessibility() {
        EyeAccessibilityService service = EyeAccessibilityService.get();
        if (service == null) {
            // Called on every click, scroll and back, so the hint reappears on each action while
            // the service is off.
            panelStatus.setText("无障碍服务未开启，无法操作其他应用：点「无障碍设置」开启");
        }
        return service;
    }

    private DisplayMetrics realMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }

    private int dp(int value) {
        // Density-independent pixels to pixels: at density 2.75, 52 dp gives 143 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

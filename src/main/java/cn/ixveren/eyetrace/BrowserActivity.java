/*
 * Hosts a web page and drives it with eye input. Once login is confirmed, onCreate builds the
 * page, the cursor overlay and the toolbar actions, then loads the last saved URL. onResume starts
 * the shared EyeSession in APP mode with this activity as listener, unless the floating control
 * service is running. onPause, onError and onDestroy stop that session only when sessionOwned
 * shows this activity started it. Session callbacks bring normalized screen coordinates or gesture
 * directions, which are scaled to real display pixels to move the cursor, dispatch synthetic taps
 * into the WebView, scroll it or walk its history.
 */
package cn.ixveren.eyetrace;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.ixveren.eyetrace.auth.SessionStore;
import cn.ixveren.eyetrace.core.EyeInputEngine;
import cn.ixveren.eyetrace.core.EyeSession;
import cn.ixveren.eyetrace.core.GestureConfig;

import java.util.List;

/**
 * 内置浏览器 Activity。
 * 使用 WebView 显示页面，并在其上叠加眼控光标。
 * 眼控操作：眨眼点击 / 抬头低头滚动 / 转头返回前进
 */
public class BrowserActivity extends AppCompatActivity implements EyeSession.Listener {

    private static final String TAG = "EyeTrace_Browser";
    /**
     * Preference file holding only the last finished page URL under KEY_LAST_URL; it is read once
     * at creation and written each time a page finishes loading.
     */
    private static final String PREFS = "eyetrace_browser";
    private static final String KEY_LAST_URL = "last_url";
    /**
     * Fallback start page, used when no URL has been saved yet, such as on first launch.
     */
    private static final String DEFAULT_URL = "https://www.baidu.com";

    private FrameLayout root;
    private WebView webView;
    private FrameLayout webContainer;
    private LinearLayout topBar;
    private LinearLayout bottomBar;
    /**
     * Built in code rather than from the layout and added on top of root so it floats over the
     * page; it stays hidden until a session starts.
     */
    private EyeCursorView cursorView;
    private TextView pauseButton;
    private TextView gestureHint;
    private TextView browserStatus;
    private EditText urlInput;
    private LinearLayout bookmarksPanel;
    private ListView bookmarksList;

    private GestureConfig config;
    private BookmarkManager bookmarkManager;
    /**
     * True only while this activity started the shared EyeSession. Every stop path checks and
     * clears it, so a session this activity did not start is never stopped here, and
     * startEyeSession returns early instead of starting a second time.
     */
    private boolean sessionOwned;
    /**
     * Last gesture hint written to gestureHint; onTracking compares against it so the TextView is
     * updated only when the text changes, not on every tracking frame.
     */
    private String lastHint = "";

    /**
     * Posts to the main looper; onDestroy clears any callbacks still pending on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not logged in: hand over to the login screen and return before the layout is inflated,
        // so none of the view fields are assigned on this path.
        if (!SessionStore.isLoggedIn(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_browser);

        root = findViewById(R.id.browserRoot);
        webView = findViewById(R.id.webView);
        topBar = findViewById(R.id.topBar);
        bottomBar = findViewById(R.id.bottomBar);
        bookmarksPanel = findViewById(R.id.bookmarksPanel);
        bookmarksList = findViewById(R.id.bookmarksList);
        urlInput = findViewById(R.id.urlInput);
        browserStatus = findViewById(R.id.browserStatus);
        gestureHint = findViewById(R.id.gestureHint);
        pauseButton = findViewById(R.id.btnEyePause);

        config = GestureConfig.load(this);
        bookmarkManager = new BookmarkManager(this);

        // These setup calls need the views found above; setupCursor adds to root, and loadUrl
        // below writes to webView, urlInput and bookmarksPanel.
        setupWebView();
        setupCursor();
        setupActions();
        loadBookmarks();

        // 加载上次访问的 URL
        SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String lastUrl = sp.getString(KEY_LAST_URL, DEFAULT_URL);
        loadUrl(lastUrl);

        // Permission is only requested here. The session itself starts from onResume, or from
        // onRequestPermissionsResult once the permission is granted.
        if (!AppPermissions.hasCamera(this)) {
            AppPermissions.requestCamera(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Login is checked again because it can change while the activity is in the background;
        // finishing here means the camera session is never started.
        if (!SessionStore.isLoggedIn(this)) {
            finish();
            return;
        }
        // 如果浮动控制正在运行，APP内引擎不启动
        if (FloatingControlService.isRunning()) {
            // Global eye control already owns the input, so the in-app cursor is hidden and no
            // session starts; sessionOwned stays false.
            browserStatus.setText("全局眼控运行中，App 内眼控已暂停");
            if (cursorView != null) cursorView.setVisibility(View.GONE);
            return;
        }
        startEyeSession();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping on every pause releases the session when the activity leaves the foreground;
        // onResume starts a new one on return.
        if (sessionOwned) {
            EyeSession.get().stop();
            sessionOwned = false;
        }
    }

    private void startEyeSession() {
        // Guards against a double start, since both onResume and a permission grant call this
        // method.
        if (sessionOwned) return;
        if (!AppPermissions.hasCamera(this)) {
            browserStatus.setText("等待相机权限…");
            return;
        }
        // start reports failure by returning false. sessionOwned is set only on success, so the
        // stop paths never stop a session that failed to start here.
        boolean started = EyeSession.get().start(this, EyeSession.Mode.APP, config, this);
        if (started) {
            sessionOwned = true;
            if (cursorView != null) cursorView.setVisibility(View.VISIBLE);
            browserStatus.setText("眼控已就绪 · 眨眼点击链接");
        } else {
            browserStatus.setText("眼控启动失败");
        }
    }

    private void setupCursor() {
        cursorView = new EyeCursorView(this);
        // 56 dp square. onCursor falls back to the same size before layout, so centering matches
        // before and after the first measure.
        int size = dp(56);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        // Anchored top-left so that setX and setY in onCursor act as plain offsets inside root.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        root.addView(cursorView, lp);
        cursorView.setVisibility(View.GONE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
        // Compatibility mode lets HTTPS pages load some HTTP subresources instead of blocking all
        // of them.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }

        // The status line and address bar follow the page. Start shows a loading text; finish
        // shows the title, or a fallback, and saves the final URL after redirects as the next
        // launch page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                browserStatus.setText("加载中…");
                urlInput.setText(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                browserStatus.setText(view.getTitle() != null ? view.getTitle() : "已加载");
                urlInput.setText(url);
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_LAST_URL, url).apply();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                browserStatus.setText("加载失败：" + description);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Nothing is written at 100, so the title set by onPageFinished is not overwritten
                // by a progress text.
                if (newProgress < 100) {
                    browserStatus.setText("加载 " + newProgress + "%");
                }
            }
        });
    }

    private void setupActions() {
        // Touch buttons share goBack and goForward with the eye back and forward gestures, so both
        // inputs behave the same at the ends of history.
        findViewById(R.id.btnBack).setOnClickListener(v -> goBack());
        findViewById(R.id.btnForward).setOnClickListener(v -> goForward());
        findViewById(R.id.btnGo).setOnClickListener(v -> navigate());
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
        findViewById(R.id.btnBookmarks).setOnClickListener(v -> toggleBookmarks());
        findViewById(R.id.btnAddBookmark).setOnClickListener(v -> addBookmark());

        urlInput.setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard Go action navigates; other editor actions return false and get the
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                navigate();
                return true;
            }
            return false;
        });

        // Only toggles the session's pause state; the button label is updated later through
        // onPauseChanged.
        pauseButton.setOnClickListener(v -> EyeSession.get().togglePause());
    }

    // ---------------- EyeSession.Listener ----------------

    @Override
    public void onCursor(float normX, float normY) {
        if (cursorView == null) return;
        // Normalized coordinates are scaled by the full display size, then shifted by root's
        // on-screen origin and half the cursor size so the cursor's center sits on the gaze point.
        // For example, normX 0.5 on a 1080 px wide display, with root at x 0 and a 154 px cursor,
        // gives setX 540 - 0 - 77 = 463.
        DisplayMetrics dm = realMetrics();
        // 屏幕坐标转换为根布局坐标，光标中心对准视线位置
        int[] loc = new int[2];
        root.getLocationOnScreen(loc);
        int size = cursorView.getWidth() > 0 ? cursorView.getWidth() : dp(56);
        cursorView.setX(normX * dm.widthPixels - loc[0] - size / 2f);
        cursorView.setY(normY * dm.heightPixels - loc[1] - size / 2f);
    }

    @Override
    public void onClick(float normX, float normY) {
        if (cursorView != null) cursorView.pulseClick();
        // 转换为 WebView 内部坐标，模拟点击
        DisplayMetrics dm = realMetrics();
        // Truncated to whole screen pixels; for example, normY 0.25 on a 2400 px tall display
        // gives screenY 600.
        int screenX = (int) (normX * dm.widthPixels);
        int screenY = (int) (normY * dm.heightPixels);

        // 检查是否点击在工具栏区域
        if (isInside(topBar, screenX, screenY) || isInside(bottomBar, screenX, screenY)) {
            // 工具栏区域：不注入点击
            browserStatus.setText("工具栏区域请用手指操作");
            // Gaze clicks over a visible top or bottom toolbar are dropped rather than dispatched,
            // so toolbar buttons respond only to touch.
            return;
        }

        // WebView 区域：转换为 WebView 本地坐标
        int[] loc = new int[2];
        // The screen point minus the WebView's on-screen origin gives view-local coordinates,
        // which is the space dispatchTouchEvent works in.
        webView.getLocationOnScreen(loc);
        int x = screenX - loc[0];
        int y = screenY - loc[1];

        // The bounds include width and height themselves, so a point exactly on the right or
        // bottom edge is still dispatched.
        if (x < 0 || y < 0 || x > webView.getWidth() || y > webView.getHeight()) {
            browserStatus.setText("点击超出页面区域");
            return;
        }

        // 注入精准点击
        injectClick(x, y);
        browserStatus.setText("点击页面 (" + x + ", " + y + ")");
    }

    private void injectClick(int x, int y) {
        // 使用 MotionEvent 模拟精准触摸
        webView.requestFocus();
        final long downTime = SystemClock.uptimeMillis();
        // Down and up share downTime, and the up comes 80 ms later, forming one short tap;
        // metaState 0 means no modifier keys. Each event is recycled right after dispatch because
        // obtain hands out pooled objects.
        MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
        webView.dispatchTouchEvent(down);
        down.recycle();
        MotionEvent up = MotionEvent.obtain(downTime, downTime + 80L, MotionEvent.ACTION_UP, x, y, 0);
        webView.dispatchTouchEvent(up);
        up.recycle();
    }

    @Override
    public void onScroll(int direction) {
        if (cursorView != null) cursorView.setScrollDirection(direction);
        // Moves a fixed 160 dp per gesture whatever the page height; a positive direction moves
        // further down the page. For example, at density 3 one gesture scrolls 480 px.
        webView.scrollBy(0, dp(160) * direction);
        browserStatus.setText(direction > 0 ? "下滑一屏" : "上滑一屏");
    }

    @Override
    public void onBack() {
        goBack();
    }

    @Override
    public void onForward() {
        goForward();
    }

    @Override
    public void onPauseChanged(boolean paused) {
        if (cursorView != null) cursorView.setPaused(paused);
        // The label names the next available action, so a paused session shows resume.
        pauseButton.setText(paused ? "恢复" : "暂停");
        browserStatus.setText(paused ? "眼控已暂停（连眨两下恢复）" : "眼控已恢复");
    }

    @Override
    public void onTracking(EyeInputEngine.Status status) {
        if (cursorView != null) {
            cursorView.setTracking(status.faceVisible);
            cursorView.setPaused(status.paused);
        }
        String hint;
        // Hints are ranked: no face outranks paused, which outranks a non-frontal pose. Only a
        // visible, unpaused, frontal face shows the gesture guide.
        if (!status.faceVisible) {
            hint = "未检测到人脸，请正视手机";
        } else if (status.paused) {
            hint = "已暂停 · 连眨两下恢复";
        } else if (!status.frontal) {
            hint = "请正对屏幕，侧脸不作为主要识别姿态";
        } else {
            hint = "眨眼点击 · 抬头/低头滚动 · 转头返回/前进";
        }
        if (!hint.equals(lastHint)) {
            lastHint = hint;
            gestureHint.setText(hint);
        }
    }

    @Override
    public void onError(String message) {
        browserStatus.setText(message);
        // Any reported error ends this activity's session; it is not restarted until the next
        // onResume or permission grant.
        if (sessionOwned) {
            EyeSession.get().stop();
            sessionOwned = false;
        }
    }

    // ---------------- 浏览器操作 ----------------

    private void loadUrl(String url) {
        if (url == null || url.isEmpty()) return;
        // 自动补全 scheme
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        webView.loadUrl(url);
        urlInput.setText(url);
        // Loading from the address bar or a bookmark also closes the bookmark panel.
        bookmarksPanel.setVisibility(View.GONE);
    }

    private void navigate() {
        String input = urlInput.getText().toString().trim();
        if (input.isEmpty()) return;
        loadUrl(input);
    }

    private void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // With no history left, back leaves the browser entirely; the eye back gesture takes
            // the same path.
            finish();
        }
    }

    private void goForward() {
        if (webView.canGoForward()) {
            webView.goForward();
        } else {
            browserStatus.setText("没有可前进的页面");
        }
    }

    // ---------------- 收藏夹 ----------------

    private void toggleBookmarks() {
        if (bookmarksPanel.getVisibility() == View.VISIBLE) {
            bookmarksPanel.setVisibility(View.GONE);
        } else {
            // Reloaded on each open so bookmarks added since the last open appear in the list.
            loadBookmarks();
            bookmarksPanel.setVisibility(View.VISIBLE);
        }
    }

    private void loadBookmarks() {
        // The list is read once per call, and the click handlers capture that same list, so a
        // tapped position maps to the entry shown. After a long-press removal, the adapter and
        // handlers are rebuilt from a fresh read, which keeps positions aligned.
        List<BookmarkManager.Bookmark> bookmarks = bookmarkManager.getAllBookmarks();
        String[] displayItems = new String[bookmarks.size()];
        for (int i = 0; i < bookmarks.size(); i++) {
            displayItems[i] = bookmarks.get(i).getName();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.item_simple, displayItems);
        bookmarksList.setAdapter(adapter);
        bookmarksList.setOnItemClickListener((parent, view, position, id) -> {
            BookmarkManager.Bookmark bm = bookmarks.get(position);
            loadUrl(bm.getUrl());
            bookmarksPanel.setVisibility(View.GONE);
        });
        bookmarksList.setOnItemLongClickListener((parent, view, position, id) -> {
            // Removes by list position, the same index used to fill displayItems.
            bookmarkManager.removeBookmark(position);
            loadBookmarks();
            Toast.makeText(this, "已删除收藏", Toast.LENGTH_SHORT).show();
            return true;
        });
    }

    private void addBookmark() {
        String url = webView.getUrl();
        String title = webView.getTitle();
        // A null URL means no page is loaded yet. A missing title falls back to the URL as the
        // bookmark name.
        if (url == null) return;
        bookmarkManager.addBookmark(title != null ? title : url, url);
        Toast.makeText(this, "已加入收藏夹", Toast.LENGTH_SHORT).show();
    }

    // ---------------- 生命周期 ----------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware back walks page history first. With no history it falls through to the default
        // handling, which closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request is handled. A grant starts the session at once instead of waiting
        // for the next onResume.
        if (requestCode == AppPermissions.REQ_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startEyeSession();
            } else {
                browserStatus.setText("未授予相机权限，眼控不可用");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The session is stopped before the WebView is halted and destroyed. webView is
        // null-checked because onCreate returns before setContentView when the user is not logged
        // in.
        if (sessionOwned) {
            EyeSession.get().stop();
            sessionOwned = false;
        }
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }

    private boolean isInside(View v, int x, int y) {
        // Hidden or gone views never count as hits. Edges are inclusive, so a view at x 0 with
        // width 100 contains x 0 through 100.
        if (v == null || v.getVisibility() != View.VISIBLE) return false;
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return x >= loc[0] && x <= loc[0] + v.getWidth()
                && y >= loc[1] && y <= loc[1] + v.getHeight();
    }

    private DisplayMetrics realMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics cover the whole display including system bars, so normalized coordinates
        // are scaled to the full screen rather than to the app window.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }

    private int dp(int value) {
        // Multiplies by display density and rounds; for example, 56 dp at density 2.75 gives 154
        // px.
        return Math.round(getResources().getDisplayMetrics().density * value);
    }
}

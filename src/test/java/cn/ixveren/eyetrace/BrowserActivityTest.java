/*
 * Robolectric tests that drive BrowserActivity through its own views and check what the WebView
 * loaded, the status line and the toasts. Each helper reads the activity held in the field a, so
 * open must run first, and a second open replaces it to model reopening the browser. Eye tests
 * call DeviceHost.prepare and grant the camera before open, then feed input through hold calls.
 * After each test the floating control service and the session from EyeSession.get are stopped, so
 * neither carries into the next test.
 */
package cn.ixveren.eyetrace;

import static cn.ixveren.eyetrace.DeviceHost.hold;
import static cn.ixveren.eyetrace.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.ixveren.eyetrace.core.EyeSession;
import cn.ixveren.eyetrace.core.GestureConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The SizedWebView shadow gives the WebView its layout size, so the screen offsets and scroll
 * amounts asserted below are not zero.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SizedWebView.class)
public class BrowserActivityTest {
    /**
     * A zero offset pair shared by many hold calls; nothing may write into it.
     */
    private static final int[] AHEAD = {0, 0};
    private BrowserActivity a;

    /**
     * Runs before every test, so each one starts logged in.
     */
    @Before
    public void logIn() {
        TestSupport.logIn(true);
    }

    @After
    public void stopAll() {
        FloatingControlService.stop(app());
        EyeSession.get().stop();
    }

    /**
     * setup takes the activity through its normal start-up, and the result is stored in a for the
     * other helpers.
     */
    private BrowserActivity open() {
        a = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        return a;
    }

    private WebView web() {
        return a.findViewById(R.id.webView);
    }

    private String status() {
        return ((TextView) a.findViewById(R.id.browserStatus)).getText().toString();
    }

    /**
     * Goes through the Go button, the same path a user's tap takes, so the activity's own address
     * handling runs.
     */
    private void go(String address) {
        ((EditText) a.findViewById(R.id.urlInput)).setText(address);
        a.findViewById(R.id.btnGo).performClick();
    }

    /** The page finishes loading, as the web engine reports it. */
    private void finishPage(String url) {
        // Calls the client that the activity installed, so its finish handling (status, remembered
        // page) runs as it would on a device.
        shadowOf(web()).getWebViewClient().onPageFinished(web(), url);
    }

    @Test
    public void theAddressBarLoadsPagesWithAScheme() {
        // The first load on start is the default page, before any address is typed.
        open();
        assertEquals("https://www.baidu.com", shadowOf(web()).getLastLoadedUrl());
        go("example.com");
        assertEquals("https://example.com", shadowOf(web()).getLastLoadedUrl());
        go("http://example.org/a");
        assertEquals("http://example.org/a", shadowOf(web()).getLastLoadedUrl());
        EditText input = a.findViewById(R.id.urlInput);
        input.setText("example.net");
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://example.net", shadowOf(web()).getLastLoadedUrl());
        // A blank address loads nothing, so the last URL is still the one before it.
        go("   ");
        assertEquals("https://example.net", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void backForwardAndCloseFollowTheHistory() {
        open();
        // With empty history, forward only reports it in the status line.
        a.findViewById(R.id.btnForward).performClick();
        assertEquals("没有可前进的页面", status());
        shadowOf(web()).pushEntryToHistory("https://a.example");
        shadowOf(web()).pushEntryToHistory("https://b.example");
        // With two entries, the first back calls goBack once; the second finds nothing behind it
        // and finishes the activity.
        a.findViewById(R.id.btnBack).performClick();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.btnBack).performClick();
        assertTrue("no history left: back leaves", a.isFinishing());

        open().findViewById(R.id.btnClose).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void bookmarksAreAddedOpenedRemovedAndKept() {
        open();
        go("a.example");
        finishPage("https://a.example");
        a.findViewById(R.id.btnAddBookmark).performClick();
        assertEquals("已加入收藏夹", ShadowToast.getTextOfLatestToast());
        go("b.example");
        finishPage("https://b.example");
        a.findViewById(R.id.btnAddBookmark).performClick();
        // A load error after bookmarking shows its message in the status line.
        shadowOf(web()).getWebViewClient().onReceivedError(web(), -2, "net::ERR_NAME_NOT_RESOLVED", "https://b.example");
        assertEquals("加载失败：net::ERR_NAME_NOT_RESOLVED", status());

        // The reopened browser loads the last page that reported finished, b, which is not the
        // default page.
        open();
        assertEquals("the last finished page comes back", "https://b.example", shadowOf(web()).getLastLoadedUrl());
        a.findViewById(R.id.btnBookmarks).performClick();
        View panel = a.findViewById(R.id.bookmarksPanel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ListView list = a.findViewById(R.id.bookmarksList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("https://a.example", list.getAdapter().getItem(0));
        // Tapping a bookmark loads it and hides the panel.
        shadowOf(list).performItemClick(0);
        assertEquals("https://a.example", shadowOf(web()).getLastLoadedUrl());
        assertEquals(View.GONE, panel.getVisibility());

        a.findViewById(R.id.btnBookmarks).performClick();
        // A long press on position 1 removes the second bookmark; a new BookmarkManager then reads
        // one entry, which shows the removal was stored.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertEquals("已删除收藏", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, new BookmarkManager(app()).getAllBookmarks().size());
    }

    @Test
    public void bookmarkManagerKeepsOrderAndRemovesByPosition() {
        BookmarkManager m = new BookmarkManager(app());
        m.addBookmark("A", "https://a.example");
        m.addBookmark("B", "https://b.example");
        m.addBookmark("C", "https://c.example");
        // Removing index 1 drops B; indexes 5 and -1 are out of range and change nothing, leaving
        // A and C in order.
        m.removeBookmark(1);
        m.removeBookmark(5);
        m.removeBookmark(-1);
        List<BookmarkManager.Bookmark> kept = new BookmarkManager(app()).getAllBookmarks();
        assertEquals(2, kept.size());
        assertEquals("A", kept.get(0).getName());
        assertEquals("https://c.example", kept.get(1).getUrl());
    }

    @Test
    public void eyeGesturesClickScrollWalkHistoryAndPause() {
        DeviceHost.prepare();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        open();
        assertEquals("眼控已就绪 · 眨眼点击链接", status());
        // A calm start, one blink, then steady frames lead to a page click.
        hold(AHEAD, false, 3);
        hold(AHEAD, true, 1);
        hold(AHEAD, false, 14);
        int[] loc = new int[2];
        web().getLocationOnScreen(loc);
        // The clicked point is given relative to the WebView: the screen point (160, 235) minus
        // the view's origin, so a view at (0, 56) would read (160, 179).
        assertEquals("点击页面 (" + (160 - loc[0]) + ", " + (235 - loc[1]) + ")", status());

        // A held downward offset scrolls one screen; the scroll total is checked to be a multiple
        // of 160.
        hold(new int[]{0, 40}, false, 25);
        assertEquals("下滑一屏", status());
        assertTrue(web().getScrollY() > 0);
        assertEquals("160 dp a scroll", 0, web().getScrollY() % 160);

        shadowOf(web()).pushEntryToHistory("https://a.example");
        shadowOf(web()).pushEntryToHistory("https://b.example");
        // With two history entries, a settle and then a held left offset lead to exactly one
        // goBack.
        hold(AHEAD, false, 30);
        hold(new int[]{-40, 0}, false, 15);
        assertEquals(1, shadowOf(web()).getGoBackInvocations());

        a.findViewById(R.id.btnEyePause).performClick();
        // Runs the work the pause click posted, so the button's label is updated before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("恢复", ((TextView) a.findViewById(R.id.btnEyePause)).getText().toString());
        // Two blinks six frames apart while paused turn the label back to pause.
        hold(AHEAD, false, 10);
        hold(AHEAD, true, 1);
        hold(AHEAD, false, 6);
        hold(AHEAD, true, 1);
        hold(AHEAD, false, 1);
        assertEquals("暂停", ((TextView) a.findViewById(R.id.btnEyePause)).getText().toString());
    }

    @Test
    public void aBlinkOverAToolbarIsRefused() {
        // The sensitivity is saved before open so the activity reads it; with it, the offset {0,
        // 30} places the blink over the toolbar, which is refused.
        GestureConfig config = new GestureConfig();
        config.sensitivity = 3.0f;
        config.save(app());
        DeviceHost.prepare();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        open();
        hold(AHEAD, false, 3);
        int[] eyes = {0, 30};
        hold(eyes, false, 14);
        hold(eyes, true, 1);
        hold(eyes, false, 14);
        assertEquals("工具栏区域请用手指操作", status());
    }

    @Test
    public void withTheGlobalControlRunningTheBrowserAsksFirstAndRunsNoSession() {
        DeviceHost.prepare();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // The service runs before the browser opens, so the browser reports global control and the
        // session stays in OVERLAY mode.
        Robolectric.buildService(FloatingControlService.class).create().startCommand(0, 1);
        assertTrue(FloatingControlService.isRunning());
        open();
        assertEquals("全局眼控运行中，App 内眼控已暂停", status());
        assertEquals(EyeSession.Mode.OVERLAY, EyeSession.get().getMode());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Browsing from MainActivity first asks; confirming stops the service once the looper
        // runs, then starts BrowserActivity.
        main.findViewById(R.id.btnBrowse).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FloatingControlService.isRunning());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
    }
}

/*
 * Covers LoginActivity from launch through to MainActivity. This includes launcher resolution,
 * skipping login when a session is stored, and the SMS code button with its length check and
 * countdown. It also covers login gated on the agreement box, the third-party buttons and the
 * legal links. Network calls go to TestSupport.AuthServer, which records request bodies and
 * answers calls on a path with the replies queued for it in order, so tests queue success and
 * error replies in the order they click. Tests wait with idleUntil for a visible effect instead of
 * asserting right after a click.
 */
package cn.ixveren.eyetrace;

import static cn.ixveren.eyetrace.TestSupport.PHONE;
import static cn.ixveren.eyetrace.TestSupport.app;
import static cn.ixveren.eyetrace.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.ixveren.eyetrace.auth.AppConfig;
import cn.ixveren.eyetrace.auth.SessionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The paths the AuthServer answers. Replies are queued separately for each path.
     */
    private static final String SEND = "/api/v1/auth/sms/send";
    private static final String LOGIN = "/api/v1/auth/login";

    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void type(LoginActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void launcherStartsTheLoginScreen() {
        // The launcher intent restricted to this package must resolve to LoginActivity. The login
        // hint shows the configured API base URL.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(LoginActivity.class.getName(), info.activityInfo.name);
        LoginActivity a = open();
        assertEquals("获取验证码", ((Button) a.findViewById(R.id.btnSendCode)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.loginHint)).getText().toString().contains(AppConfig.API_BASE_URL));
    }

    @Test
    public void storedSessionGoesStraightToMain() {
        // With a stored session, the activity finishes during setup and starts MainActivity
        // without any form input.
        TestSupport.logIn(false);
        LoginActivity a = open();
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendCodeChecksLengthThenCountsDown() throws Exception {
        try (TestSupport.AuthServer server = new TestSupport.AuthServer()) {
            server.reply(SEND, "{\"code\":0}", "{\"code\":1001,\"message\":\"发送太频繁\"}");
            LoginActivity a = open();
            Button send = a.findViewById(R.id.btnSendCode);
            // Ten digits fail the 11-digit check with a field error and send nothing. A valid
            // number disables the button and shows the sending label until the reply arrives.
            type(a, R.id.phoneInput, "1380000000");
            send.performClick();
            assertEquals("请输入 11 位手机号", ((EditText) a.findViewById(R.id.phoneInput)).getError().toString());
            assertTrue(server.requests.isEmpty());

            type(a, R.id.phoneInput, PHONE);
            send.performClick();
            assertEquals("发送中…", send.getText().toString());
            assertFalse(send.isEnabled());
            idleUntil(() -> "60s".contentEquals(send.getText()));
            // The request body is only the phone number, as JSON.
            assertEquals("{\"phone\":\"" + PHONE + "\"}", server.requests.poll());
            assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
            // The countdown starts at 60s after a successful send. Idling 30.5 s shows 30s, and
            // another 31 s (61.5 s in total) passes zero and restores the enabled button.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30500));
            assertEquals("30s", send.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertTrue(send.isEnabled());
            assertEquals("获取验证码", send.getText().toString());

            // A server error is shown and the button can be used again at once.
            send.performClick();
            // The second queued reply is the 1001 error, so the button is enabled again with its
            // normal label, and the toast shows both the code and the message.
            idleUntil(send::isEnabled);
            assertEquals("服务端返回[1001]：发送太频繁", ShadowToast.getTextOfLatestToast());
            assertEquals("获取验证码", send.getText().toString());
        }
    }

    @Test
    public void loginNeedsTheAgreementAndTheRightCode() throws Exception {
        try (TestSupport.AuthServer server = new TestSupport.AuthServer()) {
            // The expiry is one hour ahead, so the stored session is not already expired.
            long expires = System.currentTimeMillis() + 3600_000;
            server.reply(LOGIN, "{\"code\":1002,\"message\":\"验证码错误\"}",
                    "{\"code\":0,\"data\":{\"token\":\"tk\",\"expiresAt\":" + expires
                            + ",\"vip\":false,\"user\":{\"nickname\":\"用户0000\"}}}");
            LoginActivity a = open();
            Button login = a.findViewById(R.id.btnLogin);
            type(a, R.id.phoneInput, PHONE);
            type(a, R.id.codeInput, "123456");
            // Without the agreement box checked, login only shows a toast and sends nothing.
            login.performClick();
            assertEquals("请先阅读并同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast());
            assertTrue(server.requests.isEmpty());

            a.findViewById(R.id.agreementCheck).performClick();
            // The first real attempt gets the 1002 reply and stores no session. The second gets
            // the success reply, stores token tk and finishes the activity.
            login.performClick();
            assertEquals("登录中…", login.getText().toString());
            idleUntil(login::isEnabled);
            assertEquals("服务端返回[1002]：验证码错误", ShadowToast.getTextOfLatestToast());
            assertNull(SessionStore.get(a));

            login.performClick();
            idleUntil(a::isFinishing);
            assertEquals("tk", SessionStore.get(a).getToken());
            // Every body that was sent carried agreed set to true.
            assertTrue(server.requests.stream().allMatch(b -> b.contains("\"agreed\":true")));
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

            // MainActivity, built from the forwarding intent, masks the phone to its first three
            // and last four digits, adds the nickname, and shows the plain plan because vip is
            // false.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            assertEquals("138****0000 · 用户0000", ((TextView) main.findViewById(R.id.accountText)).getText().toString());
            assertEquals("普通用户", ((TextView) main.findViewById(R.id.planText)).getText().toString());
        }
    }

    @Test
    public void thirdPartyButtonsSayNotYetOpen() {
        LoginActivity a = open();
        // The Alipay button opens a not-yet-available dialog whose message includes AppConfig's
        // missing-third-party tip. Because a server is configured, the local stub wording must not
        // appear.
        a.findViewById(R.id.btnAlipayLogin).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("支付宝登录暂未开通",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains(AppConfig.missingThirdPartyTip()));
        assertFalse("a server is configured", message.getText().toString().contains("本地桩模式"));
    }

    @Test
    public void agreementLinksOpenTheLegalPages() {
        LoginActivity a = open();
        // The agreement text holds two clickable spans. The second opens the privacy page, which
        // loads its HTML from the app's assets and closes with its back button.
        Spanned text = (Spanned) ((TextView) a.findViewById(R.id.agreementText)).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[1].onClick(a.findViewById(R.id.agreementText));
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(LegalActivity.TYPE_PRIVACY, intent.getStringExtra(LegalActivity.EXTRA_TYPE));
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class, intent).setup().get();
        assertEquals("隐私政策", ((TextView) legal.findViewById(R.id.legalTitle)).getText().toString());
        assertEquals("file:///android_asset/legal/privacy_policy.html",
                shadowOf((android.webkit.WebView) legal.findViewById(R.id.legalWebView)).getLastLoadedUrl());
        legal.findViewById(R.id.btnLegalBack).performClick();
        assertTrue(legal.isFinishing());
    }
}

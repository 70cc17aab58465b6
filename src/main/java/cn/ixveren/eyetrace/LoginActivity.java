/*
 * Runs phone-and-code sign-in. If SessionStore already reports a login, it jumps to MainActivity
 * before any layout is built. Otherwise a code request through AuthRepository starts a 60-second
 * countdown on the send button, driven by a main-looper Handler. A later login with phone and code
 * saves the returned session and replaces the task with MainActivity. The agreement text links
 * open LegalActivity, and the third-party buttons only show an explanatory dialog.
 */
package cn.ixveren.eyetrace;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.ixveren.eyetrace.auth.AppConfig;
import cn.ixveren.eyetrace.auth.AuthApi;
import cn.ixveren.eyetrace.auth.AuthRepository;
import cn.ixveren.eyetrace.auth.SessionStore;
import cn.ixveren.eyetrace.auth.UserSession;

public class LoginActivity extends AppCompatActivity {
    private EditText phoneInput;
    private EditText codeInput;
    private Button sendCodeButton;
    private Button loginButton;
    private CheckBox agreementCheck;
    /**
     * Bound to the main looper so countdownRunnable updates the button on the UI thread; onDestroy
     * drops everything still queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Seconds still shown on the send button; set to 60 after a successful send and decremented by
     * countdownRunnable.
     */
    private int countdown;
    /**
     * True while a send-code request is pending, so extra taps in requestCode are ignored until
     * either callback clears it.
     */
    private boolean sending;

    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // From 60 the button reads 60s, 59s … 1s, one per second; on the next tick countdown
            // is 0, so the button is re-enabled with its original label and the loop stops.
            if (countdown <= 0) {
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText("获取验证码");
                return;
            }
            sendCodeButton.setText(countdown + "s");
            countdown--;
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView leaves every view field null, which is fine only because
        // openMain finishes this activity.
        if (SessionStore.isLoggedIn(this)) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);
        bindViews();
        setupAgreement();
        setupActions();
        fillHints();
    }

    private void bindViews() {
        phoneInput = findViewById(R.id.phoneInput);
        codeInput = findViewById(R.id.codeInput);
        sendCodeButton = findViewById(R.id.btnSendCode);
        loginButton = findViewById(R.id.btnLogin);
        agreementCheck = findViewById(R.id.agreementCheck);
    }

    private void setupAgreement() {
        TextView agreementText = findViewById(R.id.agreementText);
        String full = "我已阅读并同意《用户协议》和《隐私政策》";
        SpannableString text = new SpannableString(full);
        // Each span ends at start + 6, the length of a bracketed title including its 《 》 marks, so
        // any change to the wording must keep these offsets in step.
        int userStart = full.indexOf("《用户协议》");
        int privacyStart = full.indexOf("《隐私政策》");
        text.setSpan(linkSpan(LegalActivity.TYPE_AGREEMENT), userStart, userStart + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(linkSpan(LegalActivity.TYPE_PRIVACY), privacyStart, privacyStart + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setText(text);
        // Without LinkMovementMethod the ClickableSpans never receive taps; the transparent
        // highlight hides the tap flash.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setHighlightColor(Color.TRANSPARENT);
    }

    private ClickableSpan linkSpan(String type) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openLegal(type);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#7DB0FF"));
                ds.setUnderlineText(false);
            }
        };
    }

    private void setupActions() {
        sendCodeButton.setOnClickListener(v -> requestCode());
        loginButton.setOnClickListener(v -> doLogin());
        findViewById(R.id.btnWechatLogin).setOnClickListener(v -> showThirdPartyDialog("微信"));
        findViewById(R.id.btnAlipayLogin).setOnClickListener(v -> showThirdPartyDialog("支付宝"));
    }

    private void fillHints() {
        TextView hint = findViewById(R.id.loginHint);
        // Stub mode explains the fixed test code; otherwise the configured server URL is shown.
        // Both variants append the third-party setup tip.
        if (AppConfig.useLocalStub()) {
            hint.setText("本地桩模式：验证码固定为 123456；手机号尾号 8888 体验 VIP。\n"
                    + "构建时设置 eyetrace.api.baseUrl（pom.xml 或 -D）后自动切换真实接口。\n\n"
                    + AppConfig.missingThirdPartyTip());
        } else {
            hint.setText("已连接服务端：" + AppConfig.API_BASE_URL + "\n\n" + AppConfig.missingThirdPartyTip());
        }
    }

    private void requestCode() {
        if (sending) {
            return;
        }
        String phone = phoneInput.getText().toString().trim();
        // Only the trimmed length is checked here.
        if (phone.length() != 11) {
            phoneInput.setError("请输入 11 位手机号");
            return;
        }
        sending = true;
        sendCodeButton.setEnabled(false);
        sendCodeButton.setText("发送中…");
        AuthRepository.get().sendCode(phone, new AuthApi.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                sending = false;
                Toast.makeText(LoginActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                // Removing queued callbacks before posting keeps a repeat success from leaving two
                // runnables that each decrement countdown.
                countdown = 60;
                handler.removeCallbacks(countdownRunnable);
                handler.post(countdownRunnable);
            }

            @Override
            public void onError(String message) {
                sending = false;
                // A failed send restores the button right away, with no countdown.
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText("获取验证码");
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void doLogin() {
        String phone = phoneInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        if (phone.length() != 11) {
            phoneInput.setError("请输入 11 位手机号");
            return;
        }
        // Checks run in order (phone length, code length, agreement box), and the first failure
        // stops the login.
        if (code.length() != 6) {
            codeInput.setError("请输入 6 位验证码");
            return;
        }
        if (!agreementCheck.isChecked()) {
            Toast.makeText(this, "请先阅读并同意用户协议和隐私政策", Toast.LENGTH_LONG).show();
            return;
        }
        // Disabled while the request is pending to block duplicate submits; both callbacks
        // re-enable it and restore the label.
        loginButton.setEnabled(false);
        loginButton.setText("登录中…");
        AuthRepository.get().login(phone, code, new AuthApi.Callback<UserSession>() {
            @Override
            public void onSuccess(UserSession session) {
                // The session is saved before openMain, so it is already stored when MainActivity
                // starts.
                SessionStore.save(LoginActivity.this, session);
                loginButton.setEnabled(true);
                loginButton.setText("登录 / 注册");
                Toast.makeText(LoginActivity.this,
                        session.isVip() ? "登录成功，VIP 权益已生效" : "登录成功",
                        Toast.LENGTH_SHORT).show();
                openMain();
            }

            @Override
            public void onError(String message) {
                loginButton.setEnabled(true);
                loginButton.setText("登录 / 注册");
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showThirdPartyDialog(String name) {
        new AlertDialog.Builder(this)
                .setTitle(name + "登录暂未开通")
                .setMessage("需要先在构建配置中提供开放平台资质：\n\n"
                        + AppConfig.missingThirdPartyTip()
                        + "\n\n移动应用还需要在开放平台绑定包名 cn.ixveren.eyetrace 与签名指纹。")
                .setPositiveButton("知道了", null)
                .show();
    }

    private void openLegal(String type) {
        Intent intent = new Intent(this, LegalActivity.class);
        intent.putExtra(LegalActivity.EXTRA_TYPE, type);
        startActivity(intent);
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back from MainActivity cannot return
        // to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending countdown tick so it cannot touch the button after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
    }
}

/*
 * Shows one of two bundled legal pages in a WebView, chosen by the string extra stored under
 * EXTRA_TYPE. TYPE_PRIVACY selects the privacy policy. Any other value, including a missing extra,
 * selects the user agreement. The title text and the loaded asset follow that same choice.
 */
package cn.ixveren.eyetrace;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class LegalActivity extends AppCompatActivity {
    public static final String EXTRA_TYPE = "type";
    public static final String TYPE_AGREEMENT = "agreement";
    public static final String TYPE_PRIVACY = "privacy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);
        String type = getIntent().getStringExtra(EXTRA_TYPE);
        // Calling equals on the constant means a null extra gives false rather than throwing, so
        // it falls through to the agreement.
        boolean privacy = TYPE_PRIVACY.equals(type);
        ((TextView) findViewById(R.id.legalTitle)).setText(privacy ? "隐私政策" : "用户协议");
        findViewById(R.id.btnLegalBack).setOnClickListener(v -> finish());
        WebView webView = findViewById(R.id.legalWebView);
        webView.setBackgroundColor(0xFF0B0F14);
        WebSettings settings = webView.getSettings();
        // JavaScript stays off, and both pages come from the app's own assets.
        settings.setJavaScriptEnabled(false);
        settings.setDefaultTextEncodingName("utf-8");
        webView.loadUrl(privacy
                ? "file:///android_asset/legal/privacy_policy.html"
                : "file:///android_asset/legal/user_agreement.html");
    }
}

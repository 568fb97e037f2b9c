/*
 * Stand-in for the China Telecom one-key login SDK (cn.com.chinatelecom.account.*): the page that
 * shows an agreement (extras privacyProtocolUrl and privacyProtocolTitle) in the app's webview
 * layout, with its title bar, progress bar and return button.
 */
package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;

public class PrivacyWebviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthPageConfig page = CtAuth.getInstance().getPageConfig();
        AuthViewConfig view = CtAuth.getInstance().getViewConfig();
        String url = getIntent().getStringExtra("privacyProtocolUrl");
        if (page == null || view == null || url == null) {
            finish();
            return;
        }
        setContentView(page.webviewLayoutId);

        TextView title = (TextView) findViewById(view.webviewTitleId);
        if (title != null) {
            title.setText(getIntent().getStringExtra("privacyProtocolTitle"));
        }
        findViewById(page.webviewReturnId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final ProgressBar progress = (ProgressBar) findViewById(page.webviewProgressId);
        WebView webView = (WebView) findViewById(page.webviewId);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView v, int newProgress) {
                progress.setProgress(newProgress);
                progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        webView.loadUrl(url);
    }
}

/*
 * Shows a feedback web page in a WebView with JavaScript and DOM storage turned on, padding the
 * root view by the system bar insets. Web links on the feedback host stay in the WebView, while
 * any other link is sent to whichever app can view it, with a toast when none can.
 */
package com.veldevio.ipcam.main.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;

public class FeedbackActivity extends BaseActivity {

   /**
    * Used both for the start URL and to decide which links stay in the WebView; the host match is
    * exact, so a subdomain counts as another host.
    */
   private static final String FEEDBACK_HOST = "support.qq.com";

   WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
    }

    @Override
    protected void initView() {
        initBaseActionBar(R.color.ThemeColor);
        setActionBarInfo("意见反馈","");
        setActionBarCallback(null,null);
        webView = findViewById(R.id.wv_feedback);
    }

    @Override
    protected void initAction() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web links of the feedback site stay in this WebView; any other link (another
                // host, or a scheme such as tel: or weixin:) is handed to the app that handles it.
                super.shouldOverrideUrlLoading(view, url);

                Uri uri = Uri.parse(url);
                // Both scheme and host must match: an https link to another host, or a link on
                // this host with another scheme, is handed outside the WebView.
                if (("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))
                        && FEEDBACK_HOST.equals(uri.getHost())) {
                    // 在同一 WebView 中加载链接
                    view.loadUrl(url);
                } else {
                    try {
                        // Throws ActivityNotFoundException when no installed app handles the URI,
                        // which the catch below turns into a toast.
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(FeedbackActivity.this, "无法打开链接", Toast.LENGTH_SHORT).show();
                    }
                }

                // 返回 true 表示拦截默认跳转行为
                return true;
            }
        };
        webView.setWebViewClient(webViewClient);
        // The first page loaded; later link clicks pass through the client set above.
        webView.loadUrl("https://" + FEEDBACK_HOST + "/products/PRODUCT_ID");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_feedback);
    }
}

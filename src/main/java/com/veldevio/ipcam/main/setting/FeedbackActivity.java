package com.veldevio.ipcam.main.setting;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;

public class FeedbackActivity extends BaseActivity {

   WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pads the root view by the system bar insets so the page stays clear of the status and
        // navigation bars.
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
        // JavaScript and DOM storage are enabled for the embedded feedback page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every URL, whatever its scheme, is loaded in this same WebView, so links never
                // leave the screen.
                super.shouldOverrideUrlLoading(view, url);

                // 在同一 WebView 中加载链接
                view.loadUrl(url);

                // 返回 true 表示拦截默认跳转行为
                return true;
            }
        };
        webView.setWebViewClient(webViewClient);
        webView.loadUrl("https://support.qq.com/products/PRODUCT_ID");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_feedback);
    }
}

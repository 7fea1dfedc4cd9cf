package com.veldevio.ipcam.main.setting;

import android.webkit.WebView;

import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.XkApplication;

/**
 * 隐私政策页面：服务器地址 + "/legal/privacy.html"
 */
public class PrivacyActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void initView() {
        initBaseActionBar(R.color.ThemeColor);
        setActionBarInfo("隐私政策", "");
        setActionBarCallback(null, null);

        webView = findViewById(R.id.webview_privacy);
        webView.loadUrl(((XkApplication) getApplicationContext()).getServerUrl() + "/legal/privacy.html");
    }

    @Override
    protected void initAction() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_privacy);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}

package com.veldevio.ipcam.main.setting;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.XkApplication;

/**
 * 隐私政策页面：服务器地址 + "/legal/privacy.html"
 */
public class PrivacyActivity extends BaseActivity {

    private static final String TAG = "PrivacyActivity";
    private ProgressBar progressBar;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String privacyUrl = ((XkApplication) getApplicationContext()).getServerUrl() + "/legal/privacy.html";
        Log.d(TAG, "privacyUrl=" + privacyUrl);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(PrivacyActivity.this, "网络连接错误，无法加载内容", Toast.LENGTH_SHORT).show();
            }
        });
        webView.loadUrl(privacyUrl);
    }

    @Override
    protected void initView() {
        initBaseActionBar(R.color.ThemeColor);
        setActionBarInfo("隐私政策", "");
        setActionBarCallback(null, null);

        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.webview_privacy);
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

/*
 * Shows the member agreement page in a WebView. The page address is the application's server URL
 * plus a fixed path. A progress bar tracks page loads, a main-frame load error replaces the page
 * with an inline error page that has a reload button, and back first steps through WebView
 * history. setupWebView only configures and loads the page if webView was already found by
 * initView, so the page is loaded only when initView ran during super.onCreate.
 */
package com.veldevio.ipcam.main.user;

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
 * 会员服务协议页面
 */
public class AgreementActivity extends BaseActivity {

    private String TAG = "AgreementActivity";
    private ProgressBar progressBar;
    private WebView webView;
    private String agreementUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws a ClassCastException unless the application object is an XkApplication.
        XkApplication app = (XkApplication) getApplicationContext();
        agreementUrl = app.getServerUrl() + "/legal/member_agreement.html";

        Log.d(TAG, "agreementUrl="+agreementUrl);

        setupWebView();
    }

    private void setupWebView() {
        // A detached fallback so the page callbacks still have a progress bar to toggle if
        // initView did not supply one.
        if(progressBar==null){
            progressBar = new ProgressBar(this);
            progressBar.setVisibility(View.GONE);
        }

        if(webView!=null){
            // 配置WebView设置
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
                    // Only the page itself failing replaces it; a failed image or script does not.
                    if (!request.isForMainFrame()) {
                        return;
                    }
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(AgreementActivity.this, "网络连接错误，无法加载内容", Toast.LENGTH_SHORT).show();

                    // 显示错误页面
                    webView.loadData("<html><body style='text-align:center;padding:20px;'><h2>无法连接到服务器</h2><p>请检查您的网络连接后重试</p><button onclick=\"window.location.href='" + agreementUrl + "';\">重新加载</button></body></html>", "text/html; charset=utf-8", "UTF-8");
                }
            });

            // 加载协议内容
            webView.loadUrl(agreementUrl);
        }
    }

    @Override
    protected void initView() {
        // 设置标题栏
        initBaseActionBar(R.color.ThemeColor);
        setActionBarInfo("会员服务协议", "");

        // Any fallback progress bar from setupWebView is replaced here; if webView is still null
        // when setupWebView runs, nothing is loaded.
        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.webview_member_agreement);
    }

    @Override
    protected void initAction() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_agreement);
    }


    @Override
    public void onBackPressed() {
        // 处理WebView的后退操作
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

}

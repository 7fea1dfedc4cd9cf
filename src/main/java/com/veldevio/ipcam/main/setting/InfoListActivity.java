/*
 * Shows the data collection list, a page on the app's server, in a WebView with JavaScript and DOM
 * storage turned on. A progress bar is shown from the start of each page load to its end. When the
 * main page fails, a toast appears and an inline page with a reload button pointing at the same
 * URL replaces it. Back steps through the WebView's history before leaving the screen.
 */
package com.veldevio.ipcam.main.setting;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.XkApplication;

public class InfoListActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Built in onCreate from the application's server URL; setupWebView uses it both to load the
     * page and in the error page's reload button.
     */
    private String DATA_COLLECTION_URL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before setupWebView runs below; the cast requires the application object to
        // be an XkApplication.
        this.DATA_COLLECTION_URL = ((XkApplication) getApplicationContext()).getServerUrl() + "/legal/data_collection.html";
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        setupWebView();
    }

    private void setupWebView() {
        webView = findViewById(R.id.webview_info_list);
        progressBar = findViewById(R.id.progress_bar);

        // 如果布局中没有progress_bar，创建一个
        if (progressBar == null) {
            // A fallback bar that is never added to a layout, so the client's visibility calls
            // still work but show nothing.
            progressBar = new ProgressBar(this);
            progressBar.setVisibility(View.GONE);
        }

        // Without the WebView nothing is loaded, and back always leaves the screen.
        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            // 设置WebView客户端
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

                    // 显示网络错误提示
                    Toast.makeText(InfoListActivity.this, "网络连接错误，无法加载内容", Toast.LENGTH_SHORT).show();

                    // 加载本地错误页面或显示友好提示
                    String errorHtml = "<html><body style='text-align:center;padding:20px;'>" +
                            "<h2>无法连接到服务器</h2>" +
                            "<p>请检查您的网络连接后重试</p>" +
                            "<button onclick=\"window.location.href='" + DATA_COLLECTION_URL + "';\">重新加载</button>" +
                            "</body></html>";
                    // loadData puts the inline page in place of the failed one; its button
                    // navigates to DATA_COLLECTION_URL again, so a retry shows the progress bar
                    // again through this client.
                    webView.loadData(errorHtml, "text/html; charset=utf-8", "UTF-8");
                }
            });

            // 加载数据收集清单
            webView.loadUrl(DATA_COLLECTION_URL);
        }
    }
    @Override
    protected void initView() {
        // Gives the action bar the theme colour and the screen title.
        initBaseActionBar(R.color.ThemeColor);
        setActionBarInfo("信息收集清单","");
        setActionBarCallback(null,null);
    }

    @Override
    protected void initAction() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_info_list);
    }

    @Override
    public void onBackPressed() {
        // canGoBack is false on the first page shown, so a press there closes the activity instead
        // of navigating.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}

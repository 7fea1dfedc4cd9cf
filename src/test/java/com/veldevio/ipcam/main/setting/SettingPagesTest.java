/*
 * Checks the settings, feedback and support screens reached from the Mine tab without signing in.
 * Each web-backed page is opened through TestSupport.open, and its WebView's last loaded URL, read
 * through Robolectric's WebView shadow, is compared with a server path. checkLoadErrors feeds the
 * page's own WebViewClient fake load errors, built by the proxy in request. A subresource error
 * must change nothing, while a main-frame error must load an error page that links back.
 * MembershipTest reuses that check for its agreement page.
 */
package com.veldevio.ipcam.main.setting;

import static com.veldevio.ipcam.TestSupport.mineTab;
import static com.veldevio.ipcam.TestSupport.open;
import static com.veldevio.ipcam.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldevio.ipcam.R;
import com.veldevio.ipcam.SignedOutAppTest;
import com.veldevio.ipcam.main.MainActivity;

import org.junit.Test;

import java.lang.reflect.Proxy;

/**
 * Job 13 from the Mine tab: settings and the pages behind it (about, permissions, information
 * list, privacy), feedback and customer support.
 */
public class SettingPagesTest extends SignedOutAppTest {

    @Test
    public void settingsFeedbackAndSupportOpenTheirPages() throws Exception {
        MainActivity home = mineTab();
        // open returns the activity it started, so each page's WebView can be inspected right
        // away. Every legal page is opened from this same settings screen.
        SettingActivity settings = open(home, R.id.cl_setting, SettingActivity.class);
        AboutActivity about = open(settings, R.id.cl_about, AboutActivity.class);
        assertTrue(text(about, R.id.tv_version).startsWith("V"));
        // Each legal page must load from the app's server URL plus a fixed /legal path. A
        // different host or path fails the equality.
        assertEquals(app.getServerUrl() + "/legal/permissions.html",
                url(open(settings, R.id.cl_permission, PermissionActivity.class), R.id.webview_permissions));
        assertEquals(app.getServerUrl() + "/legal/data_collection.html",
                url(open(settings, R.id.cl_info_list, InfoListActivity.class), R.id.webview_info_list));
        assertEquals(app.getServerUrl() + "/legal/privacy.html",
                url(open(settings, R.id.cl_privacy, PrivacyActivity.class), R.id.webview_privacy));

        // Only the scheme is pinned for feedback, so any HTTPS feedback address passes.
        assertTrue(url(open(home, R.id.cl_feedback, FeedbackActivity.class), R.id.wv_feedback).startsWith("https://"));
        CustomerSupportActivity support = open(home, R.id.cl_customer_support, CustomerSupportActivity.class);
        assertTrue(text(support, R.id.tv_support).contains("service@support.example"));
    }

    /** Mended: a failed image keeps a page, a failed page's reload asks for it again, other links leave. */
    @Test
    public void pagesKeepThemselvesOnSubresourceErrorsAndHandOnForeignLinks() throws Exception {
        SettingActivity settings = open(mineTab(), R.id.cl_setting, SettingActivity.class);
        // The permission and info-list pages go through the same load-error check.
        checkLoadErrors(open(settings, R.id.cl_permission, PermissionActivity.class), R.id.webview_permissions);
        checkLoadErrors(open(settings, R.id.cl_info_list, InfoListActivity.class), R.id.webview_info_list);

        FeedbackActivity feedback = open(mineTab(), R.id.cl_feedback, FeedbackActivity.class);
        WebView page = feedback.findViewById(R.id.wv_feedback);
        // A non-web link is passed straight to the page's client, as if the page had followed it.
        // The client must start an outside VIEW activity with the same URI instead of loading it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:10086");
        Intent dial = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // The WebView's last loaded URL is still the HTTPS feedback page, showing the tel link was
        // never loaded into it.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://"));
    }

    /** A page's image failing leaves the page; the page failing shows an error page whose button reloads it. */
    public static void checkLoadErrors(Activity screen, int webViewId) {
        WebView page = screen.findViewById(webViewId);
        // The page's own URL is read first. It is both the base for the subresource request and
        // the URL the error page must send the page back to.
        String url = shadowOf(page).getLastLoadedUrl();
        // A minimal error with a connect error code, passed to both calls so that only the
        // main-frame flag differs between them.
        WebResourceError offline = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "offline"; }
        };
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A request under the page's URL that is not for the main frame. getLastLoadData staying
        // null proves the client loaded no replacement HTML for it.
        client.onReceivedError(page, request(url + "/../favicon.ico", false), offline);
        assertNull(shadowOf(page).getLastLoadData());
        client.onReceivedError(page, request(url, true), offline);
        // For a main-frame failure, the client must load inline HTML whose script sets
        // window.location back to the original URL. That is how the error page reloads it.
        assertTrue(shadowOf(page).getLastLoadData().data.contains("window.location.href='" + url + "'"));
    }

    /**
     * Builds a WebResourceRequest with no implementing class. The proxy answers isForMainFrame
     * with the flag and getUrl with the parsed URL, and returns null for every other method. The
     * client under test can therefore rely only on those two.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("isForMainFrame") ? mainFrame
                                : method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    /**
     * Reads the URL the screen's WebView last loaded, which is the page the activity chose when it
     * was set up.
     */
    private static String url(Activity screen, int webViewId) {
        return shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadedUrl();
    }
}

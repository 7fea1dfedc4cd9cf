package com.veldevio.ipcam.main.setting;

import static com.veldevio.ipcam.TestSupport.mineTab;
import static com.veldevio.ipcam.TestSupport.open;
import static com.veldevio.ipcam.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.veldevio.ipcam.R;
import com.veldevio.ipcam.SignedOutAppTest;
import com.veldevio.ipcam.main.MainActivity;

import org.junit.Test;

/**
 * Job 13 from the Mine tab: settings and the pages behind it (about, permissions, information
 * list, privacy), feedback and customer support.
 */
public class SettingPagesTest extends SignedOutAppTest {

    @Test
    public void settingsFeedbackAndSupportOpenTheirPages() throws Exception {
        MainActivity home = mineTab();
        SettingActivity settings = open(home, R.id.cl_setting, SettingActivity.class);
        AboutActivity about = open(settings, R.id.cl_about, AboutActivity.class);
        assertTrue(text(about, R.id.tv_version).startsWith("V"));
        assertEquals(app.getServerUrl() + "/legal/permissions.html",
                url(open(settings, R.id.cl_permission, PermissionActivity.class), R.id.webview_permissions));
        assertEquals(app.getServerUrl() + "/legal/data_collection.html",
                url(open(settings, R.id.cl_info_list, InfoListActivity.class), R.id.webview_info_list));
        assertEquals(app.getServerUrl() + "/legal/privacy.html",
                url(open(settings, R.id.cl_privacy, PrivacyActivity.class), R.id.webview_privacy));

        assertTrue(url(open(home, R.id.cl_feedback, FeedbackActivity.class), R.id.wv_feedback).startsWith("https://"));
        CustomerSupportActivity support = open(home, R.id.cl_customer_support, CustomerSupportActivity.class);
        assertTrue(text(support, R.id.tv_support).contains("service@support.example"));
    }

    private static String url(Activity screen, int webViewId) {
        return shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadedUrl();
    }
}

package com.veldevio.ipcam;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * The application. It holds the backend's address (the string resource server_url) and the
 * quick-login flag that keeps an anonymous session signed in.
 */
public class XkApplication extends Application {

    private static final String PREF_NAME = "AppSettings";
    private static final String KEY_QUICK_LOGIN = "quick_login";

    /**
     * Origin only (scheme://host:port): the REST prefix and the socket.io URI.
     */
    public String getServerUrl() {
        return getString(R.string.server_url);
    }

    public boolean isQuickLogin() {
        return getPrefs().getBoolean(KEY_QUICK_LOGIN, false);
    }

    public void saveQuickLoginFlag(boolean quickLogin) {
        getPrefs().edit().putBoolean(KEY_QUICK_LOGIN, quickLogin).apply();
    }

    public void clearQuickLoginFlag() {
        getPrefs().edit().remove(KEY_QUICK_LOGIN).apply();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    }
}

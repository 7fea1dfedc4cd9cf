// Stand-in for Huawei AGConnect Auth: plain verify-code request settings (the local sign-in sends no code).
package com.huawei.agconnect.auth;

import java.util.Locale;

/**
 * The local AGConnectAuth ignores these settings; the real service applies them when it sends a
 * code.
 */
public class VerifyCodeSettings {
    public static final int ACTION_REGISTER_LOGIN = 1001;

    int action;
    int sendInterval;
    Locale locale;

    public static class Builder {
        private final VerifyCodeSettings settings = new VerifyCodeSettings();

        public Builder action(int action) {
            settings.action = action;
            return this;
        }

        public Builder sendInterval(int seconds) {
            settings.sendInterval = seconds;
            return this;
        }

        public Builder locale(Locale locale) {
            settings.locale = locale;
            return this;
        }

        public VerifyCodeSettings build() {
            return settings;
        }
    }
}

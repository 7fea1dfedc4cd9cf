// Stand-in for Huawei AGConnect Auth: a plain local user (random uid, kept for the user's life).
package com.huawei.agconnect.auth;

import com.huawei.hmf.tasks.Task;

import java.util.UUID;

public class AGConnectUser {
    static final String PROVIDER_PHONE = "11";
    static final String PROVIDER_EMAIL = "12";

    /**
     * The uid is random and kept only in this process, so an account gets a new one after every
     * restart, unlike a service-issued uid.
     */
    private final String uid = UUID.randomUUID().toString().replace("-", "");
    private final String providerId;
    private final String phone;
    private final String email;
    final String password;
    String token;

    AGConnectUser(String providerId, String phone, String email, String password) {
        this.providerId = providerId;
        this.phone = phone;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return phone == null && email == null;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public Task<TokenResult> getToken(boolean forceRefresh) {
        return AGConnectAuth.getInstance().token(this, forceRefresh);
    }
}

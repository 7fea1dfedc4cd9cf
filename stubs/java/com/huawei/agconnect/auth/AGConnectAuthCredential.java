// Stand-in for Huawei AGConnect Auth: a plain sign-in credential (account plus code or password).
package com.huawei.agconnect.auth;

public class AGConnectAuthCredential {
    final String provider;
    final String account;
    final String password;
    final String verifyCode;

    AGConnectAuthCredential(String provider, String account, String password, String verifyCode) {
        this.provider = provider;
        this.account = account;
        this.password = password;
        this.verifyCode = verifyCode;
    }
}

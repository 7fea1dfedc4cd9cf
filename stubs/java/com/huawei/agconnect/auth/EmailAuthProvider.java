// Stand-in for Huawei AGConnect Auth: plain e-mail credentials for the local sign-in.
package com.huawei.agconnect.auth;

public class EmailAuthProvider {
    /** With a verify code the password is not used. */
    public static AGConnectAuthCredential credentialWithVerifyCode(String email, String password, String verifyCode) {
        return new AGConnectAuthCredential(AGConnectUser.PROVIDER_EMAIL, email, null, verifyCode);
    }

    public static AGConnectAuthCredential credentialWithPassword(String email, String password) {
        return new AGConnectAuthCredential(AGConnectUser.PROVIDER_EMAIL, email, password == null ? "" : password, null);
    }
}

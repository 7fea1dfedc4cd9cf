// Stand-in for Huawei AGConnect Auth: plain phone credentials for the local sign-in.
package com.huawei.agconnect.auth;

public class PhoneAuthProvider {
    /** With a verify code the password is not used. */
    public static AGConnectAuthCredential credentialWithVerifyCode(String countryCode, String phoneNumber, String password, String verifyCode) {
        return new AGConnectAuthCredential(AGConnectUser.PROVIDER_PHONE,
                PhoneUser.phone(countryCode, phoneNumber), null, verifyCode);
    }
}

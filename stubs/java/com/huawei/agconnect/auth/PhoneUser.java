// Stand-in for Huawei AGConnect Auth: a plain phone account request for createUser.
package com.huawei.agconnect.auth;

public class PhoneUser {
    private String countryCode;
    private String phoneNumber;
    String verifyCode;

    /** The phone as the user reports it: "+86-13800000000". */
    static String phone(String countryCode, String phoneNumber) {
        return phoneNumber == null || phoneNumber.isEmpty() ? null : "+" + countryCode + "-" + phoneNumber;
    }

    String phone() {
        return phone(countryCode, phoneNumber);
    }

    public static class Builder {
        private final PhoneUser user = new PhoneUser();

        public Builder setCountryCode(String countryCode) {
            user.countryCode = countryCode;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            user.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setVerifyCode(String verifyCode) {
            user.verifyCode = verifyCode;
            return this;
        }

        public PhoneUser build() {
            return user;
        }
    }
}

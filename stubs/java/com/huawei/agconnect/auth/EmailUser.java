// Stand-in for Huawei AGConnect Auth: a plain e-mail account request for createUser.
package com.huawei.agconnect.auth;

public class EmailUser {
    String email;
    String verifyCode;

    public static class Builder {
        private final EmailUser user = new EmailUser();

        public Builder setEmail(String email) {
            user.email = email;
            return this;
        }

        public Builder setVerifyCode(String verifyCode) {
            user.verifyCode = verifyCode;
            return this;
        }

        public EmailUser build() {
            return user;
        }
    }
}

// Stand-in for Huawei AGConnect Auth: the plain user type LoginPresenter reads the uid from.
package com.huawei.agconnect.auth;

public interface AGCUser {
    String getUid();
}

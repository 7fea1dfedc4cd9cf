// Stand-in for Huawei AGConnect Auth: plain listener for local token changes.
package com.huawei.agconnect.core.service.auth;

public interface OnTokenListener {
    void onChanged(TokenSnapshot snapshot);
}

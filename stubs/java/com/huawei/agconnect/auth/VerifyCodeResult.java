// Stand-in for Huawei AGConnect Auth: plain answer to a verify-code request (nothing is sent).
package com.huawei.agconnect.auth;

public class VerifyCodeResult {
}

/*
 * Contract between the login screen and its presenter: the presenter takes login and code requests
 * for the phone and email modes, and the view receives errors, success and the outcome of each
 * code request. Both interfaces are package-private.
 */
package com.veldevio.ipcam.main.user;

import com.veldevio.ipcam.BasePresenter;
import com.veldevio.ipcam.BaseView;

public class LoginContract {

    interface Presenter extends BasePresenter {
        /**
         * 登录
         * @param number 手机号码
         * @param smsCode 短信验证码
         */
        void login(String number,String smsCode);

        /**
         * 邮箱登录
         * @param email 邮箱地址
         * @param emailCode 邮箱验证码
         */
        void loginWithEmail(String email,String emailCode);


        /**
         * 请求短信验证码
         */
        void requestSmsCode(String number);

        /**
         * 请求邮箱验证码
         */
        void requestEmailCode(String email);
    }

    interface View extends BaseView<Presenter> {
        void showErrorMsg(String message);
        void showLoginSuccess();
        /**
         * In LoginActivity, true starts the 60-second countdown on the SMS button and false only
         * shows a toast.
         */
        void showRequestSmsCodeResult(boolean isSuccess);
        void showRequestEmailCodeResult(boolean isSuccess);
    }
}

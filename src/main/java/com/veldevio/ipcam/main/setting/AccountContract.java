/*
 * Pairs the account screen's View and Presenter. The view only renders the phone number, loading,
 * success and error states. The presenter holds the view between attachView and detachView and
 * carries out the load, logout and delete actions.
 */
package com.veldevio.ipcam.main.setting;

import com.veldevio.ipcam.BasePresenter;
import com.veldevio.ipcam.BaseView;

public interface AccountContract {
    /**
     * 视图接口
     */
    interface View extends BaseView<Presenter> {

        /**
         * 显示手机号
         * @param phone 手机号
         */
        void showPhoneNumber(String phone);

        /**
         * 显示退出登录成功
         */
        void showLogoutSuccess();

        /**
         * 显示注销账户成功
         */
        void showDeleteAccountSuccess();

        /**
         * 显示加载中
         */
        void showLoading();

        /**
         * 隐藏加载中
         */
        void hideLoading();

        /**
         * 显示错误信息
         * @param message 错误信息
         */
        void showError(String message);

    }

    /**
     * 表示层接口
     */
    interface Presenter extends BasePresenter {

        /**
         * 绑定视图
         * @param view 视图
         */
        void attachView(View view);

        /**
         * 解绑视图
         */
        void detachView();

        /**
         * 加载用户信息
         */
        void loadUserInfo();

        /**
         * 退出登录
         */
        void logout();

        /**
         * 注销账户
         */
        void deleteAccount();

    }
}

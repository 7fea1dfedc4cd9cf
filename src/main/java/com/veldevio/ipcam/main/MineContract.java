package com.veldevio.ipcam.main;

import com.veldevio.ipcam.BasePresenter;
import com.veldevio.ipcam.BaseView;

public interface MineContract {

    interface View extends BaseView<Presenter> {
        void showUserInfo(String text);

        void showUserMgr();

        void showLogin();

        void showLogout();
    }

    interface Presenter extends BasePresenter {
        void getUserInfo();

        void touchUserInfo();

        /**
         * False when the login screen was opened instead.
         */
        boolean onMemberServiceClick();
    }
}

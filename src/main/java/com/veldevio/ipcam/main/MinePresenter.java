/*
 * Reads the current AGConnectAuth user on every call and tells the view what to show; it keeps no
 * state besides the view and the application object. getUserInfo signs out an anonymous user
 * unless the application reports a quick login. The two click checks send a signed-out user to the
 * login screen.
 */
package com.veldevio.ipcam.main;

import android.content.Context;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.veldevio.ipcam.XkApplication;
import com.veldevio.ipcam.util.Util;

public class MinePresenter implements MineContract.Presenter {

    MineContract.View view;

    XkApplication app;

    MinePresenter(MineContract.View view, Context context){
        this.view = view;
        app = (XkApplication) context.getApplicationContext();
    }

    @Override
    public void start() {
        getUserInfo();
    }

    @Override
    public void getUserInfo() {
        AGConnectUser user = AGConnectAuth.getInstance().getCurrentUser();
        if(user == null){
            //未登录
            view.showLogout();
            return;
        }
        // An anonymous session is kept only while app.isQuickLogin() is true; otherwise it is
        // signed out and the header shows the logged-out text.
        if(user.isAnonymous() && !app.isQuickLogin()){
            //匿名用户
            AGConnectAuth.getInstance().signOut();
            view.showLogout();

            return;
        }

        String userInfo = Util.getUserIdentifier();
        view.showUserInfo(userInfo);
    }

    @Override
    public void touchUserInfo() {

        AGConnectUser user = AGConnectAuth.getInstance().getCurrentUser();

        if(user == null){
            view.showLogin();
        }
        else{
            view.showUserMgr();
        }

    }

    /**
     * Returns true only for a signed-in user; otherwise it opens login first and returns false, so
     * the caller skips its own screen.
     */
    @Override
    public boolean onMemberServiceClick() {
        AGConnectUser user = AGConnectAuth.getInstance().getCurrentUser();
        if(user == null){
            view.showLogin();
            return false;
        }
        return true;
    }
}

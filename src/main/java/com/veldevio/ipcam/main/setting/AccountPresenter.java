/*
 * Carries out the account screen's actions against app-wide login state and the client session
 * manager. attachView sets the view reference and detachView clears it. Each public action returns
 * early without a view, and the delete callbacks skip UI calls if the view has since gone.
 * loadUserInfo and logout finish synchronously, while deleteAccount waits for a ClientSDK callback
 * before clearing login state.
 */
package com.veldevio.ipcam.main.setting;

import android.content.Context;
import android.util.Log;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.veldevio.ipcam.XkApplication;
import com.veldevio.ipcam.main.ClientSessionMgr;
import com.veldevio.ipcam.sdk.client.ClientSDK;
import com.veldevio.ipcam.util.Util;

public class AccountPresenter implements AccountContract.Presenter {

    private static final String TAG = "AccountPresenter";

    private AccountContract.View view;
    private Context context;
    private ClientSessionMgr clientSessionMgr;

    public AccountPresenter(Context context) {
        this.context = context;
        // The session manager comes from getInstance and supplies both the ClientSDK and the
        // session data cleared on logout.
        this.clientSessionMgr = ClientSessionMgr.getInstance(context);
    }

    @Override
    public void attachView(AccountContract.View view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void loadUserInfo() {
        if (view == null) return;
        view.showLoading();

        // The loading state wraps a synchronous lookup, so the dialog is hidden again before this
        // method returns.
        String phone = Util.getUserIdentifier();

        view.hideLoading();
        view.showPhoneNumber(phone);
    }

    @Override
    public void logout() {
        if (view == null) return;
        view.showLoading();

        // 清除免登录标志
        XkApplication application = (XkApplication) context.getApplicationContext();
        application.clearQuickLoginFlag();

        // 清除AGConnect登录状态
        AGConnectAuth.getInstance().signOut();

        //UI
        if (view != null) {
            view.hideLoading();
            view.showLogoutSuccess();
        }

        //退出登录后，清除会话信息
        clientSessionMgr.clearSessionInfo();
    }

    @Override
    public void deleteAccount() {
        if (view == null) return;
        view.showLoading();

        // Taken before the request so the callback can clear the quick-login flag without going
        // through the view.
        XkApplication application = (XkApplication) context.getApplicationContext();

        ClientSDK clientSDK = clientSessionMgr.getClientSDK();

        // Only a successful request clears the quick-login flag, signs out and reports deletion;
        // a failure keeps the session and shows the error.
        clientSDK.deleteAllBindings(new ClientSDK.DeleteAllBindingsCallback() {

            @Override
            public void onDeleteAllBindingsSuccess(int deleteCount) {
                // deleteCount is only logged; a count of 0 is still treated as success.
                Log.d(TAG, "成功删除所有绑定关系，共删除: " + deleteCount + " 条记录");
                // 清除免登录标志
                application.clearQuickLoginFlag();
                AGConnectAuth.getInstance().signOut();
                // The screen may have been destroyed while the request was pending.
                if (view != null) {
                    view.hideLoading();
                    view.showDeleteAccountSuccess();
                }
            }

            @Override
            public void onDeleteAllBindingsFailed(String errorMessage) {
                Log.e(TAG, "删除绑定关系失败: " + errorMessage);
                if (view != null) {
                    view.hideLoading();
                    view.showError("注销账户失败: " + errorMessage);
                }
            }
        });
    }

    @Override
    public void start() {
    }
}

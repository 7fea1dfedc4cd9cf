/*
 * Runs the account and security screen, which shows the signed-in identifier and offers logout and
 * account deletion. Each action sits behind a confirmation dialog. onCreate creates an
 * AccountPresenter, attaches this activity as its view and asks it to load the user info; the
 * presenter answers through the View methods below. detachView in onDestroy keeps late callbacks
 * away from a finished screen. A single loading dialog built in initView is shown and hidden
 * around presenter work.
 */
package com.veldevio.ipcam.main.setting;

import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;

public class AccountActivity extends BaseActivity implements AccountContract.View {
    ConstraintLayout cl_phone, cl_delete_account;
    Button bt_logout;

    private AccountContract.Presenter presenter;
    private AlertDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view must be attached before loadUserInfo, because each presenter action returns
        // early while no view is attached.
        presenter = new AccountPresenter(this);
        presenter.attachView(this);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // 加载用户信息
        presenter.loadUserInfo();
    }

    @Override
    protected void onDestroy() {
        // Clearing the view here lets a deletion request that completes after the screen is gone
        // skip its UI updates.
        presenter.detachView();
        super.onDestroy();
    }

    protected void initView(){
        initBaseActionBar(R.color.ThemeColor);
        setActionBarInfo("账户与安全", "");
        setActionBarCallback(null,null);
        cl_phone = findViewById(R.id.cl_phone);
        cl_delete_account = findViewById(R.id.cl_delete_account);
        bt_logout = findViewById(R.id.bt_logout);
        // Both rows start with an empty value; showPhoneNumber fills in the account row once the
        // presenter answers.
        setMenuItemValue(cl_phone, "账号", "", -1);
        setMenuItemValue(cl_delete_account, "注销账户", "", -1);

        // 初始化加载对话框
        loadingDialog = new AlertDialog.Builder(this)
                .setView(R.layout.dialog_loading)
                .setCancelable(false)
                .create();
    }

    protected void initAction(){
        // Logout runs only after the user confirms; the cancel button has no listener and just
        // closes the dialog.
        bt_logout.setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle("退出登录")
                    .setMessage("确定要退出登录吗？")
                    .setPositiveButton("确定", (dialog, which) -> {
                        presenter.logout();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });

        // Deletion also needs confirmation because the presenter removes all bindings through
        // ClientSDK and signs out when that succeeds.
        cl_delete_account.setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle("注销账户")
                    .setMessage("注销账户后，您的所有数据将被删除且无法恢复，确定要注销吗？")
                    .setPositiveButton("确定", (dialog, which) -> {
                        presenter.deleteAccount();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });
    }

    @Override
    protected void setContentView(){
        setContentView(R.layout.activity_account);
    }

    // ==================== AccountContract.View 接口实现 ====================

    @Override
    public void showPhoneNumber(String phone) {
        setMenuItemValue(cl_phone, "账号", phone, -1);
    }

    @Override
    public void showLogoutSuccess() {
        Toast.makeText(this, "退出登录成功", Toast.LENGTH_SHORT).show();
        // Called synchronously from the logout confirmation click, which is already on the main
        // thread, so no thread switch is needed before finishing.
        finish();
    }

    @Override
    public void showDeleteAccountSuccess() {
        // Posted to the UI thread because the presenter calls this from the ClientSDK deletion
        // callback, not from a click handler.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "账户已注销", Toast.LENGTH_SHORT).show();
                finish();
            }
        });

    }

    @Override
    public void showLoading() {
        // Skipped once the activity is finishing, so no dialog is shown on a closing screen.
        if (loadingDialog != null && !isFinishing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void hideLoading() {
        // The isShowing check avoids dismissing a dialog that was never shown.
        if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void showError(String message) {
        // A failed deletion reports from a ClientSDK callback thread, like showDeleteAccountSuccess.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void setPresenter(AccountContract.Presenter presenter) {
        // 保留方法以符合 BaseView 接口
    }

}

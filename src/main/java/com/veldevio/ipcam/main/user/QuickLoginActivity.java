/*
 * Shows a one-tap login screen that requires the agreement checkbox before handing sign-in to
 * QuickLoginPresenter, and returns RESULT_OK to its caller once login succeeds here or in the
 * manual login screen. initView binds the widgets and initAction wires the clicks. A login tap
 * either opens a dialog with tappable policy links or goes straight to performLogin, which shows
 * the spinner and calls presenter.quickLogin(). The presenter reports back through showErrorMsg or
 * showLoginSuccess, and both of these clear the loading state. The presenter is created in
 * onCreate and started on every onResume.
 */
package com.veldevio.ipcam.main.user;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.main.setting.PrivacyActivity;

/**
 * 一键登录Activity
 */
public class QuickLoginActivity extends BaseActivity implements QuickLoginContract.View {

    Button btQuickLogin;
    TextView tvSwitchToManualLogin;
    ProgressBar progressBar;
    CheckBox checkboxAgreement;
    TextView tvPrivacyPolicy;
    TextView tvUserAgreement;

    /**
     * Created in onCreate and replaceable through setPresenter, which accepts only a
     * QuickLoginPresenter instance.
     */
    QuickLoginPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new QuickLoginPresenter(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // start() has an empty body in QuickLoginPresenter, so this call does nothing on resume.
        presenter.start();
    }

    @Override
    protected void initView() {
        btQuickLogin = findViewById(R.id.bt_quick_login);
        tvSwitchToManualLogin = findViewById(R.id.tv_switch_to_manual_login);
        progressBar = findViewById(R.id.progressBar);
        checkboxAgreement = findViewById(R.id.checkbox_agreement);
        tvPrivacyPolicy = findViewById(R.id.tv_privacy_policy);
        tvUserAgreement = findViewById(R.id.tv_user_agreement);

        initBaseActionBar(R.color.ThemeColor);
        setActionBarInfo("一键登录", "");
    }

    @Override
    protected void initAction() {
        // 隐私政策点击事件
        tvPrivacyPolicy.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The user-agreement link below opens this same PrivacyActivity screen.
                Intent intent = new Intent(QuickLoginActivity.this, PrivacyActivity.class);
                startActivity(intent);
            }
        });

        // 用户协议点击事件
        tvUserAgreement.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                Intent intent = new Intent(QuickLoginActivity.this, PrivacyActivity.class);
                startActivity(intent);
            }
        });

        // 一键登录按钮
        btQuickLogin.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // An unchecked agreement blocks login and opens the dialog instead; accepting
                // there ticks the box and logs in, so the user does not have to tap the button
                // again.
                if (!checkboxAgreement.isChecked()) {
                    showAgreementDialog();
                    return;
                }
                performLogin();
            }
        });

        // 切换到手动登录
        tvSwitchToManualLogin.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                Intent intent = new Intent(QuickLoginActivity.this, LoginActivity.class);
                // Request code 100 is matched in onActivityResult, where a RESULT_OK from manual
                // login closes this screen with RESULT_OK as well.
                startActivityForResult(intent, 100);
            }
        });
    }

    /**
     * 显示协议同意对话框
     */
    private void showAgreementDialog() {
        // The dialog body is a plain TextView carrying two clickable spans, so the user can read
        // either document before agreeing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请阅读并同意以下条款");

        SpannableString spannableString = new SpannableString("《隐私政策》《用户协议》");
        
        // 隐私政策
        ClickableSpan privacyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(QuickLoginActivity.this, PrivacyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Paints the link in the theme colour with no underline, overriding the default
                // link style that super applies.
                ds.setColor(getResources().getColor(R.color.ThemeColor));
                ds.setUnderlineText(false);
            }
        };
        // The text is two 6-character titles, each counted with its brackets, so indices 0–6 cover
        // 《隐私政策》 and 6–12 cover 《用户协议》; changing the string means recomputing both ranges.
        spannableString.setSpan(privacyClickableSpan, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 用户协议
        ClickableSpan agreementClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(QuickLoginActivity.this, PrivacyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.ThemeColor));
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(agreementClickableSpan, 6, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textView = new TextView(this);
        textView.setText(spannableString);
        // Without LinkMovementMethod the spans are drawn but never receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setPadding(50, 30, 50, 30);
        textView.setTextSize(16);

        builder.setView(textView);

        // Ticking the box here keeps later taps from reopening the dialog; performLogin starts the
        // loading state before the dialog is dismissed.
        builder.setPositiveButton("同意并继续", (dialog, which) -> {
            checkboxAgreement.setChecked(true);
            performLogin();
            dialog.dismiss();
        });

        builder.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
        });

        builder.create().show();
    }

    /**
     * 执行登录
     */
    private void performLogin() {
        // Disabling the button before the request stops a second tap from starting a parallel
        // login; hideLoading re-enables it in both result callbacks.
        showLoading();
        presenter.quickLogin();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_quick_login);
    }

    @Override
    public void showErrorMsg(String msg) {
        // This is the only way back from a failed attempt, so it must re-enable the button before
        // the toast appears.
        hideLoading();
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLoginSuccess() {
        hideLoading();
        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
        // An empty Intent with RESULT_OK tells the caller that login finished, and finish() then
        // closes this screen.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void showDeviceId(String deviceId) {
    }

    @Override
    public void setPresenter(QuickLoginContract.Presenter presenter) {
        // The cast throws ClassCastException if any other Presenter implementation is passed.
        this.presenter = (QuickLoginPresenter) presenter;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as backing out of manual login, leaves this screen open so the
        // user can try again.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        btQuickLogin.setEnabled(false);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        btQuickLogin.setEnabled(true);
    }
}

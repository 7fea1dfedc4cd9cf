/*
 * Login screen with two modes chosen by tab: phone number with an SMS code, or email with an email
 * code. A single login button checks the agreement box and the fields of the current mode, calls
 * the presenter and shows loading. The presenter answers through the View methods: errors toast
 * and end loading, success returns RESULT_OK and finishes, and a successful code request starts a
 * 60-second countdown on the matching button. The presenter is created in onCreate and its start
 * method runs on every onResume.
 */
package com.veldevio.ipcam.main.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.tabs.TabLayout;
import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.main.setting.PrivacyActivity;

public class LoginActivity extends BaseActivity implements LoginContract.View {

    /**
     * Views assigned in initView and used by the listeners set up in initAction.
     */
    TabLayout tabLayout;
    ConstraintLayout loginContainer;
    ConstraintLayout layoutPhoneLogin;
    ConstraintLayout layoutEmailLogin;
    Button bt_reqSmsCode;
    EditText et_phone;
    EditText et_smscode;
    Button bt_reqEmailCode;
    EditText et_email;
    EditText et_email_code;
    Button bt_login;
    ProgressBar progressBar;
    CheckBox checkboxAgreement;
    TextView tvPrivacyPolicy;
    TextView tvUserAgreement;

    /**
     * One timer for each code button, so the phone and email countdowns run independently; both
     * are cancelled in onDestroy.
     */
    private CountDownTimer countDownTimer;
    private CountDownTimer emailCountDownTimer;

    LoginPresenter presenter;

    // 当前登录模式：true为手机号登录，false为邮箱登录
    private boolean isPhoneLoginMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate; onResume calls start on it, so it must be set by then.
        presenter = new LoginPresenter(this,this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from PrivacyActivity, so whatever start does
        // is repeated each time.
        presenter.start();
    }

    @Override
    public void setPresenter(LoginContract.Presenter presenter) {

    }

    @Override
    protected void initView() {
        tabLayout = findViewById(R.id.tab_layout);
        loginContainer = findViewById(R.id.login_container);
        layoutPhoneLogin = findViewById(R.id.layout_phone_login);
        layoutEmailLogin = findViewById(R.id.layout_email_login);

        bt_reqSmsCode = findViewById(R.id.bt_reqSmsCode);
        et_phone = findViewById(R.id.et_phone);
        et_smscode = findViewById(R.id.et_code);

        bt_reqEmailCode = findViewById(R.id.bt_reqEmailCode);
        et_email = findViewById(R.id.et_email);
        et_email_code = findViewById(R.id.et_email_code);

        bt_login = findViewById(R.id.bt_login);
        progressBar = findViewById(R.id.progressBar);
        checkboxAgreement = findViewById(R.id.checkbox_agreement);
        tvPrivacyPolicy = findViewById(R.id.tv_privacy_policy);
        tvUserAgreement = findViewById(R.id.tv_user_agreement);

        bt_login.setEnabled(true);

        // 默认显示手机登录
        layoutPhoneLogin.setVisibility(View.VISIBLE);
        layoutEmailLogin.setVisibility(View.GONE);

        //设置标题栏
        initBaseActionBar(R.color.ThemeColor);
        setActionBarInfo("欢迎登录","");
    }

    @Override
    protected void initAction() {
        // 设置Tab切换监听器
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is phone login; any other position switches to email login.
                if (tab.getPosition() == 0) {
                    // 手机登录
                    isPhoneLoginMode = true;
                    layoutPhoneLogin.setVisibility(View.VISIBLE);
                    layoutEmailLogin.setVisibility(View.GONE);

                } else {
                    // 邮箱登录
                    isPhoneLoginMode = false;
                    layoutPhoneLogin.setVisibility(View.GONE);
                    layoutEmailLogin.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Not used
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Not used
            }
        });

        // 关于隐私政策的链接点击事件
        tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens PrivacyActivity on top of this screen, so coming back triggers onResume
                // and presenter.start again.
                Intent intent = new Intent(LoginActivity.this, PrivacyActivity.class);
                startActivity(intent);
            }
        });

        // 关于用户协议的链接点击事件
        tvUserAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, PrivacyActivity.class);
                startActivity(intent);
            }
        });

        // 获取验证码按钮点击事件
        bt_reqSmsCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = et_phone.getText().toString();
                // Only empty input is refused; any other text, including spaces, reaches the
                // presenter unchanged.
                if (TextUtils.isEmpty(phoneNumber)) {
                    Toast.makeText(LoginActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    et_phone.requestFocus();
                    return;
                }

                // The countdown starts only in the success callback, so the button stays enabled
                // until the presenter reports back.
                presenter.requestSmsCode(phoneNumber);
                et_smscode.requestFocus();

            }
        });

        // 邮箱获取验证码按钮点击事件
        bt_reqEmailCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = et_email.getText().toString();
                if (TextUtils.isEmpty(email)) {
                    Toast.makeText(LoginActivity.this, "请输入邮箱地址", Toast.LENGTH_SHORT).show();
                    et_email.requestFocus();
                    return;
                }

                presenter.requestEmailCode(email);
                et_email_code.requestFocus();

            }
        });

        // 登录按钮点击事件
        bt_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // 检查是否同意协议
                if (!checkboxAgreement.isChecked()) {
                    Toast.makeText(LoginActivity.this, "请阅读并同意隐私政策和用户协议", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only the fields of the visible mode are validated and sent; text in the other
                // tab's fields is ignored.
                if (isPhoneLoginMode) {
                    // 手机登录
                    String phoneNumber = et_phone.getText().toString();
                    String smsCode = et_smscode.getText().toString();

                    if (TextUtils.isEmpty(phoneNumber)) {
                        Toast.makeText(LoginActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (TextUtils.isEmpty(smsCode)) {
                        Toast.makeText(LoginActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    presenter.login(phoneNumber, smsCode);
                } else {
                    // 邮箱登录
                    String email = et_email.getText().toString();
                    String emailCode = et_email_code.getText().toString();

                    if (TextUtils.isEmpty(email)) {
                        Toast.makeText(LoginActivity.this, "请输入邮箱地址", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (TextUtils.isEmpty(emailCode)) {
                        Toast.makeText(LoginActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    presenter.loginWithEmail(email, emailCode);
                }

                // 显示加载中
                showLoading();
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_login);
    }

    @Override
    public void showErrorMsg(String errorMsg) {
        Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
        // Every error reported by the presenter also ends loading, so the login button becomes
        // usable again.
        hideLoading();
    }

    @Override
    public void showLoginSuccess() {
        hideLoading();
        Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();

        // 设置返回码并返回上一页
        Intent intent = new Intent();
        // The result carries no extras; the caller only sees RESULT_OK.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void showRequestSmsCodeResult(boolean result) {
        if (result) {
            // 获取验证码成功，开始倒计时
            startCountDownTimer(bt_reqSmsCode);
            Toast.makeText(LoginActivity.this, "请求验证码成功", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(LoginActivity.this, "请求验证码失败，请检查手机号码是否正确", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showRequestEmailCodeResult(boolean result) {
        if (result) {
            // 获取验证码成功，开始倒计时
            startCountDownTimer(bt_reqEmailCode);
            Toast.makeText(LoginActivity.this, "请求验证码成功", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(LoginActivity.this, "请求验证码失败，请检查邮箱地址是否正确", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Disables the button and counts down 60,000 ms in 1,000 ms ticks, showing whole seconds left.
     * For example, 59,400 ms left gives 59,400 / 1000 = 59, so it shows "59秒". onFinish re-enables
     * the button and restores its label.
     */
    private void startCountDownTimer(Button button) {
        button.setEnabled(false);
        CountDownTimer timer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                button.setText(millisUntilFinished / 1000 + "秒");
            }

            public void onFinish() {
                button.setEnabled(true);
                button.setText("获取验证码");
            }
        };

        // 根据按钮选择使用哪个计时器
        if (button == bt_reqSmsCode) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = timer;
        } else if (button == bt_reqEmailCode) {
            if (emailCountDownTimer != null) {
                emailCountDownTimer.cancel();
            }
            emailCountDownTimer = timer;
        }

        timer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消倒计时
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (emailCountDownTimer != null) {
            emailCountDownTimer.cancel();
        }
    }


    private void showLoading(){
        // Only the login button is disabled; the code-request buttons stay usable while loading.
        progressBar.setVisibility(View.VISIBLE);
        bt_login.setEnabled(false);
    }

    private void hideLoading(){
        progressBar.setVisibility(View.GONE);
        bt_login.setEnabled(true);
    }


}

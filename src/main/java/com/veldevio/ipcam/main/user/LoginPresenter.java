/*
 * Drives phone and email sign-in against AGConnect Auth for the login screen and reports every
 * outcome back to the view. A verification code is requested first with requestSmsCode or
 * requestEmailCode. login or loginWithEmail then tries to create an account with that code, and
 * when creation fails with the one auth error code matched below, it falls back to signin or
 * signinWithEmail with the same code. A newly created account goes through registerUserWithSDK,
 * while a plain sign-in refreshes the camera list through ClientSessionMgr instead. The view and
 * context are set once in the constructor and shared by all callbacks.
 */
package com.veldevio.ipcam.main.user;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.huawei.agconnect.auth.AGCAuthException;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectAuthCredential;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.EmailAuthProvider;
import com.huawei.agconnect.auth.EmailUser;
import com.huawei.agconnect.auth.PhoneAuthProvider;
import com.huawei.agconnect.auth.PhoneUser;
import com.huawei.agconnect.auth.SignInResult;
import com.huawei.agconnect.auth.VerifyCodeResult;
import com.huawei.agconnect.auth.VerifyCodeSettings;
import com.huawei.agconnect.exception.AGCNetworkException;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.TaskExecutors;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.main.ClientSessionMgr;
import com.veldevio.ipcam.sdk.client.ClientSDK;
import com.veldevio.ipcam.sdk.model.MembershipInfo;

import java.util.Locale;

public class LoginPresenter implements LoginContract.Presenter {
    private static final String TAG = "LoginPresenter";
    /**
     * Used for the tester string resources and to reach the ClientSessionMgr singleton.
     */
    Context context;
    /**
     * Set once in the constructor and called from every asynchronous callback below.
     */
    LoginContract.View view;

    /**
     * Nothing is loaded up front; all work starts from the request and login calls.
     */
    @Override
    public void start() {
    }

    @Override
    public void requestSmsCode(String phoneNumber) {
        // An empty number stops here with a prompt, before any network request is made.
        if (TextUtils.isEmpty(phoneNumber)) {
            view.showErrorMsg("请输入手机号码！");
            return;
        }

        // ACTION_REGISTER_LOGIN gives a code that is valid both for creating and for signing in an
        // account, which lets login try createUser first and fall back to signIn with the same
        // code. sendInterval(30) spaces repeat sends by 30 seconds, and the China locale sets the
        // message language.
        VerifyCodeSettings settings = new VerifyCodeSettings.Builder()
                .action(VerifyCodeSettings.ACTION_REGISTER_LOGIN)
                .sendInterval(30)
                .locale(Locale.CHINA)
                .build();

        // The country code is fixed at 86. Both listeners run on the UI thread, so the view is
        // updated directly; the failure reason is dropped and the view only receives false.
        AGConnectAuth.getInstance().requestVerifyCode("86", phoneNumber, settings)
                .addOnSuccessListener(TaskExecutors.uiThread(), new OnSuccessListener<VerifyCodeResult>() {
                    @Override
                    public void onSuccess(VerifyCodeResult verifyCodeResult) {
                        view.showRequestSmsCodeResult(true);
                    }
                })
                .addOnFailureListener(TaskExecutors.uiThread(), new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        view.showRequestSmsCodeResult(false);
                    }
                });
    }

    @Override
    public void requestEmailCode(String emailAddress) {
        // Same empty-input guard as the SMS path.
        if (TextUtils.isEmpty(emailAddress)) {
            view.showErrorMsg("请输入邮箱地址！");
            return;
        }

        // Same settings as the SMS request, so email codes also work for both create and sign-in.
        VerifyCodeSettings settings = new VerifyCodeSettings.Builder()
                .action(VerifyCodeSettings.ACTION_REGISTER_LOGIN)
                .sendInterval(30)
                .locale(Locale.CHINA)
                .build();

        // The email variant takes no country code; the outcome reaches the email-specific view
        // method as a boolean.
        AGConnectAuth.getInstance().requestVerifyCode(emailAddress, settings)
                .addOnSuccessListener(TaskExecutors.uiThread(), new OnSuccessListener<VerifyCodeResult>() {
                    @Override
                    public void onSuccess(VerifyCodeResult verifyCodeResult) {
                        view.showRequestEmailCodeResult(true);
                    }
                })
                .addOnFailureListener(TaskExecutors.uiThread(), new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        view.showRequestEmailCodeResult(false);
                    }
                });
    }

    @Override
    public void login(String phone, String code) {
        // Signing out first clears any earlier session, so getCurrentUser in the success callback
        // returns the account just created rather than a previous one.
        AGConnectAuth.getInstance().signOut();

        // Phone and code are not checked for emptiness here; the auth call decides whether they
        // are valid, and a rejection lands in the failure branch.
        PhoneUser phoneUser = new PhoneUser.Builder()
                .setCountryCode("86")
                .setPhoneNumber(phone)
                .setVerifyCode(code)
                .build();

        // These listeners are added without an executor, unlike the code requests above.
        AGConnectAuth.getInstance().createUser(phoneUser)
                .addOnSuccessListener(new OnSuccessListener<SignInResult>() {
                    @Override
                    public void onSuccess(SignInResult signInResult) {
                        // 获取用户UID
                        AGConnectUser currentUser = AGConnectAuth.getInstance().getCurrentUser();
                        // The uid is only logged by registerUserWithSDK; the registration call
                        // itself does not take it.
                        String uid = currentUser.getUid();
                        
                        // 向SDK注册用户
                        registerUserWithSDK(uid);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Every auth error other than the one matched below is shown as a wrong
                        // verification code.
                        if(e instanceof AGCAuthException) {
                            int errCode = ((AGCAuthException) e).getCode();
                            // 用户已存在，直接登录
                            if(errCode == 203818130) {
                                // Reuses the same phone and code, which works because the code was
                                // requested for register-or-login.
                                signin(phone, code);
                            }else{
                                view.showErrorMsg("验证码错误！");
                            }
                        }
                        else if(e instanceof AGCNetworkException){
                            int errCode = ((AGCNetworkException) e).getCode();
                            // A network code of 0 gets the plain message; any other code is shown
                            // in brackets, e.g. 7 becomes 网络异常（7），请检查网络后重试.
                            if(errCode == 0){
                                view.showErrorMsg("网络异常，请检查网络后重试");
                            } else {
                                view.showErrorMsg("网络异常（" + errCode + "），请检查网络后重试");
                            }
                        } else {
                            // Any other exception type gets the generic retry message.
                            view.showErrorMsg("登录失败，请稍后重试");
                        }
                    }
                });
    }

    @Override
    public void loginWithEmail(String emailAddress, String code) {
        // Clears the earlier session for the same reason as in login.
        AGConnectAuth.getInstance().signOut();

        // 测试账号使用固定密码登录：账号、验证码和密码来自设置 tester_*，默认为空即不启用
        String testerEmail = context.getString(R.string.tester_email);
        // Both the email and the code must equal their resources; otherwise the normal
        // verification-code flow below runs.
        if (!TextUtils.isEmpty(testerEmail) && emailAddress.equals(testerEmail) && code.equals(context.getString(R.string.tester_code))) {
            String password = context.getString(R.string.tester_password);

            // Signs in with the stored password instead of a verification code, so no account is
            // created and registerUserWithSDK is not called.
            AGConnectAuthCredential signInCredential = EmailAuthProvider.credentialWithPassword(emailAddress, password);

            AGConnectAuth.getInstance().signIn(signInCredential)
                    .addOnSuccessListener(new OnSuccessListener<SignInResult>() {
                        @Override
                        public void onSuccess(SignInResult signInResult) {
                            view.showLoginSuccess();
                            // A camera list refresh follows successful sign-in, as in signin and
                            // signinWithEmail.
                            ClientSessionMgr.getInstance(context).updateCameraList();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // On this path every failure, including network errors, is shown as a
                            // wrong code.
                            view.showErrorMsg("验证码错误！");
                        }
                    });

            // Skips the create-then-sign-in flow entirely.
            return;
        }

        // From here the flow mirrors login: create with the code, and fall back to sign-in for the
        // one handled error code.
        EmailUser emailUser = new EmailUser.Builder()
                .setEmail(emailAddress)
                .setVerifyCode(code)
                .build();

        AGConnectAuth.getInstance().createUser(emailUser)
                .addOnSuccessListener(new OnSuccessListener<SignInResult>() {
                    @Override
                    public void onSuccess(SignInResult signInResult) {
                        // 获取用户UID
                        AGConnectUser currentUser = AGConnectAuth.getInstance().getCurrentUser();
                        String uid = currentUser.getUid();

                        // 向SDK注册用户
                        registerUserWithSDK(uid);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if(e instanceof AGCAuthException) {
                            int errCode = ((AGCAuthException) e).getCode();
                            // 用户已存在，直接登录
                            if(errCode == 203818130) {
                                // Falls back to verification-code sign-in with the same email and
                                // code.
                                signinWithEmail(emailAddress, code);
                            }else{
                                view.showErrorMsg("验证码错误！");
                            }
                        }
                        else if(e instanceof AGCNetworkException){
                            // Network errors are reported the same way as in login.
                            int errCode = ((AGCNetworkException) e).getCode();
                            if(errCode == 0){
                                view.showErrorMsg("网络异常，请检查网络后重试");
                            } else {
                                view.showErrorMsg("网络异常（" + errCode + "），请检查网络后重试");
                            }
                        } else {
                            view.showErrorMsg("登录失败，请稍后重试");
                        }
                    }
                });
    }


    /**
     * Fallback for a phone account that create rejected. A null password makes the credential rest
     * on the verification code alone. Success shows login and refreshes cameras, and every failure
     * is shown as a wrong code.
     */
    void signin(String phone, String code) {
        AGConnectAuthCredential signInCredential = PhoneAuthProvider.credentialWithVerifyCode("86", phone, null, code);

        AGConnectAuth.getInstance().signIn(signInCredential)
                .addOnSuccessListener(new OnSuccessListener<SignInResult>() {
                    @Override
                    public void onSuccess(SignInResult signInResult) {
                        view.showLoginSuccess();
                        ClientSessionMgr.getInstance(context).updateCameraList();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        view.showErrorMsg("验证码错误！");
                    }
                });
    }

    /**
     * Email counterpart of signin, also with a null password, so only the code is checked.
     */
    void signinWithEmail(String emailAddress, String code) {
        AGConnectAuthCredential signInCredential = EmailAuthProvider.credentialWithVerifyCode(emailAddress, null, code);

        AGConnectAuth.getInstance().signIn(signInCredential)
                .addOnSuccessListener(new OnSuccessListener<SignInResult>() {
                    @Override
                    public void onSuccess(SignInResult signInResult) {
                        view.showLoginSuccess();
                        ClientSessionMgr.getInstance(context).updateCameraList();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        view.showErrorMsg("验证码错误！");
                    }
                });
    }

    /**
     * 向SDK注册用户
     *
     * @param uid 用户ID
     */
    private void registerUserWithSDK(String uid) {
        Log.d(TAG, "Registering user with uid: " + uid);

        // Both callbacks end in showLoginSuccess, so a registration failure never keeps the user
        // from entering.
        ClientSessionMgr.getInstance(context).registerClient(new ClientSDK.ClientRegisterCallback() {
            @Override
            public void onRegisterSuccess(boolean isNewClient, String accountName, MembershipInfo membershipInfo) {
                Log.d(TAG, "User registration successful. New client: " + isNewClient + ", Account Name: " + accountName);

                // 在UI线程中显示登录成功
                TaskExecutors.uiThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs through uiThread().execute, so the view is touched on the UI thread
                        // whichever thread delivered the SDK callback.
                        view.showLoginSuccess();
                    }
                });
            }

            @Override
            public void onRegisterFailed(String reason) {
                // The failure reason reaches only the log.
                Log.e(TAG, "User registration failed: " + reason);

                // 注册失败同样在UI线程中显示登录成功
                TaskExecutors.uiThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        view.showLoginSuccess();
                    }
                });
            }
        });
    }

    /**
     * Both references are kept for the presenter's lifetime; the view is marked non-null because
     * every callback calls it without a check.
     */
    public LoginPresenter(Context context, @NonNull LoginContract.View view) {
        this.context = context;
        this.view = view;
    }
}

// Stand-in for Huawei AGConnect Auth: a local sign-in, no service behind it.
package com.huawei.agconnect.auth;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.huawei.agconnect.core.service.auth.OnTokenListener;
import com.huawei.agconnect.core.service.auth.TokenSnapshot;
import com.huawei.hmf.tasks.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accounts live in this process only. Verify codes are not sent anywhere: any non-empty code is
 * accepted. The signed-in user changes at once; the returned tasks report on the main looper.
 */
public class AGConnectAuth {
    static final int ERROR_USER_EXISTS = 203818130;
    static final int ERROR_TOKEN_INVALID = 203817986;
    static final int ERROR_BAD_CREDENTIAL = 1;
    static final int ERROR_NO_SUCH_USER = 2;

    private static final AGConnectAuth INSTANCE = new AGConnectAuth();

    private final Map<String, AGConnectUser> accounts = new HashMap<>();
    private final List<OnTokenListener> tokenListeners = new CopyOnWriteArrayList<>();
    private AGConnectUser current;

    public static AGConnectAuth getInstance() {
        return INSTANCE;
    }

    public synchronized AGConnectUser getCurrentUser() {
        return current;
    }

    public synchronized void signOut() {
        current = null;
    }

    public void addTokenListener(OnTokenListener listener) {
        tokenListeners.add(listener);
    }

    public void removeTokenListener(OnTokenListener listener) {
        tokenListeners.remove(listener);
    }

    public Task<VerifyCodeResult> requestVerifyCode(String countryCode, String phoneNumber, VerifyCodeSettings settings) {
        return Task.forResult(new VerifyCodeResult());
    }

    public Task<VerifyCodeResult> requestVerifyCode(String email, VerifyCodeSettings settings) {
        return Task.forResult(new VerifyCodeResult());
    }

    public synchronized Task<SignInResult> signInAnonymously() {
        if (current == null || !current.isAnonymous()) {
            makeCurrent(new AGConnectUser("0", null, null, null));
        }
        return Task.forResult(new SignInResult(current));
    }

    public Task<SignInResult> createUser(PhoneUser user) {
        return create(AGConnectUser.PROVIDER_PHONE, user.phone(), user.verifyCode);
    }

    public Task<SignInResult> createUser(EmailUser user) {
        return create(AGConnectUser.PROVIDER_EMAIL, user.email, user.verifyCode);
    }

    private synchronized Task<SignInResult> create(String provider, String account, String code) {
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(code)) {
            return Task.forException(new AGCAuthException("verify code is empty", ERROR_BAD_CREDENTIAL));
        }
        if (accounts.containsKey(provider + account)) {
            return Task.forException(new AGCAuthException("user already exists", ERROR_USER_EXISTS));
        }
        AGConnectUser user = AGConnectUser.PROVIDER_PHONE.equals(provider)
                ? new AGConnectUser(provider, account, null, null)
                : new AGConnectUser(provider, null, account, null);
        accounts.put(provider + account, user);
        makeCurrent(user);
        return Task.forResult(new SignInResult(user));
    }

    /** A password credential for an unknown e-mail creates that account with the password. */
    public synchronized Task<SignInResult> signIn(AGConnectAuthCredential credential) {
        String key = credential.provider + credential.account;
        AGConnectUser user = accounts.get(key);
        if (credential.password != null) {
            if (credential.password.isEmpty()
                    || (user != null && !credential.password.equals(user.password))) {
                return Task.forException(new AGCAuthException("wrong password", ERROR_BAD_CREDENTIAL));
            }
            if (user == null) {
                user = new AGConnectUser(credential.provider, null, credential.account, credential.password);
                accounts.put(key, user);
            }
        } else if (TextUtils.isEmpty(credential.verifyCode)) {
            return Task.forException(new AGCAuthException("verify code is empty", ERROR_BAD_CREDENTIAL));
        } else if (user == null) {
            return Task.forException(new AGCAuthException("user not found", ERROR_NO_SUCH_USER));
        }
        makeCurrent(user);
        return Task.forResult(new SignInResult(user));
    }

    private void makeCurrent(AGConnectUser user) {
        current = user;
        newToken(user);
    }

    /** getToken(true) issues a new token; a user that is no longer signed in gets none. */
    synchronized Task<TokenResult> token(AGConnectUser user, boolean forceRefresh) {
        if (user != current) {
            return Task.forException(new AGCAuthException("user is signed out", ERROR_TOKEN_INVALID));
        }
        if (forceRefresh) {
            newToken(user);
        }
        return Task.forResult(new TokenResult(user.token));
    }

    private void newToken(AGConnectUser user) {
        // The token is a random string made in this process, not one issued by the AGConnect
        // service, so no server can check it.
        user.token = UUID.randomUUID().toString().replace("-", "");
        TokenSnapshot snapshot = new TokenSnapshot(TokenSnapshot.State.TOKEN_UPDATED, user.token);
        Handler main = new Handler(Looper.getMainLooper());
        for (OnTokenListener listener : tokenListeners) {
            main.post(() -> listener.onChanged(snapshot));
        }
    }
}

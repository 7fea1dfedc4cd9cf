/*
 * Exercises the sign-in flows through the real login screens against AGConnectAuth and the test
 * server, and provides the quickLogin helper used by other Mine tab tests. Each login path ends
 * when the login activity finishes with RESULT_OK. waitRegistered then polls the ClientSessionMgr
 * singleton until the register answer fills the membership cache. Logout and deletion are
 * confirmed through the latest dialog's positive button. A deletion sent to an unreachable server
 * URL must leave the session in place, and the URL is restored before a later code login on that
 * same session.
 */
package com.veldevio.ipcam.main.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.veldevio.ipcam.TestSupport.mineTab;
import static com.veldevio.ipcam.TestSupport.open;
import static com.veldevio.ipcam.TestSupport.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.EmailAuthProvider;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.SignedOutAppTest;
import com.veldevio.ipcam.TestSupport;
import com.veldevio.ipcam.main.ClientSessionMgr;
import com.veldevio.ipcam.main.MainActivity;
import com.veldevio.ipcam.main.setting.AccountActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Job 5 and the account part of job 11, from the Mine tab: quick login, code login (an empty code
 * refused), logout and delete account; then the mended gaps (failed deletion keeps the session, a
 * login after the session started reaches its callback).
 */
public class SignInTest extends SignedOutAppTest {

    @Test
    public void quickLoginSignsInAndRegisters() throws Exception {
        MainActivity home = mineTab();
        // Before any login, the user row shows the signed-out prompt.
        assertEquals("点击登录", text(home, R.id.tv_info));
        QuickLoginActivity login = quickLogin(home);
        // Quick login must leave an anonymous AGConnectAuth user and set the app's quick-login
        // flag.
        assertTrue(AGConnectAuth.getInstance().getCurrentUser().isAnonymous());
        assertTrue(app.isQuickLogin());
        // The login activity's result is handed to home by hand, so home reacts as it would on
        // returning from login and shows the local-user label.
        shadowOf(home).receiveResult(login.getIntent(), Activity.RESULT_OK, new Intent());
        assertEquals("本机用户", text(home, R.id.tv_info));
    }

    @Test
    public void codeLoginRefusesEmptyCodeThenSignsInAndRegisters() throws Exception {
        MainActivity home = mineTab();
        QuickLoginActivity quick = open(home, R.id.ll_user, QuickLoginActivity.class);
        LoginActivity login = open(quick, R.id.tv_switch_to_manual_login, LoginActivity.class);
        // The random suffix runs from 10000000 to 99999998, giving a fresh 11-digit number on each
        // run. For example, nextInt returning 0 gives 13910000000.
        String phone = "139" + (10000000 + new Random().nextInt(89999999));
        ((TextView) login.findViewById(R.id.et_phone)).setText(phone);
        ((CheckBox) login.findViewById(R.id.checkbox_agreement)).setChecked(true);
        login.findViewById(R.id.bt_login).performClick();
        // With a phone entered and the agreement ticked, the empty code is refused locally with a
        // toast, and no user is signed in.
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        assertNull(AGConnectAuth.getInstance().getCurrentUser());

        ((TextView) login.findViewById(R.id.et_code)).setText("123456");
        login.findViewById(R.id.bt_login).performClick();
        // Login is asynchronous, and the activity finishing marks its end; only then is the result
        // code read.
        TestSupport.waitFor("code login", 10000, login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Only the suffix is compared, so any prefix the auth provider adds to the stored number
        // still passes.
        assertTrue(AGConnectAuth.getInstance().getCurrentUser().getPhone().endsWith(phone));
        waitRegistered();
    }

    @Test
    public void logoutAndDeleteAccountEndTheSession() throws Exception {
        MainActivity home = mineTab();
        quickLogin(home);
        AccountActivity account = open(home, R.id.ll_user, AccountActivity.class);
        account.findViewById(R.id.bt_logout).performClick();
        // Logout completes as soon as it is confirmed. It clears the auth user, the quick-login
        // flag and the cached membership.
        confirm();
        assertTrue(account.isFinishing());
        assertNull(AGConnectAuth.getInstance().getCurrentUser());
        assertFalse(app.isQuickLogin());
        assertNull(ClientSessionMgr.getInstance(app).getMembershipInfo());

        // Signs in again on the same home so that deletion has a session to end.
        quickLogin(home);
        account = open(home, R.id.ll_user, AccountActivity.class);
        account.findViewById(R.id.cl_delete_account).performClick();
        confirm();
        // Deletion waits on the server, so the activity finishing is polled, and the closing toast
        // is checked after it.
        TestSupport.waitFor("account deleted", 10000, account::isFinishing);
        assertEquals("账户已注销", ShadowToast.getTextOfLatestToast());
        assertNull(AGConnectAuth.getInstance().getCurrentUser());
        assertFalse(app.isQuickLogin());
    }

    /** Gaps mended: a failed deletion keeps the session; a login after the session started registers. */
    @Test
    public void failedDeletionKeepsSessionAndLaterLoginReachesItsCallback() throws Exception {
        MainActivity home = mineTab();
        quickLogin(home);
        // Points the session's SDK at a closed local port so the delete request cannot connect.
        ClientSessionMgr.getInstance(app).getClientSDK().setServerUrl("http://127.0.0.1:1");
        AccountActivity account = open(home, R.id.ll_user, AccountActivity.class);
        account.findViewById(R.id.cl_delete_account).performClick();
        confirm();
        // String.valueOf turns a missing toast into "null" text, so polling before any toast does
        // not throw in startsWith.
        TestSupport.waitFor("deletion failure", 10000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("注销账户失败"));
        assertFalse(account.isFinishing());
        assertNotNull(AGConnectAuth.getInstance().getCurrentUser());
        assertTrue(app.isQuickLogin());

        // The real server URL is restored first, because the login below goes through this same
        // session, which has already started.
        ClientSessionMgr.getInstance(app).getClientSDK().setServerUrl(app.getServerUrl());
        // Built directly rather than through the Mine tab, while the earlier session is still
        // live. The activity finishing proves the login reached its callback.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.et_phone)).setText("138" + (10000000 + new Random().nextInt(89999999)));
        ((TextView) login.findViewById(R.id.et_code)).setText("123456");
        ((CheckBox) login.findViewById(R.id.checkbox_agreement)).setChecked(true);
        login.findViewById(R.id.bt_login).performClick();
        TestSupport.waitFor("login after the session started", 10000, login::isFinishing);
    }

    /** Mended: no built-in e-mail test account; its address and code sign in by code like any other. */
    @Test
    public void emailLoginHasNoBuiltInTestAccount() throws Exception {
        // Selecting the second tab switches the form to e-mail login.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TabLayout) login.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ((TextView) login.findViewById(R.id.et_email)).setText("tester@mail.example");
        ((TextView) login.findViewById(R.id.et_email_code)).setText("1234");
        ((CheckBox) login.findViewById(R.id.checkbox_agreement)).setChecked(true);
        login.findViewById(R.id.bt_login).performClick();
        // The e-mail address signs in by code and finishes like any other account.
        TestSupport.waitFor("e-mail login", 10000, login::isFinishing);

        // A password sign-in for the same address must fail. Its failure listener sets the polled
        // flag, so a success would make the wait time out.
        AtomicBoolean refused = new AtomicBoolean();
        AGConnectAuth.getInstance().signIn(EmailAuthProvider.credentialWithPassword("tester@mail.example",
                "TEST_ACCOUNT_PASSWORD")).addOnFailureListener(e -> refused.set(true));
        TestSupport.waitFor("password refused", 10000, refused::get);
    }

    /** Steps shared by the Mine tab tests: the home on its Mine tab, a row or button's next screen, a quick login. */
    public static QuickLoginActivity quickLogin(MainActivity home) throws InterruptedException {
        // While signed out, ll_user leads to the quick-login screen, and the agreement box is
        // ticked before the quick-login button is pressed.
        QuickLoginActivity login = open(home, R.id.ll_user, QuickLoginActivity.class);
        ((CheckBox) login.findViewById(R.id.checkbox_agreement)).setChecked(true);
        login.findViewById(R.id.bt_quick_login).performClick();
        TestSupport.waitFor("quick login", 10000, login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        waitRegistered();
        // Returns the finished login activity so callers can replay its result onto home.
        return login;
    }

    /** Only the server's register answer fills the membership cache here (unpaid). */
    private static void waitRegistered() throws InterruptedException {
        // The singleton is reached through the application, so this static helper needs no test
        // instance.
        ClientSessionMgr mgr = ClientSessionMgr.getInstance(RuntimeEnvironment.getApplication());
        TestSupport.waitFor("registered", 10000, () -> mgr.getMembershipInfo() != null);
        // A new account's cached membership must not be valid.
        assertFalse(mgr.getMembershipInfo().isValid());
    }

    /**
     * Presses the latest dialog's positive button, then drains the main looper so that work posted
     * by the click runs before the test goes on.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Drives the referral screen end to end against the test server. After a quick login from the Mine
 * tab, the screen loads the user's own code. The share button must put that code into a send
 * intent. A second client, built directly on the SDK, generates a code that the signed-in user
 * then redeems. Codes and redemption arrive asynchronously, so each step is polled for up to 10
 * seconds before its asserts run.
 */
package com.veldevio.ipcam.main.referral;

import static com.veldevio.ipcam.TestSupport.mineTab;
import static com.veldevio.ipcam.TestSupport.open;
import static com.veldevio.ipcam.main.user.SignInTest.quickLogin;
import static com.veldevio.ipcam.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.veldevio.ipcam.R;
import com.veldevio.ipcam.SignedOutAppTest;
import com.veldevio.ipcam.TestSupport;
import com.veldevio.ipcam.main.MainActivity;
import com.veldevio.ipcam.sdk.IPCameraSDK;
import com.veldevio.ipcam.sdk.client.ClientSDK;

import org.junit.Test;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Job 11, referral, from the Mine tab: the own code is made, shared, and a friend's code (a second
 * client, through the app's ClientSDK) is redeemed.
 */
public class ReferralTest extends SignedOutAppTest {

    @Test
    public void makesSharesAndRedeemsAFriendsCode() throws Exception {
        // The quick login has to come before the referral screen opens, because that screen's own
        // code is read only once it appears.
        MainActivity home = mineTab();
        quickLogin(home);
        ReferralActivity referral = open(home, R.id.cl_referral, ReferralActivity.class);
        // The code field starts empty and is filled asynchronously, so the test polls until it has
        // any text. That text is then kept as what the share intent must contain.
        TestSupport.waitFor("own code", 10000, () -> text(referral, R.id.tv_referral_code).length() > 0);
        String code = text(referral, R.id.tv_referral_code);
        // Checked before any redemption happens, so the count must read zero referrals.
        assertEquals("您已成功推荐 0 位好友", text(referral, R.id.tv_referral_count));

        referral.findViewById(R.id.btn_share).performClick();
        // Sharing starts a chooser, and the actual send intent is nested in it as EXTRA_INTENT. It
        // is unwrapped before its action and text are checked.
        Intent chooser = shadowOf(referral).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(code));

        // A separate client on the same server URL plays the friend. Its random device and user
        // ids keep it apart from the signed-in user.
        ClientSDK friend = new IPCameraSDK(app.getServerUrl()).getClientSDK();
        friend.initialize(UUID.randomUUID().toString(), UUID.randomUUID().toString(), (deviceId, online) -> { });
        // The callback runs off the test thread, so the code is handed back through an
        // AtomicReference and polled. A failure is ignored, which leaves the reference null and
        // makes the wait below time out.
        AtomicReference<String> friendCode = new AtomicReference<>();
        friend.generateReferralCode(new ClientSDK.ReferralCodeCallback() {
            @Override
            public void onReferralCodeGenerated(String referralCode, boolean isNew) {
                friendCode.set(referralCode);
            }

            @Override
            public void onReferralCodeFailed(String error) {
            }
        });
        TestSupport.waitFor("friend's code", 10000, () -> friendCode.get() != null);

        ((TextView) referral.findViewById(R.id.et_input_code)).setText(friendCode.get());
        referral.findViewById(R.id.btn_use_code).performClick();
        // Redemption is asynchronous, and the referrer layout becoming visible is the signal that
        // it went through. After that, the referrer text, the button label and the disabled button
        // are checked.
        TestSupport.waitFor("code redeemed", 10000,
                () -> referral.findViewById(R.id.layout_referred_by).getVisibility() == View.VISIBLE);
        assertTrue(text(referral, R.id.tv_referred_by).startsWith("推荐人"));
        assertEquals("已使用推荐码", text(referral, R.id.btn_use_code));
        assertFalse(referral.findViewById(R.id.btn_use_code).isEnabled());
    }
}

/*
 * Walks the membership screen after a quick login. It waits for the unpaid status and the plan
 * cards, then presses pay and expects a failure dialog with the status still unpaid. It then
 * checks that the payment history lists one order in progress, and that the agreement page loads
 * from the server and passes the shared load-error checks. A second test drives the two presenters
 * directly, with views that detach them while loading, then lets time pass so that any late answer
 * reaching a detached view would surface.
 */
package com.veldevio.ipcam.main.user;

import static com.veldevio.ipcam.TestSupport.mineTab;
import static com.veldevio.ipcam.TestSupport.open;
import static com.veldevio.ipcam.main.user.SignInTest.quickLogin;
import static com.veldevio.ipcam.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevio.ipcam.R;
import com.veldevio.ipcam.SignedOutAppTest;
import com.veldevio.ipcam.TestSupport;
import com.veldevio.ipcam.main.MainActivity;
import com.veldevio.ipcam.main.setting.SettingPagesTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 11, membership, from the Mine tab: the unpaid status (the server's unpaid membership has no
 * type: the mended null-type gap) and the plans, paying through the Alipay stand-in ends unpaid,
 * the history lists the order, the agreement page opens.
 */
public class MembershipTest extends SignedOutAppTest {

    @Test
    public void showsUnpaidAndPlansPaysUnpaidAndListsTheOrder() throws Exception {
        MainActivity home = mineTab();
        quickLogin(home);
        VIPActivity vip = open(home, R.id.cl_vip, VIPActivity.class);
        // The cl_vip_year card is the one that must show the lifetime plan's type and price.
        View lifetime = vip.findViewById(R.id.cl_vip_year);
        // Status and plans are both filled asynchronously, so the two conditions are polled
        // together rather than asserted one after the other.
        TestSupport.waitFor("status and plans", 10000, () -> "非会员".equals(text(vip, R.id.tv_membership_status))
                && "永久卡".equals(((TextView) lifetime.findViewById(R.id.tv_type)).getText().toString()));
        assertEquals("￥198", ((TextView) lifetime.findViewById(R.id.tv_price)).getText().toString());
        assertEquals("月卡", ((TextView) vip.findViewById(R.id.cl_vip_month).findViewById(R.id.tv_type)).getText().toString());
        assertEquals("使用期限：永久有效", text(vip, R.id.tv_use_time));

        vip.findViewById(R.id.btn_pay).performClick();
        // The pay result appears as an AlertDialog. Waiting until one is both present and showing
        // avoids reading an earlier dialog.
        TestSupport.waitFor("pay result", 10000, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing();
        });
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog must carry the failure text with its error code, and the membership status
        // must stay unpaid afterwards.
        assertEquals("支付失败，错误码：6001", message.getText().toString());
        assertEquals("非会员", text(vip, R.id.tv_membership_status));

        PaymentHistoryActivity history = open(vip, R.id.ll_payment_history, PaymentHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.rv_payment_history);
        // The failed payment still leaves exactly one order, listed as lifetime with an
        // in-progress status.
        TestSupport.waitFor("order listed", 10000, () -> list.getChildCount() == 1);
        assertEquals("永久会员", ((TextView) list.getChildAt(0).findViewById(R.id.tv_membership_type)).getText().toString());
        assertEquals("处理中", ((TextView) list.getChildAt(0).findViewById(R.id.tv_payment_status)).getText().toString());

        AgreementActivity agreement = open(vip, R.id.ll_member_agreement, AgreementActivity.class);
        WebView page = agreement.findViewById(R.id.webview_member_agreement);
        assertEquals(app.getServerUrl() + "/legal/member_agreement.html", shadowOf(page).getLastLoadedUrl());
        // Reuses the settings pages' check, so the agreement page keeps itself on an image error
        // and reloads on a page error.
        SettingPagesTest.checkLoadErrors(agreement, R.id.webview_member_agreement);
    }

    /** Mended: the membership and order screens, left while their requests are under way, ignore the answers. */
    @Test
    public void screensLeftBeforeTheirAnswersIgnoreThem() throws Exception {
        quickLogin(mineTab());
        // Presenters are built straight on the application, with no screen around them.
        VIPPresenter vip = new VIPPresenter(app);
        // leftOnLoading receives the presenter's detachView, so the view can detach its presenter
        // from inside its own loading callback.
        vip.attachView(TestSupport.leftOnLoading(VIPContract.View.class, vip::detachView));
        vip.loadMembershipOptions();
        PaymentHistoryPresenter history = new PaymentHistoryPresenter(app);
        history.attachView(TestSupport.leftOnLoading(PaymentHistoryContract.View.class, history::detachView));
        history.loadPaymentHistory();
        // No assertion follows. The test passes if letting answers arrive for a second raises
        // nothing in the detached presenters.
        TestSupport.idleAfter(1000);
    }
}

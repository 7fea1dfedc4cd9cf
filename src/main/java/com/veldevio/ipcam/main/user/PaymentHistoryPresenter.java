/*
 * Loads purchase records from the shared ClientSDK and forwards them to the attached view on the
 * main thread. The constructor registers with ClientSessionMgr as a response listener, and
 * detachView removes that listener and clears the view; onResult ignores every message.
 * loadPaymentHistory needs an attached view. It posts the spinner on, and on either outcome posts
 * hideLoading followed by the list or an error message.
 */
package com.veldevio.ipcam.main.user;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.veldevio.ipcam.main.ClientSessionMgr;
import com.veldevio.ipcam.sdk.client.ClientSDK;
import com.veldevio.ipcam.sdk.model.PaymentInfo;

import java.util.List;

public class PaymentHistoryPresenter implements PaymentHistoryContract.Presenter, ClientSessionMgr.OnResponseCallback {
    private static final String TAG = "PaymentHistoryPresenter";
    private PaymentHistoryContract.View view;
    private final Context context;
    private ClientSessionMgr monitorMgr;
    private ClientSDK clientSDK;
    /**
     * Bound to the main looper, so every view call runs on the UI thread whatever thread the SDK
     * callback uses.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PaymentHistoryPresenter(Context context) {
        this.context = context;
        this.monitorMgr = ClientSessionMgr.getInstance(context);
        this.monitorMgr.addListener(this);
        // 从ClientSessionMgr获取ClientSDK实例，而不是直接创建新实例
        this.clientSDK = monitorMgr.getClientSDK();
    }

    @Override
    public void attachView(PaymentHistoryContract.View view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        if (monitorMgr != null) {
            monitorMgr.removeListener(this);
        }
        this.view = null;
    }

    @Override
    public void loadPaymentHistory() {
        // With no view there is nothing to update, so no request is sent.
        if (view == null) return;

        mainHandler.post(() -> view.showLoading());

        clientSDK.getPaymentHistory(new ClientSDK.PaymentHistoryCallback() {
            @Override
            public void onGetPaymentHistorySuccess(List<PaymentInfo> payments) {
                if (view != null) {
                    mainHandler.post(() -> {
                        // Checked again inside the post, because detachView can run between
                        // posting and execution.
                        if (view == null) return;
                        view.hideLoading();
                        view.showPaymentHistory(payments);
                    });
                }
            }

            @Override
            public void onGetPaymentHistoryFailed(String errorMsg) {
                Log.d(TAG, "Failed to get payment history: " + errorMsg);
                if (view != null) {
                    mainHandler.post(() -> {
                        if (view == null) return;
                        view.hideLoading();
                        view.showErrorMsg("获取支付记录失败,请检查网络");
                    });
                }
            }
        });
    }

    @Override
    public void start() {
        loadPaymentHistory();
    }

    @Override
    public void onResult(int msgid, int responseCode, int responseData, Object content) {
    }
}

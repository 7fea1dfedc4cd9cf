/*
 * Drives the membership screen by showing the user identifier, cached and refreshed membership
 * info, membership options and payment history, creating Alipay orders and checking their payment
 * status. Each result is forwarded to the attached view. It gets its ClientSDK from the shared
 * ClientSessionMgr singleton and registers itself there as a listener. Every SDK callback is
 * posted onto the main looper before it touches the view. The view is checked again inside each
 * posted task, because detachView can clear it between the post and the run. Call attachView
 * before start or any load, since each public entry returns at once while no view is attached.
 */
package com.veldevio.ipcam.main.user;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.veldevio.ipcam.main.ClientSessionMgr;
import com.veldevio.ipcam.sdk.client.ClientSDK;
import com.veldevio.ipcam.sdk.model.MembershipInfo;
import com.veldevio.ipcam.sdk.model.MembershipOption;
import com.veldevio.ipcam.sdk.model.PaymentInfo;
import com.veldevio.ipcam.util.Util;

import java.util.List;

public class VIPPresenter implements VIPContract.Presenter, ClientSessionMgr.OnResponseCallback {
    private static final String TAG = "VIPPresenter";

    private final Context context;
    /**
     * Main-looper handler that runs every view update on the UI thread, whatever thread the
     * session manager or SDK callbacks arrive on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ClientSDK clientSDK;
    private ClientSessionMgr monitorMgr;
    private VIPContract.View view;
    /**
     * Holds the order returned by the most recent successful createAlipayOrder; it is overwritten
     * on each success and left unchanged on failure.
     */
    private PaymentInfo currentPaymentInfo;
    /**
     * The listener is registered here rather than in attachView, so the presenter listens from
     * construction until detachView unregisters it.
     */
    public VIPPresenter(Context context) {
        this.context = context;
        this.monitorMgr = ClientSessionMgr.getInstance(context);
        monitorMgr.addListener(this);
        clientSDK = monitorMgr.getClientSDK();
    }

    @Override
    public void attachView(VIPContract.View view) {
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
    public void loadMembershipInfo() {
        if (view == null) {
            return;
        }

        // 显示用户手机号
        String phoneNumber = Util.getUserIdentifier();
        // Util.getUserIdentifier may return null, and in that case the phone field is left as it
        // is.
        if (null != phoneNumber && view != null) {
            mainHandler.post(() -> view.updateUserPhoneNumber(phoneNumber));
        }

        // 显示加载状态
        mainHandler.post(() -> view.showLoading());

        // 先从内存获取会员信息
        MembershipInfo cachedInfo = monitorMgr.getMembershipInfo();
        // The cached copy is shown at once and the refresh below still runs, so the view can
        // receive updateMembershipInfo twice: first the in-memory value, then the fresh one.
        if (cachedInfo != null) {
            mainHandler.post(() -> {
                if (view == null) return;
                view.hideLoading();
                view.updateMembershipInfo(cachedInfo);
            });
        }

        // The refresh decides the final state. With a cache present and a failed refresh, the
        // cached info stays on screen and the failure is only logged. With no cache and a failed
        // refresh, an error message is shown.
        monitorMgr.refreshMembershipInfo(new ClientSDK.MembershipCallback() {
            @Override
            public void onGetMembershipSuccess(MembershipInfo fastMembershipInfo) {
                // The outer check skips posting once the view is detached; the inner one covers a
                // detach that lands after the post but before the task runs.
                if (view != null) {
                    mainHandler.post(() -> {
                        if (view == null) return;
                        view.hideLoading();
                        view.updateMembershipInfo(fastMembershipInfo);
                    });
                }
            }

            @Override
            public void onGetMembershipFailed(final String errmsg) {
                Log.e(TAG, "Failed to get membership status: " + errmsg);
                if (view != null) {
                    mainHandler.post(() -> {
                        if (view == null) return;
                        view.hideLoading();
                        // 如果没有缓存数据，显示错误提示
                        if (cachedInfo == null) {
                            view.showErrorMsg("获取会员信息失败,请检查网络");
                        }
                    });
                }
            }
        });
    }

    @Override
    public void loadMembershipOptions() {
        if (view == null) {
            return;
        }

        // 显示加载状态
        mainHandler.post(() -> view.showLoading());

        // Options come straight from the SDK with no cached fallback, so a failure shows an error
        // whenever a view is still attached; currentOption is passed through for the view to mark
        // the active plan.
        clientSDK.getMembershipOptions(new ClientSDK.MembershipOptionsCallback() {
            @Override
            public void onGetMembershipOptionsSuccess(List<MembershipOption> options, MembershipOption currentOption) {
                if (view != null) {
                    mainHandler.post(() -> {
                        if (view == null) return;
                        view.hideLoading();
                        view.showMembershipOptions(options, currentOption);
                    });
                }
            }

            @Override
            public void onGetMembershipOptionsFailed(String errmsg) {
                Log.d(TAG, "Failed to get membership options: " + errmsg);
                if (view != null) {
                    mainHandler.post(() -> {
                        if (view == null) return;
                        view.hideLoading();
                        view.showErrorMsg("获取会员套餐失败,请检查网络");
                    });
                }
            }
        });
    }

    @Override
    public void createAlipayOrder(String pricingId) {
        if (view == null) {
            return;
        }

        // 显示加载状态
        mainHandler.post(() -> view.showLoading());

        clientSDK.createAlipayOrder(pricingId, new ClientSDK.PaymentCallback() {
            @Override
            public void onPaymentCreated(PaymentInfo paymentInfo) {
                // Stored before the view check, so the order is kept even if the view has already
                // been detached.
                currentPaymentInfo = paymentInfo;
                if (view != null) {
                    mainHandler.post(() -> {
                        if (view == null) return;
                        view.hideLoading();
                        view.showPaymentOrderCreated(paymentInfo);
                    });
                }
            }

            @Override
            public void onPaymentFailed(String errmsg) {
                Log.d(TAG, "Failed to create Alipay order: " + errmsg);
                if (view != null) {
                    mainHandler.post(() -> {
                        if (view == null) return;
                        view.hideLoading();
                        view.showErrorMsg("创建支付宝订单失败,请检查网络");
                    });
                }
            }
        });
    }

    @Override
    public void checkPaymentStatus(String orderId) {
        if (view == null) {
            return;
        }

        // 显示加载状态
        mainHandler.post(() -> view.showLoading());

        clientSDK.queryPaymentStatus(orderId, new ClientSDK.PaymentStatusCallback() {
            @Override
            public void onPaymentStatusSuccess(PaymentInfo paymentInfo) {
                // Only the exact status string "paid" counts as success; any other value, for
                // example "pending", gives a failure result that echoes the raw status.
                boolean paid = "paid".equals(paymentInfo.getStatus());
                if (view != null) {
                    mainHandler.post(() -> {
                        if (view == null) return;
                        view.hideLoading();
                        if (paid) {
                            // A paid order reloads membership info so the new state appears; that
                            // call posts its own loading indicator after the hideLoading above.
                            loadMembershipInfo();
                            view.showPaymentResult(true, "支付成功！");
                        } else {
                            view.showPaymentResult(false, "支付未完成，状态: " + paymentInfo.getStatus());
                        }
                    });
                }
            }

            @Override
            public void onPaymentStatusFailed(String errmsg) {
                Log.d(TAG, "Failed to check payment status: " + errmsg);
                if (view != null) {
                    mainHandler.post(() -> {
                        if (view == null) return;
                        view.hideLoading();
                        view.showErrorMsg("查询支付状态失败,请检查网络 ");
                    });
                }
            }
        });
    }

    @Override
    public void start() {
        loadMembershipInfo();
        loadMembershipOptions();
        loadPaymentHistory();
    }

    @Override
    public void loadPaymentHistory() {
        if (view == null) {
            return;
        }

        // Unlike the other loads, this one never shows or hides the loading indicator.
        clientSDK.getPaymentHistory(new ClientSDK.PaymentHistoryCallback() {
            @Override
            public void onGetPaymentHistorySuccess(List<PaymentInfo> paymentHistory) {
                if (view != null) {
                    mainHandler.post(() -> {
                        if (view == null) return;
                        view.showPaymentHistory(paymentHistory);
                    });
                }
            }

            @Override
            public void onGetPaymentHistoryFailed(String errmsg) {
                Log.d(TAG, "Failed to get payment history: " + errmsg);
                if (view != null) {
                    mainHandler.post(() -> {
                        if (view == null) return;
                        view.showErrorMsg("获取支付记录失败,请检查网络");
                    });
                }
            }
        });
    }

    @Override
    public void onResult(int msgid, int responseCode, int responseData, Object content) {
    }
}

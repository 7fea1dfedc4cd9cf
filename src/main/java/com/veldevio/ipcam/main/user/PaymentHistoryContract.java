/*
 * Declares the interfaces that link PaymentHistoryActivity and PaymentHistoryPresenter. The view
 * shows loading, errors and records, and the presenter loads data and is attached and detached by
 * the view.
 */
package com.veldevio.ipcam.main.user;

import com.veldevio.ipcam.BasePresenter;
import com.veldevio.ipcam.BaseView;
import com.veldevio.ipcam.sdk.model.PaymentInfo;

import java.util.List;

public class PaymentHistoryContract {
    interface View extends BaseView<Presenter> {
        void showLoading();
        void hideLoading();
        void showErrorMsg(String msg);
        void showPaymentHistory(List<PaymentInfo> payments);
    }

    interface Presenter extends BasePresenter {
        void loadPaymentHistory();
        void attachView(View view);
        void detachView();
    }
}

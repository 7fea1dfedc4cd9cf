/*
 * Pairs the interfaces for the membership screen's view and presenter. The presenter loads
 * membership info, plan options and payment history, creates Alipay orders and checks order
 * status. The view receives these results through its show and update callbacks, along with
 * loading and error states. attachView and detachView let the presenter take hold of a view and
 * release it again.
 */
package com.veldevio.ipcam.main.user;

import com.veldevio.ipcam.BasePresenter;
import com.veldevio.ipcam.BaseView;
import com.veldevio.ipcam.sdk.model.MembershipInfo;
import com.veldevio.ipcam.sdk.model.MembershipOption;
import com.veldevio.ipcam.sdk.model.PaymentInfo;

import java.util.List;

public class VIPContract {
    interface View extends BaseView<Presenter> {
        // 显示加载状态
        void showLoading();
        
        // 隐藏加载状态
        void hideLoading();
        
        // 显示错误信息
        void showErrorMsg(String msg);
        
        // 更新会员信息显示
        void updateMembershipInfo(MembershipInfo membershipInfo);
        
        // 更新用户手机号显示
        void updateUserPhoneNumber(String phoneNumber);
        
        // 显示创建支付订单成功
        void showPaymentOrderCreated(PaymentInfo paymentInfo);
        
        // 显示支付结果
        void showPaymentResult(boolean success, String message);
        
        // 更新会员选项显示
        void showMembershipOptions(List<MembershipOption> options, MembershipOption currentMembership);
        
        // 显示支付历史
        void showPaymentHistory(List<PaymentInfo> payments);
    }
    
    /**
     * createAlipayOrder takes a plan type key such as "yearly", the same keys VIPActivity uses in
     * its option map.
     */
    interface Presenter extends BasePresenter {
        void attachView(View view);
        void detachView();
        
        // 加载会员信息
        void loadMembershipInfo();
        
        // 加载会员选项
        void loadMembershipOptions();
        
        // 创建支付宝订单
        void createAlipayOrder(String membershipType);
        
        // 加载支付历史
        void loadPaymentHistory();
        
        // 检查支付状态
        void checkPaymentStatus(String orderId);
    }
}

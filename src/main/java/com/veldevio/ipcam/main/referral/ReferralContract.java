package com.veldevio.ipcam.main.referral;

import com.veldevio.ipcam.sdk.client.ClientSDK;
import com.veldevio.ipcam.sdk.model.MembershipInfo;

import java.util.List;

/**
 * 推荐码分享功能 - MVP契约类
 * 定义View和Presenter的接口
 */
public interface ReferralContract {

    /**
     * View接口 - Activity实现此接口
     */
    interface View {
        /**
         * 设置Presenter
         */
        void setPresenter(Presenter presenter);

        /**
         * 显示加载中
         */
        void showLoading();

        /**
         * 隐藏加载中
         */
        void hideLoading();

        /**
         * 显示错误提示
         */
        void showError(String message);

        /**
         * 显示推荐码
         */
        void showReferralCode(String referralCode, int referralCount);

        /**
         * 显示无推荐码状态
         */
        void showNoReferralCode();

        /**
         * 显示推荐历史
         */
        void showReferralHistory(List<ClientSDK.ReferralUser> referredUsers, ClientSDK.ReferredByInfo referredByInfo);

        /**
         * 推荐码使用成功
         */
        void showReferralCodeUsed(MembershipInfo membershipInfo);

        /**
         * 推荐码生成成功
         */
        void showReferralCodeGenerated(String referralCode);
    }

    /**
     * Presenter接口 - Presenter实现此接口
     */
    interface Presenter {
        /**
         * 初始化数据
         */
        void start();

        /**
         * 获取推荐码
         */
        void getReferralCode();

        /**
         * 使用推荐码
         */
        void useReferralCode(String referralCode);

        /**
         * 获取推荐历史
         */
        void getReferralHistory();

        /**
         * 生成推荐码
         */
        void generateReferralCode();

        /**
         * 分享推荐码
         */
        void shareReferralCode(String referralCode);
    }
}

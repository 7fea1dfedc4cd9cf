/*
 * Drives the referral screen by calling ClientSDK to fetch, generate and redeem codes and to load
 * the referral history, then reports every result to the view. Each request raises pendingRequests
 * through showLoading, and each callback lowers it on the main thread, so the spinner shows once
 * for as long as any request is running. currentReferralCode caches the user's own code; it is
 * filled by a fetch or a generate and consulted before redeeming so the user cannot redeem their
 * own code. When a fetch finds no code, the presenter generates one and then fetches again.
 * Sharing copies the code to the clipboard and opens the system share chooser.
 */
package com.veldevio.ipcam.main.referral;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.veldevio.ipcam.main.ClientSessionMgr;
import com.veldevio.ipcam.sdk.client.ClientSDK;
import com.veldevio.ipcam.sdk.model.MembershipInfo;

import java.util.List;

/**
 * 推荐码分享功能 - Presenter实现
 * 处理业务逻辑,连接View和Model
 */
public class ReferralPresenter implements ReferralContract.Presenter {

    private static final String TAG = "ReferralPresenter";

    private final ReferralContract.View view;
    private final ClientSDK clientSdk;
    private final Handler mainHandler;
    /**
     * Holds null until a fetch or a generate succeeds; useReferralCode refuses to send anything
     * while it is null.
     */
    private String currentReferralCode;
    /** Requests under way; the spinner shows while any is. Read and changed on the main thread. */
    private int pendingRequests;

    public ReferralPresenter(ReferralContract.View view) {
        this.view = view;
        // The view must also be a Context, or this cast throws a ClassCastException.
        this.clientSdk = ClientSessionMgr.getInstance((Context) view).getClientSDK();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.view.setPresenter(this);
    }

    private void runOnUiThread(Runnable runnable) {
        // Runs the task inline when already on the main thread and otherwise posts it, so SDK
        // callbacks from any thread touch the view and the counter on the main thread only.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private void showLoading() {
        // Only the 0→1 transition shows the spinner. For example, start takes the count from 0 to
        // 1, which shows it, and then to 2, which does nothing.
        if (pendingRequests++ == 0) {
            view.showLoading();
        }
    }

    private void hideLoading() {
        // Only the transition back to 0 hides the spinner. Continuing the example, the first reply
        // takes the count from 2 to 1 and the second from 1 to 0, which hides it.
        if (--pendingRequests == 0) {
            view.hideLoading();
        }
    }

    @Override
    public void start() {
        // The two requests run side by side; the spinner disappears when the last one finishes.
        getReferralCode();
        getReferralHistory();
    }

    @Override
    public void getReferralCode() {
        showLoading();
        
        clientSdk.getReferralCode(new ClientSDK.ReferralInfoCallback() {
            @Override
            public void onReferralInfoReceived(boolean hasReferralCode, String referralCode, String referralAccountName, int referralCount) {
                runOnUiThread(() -> {
                    hideLoading();
                    // The count is lowered before generateReferralCode raises it again, so the
                    // spinner can briefly hide and reappear.
                    if (hasReferralCode) {
                        currentReferralCode = referralCode;
                        view.showReferralCode(referralCode, referralCount);
                    } else {
                        // 如果没有推荐码，自动生成一个
                        generateReferralCode();
                    }
                });
            }

            @Override
            public void onReferralInfoFailed(String error) {
                runOnUiThread(() -> {
                    hideLoading();
                    Log.e(TAG, "Failed to get referral code: " + error);
                    view.showError("获取推荐码失败: " + error);
                });
            }
        });
    }

    @Override
    public void generateReferralCode() {
        showLoading();
        
        clientSdk.generateReferralCode(new ClientSDK.ReferralCodeCallback() {
            @Override
            public void onReferralCodeGenerated(String referralCode, boolean hasReferrer) {
                runOnUiThread(() -> {
                    hideLoading();
                    // The cache is set at once, so the self-use check works even before the
                    // follow-up fetch returns.
                    currentReferralCode = referralCode;
                    view.showReferralCodeGenerated(referralCode);
                    // 重新获取推荐码以更新UI
                    getReferralCode();
                });
            }

            @Override
            public void onReferralCodeFailed(String error) {
                runOnUiThread(() -> {
                    hideLoading();
                    Log.e(TAG, "Failed to generate referral code: " + error);
                    view.showError("生成推荐码失败: " + error);
                });
            }
        });
    }

    @Override
    public void useReferralCode(String referralCode) {
        // Input is checked before any request; the screen passes it trimmed. Blank input is
        // rejected, and so is an exact, case-sensitive match with the cached own code. Until the
        // first fetch or generate returns, the cache is null and no code is sent.
        if (referralCode == null || referralCode.trim().isEmpty()) {
            view.showError("请输入有效的推荐码");
            return;
        }

        // 自己的推荐码尚未取到时，无法判断是否是自己的
        if (currentReferralCode == null) {
            view.showError("推荐码加载中，请稍后再试");
            return;
        }

        // 检查是否是自己的推荐码
        if (referralCode.equals(currentReferralCode)) {
            view.showError("不能使用自己的推荐码");
            return;
        }
        
        // The spinner appears only after all three checks pass; a rejected input never starts a
        // request.
        showLoading();
        
        clientSdk.useReferralCode(referralCode, new ClientSDK.UseReferralCallback() {
            @Override
            public void onReferralCodeUsed(String referralCode, MembershipInfo membershipInfo) {
                runOnUiThread(() -> {
                    hideLoading();
                    // The view's handler calls start, and getReferralHistory is also called here,
                    // so the history is requested more than once after a successful redemption.
                    view.showReferralCodeUsed(membershipInfo);
                    // 重新获取推荐历史以更新UI
                    getReferralHistory();
                });
            }

            @Override
            public void onReferralCodeUseFailed(String error) {
                runOnUiThread(() -> {
                    hideLoading();
                    Log.e(TAG, "Failed to use referral code: " + error);
                    view.showError("使用推荐码失败: " + error);
                });
            }
        });
    }

    @Override
    public void getReferralHistory() {
        showLoading();
        
        clientSdk.getReferralHistory(new ClientSDK.ReferralHistoryCallback() {
            @Override
            public void onReferralHistoryReceived(List<ClientSDK.ReferralUser> referredUsers, ClientSDK.ReferredByInfo referredByInfo) {
                runOnUiThread(() -> {
                    hideLoading();
                    view.showReferralHistory(referredUsers, referredByInfo);
                });
            }

            @Override
            public void onReferralHistoryFailed(String error) {
                runOnUiThread(() -> {
                    // A history failure is only logged; the view is not told and keeps whatever it
                    // last showed.
                    hideLoading();
                    Log.e(TAG, "Failed to get referral history: " + error);
                });
            }
        });
    }

    @Override
    public void shareReferralCode(String referralCode) {
        // Only null or empty is rejected, with no trim. In practice the value comes from the code
        // TextView.
        if (referralCode == null || referralCode.isEmpty()) {
            view.showError("推荐码不可用");
            return;
        }
        
        // 复制到剪贴板
        Context context = (Context)view;
        // The clipboard is written on the caller's thread, before the toast and the chooser are
        // posted.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("推荐码", referralCode);
        clipboard.setPrimaryClip(clip);
        
        runOnUiThread(() -> {
            Toast.makeText(context, "推荐码已复制到剪贴板", Toast.LENGTH_SHORT).show();
            
            // 创建分享意图
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "手机智能监控推荐码");
            shareIntent.putExtra(Intent.EXTRA_TEXT, 
                "嗨，朋友！我发现了一款超棒的【手机智能监控】APP，让我们的手机变身安全守护者。\n\n"
                + "使用我的专属推荐码："+ referralCode + "\n\n"
                + "我们两人都能获得3天会员特权哦！\n\n"
                + "下载链接：https://download.example/s/referral\n\n"
                + "期待你的加入，一起体验科技带来的安心和便捷～");
            
            // The chooser lets the user pick a target app. Because the context is the activity, no
            // new-task flag is needed to start it.
            context.startActivity(Intent.createChooser(shareIntent, "分享推荐码"));
        });
    }
}

/*
 * Gates adding a camera by scanning a bind QR code. start checks membership validity and the
 * device limit before scanning. handleScanResult rechecks login and membership, then reads the
 * scanned text as an http(s) link whose code and did query parameters go to the client SDK's
 * code-based bind. Membership info is refetched from the shared ClientSessionMgr at each check.
 * Failures are reported through the view's showError, and a successful bind calls
 * navigateToCameraSetup with the device id.
 */
package com.veldevio.ipcam.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.veldevio.ipcam.main.user.VIPActivity;
import com.veldevio.ipcam.sdk.client.ClientSDK;
import com.veldevio.ipcam.sdk.model.MembershipInfo;

public class ScanPresenter implements ScanContract.Presenter {
    private static final String TAG = "ScanPresenter";
    
    private ScanContract.View mView;
    private Context mContext;
    private ClientSessionMgr mSessionMgr;
    /**
     * Overwritten by both start and handleScanResult, so it always holds the most recent fetch.
     */
    private MembershipInfo mMembershipInfo;
    
    public ScanPresenter(Context context, ScanContract.View view) {
        this.mContext = context;
        this.mView = view;
        this.mSessionMgr = ClientSessionMgr.getInstance(context);
    }
    
    @Override
    public void start() {
        // 检查会员状态
        mMembershipInfo = mSessionMgr.getMembershipInfo();
        if (mMembershipInfo == null) {
            mView.showError("无法获取会员信息，请稍后重试");
            return;
        }
        
        if (!mMembershipInfo.isValid()) {
            mView.showError("会员已过期，请续费后再添加设备");
            // The error is shown first, then the VIP screen is opened so membership can be
            // renewed.
            openVIPActivity();
            return;
        }
        
        // 检查设备数量限制
        if (!mSessionMgr.getDeviceInfoList().isEmpty()) {
            // Only reached when the session's device list is non-empty; its size, not the
            // membership's device count, is compared with the limit, e.g. 3 listed devices with a
            // limit of 3 blocks scanning.
            if (mSessionMgr.getDeviceInfoList().size() >= mMembershipInfo.getDeviceLimit()) {
                mView.showError("已达到设备数量上限，请升级会员或解绑部分设备");
                return;
            }
        } else if (mMembershipInfo.getDeviceCount() >= mMembershipInfo.getDeviceLimit()) {
            // With an empty device list, the membership's own device count is used instead.
            mView.showError("已达到设备数量上限，请升级会员或解绑部分设备");
            return;
        }
    }
    
    private void openVIPActivity() {
        if (mContext == null) {
            return;
        }
        Intent intent = new Intent(mContext, VIPActivity.class);
        // Required because mContext need not be an Activity, and starting an activity from a
        // non-Activity context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
    
    @Override
    public void handleScanResult(String result) {
        // 检查登录状态
        if (AGConnectAuth.getInstance().getCurrentUser() == null) {
            mView.showError("请先登录");
            return;
        }
        
        // 再次检查会员状态
        mMembershipInfo = mSessionMgr.getMembershipInfo();
        // Unlike start, this recheck always compares the membership's device count, never the
        // session's device list.
        if (mMembershipInfo == null || !mMembershipInfo.isValid() || 
                mMembershipInfo.getDeviceCount() >= mMembershipInfo.getDeviceLimit()) {
            mView.showError("会员状态已变更，请刷新页面后重试");
            return;
        }
        
        // 解析二维码，提取绑定码和设备ID
        parseAndBindDevice(result);
    }
    
    /**
     * 解析二维码并绑定设备
     */
    private void parseAndBindDevice(String url) {
        // 检查URL格式
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // Any exception while parsing or reading parameters is logged and reported as a
            // generic parse failure.
            try {
                Uri uri = Uri.parse(url);
                
                String bindCode = uri.getQueryParameter("code");
                String deviceId = uri.getQueryParameter("did");
                
                // Both parameters must be present and non-empty; a link with a code but an empty
                // did is rejected.
                if (bindCode != null && !bindCode.isEmpty() && 
                        deviceId != null && !deviceId.isEmpty()) {
                    // 使用绑定码方式绑定设备
                    bindDeviceWithCode(bindCode, deviceId);
                } else {
                    mView.showError("无效的绑定链接：缺少必要参数");
                }
            } catch (Exception e) {
                Log.e(TAG, "解析URL失败", e);
                mView.showError("解析绑定链接失败");
            }
        } else {
            mView.showError("无效的二维码格式，请扫描正确的绑定二维码");
        }
    }
    
    /**
     * 使用绑定码绑定设备
     */
    private void bindDeviceWithCode(String bindCode, String deviceId) {
        Log.d(TAG, "使用绑定码绑定设备 - 设备ID: " + deviceId);
        // The outcome arrives only through this callback, so both success and failure are reported
        // to the view from inside it.
        mSessionMgr.getClientSDK().bindDeviceWithCode(bindCode, deviceId, "摄像头", new ClientSDK.BindCallback() {
            @Override
            public void onBindSuccess() {
                Log.d(TAG, "使用绑定码绑定设备成功: " + deviceId);
                mView.navigateToCameraSetup(deviceId);
            }

            @Override
            public void onBindFailed(String reason) {
                Log.e(TAG, "使用绑定码绑定设备失败: " + reason);
                mView.showError("绑定失败: " + reason);
            }
        });
    }
    
    /**
     * Empty; nothing is released here.
     */
    @Override
    public void destroy() {
    }
}

/*
 * Drives the camera settings screen for one device: it reads the camera's name and battery from
 * the session manager's device list, fetches and edits the device config through the SDK, and
 * sends screen on and off commands. The constructor registers with the ClientSessionMgr singleton,
 * and onResult redraws name and battery whenever a camera list update arrives. loadCameraInfo must
 * run first, because it sets targetId, which every config call requires. Config edits are queued
 * so only one request is awaiting an answer at a time, and currentConfig changes only when the
 * device accepts an edit. Every view call is posted to the main thread and skipped once detachView
 * has cleared the view.
 */
package com.veldevio.ipcam.main.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.veldevio.ipcam.main.ClientSessionMgr;
import com.veldevio.ipcam.sdk.client.ClientSDK;
import com.veldevio.ipcam.sdk.model.DeviceConfig;
import com.veldevio.ipcam.sdk.model.DeviceInfo;
import com.veldevio.ipcam.sdk.model.MembershipInfo;
import com.veldevio.ipcam.util.DeviceConfigHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

/**
 * 摄像头管理Presenter实现
 */
public class CameraSettingPresenter implements CameraSettingContract.Presenter, ClientSessionMgr.OnResponseCallback {
    private static final String TAG = "CameraSettingPresenter";
    /**
     * SDK callbacks may arrive off the main thread, so every view update is posted here; the
     * posted code checks view again because detachView can clear it before the runnable runs.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private CameraSettingContract.View view;
    private ClientSessionMgr monitorMgr;
    /**
     * Set only by loadCameraInfo. Config loads and edits return early while it is null; the screen
     * commands send it as it is.
     */
    private String targetId;
    ClientSDK sdk;
    /**
     * Null until a load succeeds or, with nothing loaded, the first accepted edit stores the
     * config it sent; the support checks treat null as version code 0.
     */
    private DeviceConfig currentConfig; // 当前设备配置
    /**
     * The head is the edit whose request is awaiting an answer; the queue is touched only inside
     * the two synchronized methods below.
     */
    private final Queue<Runnable> configChanges = new ArrayDeque<>();

    public CameraSettingPresenter(Context context) {
        this.context = context;
        monitorMgr = ClientSessionMgr.getInstance(context);
        // Paired with removeListener in detachView; while registered, onResult receives the
        // manager's events.
        monitorMgr.addListener(this);
        this.sdk = monitorMgr.getClientSDK();

        // Runs before any view can be attached, so the expiry message shows only if attachView has
        // run by the time the posted runnable executes; the activity is finished either way.
        checkMembershipExpiration();
    }

    /**
     * 检查会员是否过期
     */
    private void checkMembershipExpiration() {
        MembershipInfo membershipInfo = monitorMgr.getMembershipInfo();
        // A missing membership is handled the same as one that is no longer valid.
        if (membershipInfo == null) {
            handleExpiredMembership();
        } else if (!membershipInfo.isValid()) {
            handleExpiredMembership();
        }
    }

    /**
     * 处理会员过期情况
     */
    private void handleExpiredMembership() {
        // With a context that is not an Activity nothing is shown or finished, and the presenter
        // keeps working.
        if (context instanceof Activity) {
            mainHandler.post(() -> {
                if (view != null) {
                    view.showMembershipExpired("会员已过期，请续费后再使用");
                }

                ((Activity) context).finish();
            });
        }
    }

    @Override
    public void attachView(CameraSettingContract.View view) {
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
    public void unbindCamera(String deviceId) {
        // Without a view no unbind request is sent at all.
        if (view == null) return;

        mainHandler.post(() -> view.showLoading());

        // 使用SDK解绑摄像头
        monitorMgr.getClientSDK().unbindDevice(deviceId, new ClientSDK.UnbindCallback() {
            @Override
            public void onUnbindSuccess() {
                // 通知更新摄像头列表
                monitorMgr.updateCameraList();

                if (view != null) {
                    mainHandler.post(() -> {
                        if (view == null) return;
                        view.hideLoading();
                        view.showUnbindSuccess();
                    });
                }
            }

            @Override
            public void onUnbindFailed(String errorMessage) {
                Log.e(TAG, "Unbind camera failed: " + errorMessage);

                if (view != null) {
                    mainHandler.post(() -> {
                        if (view == null) return;
                        view.hideLoading();
                        view.showUnbindFailed(errorMessage);
                    });
                }
            }
        });
    }

    @Override
    public void start() {
        checkMembershipExpiration();
    }

    @Override
    public void loadCameraInfo(String deviceId) {
        // The view check comes first, so nothing, not even targetId, is set while no view is
        // attached.
        if (view == null) return;

        // Must be set before loadCameraConfig below, which returns early while targetId is null.
        targetId = deviceId;

        if (monitorMgr == null) {
            monitorMgr = ClientSessionMgr.getInstance(context);
        }

        monitorMgr.updateCameraList();

        // Shows the list held now; onResult shows it again when updateCameraList's answer arrives.
        showCameraInfo(monitorMgr.getDeviceInfoList());

        loadCameraConfig();
    }

    /**
     * Posts the name and battery of the first entry whose id equals targetId; with no match
     * nothing is posted. A null list, or an entry with a null id, throws inside the try.
     */
    private void showCameraInfo(List<DeviceInfo> cameraList) {
        try {
            for (DeviceInfo deviceInfo : cameraList) {
                if (deviceInfo.getDeviceId().equals(targetId)) {
                    mainHandler.post(() -> {
                        if (view == null) return;
                        view.updateCameraName(deviceInfo.getRemark());
                        view.updateBatteryLevel(deviceInfo.getBatteryLevel());
                    });
                    break;
                }
            }
        } catch (Exception e) {
            // A failure while scanning is only logged. The config request still goes out.
            Log.e(TAG, "Error loading camera info: " + e.getMessage());
        }
    }


    /**
     * Sends {cmd: screen, subcmd: open, payload: empty} to targetId with no loading indicator;
     * success is only logged, and any failure shows the device-offline status on the view.
     */
    @Override
    public void openScreen() {
        try {
            // 创建JSON对象
            JSONObject command = new JSONObject();
            command.put("cmd", "screen");
            command.put("subcmd", "open");
            command.put("payload", "");

            // 发送控制指令
            sdk.sendControlCommand(this.targetId, command, new ClientSDK.ControlCallback() {
                @Override
                public void onControlSuccess() {
                    Log.d(TAG, "screen control success");
                }

                @Override
                public void onControlFailed(String errorMessage) {
                    Log.e(TAG, "screen control failed: " + errorMessage);
                    mainHandler.post(() -> {
                        if (view != null) {
                            view.showScreenStatus("设备不在线");
                        }
                    });
                }
            });

        } catch (JSONException e) {
            Log.e(TAG, "Error creating zoom command JSON", e);
        }
    }


    /**
     * Same as openScreen but with subcmd close, and the same failure handling.
     */
    @Override
    public void closeScreen() {
        try {
            // 创建JSON对象
            JSONObject command = new JSONObject();
            command.put("cmd", "screen");
            command.put("subcmd", "close");
            command.put("payload", "");

            // 发送控制指令
            sdk.sendControlCommand(this.targetId, command, new ClientSDK.ControlCallback() {
                @Override
                public void onControlSuccess() {
                    Log.d(TAG, "screen control success");
                }

                @Override
                public void onControlFailed(String errorMessage) {
                    Log.e(TAG, "screen control failed: " + errorMessage);
                    mainHandler.post(() -> {
                        if (view != null) {
                            view.showScreenStatus("设备不在线");
                        }
                    });
                }
            });

        } catch (JSONException e) {
            Log.e(TAG, "Error creating zoom command JSON", e);
        }
    }

    // 加载摄像头配置
    @Override
    public void loadCameraConfig() {
        // Both checks return before any loading indicator is shown, so a call before
        // loadCameraInfo does nothing.
        if (view == null || targetId == null) return;
        mainHandler.post(() -> view.showLoading());
        sdk.getDeviceConfig(targetId, new ClientSDK.DeviceConfigCallback() {
            @Override
            public void onGetDeviceConfigSuccess(String deviceId, DeviceConfig config) {
                // 保存当前配置
                currentConfig = config;
                Log.d(TAG, currentConfig.toString());
                if (view != null) {
                    mainHandler.post(() -> {
                        if (view == null) return;
                        view.hideLoading();
                        // 更新UI状态
                        view.updateCryDetectionStatus(config.getBabyCryDetection() == 1);
                        // The device reports each flag as an int; only 1 shows as on, and any
                        // other value shows as off.
                        view.updateCrySoothingStatus(config.getAutoPlayMusic() == 1);
                    });
                }
            }

            @Override
            public void onGetDeviceConfigFailed(String errorMessage) {
                Log.e(TAG, "获取设备配置失败: " + errorMessage);

                if (view != null) {
                   mainHandler.post(() -> {
                        if (view == null) return;
                        view.hideLoading();
                        view.showConfigUpdateFailed("获取设备配置失败: " + errorMessage);
                    });

                }
            }
        });
    }

    @Override
    public void setCryDetection(boolean enabled) {
        if (view == null || targetId == null) return;
        // The loading indicator appears when the edit is queued, even if it waits behind an
        // earlier edit; each answer hides it.
        mainHandler.post(() -> view.showLoading());

        queueConfigChange(() -> {
            // 创建或修改当前配置
            DeviceConfig config = copyOfCurrentConfig();
            // When a config is loaded, config is a copy of it, so the whole stored config is resent
            // with this one field changed and currentConfig changes only on success. Otherwise a fresh
            // DeviceConfig carrying only this field is sent. The copy is taken when the change before
            // it has been answered, so it carries that change only if the device took it.
            config.setBabyCryDetection(enabled ? 1 : 0);

            sdk.controlDeviceConfig(targetId, config, new ClientSDK.ControlConfigCallback() {
                @Override
                public void onControlConfigSuccess() {
                    // 更新本地配置
                    if (currentConfig != null) {
                        // Only this field is patched into the stored config rather than replacing
                        // it with the sent copy, so a config reloaded while the request was in
                        // flight keeps its other fields.
                        currentConfig.setBabyCryDetection(enabled ? 1 : 0);
                    } else {
                        currentConfig = config;
                    }
                    // Releases the queue before the UI is updated; the failure path calls it too,
                    // so a rejected edit does not hold back the next one.
                    nextConfigChange();

                    if (view != null) {
                        mainHandler.post(() -> {
                            if (view == null) return;
                            view.hideLoading();
                            view.updateCryDetectionStatus(enabled);
                            view.showConfigUpdateSuccess();
                        });
                    }
                }

                @Override
                public void onControlConfigFailed(String errorMessage) {
                    Log.e(TAG, "设置哭声检测失败: " + errorMessage);
                    nextConfigChange();

                    if (view != null) {
                        mainHandler.post(() -> {
                            if (view == null) return;
                            view.hideLoading();
                            view.showConfigUpdateFailed("设置哭声检测失败: " + errorMessage);
                        });
                    }
                }
            });
        });
    }

    @Override
    public void setCrySoothing(boolean enabled) {
        if (view == null || targetId == null) return;
        mainHandler.post(() -> view.showLoading());

        queueConfigChange(() -> {
            // 创建或修改当前配置
            DeviceConfig config = copyOfCurrentConfig();
            // Same rule as setCryDetection: this edits a copy of currentConfig when it exists, or else
            // fills a fresh config.
            config.setAutoPlayMusic(enabled ? 1 : 0);

            sdk.controlDeviceConfig(targetId, config, new ClientSDK.ControlConfigCallback() {
                @Override
                public void onControlConfigSuccess() {
                    // 更新本地配置
                    if (currentConfig != null) {
                        currentConfig.setAutoPlayMusic(enabled ? 1 : 0);
                    } else {
                        currentConfig = config;
                    }
                    nextConfigChange();

                    if (view != null) {
                        mainHandler.post(() -> {
                            if (view == null) return;
                            view.hideLoading();
                            view.updateCrySoothingStatus(enabled);
                            view.showConfigUpdateSuccess();
                        });

                    }
                }

                @Override
                public void onControlConfigFailed(String errorMessage) {
                    Log.e(TAG, "设置哭声安抚失败: " + errorMessage);
                    nextConfigChange();

                    if (view != null) {
                        mainHandler.post(() -> {
                            if (view == null) return;
                            view.hideLoading();
                            view.showConfigUpdateFailed("设置哭声安抚失败: " + errorMessage);
                        });
                    }
                }
            });
        });
    }

    /**
     * Config changes go out one at a time, in the order they were made: a change is sent when the
     * one before it has been answered.
     */
    private synchronized void queueConfigChange(Runnable change) {
        // Example: with the queue empty, the add makes its size 1 and the edit is sent at once; a
        // second call while that request is in flight makes the size 2, and that edit waits for
        // nextConfigChange.
        configChanges.add(change);
        // The edit runs, and so issues its SDK request, while the presenter's lock is held.
        if (configChanges.size() == 1) change.run();
    }

    private synchronized void nextConfigChange() {
        // Removes the edit just answered, then runs the new head, if any, under the same lock.
        configChanges.poll();
        Runnable next = configChanges.peek();
        if (next != null) next.run();
    }

    /**
     * A copy of the stored config (or a fresh one), so a change the device rejects leaves
     * currentConfig as the device has it.
     */
    private DeviceConfig copyOfCurrentConfig() {
        try {
            // The JSON round trip gives an independent object, so edits to the copy cannot touch
            // currentConfig; if the stored config cannot be re-parsed, a fresh config is used
            // instead.
            return currentConfig != null ? DeviceConfig.fromJson(currentConfig.toJson()) : new DeviceConfig();
        } catch (JSONException e) {
            return new DeviceConfig();
        }
    }

    // 检查功能是否受支持
    @Override
    public boolean isCryDetectionSupported() {
        // With no config yet the version code passed is 0, and DeviceConfigHelper decides what
        // that means; it is checked against 1 here and against 2 in isCrySoothingSupported.
        int versionCode = currentConfig != null ? currentConfig.getVersionCode() : 0;
        return DeviceConfigHelper.isConfigSupport(versionCode, 1);
    }

    @Override
    public boolean isCrySoothingSupported() {
        int versionCode = currentConfig != null ? currentConfig.getVersionCode() : 0;
        return DeviceConfigHelper.isConfigSupport(versionCode, 2);
    }

    /**
     * Reacts only to a successful camera list event whose content is a List, while a view is
     * attached and a target is known; the elements are taken to be DeviceInfo without a check.
     */
    @Override
    public void onResult(int msgid, int responseCode, int responseData, Object content) {
        // 摄像头列表更新（例如改名后），刷新名称和电量
        if (msgid == ClientSessionMgr.EVENT_CAMERA_LIST && responseCode == ClientSessionMgr.RESPONSE_STATUS_SUCCESS
                && content instanceof List && view != null && targetId != null) {
            showCameraInfo((List<DeviceInfo>) content);
        }
    }
}

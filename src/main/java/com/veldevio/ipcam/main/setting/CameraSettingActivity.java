/*
 * Settings screen for one bound camera that shows rows for its name, info and remote screen-off,
 * two linked cry switches and an unbind button, and passes every device operation to the
 * presenter. The presenter reports back through the View methods, which update row text, switch
 * states and dialogs. The cameraId field links the two sides: initView reads it from the launching
 * intent, and the presenter calls, the unbind request and the child pages all use it. Switch state
 * set in code goes through updateSwitchWithoutTrigger, so only user taps send changes to the
 * presenter.
 */
package com.veldevio.ipcam.main.setting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.main.setup.CameraSetupActivity;
import com.veldevio.ipcam.util.PermissionUtils;
import com.veldevio.ipcam.util.Util;

/**
 * 摄像头设置页面
 */
public class CameraSettingActivity extends BaseActivity implements CameraSettingContract.View {

    /**
     * Holds the "cameraId" intent extra and is assigned only in initView, so any earlier use of it
     * sees null; unbinding checks for null before calling the presenter.
     */
    String cameraId;

    Button bt_unbind;

    // 摄像头名称
    ConstraintLayout cl_camera_name;

    // 摄像头信息
    ConstraintLayout cl_camera_info;

    // 屏幕设置
    ConstraintLayout cl_camera_screen;

    // 哭声检测功能行
    View cl_cry_detection;

    // 哭声安抚功能行
    View cl_cry_soothing;

    // 哭声检测开关
    SwitchCompat switchCryDetection;

    // 哭声安抚开关
    SwitchCompat switchCrySoothing;

    //是否已经息屏
    private boolean isCloseScreen = false;
    /**
     * Created in onCreate and passed this view twice, through the constructor and attachView;
     * setPresenter can replace it, and onDestroy detaches it.
     */
    private CameraSettingContract.Presenter presenter;
    /**
     * Because it cannot be cancelled, only hideLoading dismisses it.
     */
    private ProgressDialog loadingDialog;

    /**
     * Shared by both switch listeners when the presenter reports that the camera-side app cannot
     * support the feature.
     */
    String tip = "检测到【摄像端】手机的APP版本较低，升级到最新版本即可使用";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 初始化Presenter
        presenter = new CameraSettingPresenter(this);
        // loadCameraInfo below sends cameraId, which holds the intent extra only if initView has
        // already run at this point.
        presenter.attachView(this);
        
        // 初始化时加载最新的摄像头信息
        presenter.loadCameraInfo(cameraId);
        
        // 初始化加载对话框
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("请稍候...");
        loadingDialog.setCancelable(false);

        // 系统栏内边距配置
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            // Pads the root view by the system bar sizes so content is not drawn under the status
            // or navigation bar.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            // Returns the insets unconsumed so child views still receive them.
            return insets;
        });
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            // Releases the view reference the presenter got from attachView.
            presenter.detachView();
        }
        super.onDestroy();
    }

    @Override
    protected void initView() {
        cl_camera_name = findViewById(R.id.cl_camera_name);
        cl_camera_info = findViewById(R.id.cl_camera_info);
        cl_camera_screen = findViewById(R.id.cl_screen);
        // 初始化哭声检测视图
        cl_cry_detection = findViewById(R.id.cl_cry_detection);
        cl_cry_soothing = findViewById(R.id.cl_cry_soothing);
        switchCryDetection = findViewById(R.id.switch_cry_detection);
        switchCrySoothing = findViewById(R.id.switch_cry_soothing);
        bt_unbind = findViewById(R.id.bt_unbind);

        initBaseActionBar(R.color.ThemeColor);
        setActionBarInfo("摄像头设置", "");

        // The remark read next is only the first name shown; updateCameraName replaces it after a
        // reload.
        cameraId = getIntent().getStringExtra("cameraId");
        String cameraRemark = getIntent().getStringExtra("cameraRemark");
        
        initBaseActionBar(R.color.ThemeColor);
        setActionBarInfo("摄像头设置", "");
        setActionBarCallback(null, null);

        setMenuItemValue(cl_camera_name, "摄像头名称", cameraRemark, -1);
        setMenuItemValue(cl_camera_info, "摄像头信息", "", -1);
        setMenuItemValue(cl_camera_screen, "远程息屏", "", -1);

        // OPPO、华为设备隐藏息屏功能
        if (Util.isOppoDevice() || Util.isHuaweiDevice()) {
            // The click handler repeats this device check, so the toggle does nothing on these
            // devices even if the row becomes visible.
            cl_camera_screen.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initAction() {

        cl_camera_info.setOnClickListener(v -> {
            Intent intent = new Intent(CameraSettingActivity.this, CameraInfoActivity.class);
            // This page is given the id under the key "deviceId"; the rename page below uses
            // "camera_id".
            intent.putExtra("deviceId", cameraId);
            startActivity(intent);
        });

        cl_camera_name.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), CameraSetupActivity.class);
            intent.putExtra("camera_id", cameraId);
            intent.putExtra("default_name", getIntent().getStringExtra("cameraRemark"));
            // Request code 1001 is matched in onActivityResult, which reloads the camera info when
            // the rename page reports a change.
            startActivityForResult(intent, 1001);
        });
        
        // 解绑按钮点击事件
        bt_unbind.setOnClickListener(v -> {
            showUnbindConfirmationDialog();
        });

        cl_camera_screen.setOnClickListener(v -> {

            if (Util.isOppoDevice() || Util.isHuaweiDevice()) {
                return;
            }

            // isCloseScreen records only the last tap, not the real device state. The row text
            // changes before the presenter call, and the flag flips whatever the outcome. First
            // tap: false shows 已息屏 and calls closeScreen, then the flag becomes true. Second tap:
            // shows 已亮屏, calls openScreen, and the flag goes back to false.
            if (!isCloseScreen) {
                setMenuItemValue(cl_camera_screen, "远程息屏", "已息屏", -1);
                // 关闭屏幕
                presenter.closeScreen();
            } else {
                setMenuItemValue(cl_camera_screen, "远程息屏", "已亮屏", -1);
                // 打开屏幕
                presenter.openScreen();
            }

            // 切换息屏状态
            isCloseScreen = !isCloseScreen;
        });

        // 设置开关状态变化监听器
        setupSwitchListeners();
    }
    
    /**
     * 设置开关状态变化监听器
     */
    private void setupSwitchListeners() {
        // The listeners come from factory methods so updateSwitchWithoutTrigger can attach new
        // instances after it changes the state in code.
        switchCryDetection.setOnCheckedChangeListener(createCryDetectionListener());
        switchCrySoothing.setOnCheckedChangeListener(createCrySoothingListener());
    }
    
    /**
     * 创建哭声检测开关监听器
     */
    private CompoundButton.OnCheckedChangeListener createCryDetectionListener() {
        return (buttonView, isChecked) -> {
            // 只有用户主动操作时才触发，避免代码更新状态时触发
            if (buttonView.isPressed()) {
                // Turning the switch on passes two gates in order, app support and then
                // notification permission. Either failure turns the switch back off and returns
                // before the presenter is called.
                if (isChecked) {
                    // 用户主动开启时，检查APP版本
                    if (!presenter.isCryDetectionSupported()) {
                        // 版本过低，阻止开启
                        buttonView.setChecked(false);
                        showUpgradeRequired(tip);
                        return;
                    }
                    
                    // APP版本支持，检查通知权限
                    if (!PermissionUtils.hasNotificationPermission(this)) {
                        buttonView.setChecked(false);
                        showNotificationPermissionDialog();
                        return;
                    }
                }
                
                // 调用Presenter更新设备功能状态
                presenter.setCryDetection(isChecked);
                
                // 如果关闭哭声检测，自动关闭依赖的哭声安抚
                if (!isChecked && switchCrySoothing.isChecked()) {
                    switchCrySoothing.setChecked(false);
                    presenter.setCrySoothing(false);
                    Toast.makeText(this, "关闭哭声检测后，哭声安抚也将关闭", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }
    
    /**
     * 创建哭声安抚开关监听器
     */
    private CompoundButton.OnCheckedChangeListener createCrySoothingListener() {
        return (buttonView, isChecked) -> {
            // 只有用户主动操作时才触发，避免代码更新状态时触发
            if (buttonView.isPressed()) {
                // Soothing depends on detection. With detection off, turning soothing on is undone
                // with a toast, and turning it off sends nothing to the presenter, since neither
                // branch below matches.
                if (isChecked) {
                    // 用户主动开启时，检查APP版本
                    if (!presenter.isCrySoothingSupported()) {
                        // 版本过低，阻止开启
                        buttonView.setChecked(false);
                        showUpgradeRequired(tip);
                        return;
                    }
                }
                
                // 检查是否需要依赖哭声检测功能
                if (switchCryDetection.isChecked()) {
                    // With detection on, both on and off changes reach the presenter.
                    presenter.setCrySoothing(isChecked);
                } else if (isChecked) {
                    // 哭声检测未开启时阻止开启
                    buttonView.setChecked(false);
                    Toast.makeText(this, "请先开启哭声检测", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }
    
    /**
     * 显示解绑确认对话框
     */
    private void showUnbindConfirmationDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("解绑摄像头");
        builder.setMessage("确定要解绑该摄像头吗？解绑后将无法查看摄像头画面。");
        
        builder.setPositiveButton("确定", (dialog, which) -> {
            // The result comes back through showUnbindSuccess or showUnbindFailed.
            if (presenter != null && cameraId != null) {
                presenter.unbindCamera(cameraId);
            }
        });
        
        builder.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
        });
        
        builder.show();
    }
    
    /**
     * 显示通知权限引导对话框
     */
    private void showNotificationPermissionDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("需要通知权限");
        builder.setMessage("哭声检测功能需要通知权限才能在检测到宝宝哭声时及时通知您。请开启通知权限以确保功能正常使用。");
        
        builder.setPositiveButton("去开启", (dialog, which) -> {
            // The grant or denial is handled in onRequestPermissionsResult when the request code
            // equals PermissionUtils.REQUEST_CODE_NOTIFICATION.
            PermissionUtils.requestNotificationPermission(this);
        });
        
        builder.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
            // 用户取消时，保持开关为关闭状态
            switchCryDetection.setChecked(false);
        });
        
        // Not cancellable, so the user must choose a button, and cancelling runs the branch that
        // keeps the switch off.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only a RESULT_OK from the rename page opened with code 1001 is handled here.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            // 处理摄像头名称修改结果
            getIntent().getStringExtra("cameraRemark");
            
            // 检查是否有更新标志
            boolean nameUpdated = data != null && data.getBooleanExtra("nameUpdated", false);
            
            // A reload makes the presenter call updateCameraName, which replaces the name row
            // text.
            if (nameUpdated) {
                // 重新加载摄像头信息
                presenter.loadCameraInfo(cameraId);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_camera_setting);
    }

    // ===== CameraSettingContract.View 接口实现 =====

    @Override
    public void setPresenter(CameraSettingContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showUnbindSuccess() {
        Toast.makeText(this, "摄像头解绑成功", Toast.LENGTH_SHORT).show();
        // 关闭当前页面，返回上一页
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void showUnbindFailed(String errorMsg) {
        Toast.makeText(this, "解绑失败: " + errorMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLoading() {
        // Skips showing while the activity is finishing or when the dialog is already visible, so
        // repeated calls do not stack.
        if (loadingDialog != null && !isFinishing() && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void updateCameraName(String deviceName) {
        // runOnUiThread lets the presenter call this and the other update methods from any thread.
        runOnUiThread(() -> {
            setMenuItemValue(cl_camera_name, "摄像头名称", deviceName, -1);
        });
    }

    @Override
    public void updateBatteryLevel(int batteryLevel) {
        runOnUiThread(() -> {
            // For example, batteryLevel 80 gives "电量 80%" in the info row.
            String batteryText = "电量 " + batteryLevel + "%";
            setMenuItemValue(cl_camera_info, "摄像头信息", batteryText, -1);
        });
    }

    @Override
    public void showScreenStatus(String status) {
        runOnUiThread(() -> {
            setMenuItemValue(cl_camera_screen, "远程息屏", status, -1);
        });
    }

    @Override
    public void showMembershipExpired(String type) {
        // The type string is shown as the whole toast text.
        Toast.makeText(this, type, Toast.LENGTH_LONG).show();
    }

    @Override
    public void updateCryDetectionStatus(boolean enabled) {
        // The device state is shown only when this app can post notifications. Enabled plus no
        // permission shows the switch off, enabled with permission shows it on, and disabled
        // always shows it off.
        runOnUiThread(() -> {
            // 检查功能状态和权限状态的一致性
            if (enabled && !PermissionUtils.hasNotificationPermission(this)) {
                // 如果设备端开启但没有通知权限，开关显示为关闭
                updateSwitchWithoutTrigger(switchCryDetection, false);
            } else {
                // 正常状态下更新开关
                updateSwitchWithoutTrigger(switchCryDetection, enabled);
            }
        });
    }

    @Override
    public void updateCrySoothingStatus(boolean enabled) {
        runOnUiThread(() -> {
            updateSwitchWithoutTrigger(switchCrySoothing, enabled);
        });
    }
    
    /**
     * 更新开关状态（不触发监听器）
     */
    private void updateSwitchWithoutTrigger(SwitchCompat switchView, boolean checked) {
        // 临时移除监听器
        switchView.setOnCheckedChangeListener(null);
        // 更新状态
        switchView.setChecked(checked);
        // 重新设置监听器
        if (switchView == switchCryDetection) {
            // Listeners are restored by matching the switch object, so a switch other than these
            // two would be left without a listener.
            switchView.setOnCheckedChangeListener(createCryDetectionListener());
        } else if (switchView == switchCrySoothing) {
            switchView.setOnCheckedChangeListener(createCrySoothingListener());
        }
    }

    @Override
    public void showConfigUpdateSuccess() {
        Toast.makeText(this, "设置已更新", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showConfigUpdateFailed(String errorMsg) {
        // Shows fixed text; errorMsg is not included.
        Toast.makeText(this, "设置更新失败", Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // 通知权限请求码
        if (requestCode == PermissionUtils.REQUEST_CODE_NOTIFICATION) {
            // setChecked(true) happens without a press, so the detection listener ignores it, and
            // the presenter is called explicitly on the next line.
            if (PermissionUtils.handlePermissionResult(requestCode, grantResults)) {
                // 权限授予成功，可以启用哭声检测功能
                switchCryDetection.setChecked(true);
                // 调用presenter启用哭声检测功能
                presenter.setCryDetection(true);
                Toast.makeText(this, "通知权限已开启，哭声检测功能已激活", Toast.LENGTH_SHORT).show();
            } else {
                // 权限被拒绝，保持开关关闭状态
                switchCryDetection.setChecked(false);
                Toast.makeText(this, "需要通知权限才能使用哭声检测功能", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    @Override
    public void showUpgradeRequired(String message) {
        // Runs on the UI thread because it is called both from the switch listeners and from the
        // presenter.
        runOnUiThread(() -> {
            // 显示版本升级对话框
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle("APP升级提示");
            builder.setMessage(message);
            builder.setPositiveButton("确定", (dialog, which) -> {
                dialog.dismiss();
            });
            builder.show();
        });
    }
}

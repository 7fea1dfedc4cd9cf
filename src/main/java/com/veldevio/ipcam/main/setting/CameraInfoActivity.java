/*
 * Shows read-only details for one camera chosen by the deviceId extra of the launching intent: IP
 * address, model and battery level. initView reads the extra and binds the three rows. It then
 * creates a CameraInfoPresenter, which loads the info and calls showDeviceInfo or showError on
 * this activity.
 */
package com.veldevio.ipcam.main.setting;

import android.os.Bundle;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.sdk.model.DeviceInfo;

public class CameraInfoActivity extends BaseActivity implements CameraInfoContract.View {
    private CameraInfoContract.Presenter presenter;
    private String deviceId;
    private ConstraintLayout cl_ip, cl_model, cl_battery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

    }

    protected void initView(){
        // Null when the intent has no deviceId extra; the value is passed on unchanged.
        deviceId = getIntent().getStringExtra("deviceId");
        cl_ip = findViewById(R.id.cl_ip);
        cl_model = findViewById(R.id.cl_model);
        cl_battery = findViewById(R.id.cl_battery);
        initBaseActionBar(R.color.ThemeColor);
        setActionBarInfo("设备信息","");
        setActionBarCallback(null, null);
        // Created only after the rows are bound, because a hit in the cached device list makes the
        // model answer synchronously and call showDeviceInfo at once.
        presenter = new CameraInfoPresenter(this, this);
        presenter.loadDeviceInfo(deviceId);
    }

    protected void initAction(){

    }

    @Override
    protected void setContentView(){
        setContentView(R.layout.activity_camera_info);
    }

    @Override
    public void showDeviceInfo(DeviceInfo info) {
        setMenuItemValue(cl_ip, "IP地址", info.getIpAddress(), -1);
        setMenuItemValue(cl_model, "设备型号", info.getModel(), -1);
        // The battery level is shown as a percentage, so 85 is displayed as 85%.
        setMenuItemValue(cl_battery, "电量", info.getBatteryLevel()+"%", -1);
    }

    @Override
    public void showError(String message) {
        // 显示错误
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before initView has created the presenter.
        if (presenter != null) {
            presenter.onDestroy();
        }
    }
}

package com.veldevio.ipcam.main.setting;

import android.content.Intent;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;

/**
 * 设置菜单：关于、应用权限说明、信息收集清单、隐私政策
 */
public class SettingActivity extends BaseActivity {

    ConstraintLayout cl_about, cl_permission, cl_info_list, cl_privacy;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_setting);
    }

    @Override
    protected void initView() {
        initBaseActionBar(R.color.ThemeColor);
        setActionBarInfo("设置", "");
        setActionBarCallback(null, null);
        cl_about = findViewById(R.id.cl_about);
        cl_permission = findViewById(R.id.cl_permission);
        cl_info_list = findViewById(R.id.cl_info_list);
        cl_privacy = findViewById(R.id.cl_privacy);
        setMenuItemValue(cl_about, "关于", "", -1);
        setMenuItemValue(cl_permission, "应用权限说明", "", -1);
        setMenuItemValue(cl_info_list, "信息收集清单", "", -1);
        setMenuItemValue(cl_privacy, "隐私政策", "", -1);
    }

    @Override
    protected void initAction() {
        cl_about.setOnClickListener(v -> startActivity(new Intent(this, AboutActivity.class)));
        cl_permission.setOnClickListener(v -> startActivity(new Intent(this, PermissionActivity.class)));
        cl_info_list.setOnClickListener(v -> startActivity(new Intent(this, InfoListActivity.class)));
        cl_privacy.setOnClickListener(v -> startActivity(new Intent(this, PrivacyActivity.class)));
    }
}

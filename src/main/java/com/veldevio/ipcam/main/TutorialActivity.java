package com.veldevio.ipcam.main;

import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;

/**
 * 使用教程：如何把一部手机设为摄像头，再用另一部手机添加它
 */
public class TutorialActivity extends BaseActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_tutorial);
    }

    @Override
    protected void initView() {
        initBaseActionBar(R.color.ThemeColor);
        setActionBarInfo("使用教程", "");
        setActionBarCallback(null, null);
    }

    @Override
    protected void initAction() {
    }
}

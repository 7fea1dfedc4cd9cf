package com.veldevio.ipcam.main.setting;

import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;

/**
 * 客服联系方式页面，内容与会员页的客服对话框相同（见布局 activity_customer_support）
 */
public class CustomerSupportActivity extends BaseActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_customer_support);
    }

    @Override
    protected void initView() {
        initBaseActionBar(R.color.ThemeColor);
        setActionBarInfo("客服联系方式", "");
        setActionBarCallback(null, null);
    }

    @Override
    protected void initAction() {

    }
}

/*
 * Lets the user rename one camera, identified by the id in the launching intent, with the name
 * field prefilled from an optional default name. Save hands the trimmed name to a
 * CameraSetupPresenter, which reports back through the View methods: showLoading locks the form,
 * then success shows a toast, sets a result and closes, while failure shows a toast and unlocks
 * the form. Views are looked up in onCreate right after super.onCreate, so the layout from
 * setContentView() must already be in place by then.
 */
package com.veldevio.ipcam.main.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;

public class CameraSetupActivity extends BaseActivity implements CameraSetupContract.View {
    
    /**
     * Keys for the intent extras read in onCreate; a launcher that omits the camera id gets an
     * error toast and an immediately closed screen.
     */
    private static final String EXTRA_CAMERA_ID = "camera_id";
    private static final String EXTRA_DEFAULT_NAME = "default_name";
    
    private TextInputEditText etCameraName;
    private MaterialButton btSave;
    private FrameLayout loadingOverlay;
    
    private String cameraId;
    /**
     * Null only when onCreate returned early; otherwise it is attached to this view until
     * onDestroy.
     */
    private CameraSetupContract.Presenter presenter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        cameraId = getIntent().getStringExtra(EXTRA_CAMERA_ID);
        String defaultName = getIntent().getStringExtra(EXTRA_DEFAULT_NAME);
        
        // Without a camera id there is nothing to rename, so the screen closes before any view or
        // presenter is set up; onDestroy allows for the missing presenter.
        if (cameraId == null) {
            Toast.makeText(this, "Error: Camera ID is missing", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // 初始化ActionBar
        initBaseActionBar(R.color.ThemeColor);
        setActionBarInfo(getString(R.string.setup_camera_title), "");
        setActionBarCallback(v -> finish(), null);
        
        // 初始化控件
        etCameraName = findViewById(R.id.et_camera_name);
        btSave = findViewById(R.id.bt_save);
        loadingOverlay = findViewById(R.id.loading_overlay);
        
        // 设置默认名称
        if (defaultName != null && !defaultName.isEmpty()) {
            etCameraName.setText(defaultName);
            // Selecting the whole default name lets the first keystroke replace it instead of
            // appending to it.
            etCameraName.setSelection(0, defaultName.length());
        }
        
        // 初始化Presenter
        presenter = new CameraSetupPresenter(this);
        // The presenter ignores updateCameraName until a view is attached, so this must come
        // before the save listener can fire.
        presenter.attachView(this);
        
        // 设置保存按钮点击事件
        btSave.setOnClickListener(v -> {
            // Trimmed before the empty check, so a name of only spaces is refused on the field and
            // no request is sent.
            String newName = etCameraName.getText().toString().trim();
            if (newName.isEmpty()) {
                etCameraName.setError("请输入摄像头名称");
                return;
            }
            
            // 调用Presenter处理重命名逻辑
            presenter.updateCameraName(cameraId, newName);
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_camera_setup);
    }

    @Override
    protected void initView() {
        // 全部初始化移到onCreate中
    }

    @Override
    protected void initAction() {
        // 初始化事件处理逻辑在onCreate中
    }

    @Override
    public void showLoading() {
        // Disabling both the button and the field stops a second save or edit while a request is
        // pending; hideLoading undoes all three changes.
        loadingOverlay.setVisibility(View.VISIBLE);
        btSave.setEnabled(false);
        etCameraName.setEnabled(false);
    }

    @Override
    public void hideLoading() {
        loadingOverlay.setVisibility(View.GONE);
        btSave.setEnabled(true);
        etCameraName.setEnabled(true);
    }

    @Override
    public void showUpdateSuccess() {
        Toast.makeText(this, R.string.update_name_success, Toast.LENGTH_SHORT).show();
        // 告诉摄像头设置页面名称已修改
        setResult(RESULT_OK, new Intent().putExtra("nameUpdated", true));
    }

    @Override
    public void showUpdateFailed(String errorMessage) {
        // Shows a fixed message; the presenter's error text is only written to the log there.
        Toast.makeText(this, getString(R.string.update_name_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void setPresenter(CameraSetupContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The action bar's up arrow is handled like the system back action.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onDestroy() {
        // Removes the presenter's listener from the shared session manager and drops its view
        // reference.
        // Null when the screen finished early for a missing camera id.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }
}

/*
 * Shows the account deletion layout and pads its root view by the system bar insets so content
 * stays clear of the status and navigation bars; initView and initAction do nothing.
 */
package com.veldevio.ipcam.main.setting;

import android.os.Bundle;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;

public class DeleteAccountActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener reapplies the padding each time the insets change.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_delete_account);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initAction() {

    }
}

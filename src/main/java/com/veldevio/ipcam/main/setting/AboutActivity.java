/*
 * Shows an about screen with the installed app version and a filing record number. When the record
 * text or the registration card is tapped, it hands the registration site address to the system.
 * onCreate pads the root view by the system bar insets. initView binds the views and fills in the
 * text, and initAction attaches the two click listeners, which both call openRegistrationSystem.
 */
package com.veldevio.ipcam.main.setting;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;

public class AboutActivity extends BaseActivity {

    private static final String REGISTRATION_SYSTEM_URL = "https://beian.miit.gov.cn/";

    private TextView tvVersion;
    private TextView tvRecordNumber;
    private CardView cardRegistration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pads the root by the system bar sizes so content stays clear of the status and
        // navigation bars. The insets are returned as received, so child views still get them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
    }

    @Override
    protected void initView() {
        initBaseActionBar(R.color.ThemeColor);
        setActionBarInfo("关于", "");
        setActionBarCallback(null, null);

        // 获取控件
        tvVersion = findViewById(R.id.tv_version);
        tvRecordNumber = findViewById(R.id.tv_record_number);
        cardRegistration = findViewById(R.id.card_registration);

        // 获取版本号
        try {
            // Reads the versionName of this app's own package; flag 0 requests no extra package
            // data. A versionName of 2.3.1 becomes the label V2.3.1.
            String versionName = getPackageManager()
                    .getPackageInfo(getPackageName(), 0)
                    .versionName;
            tvVersion.setText("V" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            tvVersion.setText("V1.0.0");
        }

        // 备案编号可点击
        tvRecordNumber.setText("备案编号: 皖ICP备2025082758号-2A");
    }

    @Override
    protected void initAction() {
        // 备案号点击事件
        tvRecordNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRegistrationSystem();
            }
        });

        // 备案系统链接点击事件
        cardRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRegistrationSystem();
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_about);
    }

    /**
     * Builds an ACTION_VIEW intent from the fixed registration address and starts it, so the
     * system picks the app that handles the address.
     */
    private void openRegistrationSystem() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(REGISTRATION_SYSTEM_URL));
        startActivity(intent);
    }
}

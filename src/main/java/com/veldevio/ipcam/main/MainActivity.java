package com.veldevio.ipcam.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.veldevio.ipcam.R;

/**
 * The launcher. It opens the activity saved under AppSettings/startup_activity (camera mode) if one
 * is saved; else it shows the monitor home with its three tabs.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    private static final String[] TAB_TITLES = {"摄像头", "智能监控", "我的"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String startup = getSharedPreferences("AppSettings", MODE_PRIVATE).getString("startup_activity", null);
        if (startup != null) {
            try {
                startActivity(new Intent(this, Class.forName(startup)));
                finish();
                return;
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Unknown startup activity: " + startup, e);
            }
        }

        setContentView(R.layout.activity_home);
        ViewPager2 viewPager = findViewById(R.id.vp_home);
        TabLayout tabLayout = findViewById(R.id.tab_home);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                if (position == 0) {
                    return new MonitorFragment();
                }
                return position == 1 ? new SmartMonitoringFragment() : new MineFragment();
            }

            @Override
            public int getItemCount() {
                return TAB_TITLES.length;
            }
        });
        viewPager.setUserInputEnabled(false);
        viewPager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(TAB_TITLES[position])).attach();
    }
}

/*
 * Checks the launcher's two start paths under Robolectric. With no saved start screen,
 * MainActivity builds the monitor home: the test waits for its three-tab bar and the cameras list,
 * then captures the screen. With a saved start screen, the test writes the preference before
 * creation and checks that MainActivity forwards to IPCamActivity and closes itself.
 */
package com.veldevio.ipcam.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.google.android.material.tabs.TabLayout;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.TestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 1, the start: the launcher shows the monitor home, or camera mode when it is saved. The home
 * test is also the README's start command: it prints what the screen shows and saves it as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MainActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before either test, so both share what TestSupport.ensureServer sets up.
        TestSupport.ensureServer();
    }

    @Test
    public void showsMonitorHomeWithThreeTabs() throws Exception {
        MainActivity activity = TestSupport.<MainActivity>launch("IPCam").setup().get();
        // The tab bar appears asynchronously, so waitFor polls for up to 10000 ms instead of
        // reading it right after setup.
        TestSupport.waitFor("home", 10000, () -> activity.findViewById(R.id.tab_home) != null);
        TabLayout tabs = activity.findViewById(R.id.tab_home);
        assertEquals(3, tabs.getTabCount());
        assertEquals("我的", tabs.getTabAt(2).getText().toString());
        // The capture below waits for the first tab's camera list as well, so the screen text can
        // contain "摄像头".
        TestSupport.waitFor("cameras tab", 10000, () -> activity.findViewById(R.id.rv_camera_list) != null);

        String screen = TestSupport.printScreen(activity, "screen.png");
        assertTrue(screen.contains("摄像头"));
    }

    @Test
    public void opensSavedCameraMode() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the preference is stored before MainActivity reads it
        // during creation.
        context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
                .putString("startup_activity", IPCamActivity.class.getName()).commit();
        // Only create() is run, so the forward and finish must both happen inside onCreate.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(IPCamActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

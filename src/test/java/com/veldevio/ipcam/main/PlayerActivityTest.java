package com.veldevio.ipcam.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.Menu;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import com.veldevio.ipcam.R;
import com.veldevio.ipcam.TestSupport;
import com.veldevio.ipcam.sdk.Finder;
import com.veldevio.ipcam.test.TestGLSurfaceViewActivity;
import com.veldevio.ipcam.test.TestTextureViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 15 (issue 8), the LAN test player: Finder (native stand-in) finds this machine's loopback
 * host, the native Player prepares and plays its stream, and the menu opens the two test screens.
 * Started from its own launcher entry; this test is also its start command in the README.
 * PlayerActivity is never closed here (only recreated): closing it ends the process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PlayerActivityTest {

    @Test
    public void findsCameraPlaysItAndOpensTestScreens() throws Exception {
        ActivityController<PlayerActivity> player = TestSupport.<PlayerActivity>launch("局域网播放器").setup();
        PlayerActivity activity = player.get();
        Spinner cameras = activity.findViewById(R.id.sp_device);
        TestSupport.waitFor("camera found", 10000, () -> cameras.getCount() == 1);
        assertEquals("127.0.0.1", cameras.getSelectedItem());
        assertTrue(TestSupport.printScreen(activity, "player.png").contains("127.0.0.1"));

        Button play = activity.findViewById(R.id.bt_open_player);
        play.performClick();
        TestSupport.waitFor("playing", 10000, () -> ShadowToast.showedToast(activity.getString(R.string.play_success)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.connect_success)));
        assertEquals(activity.getString(R.string.stop), play.getText().toString());

        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.test_GLSurfaceView));
        Intent gl = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestGLSurfaceViewActivity.class.getName(), gl.getComponent().getClassName());
        TestGLSurfaceViewActivity glScreen = Robolectric.buildActivity(TestGLSurfaceViewActivity.class, gl).setup().get();
        assertTrue(content(glScreen) instanceof GLSurfaceView);

        activity.onOptionsItemSelected(menu.findItem(R.id.test_texture_view));
        Intent texture = shadowOf(activity).getNextStartedActivity();
        TestTextureViewActivity textureScreen = Robolectric.buildActivity(TestTextureViewActivity.class, texture).setup().get();
        assertTrue(content(textureScreen) instanceof TextureView);

        // Mended: the camera button releases the player and shows play again; a failure queued before
        // the release finds no player; discovery no longer reaches the screen; a rotation recreates it.
        ((PlayerPresenter) activity.mPresenter).onEvent(-1, 0, 0);
        activity.findViewById(R.id.bt_camera).performClick();
        assertEquals(activity.getString(R.string.play), play.getText().toString());
        activity.clearCameraList();
        Finder.probe();
        TestSupport.idleAfter(300);
        assertEquals(0, cameras.getCount());
        Spinner again = player.recreate().get().findViewById(R.id.sp_device);
        TestSupport.waitFor("camera found again", 10000, () -> again.getCount() == 1);
    }

    private static Object content(android.app.Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}

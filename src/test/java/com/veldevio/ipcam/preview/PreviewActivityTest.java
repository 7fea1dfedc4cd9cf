/*
 * Runs the live preview against a real camera session. Before each test, a DeviceSDK camera logs
 * in to the test server, fetches a binding code, and is bound to a freshly signed-in anonymous
 * phone client. Every command the camera receives is collected into commands. Tests open the
 * preview from the home camera list and drive its buttons. They then assert on what reached the
 * camera through sent, on player log lines counted by logged, and on icons and written files. The
 * server is ensured once per class, and the camera is disconnected after each test.
 */
package com.veldevio.ipcam.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.TestSupport;
import com.veldevio.ipcam.XkApplication;
import com.veldevio.ipcam.main.ClientSessionMgr;
import com.veldevio.ipcam.main.MainActivity;
import com.veldevio.ipcam.main.user.VIPActivity;
import com.veldevio.ipcam.sdk.client.ClientSDK;
import com.veldevio.ipcam.sdk.device.DeviceSDK;
import com.veldevio.ipcam.sdk.model.StreamInfo;
import com.veldevio.ipcam.util.ScreenshotUtil;
import com.veldevio.ipcam.util.VideoUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Job 8 (issue 10), live preview: a phone bound to a camera (the camera side is the app's DeviceSDK)
 * opens the preview from the cameras list and controls the camera through the server. The native
 * stand-in plays and writes the files (issue 4: Player driven through PreviewPresenter).
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    /**
     * Written from the camera's callback thread and read by test threads while polling, which is
     * why a copy-on-write list is used.
     */
    private final List<JSONObject> commands = new CopyOnWriteArrayList<>();
    private Application app;
    private DeviceSDK camera;

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.ensureServer();
    }

    /** A camera logged in and bound to this phone's fresh anonymous client. */
    @Before
    public void bindCamera() throws Exception {
        // Signing out, destroying the session and storing a new random device id reset the phone
        // side before the new binding.
        app = RuntimeEnvironment.getApplication();
        AGConnectAuth.getInstance().signOut();
        ClientSessionMgr.getInstance(app).destroy();
        app.getSharedPreferences("DeviceIdPreferences", Context.MODE_PRIVATE).edit()
                .putString("device_id", UUID.randomUUID().toString()).commit();

        // A random id per test means the phone binds a camera the server has not seen before.
        String cameraId = "cam-" + UUID.randomUUID();
        AtomicBoolean connected = new AtomicBoolean();
        AtomicReference<String> code = new AtomicReference<>();
        camera = new DeviceSDK(((XkApplication) app).getServerUrl());
        camera.setNetWorkStatusCallback(new DeviceSDK.NetWorkStatusCallback() {
            @Override public void onConnect() { connected.set(true); }
            @Override public void onDisconnect() { }
            @Override public void onNetworkError() { }
        });
        // Each raw command is stored as received, so tests can later look up the last one by cmd
        // and subcmd.
        camera.initialize(cameraId, (cmd, subCmd, payload, from, raw) -> commands.add((JSONObject) raw));
        camera.login(new DeviceSDK.LoginCallback() {
            @Override
            public void onLoginSuccess() {
                // The binding code is requested only after login succeeds. Failures are ignored
                // and surface as the wait below timing out.
                camera.getBindingUrl(new DeviceSDK.BindingUrlCallback() {
                    @Override public void onGetBindingUrlSuccess(String url, String bindingCode) { code.set(bindingCode); }
                    @Override public void onGetBindingUrlFailed(String message) { }
                });
            }
            @Override public void onLoginFailed(String message) { }
        });
        // Both the connection and the binding code are needed before the phone can bind.
        TestSupport.waitFor("camera online", 10000, () -> connected.get() && code.get() != null);

        AGConnectAuth.getInstance().signInAnonymously();
        ClientSessionMgr session = ClientSessionMgr.getInstance(app);
        ClientSDK phone = session.getClientSDK();
        // The phone client comes from the session after anonymous sign-in, and it must be
        // connected before binding.
        TestSupport.waitFor("phone connected", 10000, phone::isConnected);
        AtomicBoolean bound = new AtomicBoolean();
        phone.bindDeviceWithCode(code.get(), cameraId, "客厅", new ClientSDK.BindCallback() {
            @Override public void onBindSuccess() { bound.set(true); }
            @Override public void onBindFailed(String error) { }
        });
        // The membership cache must be filled as well, since the paid and unpaid tests both read
        // it.
        TestSupport.waitFor("bound, membership read", 10000, () -> bound.get() && session.getMembershipInfo() != null);
    }

    @After
    public void stopCamera() {
        // Stops the camera's connection so it does not outlive the test.
        camera.disconnect();
    }

    @Test
    public void paidClientWatchesAndControlsCamera() throws Exception {
        // Paid membership and microphone permission are set before the preview opens, so both
        // watching and talking are allowed.
        TestSupport.seedPaidMembership(app);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PreviewActivity preview = openPreviewFromCameraList();
        PreviewPresenter presenter = (PreviewPresenter) preview.mPresenter;

        // Waits for exactly one render start in the presenter's log and for the start command at
        // the camera.
        TestSupport.waitFor("rendering", 10000, () -> logged("player rendering start") == 1 && sent("stream", "start") != null);
        // The camera maps the command onto StreamInfo; the player plays the url the server gave.
        StreamInfo asked = new Gson().fromJson(sent("stream", "start").getJSONObject("payload").toString(), StreamInfo.class);
        // The expected StreamInfo text carries the presenter's url, 720x480 at 30 fps, and a
        // bitrate of 5242880, which is 5 × 1024 × 1024.
        assertEquals("StreamInfo{url='" + presenter.info.url + "', width=720, height=480, fps=30, bitrate=5242880, mediaType=3, videoIndex=1}",
                asked.toString());

        click(preview, R.id.bt_mute);
        // iconOf compares the resource id the drawable was created from.
        assertEquals(R.drawable.baseline_volume_off_24, iconOf(preview, R.id.bt_mute));

        click(preview, R.id.bt_switch_camera);
        // Switching the camera must set videoIndex to 0, render a second time, and send a revise
        // command carrying the new url.
        TestSupport.waitFor("rear camera playing", 10000, () -> presenter.info.videoIndex == 0
                && logged("player rendering start") == 2 && sent("stream", "revise") != null);
        assertEquals(presenter.info.url, sent("stream", "revise").getJSONObject("payload").getString("url"));

        click(preview, R.id.bt_torch);
        ((SeekBar) preview.findViewById(R.id.sb_zoom)).setProgress(40);
        // Zoom progress 40 arrives as 0.4 in the payload, so the progress is scaled by 1/100.
        TestSupport.waitFor("torch and zoom", 10000, () -> sent("flash", "on") != null && sent("zoom", "set") != null);
        assertEquals(0.4, sent("zoom", "set").getDouble("payload"), 0.001);

        click(preview, R.id.bt_expand_menu);
        // The screenshot button lives on a page of the expanded menu, so it is polled for until
        // that page exists.
        TestSupport.waitFor("menu page", 10000, () -> preview.findViewById(R.id.bt_screenshot) != null);
        click(preview, R.id.bt_screenshot);
        File[] shots = ScreenshotUtil.getAllScreenshots(preview);
        assertEquals(1, shots.length);
        assertTrue(shots[0].length() > 0);
        // Two record clicks start and then stop a recording, which must leave exactly one file of
        // 24 bytes.
        click(preview, R.id.bt_record);
        click(preview, R.id.bt_record);
        File[] videos = VideoUtil.getAllVideos();
        assertEquals(1, videos.length);
        assertEquals(24, videos[0].length());

        click(preview, R.id.bt_talk);
        // The uplink (IPCam) starts muted until press-to-talk.
        TestSupport.waitFor("talk", 10000, () -> sent("talk", "start") != null
                && iconOf(preview, R.id.bt_talk) == R.drawable.baseline_call_end_24
                && presenter.mIPCam != null && presenter.mIPCam.isAudioMuted());
    }

    @Test
    public void unpaidClientGetsMembershipNotice() throws Exception {
        // Without seedPaidMembership, the membership read at bind time is unpaid.
        PreviewActivity preview = openPreviewFromCameraList();
        TextView notice = preview.findViewById(R.id.tv_device_offline);
        TestSupport.waitFor("notice", 10000, () -> notice.isShown());
        assertEquals("会员已过期，请续费后继续使用", notice.getText().toString());
        // The notice comes with a start of VIPActivity, and the camera must have received no
        // command at all.
        assertEquals(VIPActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        assertTrue(commands.isEmpty());
    }

    /** Offline stops the preview; the camera's return restarts it from the socket's thread. */
    @Test
    public void cameraGoingOfflineAndBackRestartsPreview() throws Exception {
        TestSupport.seedPaidMembership(app);
        PreviewActivity preview = openPreviewFromCameraList();
        TestSupport.waitFor("rendering", 10000, () -> logged("player rendering start") == 1);
        View offline = preview.findViewById(R.id.layout_device_offline);

        // Logging the camera out must show the offline layout and disable camera switching.
        camera.logout(new DeviceSDK.LogoutCallback() {
            @Override public void onLogoutSuccess() { }
            @Override public void onLogoutFailed(String message) { }
        });
        TestSupport.waitFor("offline shown", 10000, offline::isShown);
        assertFalse(preview.findViewById(R.id.bt_switch_camera).isEnabled());

        // Listeners run in turn on the socket's thread: when this one hears the camera is back, the
        // preview has restarted, and its view work must still be waiting for the UI thread.
        ImageButton mute = preview.findViewById(R.id.bt_mute);
        // The icon is captured before the camera returns, to compare with what the socket thread
        // sees.
        Drawable icon = mute.getDrawable();
        AtomicReference<Drawable> iconWhenBack = new AtomicReference<>();
        CountDownLatch back = new CountDownLatch(1);
        ClientSessionMgr.getInstance(app).addListener((event, code, data, devices) -> {
            // Only camera-list events heard off the main looper count, since the camera's return
            // is reported on the socket's thread.
            if (event == ClientSessionMgr.EVENT_CAMERA_LIST && Looper.myLooper() != Looper.getMainLooper()) {
                iconWhenBack.set(mute.getDrawable());
                back.countDown();
            }
        });
        camera.login(new DeviceSDK.LoginCallback() {
            @Override public void onLoginSuccess() { }
            @Override public void onLoginFailed(String message) { }
        });
        // Allows five seconds for the return to be heard. The drawable must be the same object as
        // before, so the restart changed no view off the UI thread.
        assertTrue(back.await(5, TimeUnit.SECONDS));
        assertSame("mute icon set off the UI thread", icon, iconWhenBack.get());
        // Once the main looper runs, a second render starts and the offline layout hides. Two
        // start commands show the camera was asked to stream twice.
        TestSupport.waitFor("playing again", 10000, () -> logged("player rendering start") == 2 && !offline.isShown());
        assertEquals(2, commands.stream().filter(c -> "start".equals(c.optString("subcmd"))).count());
    }

    private PreviewActivity openPreviewFromCameraList() throws Exception {
        // A new home activity loads the bound camera list, and the wait expects exactly one row.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("camera row", 10000, () -> {
            RecyclerView list = home.findViewById(R.id.rv_camera_list);
            return list != null && list.getChildCount() == 1;
        });
        RecyclerView list = home.findViewById(R.id.rv_camera_list);
        list.getChildAt(0).findViewById(R.id.iv_play).performClick();
        // Robolectric records the started intent without launching it, so the preview is built
        // from that intent, extras included.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PreviewActivity.class, next).setup().get();
    }

    private static void click(PreviewActivity preview, int id) {
        preview.findViewById(id).performClick();
        // Idling the main looper after each click runs what the click posted before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int iconOf(PreviewActivity preview, int id) {
        return shadowOf(((ImageButton) preview.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Returns the last matching command, or null if there is none. For example, two start commands
     * yield the second.
     */
    private JSONObject sent(String cmd, String subCmd) {
        JSONObject last = null;
        for (JSONObject c : commands) {
            if (cmd.equals(c.optString("cmd")) && subCmd.equals(c.optString("subcmd"))) {
                last = c;
            }
        }
        return last;
    }

    private static long logged(String message) {
        // Counts exact message matches under the PreviewPresenter tag in ShadowLog, so a render
        // start logged twice reads as 2.
        return ShadowLog.getLogsForTag("PreviewPresenter").stream().filter(l -> l.msg.equals(message)).count();
    }
}

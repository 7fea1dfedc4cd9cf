/*
 * Drives the phone side of the app against cameras run in-process, through the server that
 * TestSupport.ensureServer prepares. The phone side is the session manager with its ClientSDK, the
 * home screen's camera list, and the scan, setup, settings and info screens. Before each test the
 * phone signs in anonymously and registers. Cameras come from the inner Camera class, which logs
 * in when its socket connects, syncs its config and fetches its binding URL. bind() pairs a camera
 * with the session and waits until commands reach it. Screens are built with Robolectric from the
 * intents the previous screen started, and asynchronous results are polled with
 * TestSupport.waitFor. tearDown disconnects every Camera created and destroys the session
 * singleton.
 */
package com.veldevio.ipcam.main;

import static com.veldevio.ipcam.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.TestSupport;
import com.veldevio.ipcam.XkApplication;
import com.veldevio.ipcam.main.setting.CameraInfoActivity;
import com.veldevio.ipcam.main.setting.CameraSettingActivity;
import com.veldevio.ipcam.main.setting.CameraSettingContract;
import com.veldevio.ipcam.main.setting.CameraSettingPresenter;
import com.veldevio.ipcam.main.setup.CameraSetupActivity;
import com.veldevio.ipcam.main.setup.CameraSetupContract;
import com.veldevio.ipcam.main.setup.CameraSetupPresenter;
import com.veldevio.ipcam.main.user.VIPActivity;
import com.veldevio.ipcam.sdk.IPCameraSDK;
import com.veldevio.ipcam.sdk.client.ClientSDK;
import com.veldevio.ipcam.sdk.device.ConfigManager;
import com.veldevio.ipcam.sdk.device.DeviceSDK;
import com.veldevio.ipcam.sdk.model.DeviceInfo;
import com.veldevio.ipcam.sdk.model.MembershipInfo;
import com.veldevio.ipcam.util.DeviceIdUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Issue 3's round trip (phone and camera through the app's SDK classes and the stand-in server) and the
 * cameras tab (issue 5) from the app's start, then the gaps mended on those paths. The phone signs in
 * through the AGConnect stand-in and registers as QuickLoginPresenter does; each camera is the app's
 * DeviceSDK run as camera mode runs it, with a fresh id.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CamerasTabTest {

    /**
     * Fetched anew in each setup; its getServerUrl gives every client and camera in the test the
     * same server.
     */
    private XkApplication app;
    /**
     * The session singleton created after the previous one is destroyed, so it holds this test's
     * application.
     */
    private ClientSessionMgr session;
    /**
     * Each Camera adds itself here on construction, so tearDown can disconnect every one of this
     * test's cameras.
     */
    private final List<Camera> cameras = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.ensureServer();
    }

    @Before
    public void signInAndRegister() throws Exception {
        app = (XkApplication) RuntimeEnvironment.getApplication();
        // A session left by an earlier test still holds that test's application.
        ClientSessionMgr.getInstance(app).destroy();
        // Signs out any earlier user before the anonymous sign-in.
        AGConnectAuth.getInstance().signOut();
        AGConnectAuth.getInstance().signInAnonymously();
        // Runs sign-in work posted to the main looper before the session is created and registers.
        shadowOf(Looper.getMainLooper()).idle();
        session = ClientSessionMgr.getInstance(app);
        // The callbacks are empty; completion is detected below by polling for membership info.
        session.registerClient(new ClientSDK.ClientRegisterCallback() {
            @Override
            public void onRegisterSuccess(boolean isNewClient, String accountName, MembershipInfo membershipInfo) {
            }

            @Override
            public void onRegisterFailed(String error) {
            }
        });
        // Registration counts as done once the session has membership info.
        TestSupport.waitFor("registration", 10000, () -> session.getMembershipInfo() != null);
    }

    @After
    public void tearDown() {
        for (Camera camera : cameras) {
            // Disconnects every camera created in the test, including ones never bound.
            camera.sdk.disconnect();
        }
        // Destroys the singleton so the next test does not reuse this session.
        ClientSessionMgr.getInstance(app).destroy();
    }

    // ---- issue 3: the stand-in server between the app's two sides ----

    @Test
    public void phoneBindsCameraSeesItOnlineAndCommandsIt() throws Exception {
        Camera camera = new Camera();
        bind(camera, "客厅");
        // Refreshes the session's device list; listed() searches that list on each poll.
        session.updateCameraList();
        TestSupport.waitFor("camera online", 10000, () -> listed(camera) != null && listed(camera).isOnline());

        JSONObject flash = new JSONObject().put("cmd", "flash").put("subcmd", "on");
        session.getClientSDK().sendControlCommand(camera.id, flash, IGNORED);
        // The camera's command handler records each command as "cmd subcmd", so "flash on" shows
        // that the server relayed it.
        TestSupport.waitFor("command at the camera", 10000, () -> camera.commands.contains("flash on"));
    }

    // ---- issue 5: the cameras tab from the app's start ----

    @Test
    public void listShowsBoundCamerasAndFollowsStatusPushes() throws Exception {
        Camera camera = new Camera();
        bind(camera, "客厅");
        MainActivity home = startHome();
        TestSupport.waitFor("row", 10000, () -> row(home, "客厅") != null);
        // The status text shown for an online camera.
        assertEquals("在线", text(row(home, "客厅"), R.id.tv_status));
        // 80 is the battery level each Camera reports through setDeviceInfo, shown as a
        // percentage.
        assertEquals("80%", text(row(home, "客厅"), R.id.tv_battery));

        // Disconnecting the camera should make the server push an offline status that the row then
        // shows.
        camera.sdk.disconnect();
        TestSupport.waitFor("offline", 10000, () -> "离线".equals(text(row(home, "客厅"), R.id.tv_status)));
    }

    @Test
    public void tutorialOpens() throws Exception {
        MainActivity home = startHome();
        home.findViewById(R.id.bt_tutorial).performClick();
        // The tutorial button must start TutorialActivity; its text must mention camera mode.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
        assertTrue(shadowOf(tutorial.getWindow().getDecorView()).innerText().contains("相机模式"));
    }

    @Test
    public void paidClientAddsCameraFromGalleryImage() throws Exception {
        // A paid membership is seeded, since an unpaid client is sent to the membership screen
        // instead (see unpaidClientIsSentToMembershipScreen).
        TestSupport.seedPaidMembership(app);
        Camera camera = new Camera();
        // The camera is not bound; only its binding URL is needed for the QR image.
        camera.awaitReady();
        MainActivity home = startHome();
        home.findViewById(R.id.bt_add_camera).performClick();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        scan.findViewById(R.id.btn_from_gallery).performClick();
        Intent pick = shadowOf(scan).getNextStartedActivity();
        // The gallery button must start an ACTION_PICK intent.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri image = Uri.fromFile(qrImage(camera.bindingUrl));
        // Hands the QR image back as if it had been picked from the gallery.
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        // peek leaves the intent queued, so the next line can still take it with
        // getNextStartedActivity.
        TestSupport.waitFor("setup screen", 10000, () -> shadowOf(scan).peekNextStartedActivity() != null);

        CameraSetupActivity setup = Robolectric.buildActivity(CameraSetupActivity.class,
                shadowOf(scan).getNextStartedActivity()).setup().get();
        ((TextView) setup.findViewById(R.id.et_camera_name)).setText("客厅");
        setup.findViewById(R.id.bt_save).performClick();
        TestSupport.waitFor("named camera in the list", 10000, () -> row(home, "客厅") != null);
        // Saving a name must both add the row to the list and close the setup screen.
        assertTrue(setup.isFinishing());
    }

    @Test
    public void settingsRenameUnbindScreenAndCrySwitchesReachServerAndCamera() throws Exception {
        TestSupport.seedPaidMembership(app);
        // The notification permission is granted before the settings screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Camera camera = new Camera();
        bind(camera, "客厅");
        MainActivity home = startHome();
        TestSupport.waitFor("row", 10000, () -> row(home, "客厅") != null);
        row(home, "客厅").findViewById(R.id.bt_setting).performClick();
        CameraSettingActivity settings = Robolectric.buildActivity(CameraSettingActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The settings screen shows a loading dialog until the camera's config arrives.
        TestSupport.waitFor("config loaded", 10000, () -> !ShadowDialog.getLatestDialog().isShowing());

        settings.findViewById(R.id.cl_screen).performClick();
        // The screen row must reach the camera as "screen close".
        TestSupport.waitFor("screen off at the camera", 10000, () -> camera.commands.contains("screen close"));
        // Each switch change is checked in the camera's own ConfigManager, not only in the UI.
        tap(settings.findViewById(R.id.switch_cry_detection));
        TestSupport.waitFor("cry detection at the camera", 10000,
                () -> camera.config.getConfig().getBabyCryDetection() == 1);
        tap(settings.findViewById(R.id.switch_cry_soothing));
        TestSupport.waitFor("soothing at the camera", 10000,
                () -> camera.config.getConfig().getAutoPlayMusic() == 1);
        // Mended: a change the server refuses is not resent with the next one.
        session.getClientSDK().setServerUrl("http://127.0.0.1:1");
        tap(settings.findViewById(R.id.switch_cry_soothing));
        TestSupport.waitFor("refused", 10000, () -> "设置更新失败".equals(ShadowToast.getTextOfLatestToast()));
        // Points the client back at the working server before the next change.
        session.getClientSDK().setServerUrl(app.getServerUrl());
        tap(settings.findViewById(R.id.switch_cry_detection));
        TestSupport.waitFor("cry detection off at the camera", 10000,
                () -> camera.config.getConfig().getBabyCryDetection() == 0);
        // Soothing stays 1 at the camera: the refused change was not sent again alongside the
        // detection change.
        assertEquals(1, camera.config.getConfig().getAutoPlayMusic());
        // Mended: turning detection off while soothing is on turns both off at the camera.
        tap(settings.findViewById(R.id.switch_cry_detection));
        TestSupport.waitFor("cry detection on again", 10000, () -> camera.config.getConfig().getBabyCryDetection() == 1);
        tap(settings.findViewById(R.id.switch_cry_soothing));
        // The soothing change shows a dialog until its request is answered; detection is turned
        // off only after that.
        TestSupport.waitFor("soothing answered", 10000, () -> !ShadowDialog.getLatestDialog().isShowing());
        tap(settings.findViewById(R.id.switch_cry_detection));
        TestSupport.waitFor("both off at the camera", 10000, () -> camera.config.getConfig().getBabyCryDetection() == 0
                && camera.config.getConfig().getAutoPlayMusic() == 0);
        // Gives late answers 500 ms to arrive before both switches must read off.
        TestSupport.idleAfter(500);
        assertFalse(((Checkable) settings.findViewById(R.id.switch_cry_detection)).isChecked()
                || ((Checkable) settings.findViewById(R.id.switch_cry_soothing)).isChecked());
        // Mended: presenters whose screen is left while a request is under way ignore its answer.
        CameraSettingPresenter leftSettings = new CameraSettingPresenter(app);
        // The view comes from TestSupport.leftOnLoading, which is given the presenter's
        // detachView.
        leftSettings.attachView(TestSupport.leftOnLoading(CameraSettingContract.View.class, leftSettings::detachView));
        leftSettings.loadCameraInfo(camera.id);
        CameraSetupPresenter leftRename = new CameraSetupPresenter(app);
        leftRename.attachView(TestSupport.leftOnLoading(CameraSetupContract.View.class, leftRename::detachView));
        leftRename.updateCameraName(camera.id, "客厅");
        // Gives both requests a second to be answered after their views have left.
        TestSupport.idleAfter(1000);

        settings.findViewById(R.id.cl_camera_name).performClick();
        Intent rename = shadowOf(settings).getNextStartedActivity();
        CameraSetupActivity setup = Robolectric.buildActivity(CameraSetupActivity.class, rename).setup().get();
        ((TextView) setup.findViewById(R.id.et_camera_name)).setText("卧室");
        setup.findViewById(R.id.bt_save).performClick();
        TestSupport.waitFor("renamed", 10000, setup::isFinishing);
        // The setup screen's result is handed back to settings by hand, as Robolectric does not
        // deliver it on its own.
        shadowOf(settings).receiveResult(rename, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        TestSupport.waitFor("new name in settings", 10000,
                () -> "卧室".equals(text(settings.findViewById(R.id.cl_camera_name), R.id.tv_hint)));

        settings.findViewById(R.id.bt_unbind).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("unbound", 10000, settings::isFinishing);
        RecyclerView list = home.findViewById(R.id.rv_camera_list);
        // After the unbind, the home list must hold no rows.
        TestSupport.waitFor("list emptied", 10000, () -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void unpaidClientIsSentToMembershipScreen() throws Exception {
        MainActivity home = startHome();
        home.findViewById(R.id.bt_add_camera).performClick();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // With no paid membership, opening the scan screen sends the user to VIPActivity and
        // finishes the scan screen.
        assertEquals(VIPActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        assertTrue(scan.isFinishing());
    }

    // ---- gaps mended on these paths ----

    /** SocketManager.setAgcToken: after ClientSessionMgr's 20-minute token refresh the socket reconnects and pushes still arrive. */
    @Test
    public void statusPushesSurviveTokenRefresh() throws Exception {
        Camera camera = new Camera();
        bind(camera, "客厅");
        session.updateCameraList();
        TestSupport.waitFor("camera online", 10000, () -> listed(camera) != null && listed(camera).isOnline());

        // Moves the main looper's clock ahead 20 minutes so the session's scheduled token refresh
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        // Pushes reach the new socket once the server has its client_connect: alarms are reported until one arrives.
        AtomicBoolean alarmPushed = new AtomicBoolean();
        session.getClientSDK().setAlarmEventCallback((device, type, data, time) -> alarmPushed.set(true));
        TestSupport.waitFor("alarm push", 10000, () -> {
            // An alarm is reported on every poll, because ones sent before the server knows the
            // new socket are not delivered.
            camera.sdk.reportAlarmEvent("babycry", new JSONObject());
            return alarmPushed.get();
        });
        camera.sdk.disconnect();
        // The offline push must still arrive over the reconnected socket.
        TestSupport.waitFor("offline push", 10000, () -> !listed(camera).isOnline());
    }

    /** IPCameraSDK.setServerUrl: the phone's and the camera's sockets go to the new server. */
    @Test
    public void socketsFollowServerUrlChange() throws Exception {
        // Port 1 is replaced by the real server URL before any camera or phone is created from
        // this SDK.
        IPCameraSDK sdk = new IPCameraSDK("http://127.0.0.1:1");
        sdk.setServerUrl(app.getServerUrl());
        // The camera shares this SDK's DeviceSDK, so awaitReady proves the device side uses the
        // new URL.
        Camera camera = new Camera(sdk.getDeviceSDK());
        camera.awaitReady();
        ClientSDK phone = sdk.getClientSDK();
        // The phone is given fresh random ids; the callback is empty.
        phone.initialize("phone-" + UUID.randomUUID(), "hw-" + UUID.randomUUID(), (id, online) -> { });
        phone.connect();
        TestSupport.waitFor("phone connected", 10000, phone::isConnected);
        phone.disconnect();
    }

    /**
     * ClientSDK.setHardwareId while connected: the server hears the new id, and so tells one of this account's two
     * phones to leave (which one depends on whose registration reaches the server last).
     */
    @Test
    public void hardwareIdChangeReachesServer() throws Exception {
        ClientSDK mine = session.getClientSDK();
        ClientSDK other = new ClientSDK(app.getServerUrl());
        AtomicBoolean told = new AtomicBoolean();
        other.setForceDisconnectCallback((reason, message) -> told.set(true));
        mine.setForceDisconnectCallback((reason, message) -> told.set(true));
        // Both phones then share the same client and hardware id.
        String id = DeviceIdUtils.getUniqueDeviceId(app); // an anonymous phone's client and hardware id
        other.initialize(id, id, (deviceId, online) -> { });
        other.connect();
        TestSupport.waitFor("both phones connected", 10000, () -> mine.isConnected() && other.isConnected());
        // Changing only one phone's hardware id while both are connected must lead the server to
        // tell one of them to leave.
        mine.setHardwareId("hw-" + UUID.randomUUID());
        TestSupport.waitFor("a phone told to leave", 10000, told::get);
        // Only the extra phone is disconnected here; the session's client is torn down with the
        // session.
        other.disconnect();
    }

    /**
     * Screens opened outside the list: CameraSetupActivity without a camera id closes cleanly; CameraInfoActivity
     * for a camera not in the list shows the server's status; CameraSettingActivity opened before the list holds
     * its camera shows the server's name and battery once the list answer arrives.
     */
    @Test
    public void screensOpenedOutsideTheListShowServerAnswers() throws Exception {
        // With no intent extras there is no camera id, so the screen must finish during setup.
        ActivityController<CameraSetupActivity> setup = Robolectric.buildActivity(CameraSetupActivity.class).setup();
        assertTrue(setup.get().isFinishing());
        setup.destroy();

        Camera camera = new Camera();
        camera.awaitReady();
        CameraInfoActivity info = Robolectric.buildActivity(CameraInfoActivity.class,
                new Intent(app, CameraInfoActivity.class).putExtra("deviceId", camera.id)).setup().get();
        // The info screen is opened for a camera that is ready but not bound, so these values must
        // come from the server.
        TestSupport.waitFor("info shown", 10000, () -> "80%".equals(text(info.findViewById(R.id.cl_battery), R.id.tv_hint)));
        // The model string each Camera reports through setDeviceInfo.
        assertEquals("Pixel 8", text(info.findViewById(R.id.cl_model), R.id.tv_hint));

        TestSupport.seedPaidMembership(app);
        bind(camera, "客厅");
        // The remark passed in differs from the bound name, so the name shown can only be the
        // server's.
        Intent open = new Intent(app, CameraSettingActivity.class).putExtra("cameraId", camera.id).putExtra("cameraRemark", "摄像头");
        CameraSettingActivity settings = Robolectric.buildActivity(CameraSettingActivity.class, open).setup().get();
        TestSupport.waitFor("server's name", 10000, () -> "客厅".equals(text(settings.findViewById(R.id.cl_camera_name), R.id.tv_hint)));
        // Battery from the list answer, shown with its prefix.
        assertEquals("电量 80%", text(settings.findViewById(R.id.cl_camera_info), R.id.tv_hint));
    }

    /** Mended: the binding code dialog comes back when the home is recreated (a rotation). */
    @Test
    public void bindingCodeDialogSurvivesRecreation() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // A code dialog with a null argument, shown under the tag "code".
        new MyDialogFragment(null).show(home.get().getSupportFragmentManager(), "code");
        shadowOf(Looper.getMainLooper()).idle();
        // After the activity is recreated, the fragment manager must again hold a dialog fragment
        // under that tag.
        assertTrue(home.recreate().get().getSupportFragmentManager().findFragmentByTag("code") instanceof MyDialogFragment);
    }

    // ---- helpers ----

    private static final ClientSDK.ControlCallback IGNORED = new ClientSDK.ControlCallback() {
        @Override
        public void onControlSuccess() {
        }

        @Override
        public void onControlFailed(String error) {
        }
    };

    /** A camera as camera mode runs it: logs in once its socket is up, then reports its config and fetches its binding URL. */
    private class Camera implements DeviceSDK.NetWorkStatusCallback, DeviceSDK.LoginCallback, DeviceSDK.BindingUrlCallback {
        /**
         * Random per instance, so cameras from different tests never share an id.
         */
        final String id = "cam-" + UUID.randomUUID();
        final DeviceSDK sdk;
        /**
         * Written on the SDK's command thread and read by the test thread, hence a copy-on-write
         * list.
         */
        final List<String> commands = new CopyOnWriteArrayList<>();
        final ConfigManager config;
        /**
         * Set from the SDK's callback thread and polled by the test thread, so it is volatile.
         */
        volatile String bindingUrl;

        Camera() {
            // Each camera gets its own IPCameraSDK pointed at the app's server.
            this(new IPCameraSDK(app.getServerUrl()).getDeviceSDK());
        }

        Camera(DeviceSDK sdk) {
            this.sdk = sdk;
            // Built on this camera's SDK and id; the tests read its config to see switch changes
            // arrive.
            config = new ConfigManager(app, sdk, id, null);
            // Registered before initialize, so tearDown disconnects it even if a later step fails.
            cameras.add(this);
            // A battery level of 80 is what awaitReady, the list rows and the info screens check
            // for.
            sdk.setDeviceInfo("Pixel 8", 80, "127.0.0.1");
            sdk.setNetWorkStatusCallback(this);
            // Records each command as "cmd subCmd" and ignores the payload.
            sdk.initialize(id, (cmd, subCmd, payload, from, raw) -> commands.add(cmd + " " + subCmd));
        }

        /** Waits for the binding URL and for the first heartbeat to reach the server. */
        void awaitReady() throws InterruptedException {
            TestSupport.waitFor("binding url", 10000, () -> bindingUrl != null);
            AtomicInteger battery = new AtomicInteger();
            TestSupport.waitFor("heartbeat", 10000, () -> {
                // The battery level, 80, comes only from a heartbeat the server has received, so
                // it marks the first heartbeat. The status call is repeated on each poll.
                session.getClientSDK().getDeviceStatus(id, (d, online, model, level, ip) -> battery.set(level));
                return battery.get() == 80;
            });
        }

        @Override
        public void onConnect() {
            // Logs in on every connect, including reconnects.
            sdk.login(this);
        }

        @Override
        public void onLoginSuccess() {
            // The config is synced before the binding URL is fetched, so awaitReady's wait on the
            // URL also covers a login that has finished.
            config.syncConfigToServer();
            sdk.getBindingUrl(this);
        }

        @Override
        public void onGetBindingUrlSuccess(String url, String code) {
            bindingUrl = url;
        }

        @Override
        public void onDisconnect() {
        }

        @Override
        public void onNetworkError() {
        }

        @Override
        public void onLoginFailed(String message) {
        }

        @Override
        public void onGetBindingUrlFailed(String message) {
        }
    }

    /** Binds the camera with the code its binding URL carries, as ScanPresenter does, and waits until commands reach it. */
    private void bind(Camera camera, String name) throws Exception {
        camera.awaitReady();
        AtomicBoolean bound = new AtomicBoolean();
        // The code is read from the URL's query, as a scan of the camera's QR would give it.
        String code = Uri.parse(camera.bindingUrl).getQueryParameter("code");
        session.getClientSDK().bindDeviceWithCode(code, camera.id, name, new ClientSDK.BindCallback() {
            @Override
            public void onBindSuccess() {
                bound.set(true);
            }

            @Override
            public void onBindFailed(String error) {
            }
        });
        TestSupport.waitFor("bound", 10000, bound::get);
        // The server relays commands once it has the camera's device_connect, which may trail its login.
        JSONObject flashOff = new JSONObject().put("cmd", "flash").put("subcmd", "off");
        TestSupport.waitFor("camera reachable", 10000, () -> {
            // Sent again on each poll until the camera records it, because sends before the server
            // knows the camera may not arrive.
            session.getClientSDK().sendControlCommand(camera.id, flashOff, IGNORED);
            return camera.commands.contains("flash off");
        });
    }

    /**
     * Linear search of the session's current list; returns null when the camera has not been
     * listed yet.
     */
    private DeviceInfo listed(Camera camera) {
        for (DeviceInfo info : session.getDeviceInfoList()) {
            if (info.getDeviceId().equals(camera.id)) {
                return info;
            }
        }
        return null;
    }

    private static MainActivity startHome() throws InterruptedException {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the cameras tab's list view to exist before tests look for rows.
        TestSupport.waitFor("cameras tab", 10000, () -> home.findViewById(R.id.rv_camera_list) != null);
        return home;
    }

    /** The camera list's row with this name after a layout pass (as the next frame would do), or null. */
    private static View row(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        // An exact 1080x1920 pass makes the RecyclerView bind and lay out its child rows, which it
        // would otherwise do only on a frame.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        RecyclerView list = activity.findViewById(R.id.rv_camera_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches rows on their remark text; only rows laid out as children are searched.
            if (name.equals(text(list.getChildAt(i), R.id.tv_remark))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }


    /** A user's tap on a switch: pressed while it toggles, as the settings screen's listeners require. */
    private static void tap(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    /** A gallery image holding the QR code of this text. */
    private File qrImage(String content) throws Exception {
        // A 400x400 module matrix.
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 400, 400);
        int[] pixels = new int[400 * 400];
        for (int i = 0; i < pixels.length; i++) {
            // Fills pixels row by row, x = i % 400 and y = i / 400; for example i = 401 is pixel
            // (1, 1).
            pixels[i] = matrix.get(i % 400, i / 400) ? Color.BLACK : Color.WHITE;
        }
        // A fixed name in the cache directory, so each call overwrites the previous image.
        File file = new File(app.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            Bitmap.createBitmap(pixels, 400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}

/*
 * Runs the app from its launcher with camera mode saved in preferences, reads the binding QR code
 * the camera screen draws, and then acts as a viewer phone through a ClientSDK bound with that
 * code. startFromLauncher is the shared entry point: it destroys any earlier camera activity,
 * follows MainActivity's redirect to IPCamActivity, decodes the QR and stores the result in the
 * binding field. bindPhone and most assertions read that field. Results that arrive on other
 * threads are collected in atomics or a synchronized list and polled with TestSupport.waitFor,
 * each with a 10-second limit. saveCameraMode prepares preferences and permissions before each
 * test, and stopCamera destroys the activity and restores the default locale afterwards.
 */
package com.veldevio.ipcam.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.TestSupport;
import com.veldevio.ipcam.XkApplication;
import com.veldevio.ipcam.sdk.IPCam;
import com.veldevio.ipcam.sdk.babycry.BabyCryListener;
import com.veldevio.ipcam.sdk.client.ClientSDK;
import com.veldevio.ipcam.sdk.model.StreamCommand;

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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Camera mode (issue 9): the app started with camera mode saved, under Robolectric with the server
 * and native stand-ins. The viewer is a phone-side ClientSDK bound with the code the QR shows.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraModeTest {

    /**
     * The Robolectric application, fetched anew for each test in saveCameraMode.
     */
    private Application app;
    /**
     * A random id per test, so each test's camera is listed under its own device id and status or
     * alarms from other tests cannot match it.
     */
    private String cameraId;
    /**
     * Stays null until startFromLauncher runs, and stopCamera and startFromLauncher use that null
     * to skip teardown.
     */
    private ActivityController<IPCamActivity> controller;
    private IPCamActivity camera;
    /**
     * The URI decoded from the camera's QR code; its "did" and "code" query parameters are what
     * bindPhone binds with.
     */
    private Uri binding;
    /**
     * Captured when JUnit creates the instance for a test, before
     * numbersStayAsciiUnderArabicLocale replaces the default, so stopCamera can put it back.
     */
    private final Locale locale = Locale.getDefault();

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once per class, before any test instance or activity exists.
        TestSupport.ensureServer();
    }

    @Before
    public void saveCameraMode() {
        app = RuntimeEnvironment.getApplication();
        cameraId = "cam-" + UUID.randomUUID();
        // commit() writes synchronously, so the id is stored before the launcher activity is built
        // and reads it.
        app.getSharedPreferences("DeviceIdPreferences", Context.MODE_PRIVATE).edit()
                .putString("device_id", cameraId).commit();
        // The saved startup activity is what startFromLauncher expects MainActivity to forward to;
        // without it the assertion on the next started activity fails.
        app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
                .putString("startup_activity", IPCamActivity.class.getName()).commit();
        // Camera and microphone permissions are granted through the shadow before any activity is
        // built.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void stopCamera() {
        // Still null for tests that never start the camera screen, such as
        // recordCallbackClearedBeforeMainThreadRuns.
        if (controller != null) {
            // Lifecycle calls go in the order pause, stop, destroy, which is the reverse of setup.
            controller.pause().stop().destroy();
        }
        // Undoes the Arabic default so later tests in the same JVM format with the original
        // locale.
        Locale.setDefault(locale);
    }

    @Test
    public void logsInShowsBindingQrAndGoesOnline() throws Exception {
        startFromLauncher();
        // The QR's did parameter must carry the device id saved in saveCameraMode.
        assertEquals(cameraId, binding.getQueryParameter("did"));
        assertEquals("设备状态：已上线", ((TextView) camera.findViewById(R.id.tv_status)).getText().toString());
        View bar = camera.getSupportActionBar().getCustomView(); // grey: its texts all take the dark title colour
        assertEquals(((TextView) bar.findViewById(R.id.tv_action_title)).getCurrentTextColor(),
                ((TextView) bar.findViewById(R.id.tv_action_right)).getCurrentTextColor());

        // A separate viewer is needed because device status is queried through the client side of
        // the SDK.
        ClientSDK phone = bindPhone();
        AtomicReference<String> model = new AtomicReference<>();
        TestSupport.waitFor("online with heartbeat", 10000, () -> {
            // The status call answers through a callback, so it is repeated on each poll. An
            // offline answer stores null, which keeps the wait going until the heartbeat marks the
            // camera online.
            phone.getDeviceStatus(cameraId, (id, online, m, battery, ip) -> model.set(online ? m : null));
            // The expected model string is built the way the heartbeat is expected to report it:
            // brand, a dash, then model.
            return (Build.BRAND + "-" + Build.MODEL).equals(model.get());
        });
    }

    @Test
    public void recordsToFileThatLandsInGallery() throws Exception {
        // The directory the recordings are expected in: an IPCam folder under the app's external
        // Movies directory.
        File recordDir = new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "IPCam");
        // Registers block counts for the record directory, 1,000,000 in total with 500,000 free
        // and 500,000 available, so a free-space query on it reports half the space available.
        ShadowStatFs.registerStats(recordDir, 1_000_000, 500_000, 500_000);
        startFromLauncher();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // Whatever is written to the video row with id 1 is captured in this buffer, so the
        // gallery copy can be compared byte for byte with the file on disk.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), gallery);

        TextView record = camera.findViewById(R.id.bt_record);
        record.performClick();
        // The button's label changes to the stop-recording text once recording is under way;
        // listing files before that point could find none.
        TestSupport.waitFor("recording", 10000, () -> "停止录像".equals(record.getText().toString()));
        File[] files = recordDir.listFiles();
        // Exactly one recording file is expected in the directory.
        assertEquals(1, files.length);
        record.performClick();
        // Stopping the recording is expected to end with an update on the inserted gallery row, so
        // the wait is on update statements and not only on the insert.
        TestSupport.waitFor("in gallery", 10000, () -> !resolver.getUpdateStatements().isEmpty());

        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        // The gallery entry's display name must equal the recorded file's name.
        assertEquals(files[0].getName(), insert.getContentValues().getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        assertArrayEquals(Files.readAllBytes(files[0].toPath()), gallery.toByteArray());
        // After stopping, the label returns to the start-recording text.
        assertEquals("开始录像", record.getText().toString());
    }

    /** Under a locale with its own digits (Arabic) the camera's IP and the phone's alarm query keep ASCII digits. */
    @Test
    public void numbersStayAsciiUnderArabicLocale() throws Exception {
        // Set before the activity starts, so any number the camera formats during startup and
        // heartbeats uses the Arabic locale.
        Locale.setDefault(new Locale("ar"));
        startFromLauncher();
        ClientSDK phone = bindPhone();
        AtomicReference<String> ip = new AtomicReference<>();
        TestSupport.waitFor("heartbeat's IP", 10000, () -> {
            phone.getDeviceStatus(cameraId, (id, online, m, battery, i) -> ip.set(i));
            return "0.0.0.0".equals(ip.get());
        });
        AtomicReference<String> alarms = new AtomicReference<>();
        // The time range runs from 0 to now, with the same 10 and 0 trailing arguments as
        // getDeviceAlarms below.
        phone.getDeviceAlarmsWithTimeRange(cameraId, 0, System.currentTimeMillis(), 10, 0, new ClientSDK.GetAlarmsCallback() {
            // Success is stored as "total N" and failure as the error text, so a failed query
            // shows its error in the assertion message.
            @Override public void onGetAlarmsSuccess(List<ClientSDK.AlarmEvent> list, int total) { alarms.set("total " + total); }
            @Override public void onGetAlarmsFailed(String error) { alarms.set(error); }
        });
        TestSupport.waitFor("alarms", 10000, () -> alarms.get() != null);
        // A freshly started camera has no alarms, so the total is 0.
        assertEquals("total 0", alarms.get());
    }

    /** IPCam: a record-file callback cleared after the file is done, before the main thread runs, is not called. */
    @Test
    public void recordCallbackClearedBeforeMainThreadRuns() throws Exception {
        // IPCam is driven directly here, with no activity or presenter involved.
        IPCam cam = new IPCam();
        cam.setRecordFileCallback(path -> { });
        cam.setRecordPath(app.getCacheDir().getPath());
        // A 720x480 stream of the record type, written under the cache directory set just above.
        cam.startStream("record", 720, 480, 1, 1, false, IPCam.STREAM_TYPE_RECORD);
        // Runs whatever the start posted to the main looper before the stream is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        cam.stopStream();
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms, for up to 10 seconds, until the main looper has a pending task.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(20); // until the native thread has posted the finished file
        }
        // The callback is cleared while the finished-file task is still queued, and the idle that
        // follows runs that task against the cleared callback.
        cam.setRecordFileCallback(null);
        shadowOf(Looper.getMainLooper()).idle();
        // Frees the native side. No activity was started, so stopCamera has nothing to destroy.
        cam.release();
    }

    @Test
    public void obeysStreamStartAndFlashFromViewer() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A gravity sensor is added so the presenter has one to register for; the hasListener
        // checks below depend on it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        startFromLauncher();
        ClientSDK phone = bindPhone();
        // The presenter is read from the activity's field so its streaming state, stream info and
        // sensor registration can be checked.
        IPCamPresenter presenter = (IPCamPresenter) camera.mPresenter;
        // A zoom before any stream zooms the configured camera (mended: it threw on the command thread).
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions thrown on any thread, including the command thread, while the zoom
        // and flash commands run; the previous handler is put back before crash is checked.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        // A zoom command with payload 0.5, sent before any stream exists.
        phone.sendControlCommand(cameraId, new JSONObject().put("cmd", "zoom").put("subcmd", "set").put("payload", 0.5),
                new ClientSDK.ControlCallback() {
                    @Override public void onControlSuccess() { }
                    @Override public void onControlFailed(String error) { }
                });
        TestSupport.waitFor("zoom", 10000, () -> logged("处理变焦命令: 0.5"));

        // Requests a 1280x720 stream from camera index 0.
        StreamCommand command = new StreamCommand();
        command.setWidth(1280);
        command.setHeight(720);
        command.setVideoIndex(0);
        AtomicReference<String> url = new AtomicReference<>();
        phone.startStream(cameraId, command, new ClientSDK.StreamCallback() {
            // Only the start callback is used. It stores the stream URL the server returns, which
            // must then match the presenter's own stream info.
            @Override public void onStreamStarted(String u, boolean isNew, int index, String resolution) { url.set(u); }
            @Override public void onStreamStopped() { }
            @Override public void onStreamFailed(String error) { }
            @Override public void onStreamRevised(String u, int index, String resolution, String message) { }
        });
        TextView switchCamera = camera.findViewById(R.id.bt_switch_camera);
        // MSG_START from the native streamer reaches the presenter only through IPCam's listener.
        TestSupport.waitFor("streaming", 10000, () -> url.get() != null && presenter.isStreaming
                && logged("what = 0,arg1=1,arg2=0") && "切换前置".equals(switchCamera.getText().toString()));
        assertEquals(url.get(), presenter.currentStreamInfo.url);
        // The presenter keeps the requested width of 1280.
        assertEquals(1280, presenter.currentStreamInfo.width);

        phone.sendControlCommand(cameraId, new JSONObject().put("cmd", "flash").put("subcmd", "on"),
                new ClientSDK.ControlCallback() {
                    @Override public void onControlSuccess() { }
                    @Override public void onControlFailed(String error) { }
                });
        // The flash command is confirmed only through the presenter's log line.
        TestSupport.waitFor("torch on", 10000, () -> logged("处理闪光灯命令: 打开"));
        // The handler is restored before the assertion, so a failure here does not leave it
        // installed for later tests.
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertNull(crash.get());

        // Mended: a network error that ends the stream also stops the orientation updates.
        assertTrue(shadowOf(sensors).hasListener(presenter));
        // Logging out must remove that registration.
        presenter.doLogout();
        assertFalse(shadowOf(sensors).hasListener(presenter));
    }

    @Test
    public void cryUploadsPhotoAndPostsAlarm() throws Exception {
        startFromLauncher();
        ClientSDK phone = bindPhone();
        // The presenter implements the cry listener, so detection results can be fed to it
        // directly without audio.
        BabyCryListener detector = (BabyCryListener) camera.mPresenter;

        // A low score followed by a high one; the assertions expect exactly one alarm, carrying
        // 0.9, so 0.29 must not raise an alarm.
        detector.onDetectionResult(0.29f);
        detector.onDetectionResult(0.9f);
        List<ClientSDK.AlarmEvent> alarms = new ArrayList<>();
        TestSupport.waitFor("alarm", 10000, () -> {
            phone.getDeviceAlarms(cameraId, 10, 0, new ClientSDK.GetAlarmsCallback() {
                @Override public void onGetAlarmsSuccess(List<ClientSDK.AlarmEvent> list, int total) {
                    // The callback runs off the test thread, so the list is replaced under its own
                    // lock and read under the same lock in the poll.
                    synchronized (alarms) { alarms.clear(); alarms.addAll(list); }
                }
                @Override public void onGetAlarmsFailed(String error) { }
            });
            synchronized (alarms) { return !alarms.isEmpty(); }
        });
        assertEquals(1, alarms.size());
        assertEquals("babycry", alarms.get(0).getEventType());
        JSONObject data = alarms.get(0).getEventData();
        // The 0.9f float widens to about 0.8999999762 as a double, so the comparison allows a
        // delta of 0.001.
        assertEquals(0.9, data.getDouble("confidence"), 0.001);
        // The photo URL is a file URI whose path holds a device segment and the camera's id.
        File photo = new File(URI.create(data.getString("photoUrl")));
        assertTrue(photo.getPath().contains("/device/") && photo.getPath().contains("/" + cameraId + "/"));
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // The first two bytes must be 0xFF 0xD8, the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // The local copy under the cache's IPCam folder must be gone once the photo has been
        // uploaded.
        assertFalse(new File(new File(app.getCacheDir(), "IPCam"), photo.getName()).exists());
    }

    @Test
    public void bindingUrlIsCachedForOneDay() throws Exception {
        // A cached link whose code, 000000, differs from any newly issued code, so the test can
        // tell reuse from replacement.
        String cached = "http://127.0.0.1:8321/bind?code=000000&did=" + cameraId;
        app.getSharedPreferences("IPCamPreferences", Context.MODE_PRIVATE).edit()
                .putString("binding_url", cached).putString("binding_code", "000000")
                .putLong("binding_timestamp", System.currentTimeMillis() - 23 * 3600_000L).commit();
        startFromLauncher();
        assertEquals(cached, binding.toString());

        // Pushed back to 25 hours, past one day, so the next start must fetch a new link.
        app.getSharedPreferences("IPCamPreferences", Context.MODE_PRIVATE).edit()
                .putLong("binding_timestamp", System.currentTimeMillis() - 25 * 3600_000L).commit();
        // Restarting after a destroy: the native MSG_STOP that arrives after release() must be ignored.
        startFromLauncher();
        // The new link must carry a different code but still the same device id.
        assertTrue(!"000000".equals(binding.getQueryParameter("code")) && cameraId.equals(binding.getQueryParameter("did")));
        // Binding with the new code proves the server accepts it before the test checks that the
        // link was saved.
        bindPhone();
        // The freshly shown link must be written back as the cached binding URL.
        TestSupport.waitFor("new link cached", 10000, () -> binding.toString().equals(app
                .getSharedPreferences("IPCamPreferences", Context.MODE_PRIVATE).getString("binding_url", null)));
    }

    /**
     * Starts, or restarts, the camera screen the way a user launch would and decodes its QR code
     * into the binding field; every other step depends on binding being current.
     */
    private void startFromLauncher() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        // Only create() runs, which is enough for the launcher to read the saved startup activity
        // and start the next one.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(IPCamActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume with the launcher's own intent, as a real launch
        // would.
        controller = Robolectric.buildActivity(IPCamActivity.class, next).setup();
        camera = controller.get();
        ImageView qr = camera.findViewById(R.id.iv_qrcode);
        // The QR drawable is set asynchronously, so the bitmap is read only after it appears.
        TestSupport.waitFor("QR code", 10000, () -> qr.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // One ARGB int per pixel, row by row, which is the layout RGBLuminanceSource expects.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // PURE_BARCODE: the bitmap is the generated code itself; without it the finder search misses ~1% of codes.
        binding = Uri.parse(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
    }

    /** A viewer phone with fresh ids, bound with the code the camera's QR shows. */
    private ClientSDK bindPhone() throws Exception {
        // Each call makes a new client on the app's server URL, so calling it twice gives two
        // separate phones.
        ClientSDK phone = new ClientSDK(((XkApplication) app).getServerUrl());
        phone.initialize("phone-" + UUID.randomUUID(), "hw-" + UUID.randomUUID(), (id, online) -> { });
        AtomicBoolean bound = new AtomicBoolean();
        // Code and device id both come from the decoded QR; the name is the room name the binding
        // stores.
        phone.bindDeviceWithCode(binding.getQueryParameter("code"), binding.getQueryParameter("did"), "客厅",
                new ClientSDK.BindCallback() {
                    @Override public void onBindSuccess() { bound.set(true); }
                    @Override public void onBindFailed(String error) { }
                });
        // Blocks until the server confirms the binding, so the caller can query status or alarms
        // at once.
        TestSupport.waitFor("bound", 10000, bound::get);
        return phone;
    }

    /**
     * True when any log entry under the presenter's tag matches the message exactly, not as a
     * substring.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("IPCamPresenter").stream().anyMatch(l -> message.equals(l.msg));
    }
}

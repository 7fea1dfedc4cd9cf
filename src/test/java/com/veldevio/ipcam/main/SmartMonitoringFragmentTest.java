/*
 * Drives smart-monitoring alarms end to end: it registers a client, binds two cameras through
 * their binding codes, uploads a photo, and has each camera report a cry alarm. It then checks the
 * second home tab's day-and-device groups, the device chips, the detail screen and photo viewer,
 * live alarms, a list reload and a recreation. Every asynchronous step sets an AtomicReference
 * that TestSupport.waitFor polls; null means no callback yet. Process-wide singletons are reset
 * before each test. A further test feeds SmartEventManager from an in-memory ClientSDK subclass to
 * check paging and the next load window.
 */
package com.veldevio.ipcam.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.TestSupport;
import com.veldevio.ipcam.XkApplication;
import com.veldevio.ipcam.preview.ScreenshotViewActivity;
import com.veldevio.ipcam.sdk.client.ClientSDK;
import com.veldevio.ipcam.sdk.cloud.AGCStorageManager;
import com.veldevio.ipcam.sdk.cloud.StorageUploadCallback;
import com.veldevio.ipcam.sdk.device.DeviceSDK;
import com.veldevio.ipcam.sdk.model.DeviceInfo;
import com.veldevio.ipcam.sdk.model.MembershipInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Smart monitoring (issue 6): alarms a camera reports through the server, on the second tab of the
 * monitor home, the device filter, the detail screen and its photo, live alarms; then the filter chips.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1600dp") // a screen tall enough to show every group row
public class SmartMonitoringFragmentTest {

    /**
     * Set in freshSession, which runs before every test.
     */
    private XkApplication app;

    @Before
    public void freshSession() throws Exception {
        TestSupport.ensureServer();
        app = (XkApplication) RuntimeEnvironment.getApplication();
        // The app's singletons outlive a test's application.
        SmartEventManager.reset();
        // Destroying the session drops any client registered by an earlier test, so each test
        // registers its own or stays unregistered.
        ClientSessionMgr.getInstance(app).destroy();
        // The filter-bar test relies on starting signed out, so that no camera list arrives.
        AGConnectAuth.getInstance().signOut();
    }

    @Test
    public void showsAlarmsByDayAndDeviceFiltersOpensPhotoAndTakesLiveAlarms() throws Exception {
        AGConnectAuth.getInstance().signInAnonymously();
        // Runs work the sign-in posted to the main looper before registration starts.
        shadowOf(Looper.getMainLooper()).idle();
        AtomicReference<String> registered = new AtomicReference<>();
        ClientSessionMgr.getInstance(app).registerClient(new ClientSDK.ClientRegisterCallback() {
            @Override
            public void onRegisterSuccess(boolean isNewClient, String accountName, MembershipInfo membershipInfo) {
                registered.set("ok");
            }

            @Override
            public void onRegisterFailed(String error) {
                registered.set(error);
            }
        });
        TestSupport.waitFor("register", 10000, () -> registered.get() != null);
        // Comparing against "ok" makes a failed registration show the server's error text in the
        // assertion.
        assertEquals("ok", registered.get());

        // The ids start "cam-a-" and "cam-b-", so the living room sorts first within today's
        // groups, as the assertion on the group order expects.
        DeviceSDK livingRoom = bindCamera("a", "客厅");
        DeviceSDK bedroom = bindCamera("b", "卧室");
        // Both cameras report the same uploaded photo URL, which the detail and viewer checks
        // later compare against.
        String photoUrl = uploadPhoto();
        report(livingRoom, photoUrl);
        report(bedroom, photoUrl);

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor("home", 10000, () -> home.get().findViewById(R.id.tab_home) != null);
        TabLayout tabs = home.get().findViewById(R.id.tab_home);
        // Tab index 1 is the smart monitoring tab; clicking its view selects it as a user would.
        tabs.getTabAt(1).view.performClick();
        TestSupport.waitFor("two groups", 10000, () -> groups(home.get()).size() == 2);
        // Each row reads "date - remark count"; both alarms were reported just now, so both fall
        // under 今天.
        assertEquals("[今天 - 客厅 1条消息, 今天 - 卧室 1条消息]", groups(home.get()).toString());

        chip(home.get(), "客厅").performClick();
        // With one camera's chip selected, the date label drops the remark, giving the single row
        // "今天 1条消息".
        TestSupport.waitFor("filtered", 10000, () -> groups(home.get()).toString().equals("[今天 1条消息]"));
        chip(home.get(), "全部").performClick();
        TestSupport.waitFor("all", 10000, () -> groups(home.get()).size() == 2);

        // The bedroom's group opens the detail screen, whose event opens the photo.
        RecyclerView list = home.get().findViewById(R.id.recycler_view);
        // Child 1 is the bedroom row, because the groups sort living room first.
        list.getChildAt(1).performClick();
        Intent detailIntent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(DeviceEventDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        // Home is paused and stopped as if covered by the detail screen, then restarted further
        // down in the same order Android uses.
        home.pause().stop();
        ActivityController<DeviceEventDetailActivity> detail =
                Robolectric.buildActivity(DeviceEventDetailActivity.class, detailIntent).setup();
        RecyclerView events = detail.get().findViewById(R.id.recycler_view);
        // Only one bedroom alarm exists at this point, so the detail list shows one row.
        TestSupport.waitFor("detail event", 10000, () -> events.getChildCount() == 1);
        events.getChildAt(0).performClick();
        Intent photoIntent = shadowOf(detail.get()).getNextStartedActivity();
        assertEquals(ScreenshotViewActivity.class.getName(), photoIntent.getComponent().getClassName());
        // The viewer receives the uploaded URL unchanged in the "screenshot_path" extra.
        assertEquals(photoUrl, photoIntent.getStringExtra("screenshot_path"));
        Activity viewer = Robolectric.buildActivity(ScreenshotViewActivity.class, photoIntent).setup().get();
        // The viewer must stay open with that URL rather than finishing at once.
        assertFalse(viewer.isFinishing());

        // Back on the tab: a live alarm shows at once in its camera's group, and the next load (the
        // camera list reloads on every reconnect) still holds both cameras, as the tab's "all" chip says.
        detail.pause().stop().destroy();
        home.restart().start().resume();
        // A second bedroom report raises that group to 2 without adding a third group.
        report(bedroom, photoUrl);
        TestSupport.waitFor("live alarm", 10000, () -> groups(home.get()).contains("今天 - 卧室 2条消息"));
        assertEquals(2, groups(home.get()).size());
        // Forces the camera-list reload that a reconnect would cause; the groups must come back
        // for both cameras, with the living room still first.
        ClientSessionMgr.getInstance(app).updateCameraList();
        TestSupport.waitFor("reload of all cameras", 10000, () -> groups(home.get()).size() == 2);
        assertEquals("今天 - 客厅 1条消息", groups(home.get()).get(0));

        // Recreated in the same process (a rotation), the home's new session still takes live alarms.
        ActivityController<MainActivity> again = home.recreate();
        ((TabLayout) again.get().findViewById(R.id.tab_home)).getTabAt(1).view.performClick();
        // The recreated activity shows the tab again, so its fresh fragment must reload both
        // cameras' groups.
        TestSupport.waitFor("reload after recreation", 10000, () -> groups(again.get()).size() == 2);
        report(livingRoom, photoUrl);
        TestSupport.waitFor("live alarm after recreation", 10000, () -> groups(again.get()).contains("今天 - 客厅 2条消息"));

        // Disconnecting both cameras keeps their connections from outlasting the test.
        livingRoom.disconnect();
        bedroom.disconnect();
    }

    @Test
    public void filterBarKeepsOneAllChipWhenNoCameraListComes() throws Exception {
        // Signed out, the camera list never arrives to rebuild the bar.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor("home", 10000, () -> home.get().findViewById(R.id.tab_home) != null);
        ((TabLayout) home.get().findViewById(R.id.tab_home)).getTabAt(1).view.performClick();
        // The filter bar exists only once the second tab's view is inflated.
        TestSupport.waitFor("filter bar", 10000, () -> home.get().findViewById(R.id.device_filter_layout) != null);
        chip(home.get(), "全部").performClick();
        // Clicking "全部" twice must not add chips; after idling, the bar still holds exactly one.
        chip(home.get(), "全部").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) home.get().findViewById(R.id.device_filter_layout)).getChildCount());
        // TestSupport.contrast must return at least 3 for the selected chip's text.
        assertTrue(TestSupport.contrast((TextView) chip(home.get(), "全部")) >= 3); // the selected chip reads

        // Mended: the tab's view made again leaves no device list listener of the old one behind.
        List<ClientSessionMgr.OnResponseCallback> listeners = ClientSessionMgr.getInstance(app).responseCallbacks;
        // The listener count is taken before the fragment's view is torn down and rebuilt.
        int before = listeners.size();
        Fragment smart = home.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SmartMonitoringFragment).findFirst().get();
        home.get().getSupportFragmentManager().beginTransaction().detach(smart).commitNow();
        // commitNow runs detach then attach at once, destroying and recreating the fragment's
        // view; an equal count means the old view's listener was removed when the new one was
        // added.
        home.get().getSupportFragmentManager().beginTransaction().attach(smart).commitNow();
        assertEquals(before, listeners.size());
    }

    /** Mended: every page of a camera's alarms loads, a null list entry is passed over, the next load starts where the window ended. */
    @Test
    public void loadsEveryPageAndGoesOnWhereTheWindowEnded() {
        // Records the start and end of every time window SmartEventManager requests.
        List<long[]> windows = new ArrayList<>();
        // This subclass answers each request synchronously from memory, so loadEvents returns with
        // every page already delivered.
        ClientSDK server = new ClientSDK(app.getServerUrl()) {
            @Override
            public void getDeviceAlarmsWithTimeRange(String deviceId, long start, long end, int limit, int offset,
                                                     GetAlarmsCallback callback) {
                windows.add(new long[] {start, end});
                List<AlarmEvent> page = new ArrayList<>();
                // Serves indexes offset up to, but not including, min(offset + limit, 60): with
                // limit 20 and offset 40 that is 40..59, and offset 60 gives an empty page.
                for (int i = offset; i < Math.min(offset + limit, 60); i++) {
                    // While i stays below 60, i / 60 is 0 and i % 60 equals i, so the times run
                    // from 10:00:00 to 10:00:59.
                    page.add(new AlarmEvent(i, "babycry", new JSONObject(), String.format("2026-12-01 10:%02d:%02d", i / 60, i % 60)));
                }
                // Always reports 60 as the total, the count the manager must reach by paging.
                callback.onGetAlarmsSuccess(page, 60);
            }
        };
        SmartEventManager manager = SmartEventManager.getInstance();
        manager.initialize(app, server);
        List<SmartMonitoringFragment.SmartEvent> shown = new ArrayList<>();
        manager.setEventLoadCallback(new SmartEventManager.EventLoadCallback() {
            // Each load replaces the list, so shown holds only the latest result.
            @Override public void onEventsLoaded(List<SmartMonitoringFragment.SmartEvent> events) { shown.clear(); shown.addAll(events); }
            @Override public void onEventLoadFailed(String error) { }
            @Override public void onLoadingStatusChanged(boolean isLoading) { }
            @Override public void onNewEventReceived(SmartMonitoringFragment.SmartEvent event) { }
        });
        // The null entry comes first; the manager must skip it and still attach the living room's
        // remark.
        manager.updateDeviceList(Arrays.asList(null, new DeviceInfo("cam", "客厅", true)));
        manager.loadEvents(true);
        // 60 events means every page was fetched and merged, not only the first.
        assertEquals(60, shown.size());
        assertEquals("客厅", shown.get(0).getDeviceRemark());

        // The last window's end is where the next incremental load must begin.
        long end = windows.get(windows.size() - 1)[1];
        manager.loadIncrementalEvents();
        // The incremental window starts exactly at the previous end, leaving no gap or overlap
        // between loads.
        assertEquals(end, windows.get(windows.size() - 1)[0]);
    }

    /** Camera side: log in and show a binding code; phone side: bind with it. Groups of a day sort by id. */
    private DeviceSDK bindCamera(String order, String remark) throws Exception {
        // A random UUID keeps each run's device id new on the server; the order letter comes first
        // so ids sort as intended.
        String deviceId = "cam-" + order + "-" + UUID.randomUUID();
        DeviceSDK camera = new DeviceSDK(app.getServerUrl());
        // Incoming commands are ignored; the camera here only logs in, issues a code and reports
        // alarms.
        camera.initialize(deviceId, (cmd, subCmd, payload, from, rawData) -> { });
        AtomicReference<String> code = new AtomicReference<>();
        camera.login(new DeviceSDK.LoginCallback() {
            @Override
            public void onLoginSuccess() {
                // The binding code can only be requested after login succeeds; either failure
                // leaves code null, so the waitFor below times out.
                camera.getBindingUrl(new DeviceSDK.BindingUrlCallback() {
                    @Override
                    public void onGetBindingUrlSuccess(String bindingUrl, String bindingCode) {
                        code.set(bindingCode);
                    }

                    @Override
                    public void onGetBindingUrlFailed(String message) {
                    }
                });
            }

            @Override
            public void onLoginFailed(String message) {
            }
        });
        TestSupport.waitFor("binding code", 10000, () -> code.get() != null);
        AtomicReference<Boolean> bound = new AtomicReference<>();
        // Binds through the session manager's ClientSDK, so a client must already be registered.
        ClientSessionMgr.getInstance(app).getClientSDK().bindDeviceWithCode(code.get(), deviceId, remark,
                new ClientSDK.BindCallback() {
                    @Override
                    public void onBindSuccess() {
                        bound.set(true);
                    }

                    @Override
                    public void onBindFailed(String error) {
                        bound.set(false);
                    }
                });
        TestSupport.waitFor("bind", 10000, () -> bound.get() != null);
        // A rejected code sets false and fails here with a clear assertion instead of a timeout.
        assertEquals(true, bound.get());
        return camera;
    }

    /** The camera's photo goes to cloud storage first, as the camera's cry alarm does. */
    private String uploadPhoto() throws Exception {
        File photo = new File(app.getCacheDir(), "cry.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a tiny 8x8 JPEG at quality 90, just enough for a real upload.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AtomicReference<String> url = new AtomicReference<>();
        // A random object path keeps runs from overwriting each other's photo.
        AGCStorageManager.getInstance().uploadPhoto(photo.getPath(), "device/" + UUID.randomUUID() + ".jpg",
                new StorageUploadCallback() {
                    @Override
                    public void onUploadSuccess(String downloadUrl) {
                        url.set(downloadUrl);
                    }

                    @Override
                    public void onUploadFailed(String errorMessage) {
                    }

                    @Override
                    public void onUploadProgress(double progress) {
                    }
                });
        // The upload's failure and progress callbacks do nothing, so a failure shows up as this
        // wait timing out.
        TestSupport.waitFor("upload", 10000, () -> url.get() != null);
        return url.get();
    }

    private void report(DeviceSDK camera, String photoUrl) throws Exception {
        // The current timestamp places the alarm in today's group.
        JSONObject data = new JSONObject().put("photoUrl", photoUrl).put("confidence", 0.9)
                .put("timestamp", System.currentTimeMillis());
        AtomicReference<Boolean> reported = new AtomicReference<>();
        camera.reportAlarmEvent("babycry", data, new DeviceSDK.AlarmCallback() {
            @Override
            public void onAlarmReportSuccess() {
                reported.set(true);
            }

            @Override
            public void onAlarmReportFailed(String error) {
                reported.set(false);
            }
        });
        TestSupport.waitFor("alarm report", 10000, () -> reported.get() != null);
        // Waiting for the report to be acknowledged means the alarm has reached the server before
        // the screen is checked.
        assertEquals(true, reported.get());
    }

    /** The group rows on the smart monitoring tab, as "date count". */
    private static List<String> groups(Activity home) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // The null check returns an empty list before the tab is inflated, so waitFor can poll
        // from the start; only laid-out rows count, which is why the screen is made tall.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.event_date)).getText() + " "
                    + ((TextView) row.findViewById(R.id.event_count)).getText());
        }
        return rows;
    }

    private static View chip(Activity home, String text) {
        ViewGroup chips = home.findViewById(R.id.device_filter_layout);
        for (int i = 0; i < chips.getChildCount(); i++) {
            // The match is on exact chip text, so "全部" and each camera remark are told apart.
            if (((TextView) chips.getChildAt(i)).getText().toString().equals(text)) {
                return chips.getChildAt(i);
            }
        }
        // Throws an AssertionError naming the missing chip, which fails the test instead of
        // returning null.
        throw new AssertionError("no chip " + text);
    }
}

package com.veldevio.ipcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.veldevio.ipcam.main.MainActivity;
import com.veldevio.ipcam.sdk.model.MembershipInfo;

import org.junit.Assert;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the stand-in server (stubs/server) started once for the run, waiting while the main
 * looper runs, the one way a test makes a client paid (the app's membership cache), and walking the
 * app's screens.
 */
public final class TestSupport {

    private static final int PORT = 8321;
    private static Process server;

    private TestSupport() {
    }

    public static synchronized void ensureServer() throws Exception {
        if (isListening()) {
            return;
        }
        server = new ProcessBuilder("node", "stubs/server/server.js")
                .directory(new File(System.getProperty("user.dir")))
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
        long end = System.currentTimeMillis() + 15000;
        while (!isListening()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("stand-in server did not start");
            }
            Thread.sleep(100);
        }
    }

    private static boolean isListening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Seeds ClientSessionMgr's membership cache with a valid membership (tests only). */
    public static void seedPaidMembership(Context context) {
        MembershipInfo paid = new MembershipInfo(true, "2099-12-31", "yearly", 300, 0, 5);
        context.getSharedPreferences("membership_prefs", Context.MODE_PRIVATE).edit()
                .putString("membership_info", new Gson().toJson(paid))
                .putLong("membership_timestamp", System.currentTimeMillis())
                .commit();
    }

    /** The app started from its launcher, on the Mine tab. */
    public static MainActivity mineTab() throws InterruptedException {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tab_home)).getTabAt(2).select();
        waitFor("mine tab", 10000, () -> home.findViewById(R.id.ll_user) != null);
        return home;
    }

    /** Clicks the view and starts the screen it opens, which must be the given one. */
    public static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        from.findViewById(viewId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

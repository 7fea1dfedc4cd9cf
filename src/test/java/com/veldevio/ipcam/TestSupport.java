package com.veldevio.ipcam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.veldevio.ipcam.sdk.model.MembershipInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the stand-in server (stubs/server) started once for the run, waiting while the main
 * looper runs, and the one way a test makes a client paid (the app's membership cache).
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
}

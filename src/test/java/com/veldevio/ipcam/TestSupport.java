package com.veldevio.ipcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.veldevio.ipcam.main.MainActivity;
import com.veldevio.ipcam.sdk.model.MembershipInfo;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the stand-in server (stubs/server) started once for the run, waiting while the main
 * looper runs, the one way a test makes a client paid (the app's membership cache), starting a
 * launcher entry, printing a screen and walking the app's screens.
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

    /** A screen that is left (leave runs, as its onDestroy would) the moment its presenter shows loading. */
    public static <V> V leftOnLoading(Class<V> viewType, Runnable leave) {
        return viewType.cast(Proxy.newProxyInstance(viewType.getClassLoader(), new Class<?>[] {viewType},
                (proxy, method, args) -> {
                    if (method.getName().equals("showLoading")) {
                        leave.run();
                    }
                    return null;
                }));
    }

    /** Waits ms with the main looper held, so answers under way queue behind what was posted at once; then runs it. */
    public static void idleAfter(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Seeds ClientSessionMgr's membership cache with a valid membership (tests only). */
    public static void seedPaidMembership(Context context) {
        MembershipInfo paid = new MembershipInfo(true, "2099-12-31", "yearly", 300, 0, 5);
        context.getSharedPreferences("membership_prefs", Context.MODE_PRIVATE).edit()
                .putString("membership_info", new Gson().toJson(paid))
                .putLong("membership_timestamp", System.currentTimeMillis())
                .commit();
    }

    /** The launcher entry with this label, resolved from the launcher intent as Android starts it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch(String label) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packages = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        for (ResolveInfo entry : packages.queryIntentActivities(launcher, 0)) {
            if (label.equals(entry.loadLabel(packages).toString())) {
                Intent start = new Intent(launcher).setClassName(context, entry.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return Robolectric.buildActivity((Class<T>) Class.forName(entry.activityInfo.name), start);
            }
        }
        throw new AssertionError("no launcher entry " + label);
    }

    /** Prints the texts the activity's screen shows and saves it as target/fileName; returns the texts. */
    public static String printScreen(Activity activity, String fileName) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", fileName))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder screen = new StringBuilder("== screen of " + activity.getClass().getSimpleName()
                + " (target/" + fileName + ")\n");
        printTexts(root, screen);
        System.out.println(screen);
        return screen.toString();
    }

    private static void printTexts(View view, StringBuilder out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The contrast ratio of a view's text on its solid placeholder background (needs native graphics). */
    public static double contrast(TextView view) {
        Bitmap shape = ((BitmapDrawable) view.getBackground()).getBitmap();
        int background = shape.getPixel(shape.getWidth() / 2, shape.getHeight() / 2);
        double text = Color.luminance(view.getCurrentTextColor());
        double back = Color.luminance(background);
        return (Math.max(text, back) + 0.05) / (Math.min(text, back) + 0.05);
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

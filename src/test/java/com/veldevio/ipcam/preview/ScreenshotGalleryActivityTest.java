/*
 * Drives one screenshot through the app under Robolectric: a small JPEG is written at a path from
 * ScreenshotUtil, the third tab of MainActivity opens the gallery, its row opens the viewer, and
 * the viewer shares and deletes the file. Robolectric only records started intents, so each next
 * activity is built by hand from the intent the previous one started. The failing MediaStore copy
 * is checked before the successful share, and the gallery is resumed last to check its empty
 * state.
 */
package com.veldevio.ipcam.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.TestSupport;
import com.veldevio.ipcam.main.MainActivity;
import com.veldevio.ipcam.util.ScreenshotUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * The screenshot gallery (issue 7): from the Mine tab's 相册 row, a saved screenshot is listed, shown,
 * shared and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotGalleryActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.ensureServer();
    }

    @Test
    public void listsShowsSharesAndDeletesAScreenshot() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File shot = new File(ScreenshotUtil.createScreenshotFilePath(app, "test"));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // Under the NATIVE graphics mode set on the class this writes real JPEG bytes, which
            // the viewer must decode before its drawable appears.
            Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // The tab bar is clicked only once it exists; tab index 2 is the Mine tab holding the
        // gallery row.
        TestSupport.waitFor("home", 10000, () -> home.get().findViewById(R.id.tab_home) != null);
        ((TabLayout) home.get().findViewById(R.id.tab_home)).getTabAt(2).view.performClick();
        TestSupport.waitFor("mine tab", 10000, () -> home.get().findViewById(R.id.cl_screenshot_gallery) != null);
        home.get().findViewById(R.id.cl_screenshot_gallery).performClick();
        // The click only records the intent; the gallery is then built from that same intent so it
        // gets whatever extras were set.
        Intent galleryIntent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ScreenshotGalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());
        ActivityController<ScreenshotGalleryActivity> gallery =
                Robolectric.buildActivity(ScreenshotGalleryActivity.class, galleryIntent).setup();

        RecyclerView list = gallery.get().findViewById(R.id.recycler_view);
        TestSupport.waitFor("listed", 10000, () -> list.getChildCount() == 1);
        String name = ((TextView) list.getChildAt(0).findViewById(R.id.tv_screenshot_name)).getText().toString();
        // The row shows the name without its cam_ prefix and .jpg suffix, so adding them back must
        // give the file's name.
        assertEquals(shot.getName(), "cam_" + name + ".jpg");
        list.getChildAt(0).performClick();
        Intent viewIntent = shadowOf(gallery.get()).getNextStartedActivity();
        assertEquals(shot.getAbsolutePath(), viewIntent.getStringExtra("screenshot_path"));
        // The gallery is paused and stopped as if covered by the viewer, so it can be restarted at
        // the end.
        gallery.pause().stop();

        ActivityController<ScreenshotViewActivity> viewer =
                Robolectric.buildActivity(ScreenshotViewActivity.class, viewIntent).setup();
        ImageView photo = viewer.get().findViewById(R.id.photo_view);
        TestSupport.waitFor("shown", 10000, () -> photo.getDrawable() != null);
        assertNull(viewer.get().getSupportActionBar()); // it draws its own title bar

        // A copy into the gallery that fails leaves no empty row there.
        Uri firstRow = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        // The test expects the viewer's first MediaStore insert to be row 1, whose stream throws
        // on every write.
        shadowOf(app.getContentResolver()).registerOutputStream(firstRow, new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("storage full"); }
        });
        viewer.get().findViewById(R.id.bt_share).performClick();
        // getDeletedUris lists every URI deleted through this resolver, so equality with a
        // one-item list also shows nothing else was deleted.
        assertEquals(List.of(firstRow), shadowOf(app.getContentResolver()).getDeletedUris());

        viewer.get().findViewById(R.id.bt_share).performClick();
        Intent chooser = shadowOf(viewer.get()).getNextStartedActivity();
        // A successful share starts a chooser wrapping an ACTION_SEND intent whose EXTRA_STREAM
        // carries the image.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        viewer.get().findViewById(R.id.bt_delete).performClick();
        assertFalse(shot.exists());
        assertTrue(viewer.get().isFinishing());
        viewer.pause().stop().destroy();
        // With its only file deleted, the resumed gallery is expected to show the no-screenshots
        // text.
        gallery.restart().start().resume();
        assertEquals(View.VISIBLE, gallery.get().findViewById(R.id.tv_no_screenshots).getVisibility());
    }
}

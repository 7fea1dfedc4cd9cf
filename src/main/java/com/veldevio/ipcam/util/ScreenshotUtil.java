package com.veldevio.ipcam.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Utility class for managing screenshot files and operations
 */
public class ScreenshotUtil {
    private static final String TAG = "ScreenshotUtil";
    private static final String SCREENSHOT_DIR = "ipcam/screenshots";

    /**
     * Get all screenshot files sorted by modification time (newest first)
     *
     * @param context Application context
     * @return Array of screenshot files
     */
    public static File[] getAllScreenshots(Context context) {
        File dir = getScreenshotDir(context);
        if (!dir.exists()) {
            return new File[0];
        }

        // Case-sensitive: only lower-case .jpg names are listed, which matches the names
        // createScreenshotFilePath builds.
        File[] files = dir.listFiles(file -> 
            file.isFile() && file.getName().endsWith(".jpg"));

        if (files == null) {
            return new File[0];
        }

        // Sort by modification time, newest first
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });

        return files;
    }

    /**
     * Create a timestamped file path for new screenshot
     *
     * @param context Application context
     * @param prefix Filename prefix
     * @return Full path of the file to be created
     */
    public static String createScreenshotFilePath(Context context, String prefix) {
        File dir = getScreenshotDir(context);
        if (!dir.exists()) {
            boolean created = dir.mkdirs();
            if (!created) {
                Log.e(TAG, "Failed to create screenshot directory");
                // Callers must handle null when the directory cannot be created.
                return null;
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timestamp = sdf.format(new Date());
        // Names follow cam_<prefix>_yyyyMMdd_HHmmss.jpg, so two calls with the same prefix within
        // one second return the same path.
        String fileName = "cam_" + prefix + "_" + timestamp + ".jpg";
        File file = new File(dir, fileName);

        return file.getAbsolutePath();
    }

    /**
     * Get screenshot directory path
     */
    private static File getScreenshotDir(Context context) {
        // This is the app-specific Pictures directory, which needs no storage permission and is
        // removed when the app is uninstalled.
        File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(picturesDir, SCREENSHOT_DIR);
    }

    /**
     * Delete a screenshot file
     */
    public static boolean deleteScreenshot(String filePath) {
        File file = new File(filePath);
        return file.exists() && file.delete();
    }
}

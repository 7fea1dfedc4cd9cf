package com.veldevio.ipcam.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Video utility class for managing video recordings
 */
public class VideoUtil {
    private static final String TAG = "VideoUtil";
    private static final String VIDEO_DIR = "手机智能监控";

    /**
     * Create video file path in public DCIM directory
     */
    public static String createVideoFilePath(Context context, String prefix) {
        try {
            // Try public DCIM directory first
            File publicDir = getVideoDir();
            // DCIM is tried first. Movies is used only when the DCIM folder is missing and mkdirs
            // fails.
            if (!publicDir.exists()) {
                boolean created = publicDir.mkdirs();
                if (!created) {
                    Log.w(TAG, "Failed to create public video directory, trying movies directory");
                    // Fallback to movies directory if DCIM fails
                    publicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), VIDEO_DIR);
                    // If the Movies folder already exists, it is used without creating anything.
                    if (!publicDir.exists()) {
                        created = publicDir.mkdirs();
                        if (!created) {
                            Log.e(TAG, "Failed to create video directory");
                            return null;
                        }
                    }
                }
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String timestamp = sdf.format(new Date());
            // Names follow prefix_yyyyMMdd_HHmmss.mp4 at one-second resolution, so two recordings
            // with the same prefix started within the same second share a path.
            String fileName = prefix + "_" + timestamp + ".mp4";
            File videoFile = new File(publicDir, fileName);

            String filePath = videoFile.getAbsolutePath();
            Log.d(TAG, "Created video file path: " + filePath);
            return filePath;
        } catch (Exception e) {
            Log.e(TAG, "Error creating video file path: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Get video directory path
     */
    private static File getVideoDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), VIDEO_DIR);
    }

    /**
     * Get all video files sorted by modification time (newest first)
     *
     * @return Array of video files
     */
    public static File[] getAllVideos() {
        File dir = getVideoDir();
        if (!dir.exists()) {
            // As in createVideoFilePath: without the DCIM folder, recordings go to Movies.
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), VIDEO_DIR);
        }
        if (!dir.exists()) {
            return new File[0];
        }

        // Lists the recordings folder, takes lower-case .mp4 names only, and sorts them newest
        // first.
        File[] files = dir.listFiles(file ->
                file.isFile() && file.getName().endsWith(".mp4"));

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
     * Delete a video file
     *
     * @param filePath Path to the video file
     * @return true if deleted successfully
     */
    public static boolean deleteVideo(String filePath) {
        File file = new File(filePath);
        return file.exists() && file.delete();
    }

    /**
     * Format duration in seconds to MM:SS format
     */
    public static String formatDuration(long seconds) {
        // Minutes are not capped at 59, so 125 gives 02:05 and 3725 gives 62:05.
        long minutes = seconds / 60;
        long remainingSeconds = seconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, remainingSeconds);
    }

    /**
     * Scan video file to make it visible in gallery
     */
    public static void scanVideoFile(Context context, String filePath) {
        Log.d(TAG, "Scanning video file: " + filePath);

        // Verify file exists before scanning
        File file = new File(filePath);
        if (!file.exists()) {
            Log.e(TAG, "Video file does not exist: " + filePath);
            return;
        }

        Log.d(TAG, "File exists, size: " + file.length() + " bytes");

        try {
            // The application context keeps the scan from holding on to an activity. The scan
            // finishes asynchronously, after this method has returned.
            MediaScannerConnection.scanFile(
                    context.getApplicationContext(),
                    new String[]{filePath},
                    new String[]{"video/mp4"},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // A null uri means the scanner did not add the file to the media
                            // store.
                            if (uri != null) {
                                Log.d(TAG, "Media scan completed successfully for: " + path + ", uri: " + uri);
                            } else {
                                Log.w(TAG, "Media scan completed but uri is null for: " + path);
                            }
                        }
                    });
            Log.d(TAG, "MediaScannerConnection.scanFile called successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error scanning video file: " + e.getMessage(), e);
        }
    }
}

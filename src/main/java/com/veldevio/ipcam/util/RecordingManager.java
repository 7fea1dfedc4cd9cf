/*
 * Keeps free space on the filesystem that holds a recordings directory at or above 1 GiB by
 * deleting the oldest video files first. ensureAvailableSpace reads free space through StatFs and
 * gathers the video files of the whole directory tree, sorted by last-modified time. It then
 * deletes them one at a time, rechecking free space before each, until the threshold is met or the
 * list runs out. Each deletion first removes the file's MediaStore entry, and an optional callback
 * hears of every deleted file and of failure. A self-reposting Runnable on a main-looper Handler
 * repeats the check every minute between startAutoCheck and stopAutoCheck or release.
 */
package com.veldevio.ipcam.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 录像管理类，负责录像存储空间管理
 * 功能包括：
 * - 检查可用存储空间
 * - 以时间为维度从前往后清理文件
 * - 保证有足够空间存放下一个录像文件
 * - 支持自动检测功能
 */
public class RecordingManager {

    private static final String TAG = "RecordingManager";
    // 最小可用空间阈值（1GB）
    private static final long MIN_AVAILABLE_SPACE = 1024 * 1024 * 1024;
    
    // 自动检测间隔（1分钟）
    private static final long AUTO_CHECK_INTERVAL = 60 * 1000; // 1分钟（毫秒）

    /**
     * Used only to remove a file's MediaStore entry before deleting it; when null, files are
     * deleted from disk only.
     */
    private Context mContext;
    /**
     * Both the root scanned recursively for videos and the path given to StatFs. If it is null or
     * missing, every space query returns 0 and the file list is empty, so ensureAvailableSpace
     * reports failure and fires onInsufficientSpace.
     */
    private File mRecordDirectory;
    /**
     * Optional: every use checks for null, so without a callback the manager works silently.
     */
    private RecordingSpaceCallback mSpaceCallback;
    
    // 自动检测相关
    private Handler mHandler;
    /**
     * Set before the first post and cleared before removeCallbacks. The runnable reads it after
     * each check, so clearing it from inside a callback during a run also ends the chain.
     */
    private boolean isAutoCheckEnabled = false;
    /**
     * Built once so the same instance is posted and later removed, since removeCallbacks matches
     * the Runnable object itself.
     */
    private Runnable mAutoCheckRunnable;

    /**
     * 空间管理回调接口
     */
    public interface RecordingSpaceCallback {
        /**
         * 当存储空间不足时调用
         */
        void onInsufficientSpace();

        /**
         * 当文件被删除时调用
         *
         * @param deletedFile 被删除的文件
         */
        void onFileDeleted(File deletedFile);
        
        /**
         * 当自动检测发现空间不足时调用
         *
         * @param currentAvailable 当前可用空间
         * @param requiredSpace 需要的空间
         */
        void onAutoCheckSpaceInsufficient(long currentAvailable, long requiredSpace);
    }

    /**
     * 构造函数
     *
     * @param context 应用上下文
     * @param recordDirectory 录像存储目录
     */

    //判断空间是否充足的逻辑为 低于1G则寻找时间最早的文件再删除
    public RecordingManager(Context context, File recordDirectory) {
        this.mContext = context;
        this.mRecordDirectory = recordDirectory;
        // Bound to the main looper, so every auto check, with its deletions and callbacks, runs on
        // the main thread whatever thread called startAutoCheck.
        this.mHandler = new Handler(Looper.getMainLooper());
        
        // 初始化自动检测任务
        this.mAutoCheckRunnable = new Runnable() {
            @Override
            public void run() {
                performAutoCheck();
                // 如果仍在启用状态，继续调度下一次检测
                if (isAutoCheckEnabled) {
                    // Reposting after the check finishes means the 60-second gap runs from the end
                    // of one check to the start of the next, so a slow cleanup pushes later checks
                    // back.
                    mHandler.postDelayed(this, AUTO_CHECK_INTERVAL);
                }
            }
        };
    }

    /**
     * 设置空间管理回调
     *
     * @param callback 回调接口
     */
    public void setSpaceCallback(RecordingSpaceCallback callback) {
        // A replaced callback is used from the next notification on, including those from an auto
        // check already scheduled.
        this.mSpaceCallback = callback;
    }
    
    /**
     * 启动自动空间检测
     * 每1分钟检测一次存储空间，如果不足则自动清理旧文件
     */
    public void startAutoCheck() {
        // Prevents a second chain; two posted instances would each keep reposting themselves.
        if (isAutoCheckEnabled) {
            Log.d(TAG, "自动检测已经在运行中");
            return;
        }
        
        isAutoCheckEnabled = true;
        // Posted rather than called, so the first check runs on the main looper's next turn and
        // not inside the caller.
        mHandler.post(mAutoCheckRunnable); // 立即执行一次检测
        Log.d(TAG, "已启动自动空间检测，间隔: " + (AUTO_CHECK_INTERVAL / 1000) + " 秒");
    }
    
    /**
     * 停止自动空间检测
     */
    public void stopAutoCheck() {
        // Stopping when not running does nothing, which lets release call it unconditionally.
        if (!isAutoCheckEnabled) {
            return;
        }
        
        isAutoCheckEnabled = false;
        // Drops a pending delayed post; if the runnable is running at this moment, the cleared
        // flag keeps it from reposting.
        mHandler.removeCallbacks(mAutoCheckRunnable);
        Log.d(TAG, "已停止自动空间检测");
    }
    
    /**
     * 检查自动检测是否正在运行
     *
     * @return true 如果正在运行，否则 false
     */
    public boolean isAutoCheckEnabled() {
        return isAutoCheckEnabled;
    }
    
    /**
     * 执行自动检测任务
     * 检查存储空间，如果不足则自动清理
     */
    private void performAutoCheck() {
        long availableSpace = getAvailableSpace();
        Log.d(TAG, "自动检测 - 当前可用空间: " + formatSize(availableSpace) + 
                ", 需要空间: " + formatSize(MIN_AVAILABLE_SPACE));
        
        // ensureAvailableSpace rereads free space itself, so this first read only decides whether
        // cleanup is attempted.
        if (availableSpace < MIN_AVAILABLE_SPACE) {
            Log.w(TAG, "自动检测发现空间不足，开始清理旧录像文件");
            boolean success = ensureAvailableSpace();
            
            // 如果清理后仍然空间不足，通知回调
            if (!success && mSpaceCallback != null) {
                // Passes the figure read before cleanup, not what remains after deletions. On
                // failure ensureAvailableSpace has already fired onInsufficientSpace, so a
                // listener gets both callbacks for one check.
                mSpaceCallback.onAutoCheckSpaceInsufficient(availableSpace, MIN_AVAILABLE_SPACE);
            }
        }
    }

    /**
     * 确保有足够的可用空间
     * 如果可用空间不足1GB，删除最早的录像文件直到空间足够
     *
     * @return 是否成功保证有足够空间
     */
    public boolean ensureAvailableSpace() {
        // Example, assuming freed space shows up at once: with 0.6 GiB free and oldest files A of
        // 0.3 GiB and B of 0.2 GiB, the loop sees 0.6 and deletes A, sees 0.9 and deletes B, and
        // the final check sees 1.1 and returns true.
        long availableSpace = getAvailableSpace();
        Log.d(TAG, "当前可用空间: " + formatSize(availableSpace) + 
                ", 需要空间: " + formatSize(MIN_AVAILABLE_SPACE));

        // 如果空间已经足够，直接返回成功
        if (availableSpace >= MIN_AVAILABLE_SPACE) {
            return true;
        }

        Log.w(TAG, "存储空间不足，开始清理旧录像文件");

        // 获取所有录像文件并按修改时间排序（从旧到新）
        List<File> recordingFiles = getRecordingFilesSortedByTime();

        // With nothing to delete it fails at once, firing onInsufficientSpace without touching any
        // file.
        if (recordingFiles.isEmpty()) {
            Log.e(TAG, "没有可删除的录像文件，空间不足");
            if (mSpaceCallback != null) {
                mSpaceCallback.onInsufficientSpace();
            }
            return false;
        }

        int deletedCount = 0;
        for (File fileToDelete : recordingFiles) {
            // 检查空间是否已经足够
            availableSpace = getAvailableSpace();
            if (availableSpace >= MIN_AVAILABLE_SPACE) {
                Log.d(TAG, "已清理出足够空间，删除了 " + deletedCount + " 个文件");
                return true;
            }

            // 获取文件大小
            long fileSize = fileToDelete.length();

            // 删除文件
            if (deleteRecordingFile(fileToDelete)) {
                deletedCount++;
                Log.d(TAG, "删除录像文件: " + fileToDelete.getName() + 
                        " (大小: " + formatSize(fileSize) + ")");

                // 通知文件已被删除
                if (mSpaceCallback != null) {
                    mSpaceCallback.onFileDeleted(fileToDelete);
                }
            }
        }

        // 再次检查空间是否足够
        availableSpace = getAvailableSpace();
        if (availableSpace >= MIN_AVAILABLE_SPACE) {
            Log.d(TAG, "清理完成，删除了 " + deletedCount + " 个文件");
            return true;
        }

        // 删除所有文件后空间仍然不足
        Log.e(TAG, "删除所有录像文件后空间仍然不足");
        if (mSpaceCallback != null) {
            mSpaceCallback.onInsufficientSpace();
        }
        return false;
    }

    /**
     * 获取录像目录的可用空间
     *
     * @return 可用空间（字节）
     */
    public long getAvailableSpace() {
        // Returning 0 makes a missing directory look full, which triggers cleanup and the
        // insufficient-space path.
        if (mRecordDirectory == null || !mRecordDirectory.exists()) {
            return 0;
        }

        try {
            StatFs stat = new StatFs(mRecordDirectory.getAbsolutePath());
            long availableBlocks = stat.getAvailableBlocksLong();
            long blockSize = stat.getBlockSizeLong();
            // Counts blocks available to the app times block size; e.g. 262,144 blocks of 4,096
            // bytes is 1,073,741,824 bytes, exactly the threshold, which counts as enough.
            return availableBlocks * blockSize;
        } catch (Exception e) {
            Log.e(TAG, "获取可用空间失败", e);
            return 0;
        }
    }

    /**
     * 获取录像目录的总空间
     *
     * @return 总空间（字节）
     */
    public long getTotalSpace() {
        if (mRecordDirectory == null || !mRecordDirectory.exists()) {
            return 0;
        }

        try {
            StatFs stat = new StatFs(mRecordDirectory.getAbsolutePath());
            long totalBlocks = stat.getBlockCountLong();
            long blockSize = stat.getBlockSizeLong();
            return totalBlocks * blockSize;
        } catch (Exception e) {
            Log.e(TAG, "获取总空间失败", e);
            return 0;
        }
    }

    /**
     * 获取已使用空间
     *
     * @return 已使用空间（字节）
     */
    public long getUsedSpace() {
        // Both reads describe the whole filesystem, so used space includes files outside the
        // recording directory.
        return getTotalSpace() - getAvailableSpace();
    }

    /**
     * 获取所有录像文件，按修改时间从旧到新排序
     *
     * @return 排序后的录像文件列表
     */
    public List<File> getRecordingFilesSortedByTime() {
        List<File> recordingFiles = new ArrayList<>();

        if (mRecordDirectory == null || !mRecordDirectory.exists()) {
            return recordingFiles;
        }

        // 递归获取所有录像文件
        collectRecordingFiles(mRecordDirectory, recordingFiles);

        // 按最后修改时间排序（从旧到新）
        Collections.sort(recordingFiles, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Ascending order puts the oldest first; Collections.sort is stable, so equal
                // timestamps keep directory-listing order.
                return Long.compare(f1.lastModified(), f2.lastModified());
            }
        });

        return recordingFiles;
    }

    /**
     * 递归收集录像文件
     *
     * @param directory 目录
     * @param files 收集的文件列表
     */
    private void collectRecordingFiles(File directory, List<File> files) {
        // listFiles returns null for an unreadable directory or I/O error, and that subtree is
        // skipped silently.
        File[] fileList = directory.listFiles();
        if (fileList == null) {
            return;
        }

        for (File file : fileList) {
            // Descends subdirectories to any depth and keeps only regular files whose names pass
            // isVideoFile.
            if (file.isDirectory()) {
                // 递归处理子目录
                collectRecordingFiles(file, files);
            } else if (file.isFile() && isVideoFile(file)) {
                files.add(file);
            }
        }
    }

    /**
     * 检查是否是视频文件
     *
     * @param file 文件
     * @return 是否是视频文件
     */
    private boolean isVideoFile(File file) {
        // Lower-casing makes the extension check case-insensitive, so "CLIP.MP4" matches; file
        // contents are not inspected.
        String fileName = file.getName().toLowerCase();
        return fileName.endsWith(".mp4") ||
                fileName.endsWith(".avi") ||
                fileName.endsWith(".mov") ||
                fileName.endsWith(".mkv") ||
                fileName.endsWith(".3gp");
    }

    /**
     * 删除录像文件
     *
     * @param file 要删除的文件
     * @return 是否删除成功
     */
    private boolean deleteRecordingFile(File file) {
        // Returning false for a null or missing file keeps callers from counting it or firing
        // onFileDeleted.
        if (file == null || !file.exists()) {
            return false;
        }

        try {
            // 从MediaStore中删除记录
            if (mContext != null) {
                // Runs before the disk delete; if it throws, the catch returns false and the file
                // stays on disk.
                MediaStoreUtils.deleteVideoFromGallery(mContext, file);
            }

            // 删除实际文件
            boolean deleted = file.delete();

            if (deleted) {
                Log.d(TAG, "成功删除文件: " + file.getAbsolutePath());
            } else {
                Log.w(TAG, "删除文件失败: " + file.getAbsolutePath());
            }

            return deleted;
        } catch (Exception e) {
            Log.e(TAG, "删除文件时发生错误: " + file.getAbsolutePath(), e);
            return false;
        }
    }

    /**
     * 获取录像文件统计信息
     *
     * @return 文件数量
     */
    public int getRecordingFileCount() {
        // Rescans and sorts the whole tree on each call.
        return getRecordingFilesSortedByTime().size();
    }

    /**
     * 获取录像文件总大小
     *
     * @return 文件总大小（字节）
     */
    public long getRecordingFilesTotalSize() {
        long totalSize = 0;
        List<File> files = getRecordingFilesSortedByTime();

        for (File file : files) {
            totalSize += file.length();
        }

        return totalSize;
    }

    /**
     * 手动删除指定目录下的所有录像文件
     *
     * @return 删除的文件数量
     */
    public int deleteAllRecordingFiles() {
        int deletedCount = 0;
        // Deletes every matched video whatever the free space, firing onFileDeleted for each
        // success.
        List<File> files = getRecordingFilesSortedByTime();

        for (File file : files) {
            if (deleteRecordingFile(file)) {
                deletedCount++;
                if (mSpaceCallback != null) {
                    mSpaceCallback.onFileDeleted(file);
                }
            }
        }

        Log.d(TAG, "删除了 " + deletedCount + " 个录像文件");
        return deletedCount;
    }

    /**
     * 删除指定时间之前的录像文件
     *
     * @param beforeTimestamp 时间戳（毫秒）
     * @return 删除的文件数量
     */
    public int deleteRecordingFilesBefore(long beforeTimestamp) {
        int deletedCount = 0;
        List<File> files = getRecordingFilesSortedByTime();

        for (File file : files) {
            // Strictly earlier: a file stamped exactly at beforeTimestamp is kept. Every file is
            // examined even though the list is sorted.
            if (file.lastModified() < beforeTimestamp) {
                if (deleteRecordingFile(file)) {
                    deletedCount++;
                    if (mSpaceCallback != null) {
                        mSpaceCallback.onFileDeleted(file);
                    }
                }
            }
        }

        Log.d(TAG, "删除了 " + deletedCount + " 个录像文件（时间早于 " + beforeTimestamp + "）");
        return deletedCount;
    }

    /**
     * 格式化文件大小
     *
     * @param size 文件大小（字节）
     * @return 格式化的大小字符串
     */
    public static String formatSize(long size) {
        // E.g. 1,536 gives "1.50 KB" and 1,073,741,824 gives "1.00 GB"; String.format uses the
        // default locale, so the decimal separator can differ.
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.2f KB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.2f MB", size / (1024.0 * 1024.0));
        } else {
            return String.format("%.2f GB", size / (1024.0 * 1024.0 * 1024.0));
        }
    }

    /**
     * 获取存储空间使用情况
     *
     * @return 使用百分比（0-100）
     */
    public int getSpaceUsagePercentage() {
        long total = getTotalSpace();
        if (total == 0) {
            return 0;
        }

        long used = getUsedSpace();
        // Integer division truncates, so 999 used of 1,000 gives 99.
        return (int) ((used * 100) / total);
    }

    /**
     * 检查是否有足够的空间开始录制
     *
     * @return 是否有足够空间
     */
    public boolean hasEnoughSpace() {
        // Same test that opens ensureAvailableSpace, but it only checks and never deletes.
        return getAvailableSpace() >= MIN_AVAILABLE_SPACE;
    }
    
    /**
     * 释放资源
     * 停止自动检测，清理Handler消息
     */
    public void release() {
        stopAutoCheck();
        if (mHandler != null) {
            // The handler is created here and never handed out, so clearing all its messages only
            // drops this manager's own posts.
            mHandler.removeCallbacksAndMessages(null);
        }
        Log.d(TAG, "RecordingManager 已释放");
    }
    
    /**
     * 获取自动检测间隔时间（毫秒）
     *
     * @return 检测间隔时间
     */
    public static long getAutoCheckInterval() {
        return AUTO_CHECK_INTERVAL;
    }
    
    /**
     * 获取最小可用空间阈值（字节）
     *
     * @return 最小可用空间
     */
    public static long getMinAvailableSpace() {
        return MIN_AVAILABLE_SPACE;
    }
}
